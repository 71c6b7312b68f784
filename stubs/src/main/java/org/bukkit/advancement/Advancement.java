// Stand-in for the Paper server API: an advancement loaded from a data pack.
package org.bukkit.advancement;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;

public class Advancement {
    private final NamespacedKey key;
    private final List<String> criteria;
    private final Component title;

    /** Made by the data-pack loader: the key, the criteria names and the display title (may be null). */
    public Advancement(NamespacedKey key, List<String> criteria, Component title) {
        this.key = key;
        this.criteria = List.copyOf(criteria);
        this.title = title;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public List<String> getCriteria() {
        return criteria;
    }

    /** The display title given in the data pack (a test helper; Paper reads it through the display). */
    public Component title() {
        return title;
    }
}
