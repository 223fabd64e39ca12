// Stand-in for the game client's API (dev.xdark.clientapi): a mouse button pressed (0 left, 1 right; scaled screen units).
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Event;

public class MousePress implements Event {
    private final int button, x, y;

    public MousePress(int button, int x, int y) {
        this.button = button;
        this.x = x;
        this.y = y;
    }

    public int getButton() { return button; }

    public int getX() { return x; }

    public int getY() { return y; }
}
