// Stand-in for the game client's API (dev.xdark.clientapi): the outer skin layers.
package dev.xdark.clientapi.entity;

public enum PlayerModelPart {
    CAPE, HAT, JACKET, LEFT_PANTS_LEG, LEFT_SLEEVE, RIGHT_PANTS_LEG, RIGHT_SLEEVE
}
