// Part of the example host, the stand-in for the game client: a text drawn in a frame.
package examplehost;

/** Screen units (scaled), through the transform it was drawn with. */
public final class DrawnText {
    public final String text;
    public final double x, y, w, h;

    public DrawnText(String text, double x, double y, double w, double h) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    @Override
    public String toString() {
        return "text \"" + text + "\" at " + Math.round(x) + "," + Math.round(y);
    }
}
