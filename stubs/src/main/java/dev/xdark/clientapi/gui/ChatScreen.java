// Stand-in for the game client's API (dev.xdark.clientapi): the game's own chat screen.
package dev.xdark.clientapi.gui;

public class ChatScreen implements Screen {
}
