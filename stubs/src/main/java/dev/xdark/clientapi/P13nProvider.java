// Stand-in for the game client's API (dev.xdark.clientapi): the personalization (cosmetics) service.
package dev.xdark.clientapi;

import dev.xdark.clientapi.entity.EntityPlayer;
import java.util.UUID;

public interface P13nProvider {
    void renderPlayerWithModel(EntityPlayer player, UUID rewardId);

    void openGui();
}
