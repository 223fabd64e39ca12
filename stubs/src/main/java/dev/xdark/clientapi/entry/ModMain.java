// Stand-in for the game client's API (dev.xdark.clientapi): the mod entry point the client loads.
package dev.xdark.clientapi.entry;

import dev.xdark.clientapi.ClientApi;

public interface ModMain {
    void load(ClientApi api);

    void unload();
}
