// Stand-in for the Paper server API: a choice of one option in a dialog.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * This stub has no width or labelVisible settings, which Paper's single-option input and its
 * builder offer.
 */
public record SingleOptionDialogInput(String key, Component label, List<OptionEntry> entries) implements DialogInput {

    /** The id of the entry marked initial, else of the first entry. */
    @Override
    public Object initialValue() {
        for (OptionEntry entry : entries) {
            if (entry.initial()) {
                return entry.id();
            }
        }
        return entries.isEmpty() ? null : entries.get(0).id();
    }

    public record OptionEntry(String id, Component display, boolean initial) {

        public static OptionEntry create(String id, Component display, boolean initial) {
            return new OptionEntry(id, display, initial);
        }
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final List<OptionEntry> entries;

        Builder(String key, Component label, List<OptionEntry> entries) {
            this.key = key;
            this.label = label;
            this.entries = List.copyOf(entries);
        }

        public SingleOptionDialogInput build() {
            if (entries.stream().filter(OptionEntry::initial).count() > 1) {
                throw new IllegalArgumentException("Only one option can be initially selected");
            }
            return new SingleOptionDialogInput(key, label, entries);
        }
    }
}
