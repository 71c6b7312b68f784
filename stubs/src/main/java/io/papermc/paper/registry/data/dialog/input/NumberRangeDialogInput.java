// Stand-in for the Paper server API: a number slider in a dialog.
package io.papermc.paper.registry.data.dialog.input;

import net.kyori.adventure.text.Component;

/**
 * This stub has no label format, which Paper's builder sets through labelFormat().
 */
public record NumberRangeDialogInput(String key, Component label, float start, float end, Float step, Float initial,
                                     int width) implements DialogInput {

    /** The initial value, else the middle of the range. */
    @Override
    public Object initialValue() {
        return initial != null ? initial : (start + end) / 2;
    }

    public static final class Builder {
        private final String key;
        private final Component label;
        private final float start;
        private final float end;
        private Float step;
        private Float initial;
        private int width = 200;

        Builder(String key, Component label, float start, float end) {
            this.key = key;
            this.label = label;
            this.start = start;
            this.end = end;
        }

        public Builder step(Float step) {
            this.step = step;
            return this;
        }

        public Builder initial(Float initial) {
            this.initial = initial;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public NumberRangeDialogInput build() {
            return new NumberRangeDialogInput(key, label, start, end, step, initial, width);
        }
    }
}
