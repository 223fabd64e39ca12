// Stand-in for the game client's API (dev.xdark.clientapi): the connection to the game server.
package dev.xdark.clientapi.network;

import com.mojang.authlib.GameProfile;

public interface ClientConnection {
    PlayerInfo newPlayerInfo(GameProfile profile);

    void addPlayerInfo(PlayerInfo info);
}
