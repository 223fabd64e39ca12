// Stand-in for the game client's API (dev.xdark.clientapi): translations (none ship: the key comes back as is).
package dev.xdark.clientapi.resource;

public interface Locale {
    String formatMessage(String key, Object... args);
}
