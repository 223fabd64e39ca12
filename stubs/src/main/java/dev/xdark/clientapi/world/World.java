// Stand-in for the game client's API (dev.xdark.clientapi): the loaded world.
package dev.xdark.clientapi.world;

public interface World {
}
