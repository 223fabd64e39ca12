// Stand-in for the game client's API (dev.xdark.clientapi): a player entity.
package dev.xdark.clientapi.entity;

public interface EntityPlayer extends Entity {
}
