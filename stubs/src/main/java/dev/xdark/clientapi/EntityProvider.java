// Stand-in for the game client's API (dev.xdark.clientapi): making entities by type id (1000 is a client player).
package dev.xdark.clientapi;

import dev.xdark.clientapi.entity.Entity;
import dev.xdark.clientapi.world.World;

public interface EntityProvider {
    Entity newEntity(int typeId, World world);
}
