// Stand-in for the game client's API (dev.xdark.clientapi): the game instance.
package dev.xdark.clientapi;

import dev.xdark.clientapi.entity.EntityPlayerSP;
import dev.xdark.clientapi.gui.Screen;
import dev.xdark.clientapi.world.World;

public interface Minecraft {
    Screen currentScreen();

    /** null closes the current screen */
    void displayScreen(Screen screen);

    EntityPlayerSP getPlayer();

    World getWorld();
}
