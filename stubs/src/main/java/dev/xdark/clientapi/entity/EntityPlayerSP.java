// Stand-in for the game client's API (dev.xdark.clientapi): the local player.
package dev.xdark.clientapi.entity;

import dev.xdark.clientapi.network.PlayerInfo;
import java.util.UUID;

public interface EntityPlayerSP extends AbstractClientPlayer {
    UUID getUniqueID();

    String getName();

    PlayerInfo getPlayerInfo();
}
