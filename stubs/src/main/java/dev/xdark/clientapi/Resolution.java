// Stand-in for the game client's API (dev.xdark.clientapi): the screen size in scaled units.
package dev.xdark.clientapi;

public interface Resolution {
    int getScaledWidth();

    int getScaledHeight();
}
