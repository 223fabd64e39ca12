// Stand-in for the game client's API (dev.xdark.clientapi): a tab list entry.
package dev.xdark.clientapi.network;

import com.mojang.authlib.GameProfile;

public interface PlayerInfo {
    GameProfile getGameProfile();

    int getResponseTime();

    void setResponseTime(int responseTime);
}
