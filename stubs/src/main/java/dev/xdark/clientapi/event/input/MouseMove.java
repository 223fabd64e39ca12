// Stand-in for the game client's API (dev.xdark.clientapi): the mouse moved (scaled screen units).
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Event;

public class MouseMove implements Event {
    private final int x, y;

    public MouseMove(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() { return x; }

    public int getY() { return y; }
}
