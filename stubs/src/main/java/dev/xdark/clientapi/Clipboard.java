// Stand-in for the game client's API (dev.xdark.clientapi): the system clipboard.
package dev.xdark.clientapi;

public interface Clipboard {
    void setContent(String text);
}
