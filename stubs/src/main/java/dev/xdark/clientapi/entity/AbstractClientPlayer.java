// Stand-in for the game client's API (dev.xdark.clientapi): a player as the client draws it.
package dev.xdark.clientapi.entity;

import com.mojang.authlib.GameProfile;
import java.util.UUID;

public interface AbstractClientPlayer extends EntityPlayer {
    GameProfile getGameProfile();
    void setGameProfile(GameProfile profile);
    UUID getUniqueId();
    void setUniqueId(UUID id);
    void setWearing(PlayerModelPart part);
}
