// Stand-in for the game client's API (dev.xdark.clientapi): the game font.
package dev.xdark.clientapi.render;

import java.util.List;

public interface FontRenderer {
    int getStringWidth(String text);

    List<String> listFormattedStringToWidth(String text, int width);

    int drawString(String text, float x, float y, int argb, boolean shadow);

    int getFontHeight();
}
