// Stand-in for the game client's API (dev.xdark.clientapi): what the client hands to a mod.
package dev.xdark.clientapi;

import dev.xdark.clientapi.network.ClientConnection;
import dev.xdark.clientapi.render.FontRenderer;
import dev.xdark.clientapi.render.Renderer;
import dev.xdark.clientapi.resource.LanguageManager;

public interface ClientApi {
    FontRenderer fontRenderer();
    LanguageManager languageManager();
    Minecraft minecraft();
    Chat chat();
    OverlayRenderer overlayRenderer();
    Clipboard clipboard();
    P13nProvider p13nProvider();
    EntityProvider entityProvider();
    ClientConnection clientConnection();
    Renderer renderer();
    Resolution resolution();
}
