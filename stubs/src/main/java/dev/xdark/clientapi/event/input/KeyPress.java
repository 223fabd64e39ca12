// Stand-in for the game client's API (dev.xdark.clientapi): a key typed (LWJGL 2 key codes; typed text comes with code 0).
package dev.xdark.clientapi.event.input;

import dev.xdark.clientapi.event.Event;

public class KeyPress implements Event {
    private final char character;
    private final int keyCode;

    public KeyPress(char character, int keyCode) {
        this.character = character;
        this.keyCode = keyCode;
    }

    public char getCharacter() { return character; }

    public int getKeyCode() { return keyCode; }
}
