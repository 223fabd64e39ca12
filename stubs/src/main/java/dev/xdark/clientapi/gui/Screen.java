// Stand-in for the game client's API (dev.xdark.clientapi): a screen shown by the game.
package dev.xdark.clientapi.gui;

public interface Screen {
}
