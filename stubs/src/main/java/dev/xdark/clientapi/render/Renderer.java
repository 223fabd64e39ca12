// Stand-in for the game client's API (dev.xdark.clientapi): drawing; the current transform applies to all of it.
package dev.xdark.clientapi.render;

import dev.xdark.clientapi.resource.ResourceLocation;

public interface Renderer {
    void pushMatrix();
    void popMatrix();
    void translate(double x, double y, double z);
    void scale(double x, double y, double z);
    /** about the current origin */
    void rotate(double degrees, double x, double y, double z);
    void drawRect(double x1, double y1, double x2, double y2, int argb);
    /** a missing resource file is an IllegalStateException */
    void drawTexture(ResourceLocation loc, double x, double y, double w, double h, int argb);
    /** screen coordinates (scaled units); replaces the clip */
    void enableScissor(int x, int y, int w, int h);
    void disableScissor();
}
