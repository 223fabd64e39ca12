// Stand-in for the game client's API (dev.xdark.clientapi): the language settings.
package dev.xdark.clientapi.resource;

public interface LanguageManager {
    Locale getCurrentLocale();
}
