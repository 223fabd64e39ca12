// Stand-in for the game client's API (dev.xdark.clientapi): GL lighting helpers (nothing to do here).
package dev.xdark.clientapi.opengl;

public final class RenderHelper {
    public static void disableStandardItemLighting() {
    }
}
