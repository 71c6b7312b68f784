// Stand-in for the Paper server API: a dialog's button layout (notice, confirmation, multi-action).
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;
import net.kyori.adventure.text.Component;

/**
 * Only three kinds exist here, whereas Paper also has dialog-list and server-links types.
 */
public sealed interface DialogType {

    /** The buttons a player can click, in order. */
    List<ActionButton> buttons();

    /** One "OK" button that only closes the dialog. */
    static Notice notice() {
        return new Notice(ActionButton.create(Component.translatable("gui.ok"), null, 150, null));
    }

    static Confirmation confirmation(ActionButton yesButton, ActionButton noButton) {
        return new Confirmation(yesButton, noButton);
    }

    static MultiActionBuilder multiAction(List<ActionButton> actions) {
        return new MultiActionBuilder(actions);
    }

    record Notice(ActionButton action) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return List.of(action);
        }
    }

    record Confirmation(ActionButton yesButton, ActionButton noButton) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return List.of(yesButton, noButton);
        }
    }

    record MultiAction(List<ActionButton> actions) implements DialogType {
        @Override
        public List<ActionButton> buttons() {
            return actions;
        }
    }

    /**
     * This builder offers no columns or exit action, which Paper's multi-action builder can set.
     */
    final class MultiActionBuilder {
        private final List<ActionButton> actions;

        private MultiActionBuilder(List<ActionButton> actions) {
            this.actions = List.copyOf(actions);
        }

        public MultiAction build() {
            return new MultiAction(actions);
        }
    }
}
