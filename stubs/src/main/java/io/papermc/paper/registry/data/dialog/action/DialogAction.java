// Stand-in for the Paper server API: what a dialog button does (send a key, or run a callback).
package io.papermc.paper.registry.data.dialog.action;

import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.api.BinaryTagHolder;
import net.kyori.adventure.text.event.ClickCallback;

public sealed interface DialogAction {

    /** Clicking fires PlayerCustomClickEvent with this key. */
    static CustomClickAction customClick(Key id, BinaryTagHolder additions) {
        return new CustomClickAction(id, additions);
    }

    /** Clicking runs the callback, at most options.uses() times (unlimited when negative). */
    static CallbackAction customClick(DialogActionCallback callback, ClickCallback.Options options) {
        return new CallbackAction(callback, options, new AtomicInteger());
    }

    record CustomClickAction(Key id, BinaryTagHolder additions) implements DialogAction {
    }

    record CallbackAction(DialogActionCallback callback, ClickCallback.Options options, AtomicInteger used)
            implements DialogAction {
    }
}
