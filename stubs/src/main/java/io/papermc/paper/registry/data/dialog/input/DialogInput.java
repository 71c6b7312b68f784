// Stand-in for the Paper server API: an input field in a dialog.
package io.papermc.paper.registry.data.dialog.input;

import java.util.List;
import net.kyori.adventure.text.Component;

public sealed interface DialogInput permits TextDialogInput, BooleanDialogInput, SingleOptionDialogInput,
        NumberRangeDialogInput {

    /** The key the response view uses for this input. */
    String key();

    /** The value sent when the player leaves the input untouched. */
    Object initialValue();

    static TextDialogInput text(String key, int width, Component label, boolean labelVisible, String initial,
                                int maxLength, TextDialogInput.MultilineOptions multiline) {
        return new TextDialogInput(key, width, label, labelVisible, initial, maxLength, multiline);
    }

    static BooleanDialogInput.Builder bool(String key, Component label) {
        return new BooleanDialogInput.Builder(key, label);
    }

    static SingleOptionDialogInput.Builder singleOption(String key, Component label,
                                                        List<SingleOptionDialogInput.OptionEntry> entries) {
        return new SingleOptionDialogInput.Builder(key, label, entries);
    }

    static NumberRangeDialogInput.Builder numberRange(String key, Component label, float start, float end) {
        return new NumberRangeDialogInput.Builder(key, label, start, end);
    }
}
