// Stand-in for the game client's API (dev.xdark.clientapi): drawing player heads.
package dev.xdark.clientapi;

import com.mojang.authlib.GameProfile;

public interface OverlayRenderer {
    void drawPlayerHead(int x, int y, int w, int h, GameProfile profile);
}
