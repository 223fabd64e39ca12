// Stand-in for authlib (com.mojang.authlib): a profile's properties, several per name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    public void put(String name, Property property) {
        map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }

    public boolean containsKey(String name) { return map.containsKey(name); }

    /** never null */
    public Collection<Property> get(String name) {
        // Absent names give an unmodifiable list, not Guava's live multimap view.
        return map.getOrDefault(name, Collections.emptyList());
    }
}
