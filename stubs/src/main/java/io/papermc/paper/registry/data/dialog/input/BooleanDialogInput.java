// Stand-in for the Paper server API: a checkbox in a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

public record BooleanDialogInput(String key, Component label, boolean initial) implements DialogInput {

    @Override
    public Object initialValue() {
        return initial;
    }

    public static final class Builder {
        private final String key;
        private final Component label;

        Builder(String key, Component label) {
            this.key = key;
            this.label = label;
        }

        /**
         * Initial is always false here, whereas Paper's builder can set it with initial().
         */
        public BooleanDialogInput build() {
            return new BooleanDialogInput(key, label, false);
        }
    }
}
