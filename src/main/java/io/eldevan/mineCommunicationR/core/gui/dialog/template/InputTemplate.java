/*
 * Shows single-field input dialogs. Each method starts a fresh builder with a primary title, may
 * add a description in the label colour, adds one input control and finishes with
 * showConfirmation. Every control (single-line text, multiline text or number range) is registered
 * under the same name, "input", so code handling the response reads that one name whatever the
 * dialog type. The Key-based methods pass null as the cancel action, and only the first overload
 * takes a callback instead.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.dialog.DialogResponseView;

import java.util.function.BiConsumer;

import net.kyori.adventure.key.Key;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class InputTemplate extends DialogTemplate {

    public InputTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * In the callback form the string "submit" is passed along with onSubmit, while the
     * confirmation template passes "confirm".
     */
    public void showTextInput(@NotNull Player player, @NotNull String title, @NotNull String placeholder,
                              @NotNull BiConsumer<DialogResponseView, Player> onSubmit) {
        builder()
                .titlePrimary(title)
                .textInput("input", placeholder)
                .showConfirmation(player, "submit", onSubmit);
    }

    public void showTextInput(@NotNull Player player, @NotNull String title, @NotNull String placeholder,
                              @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .textInput("input", placeholder)
                .showConfirmation(player, submitAction, null);
    }

    /**
     * Passes defaultValue as a third argument to textInput, which the shorter overloads leave out.
     */
    public void showTextInput(@NotNull Player player, @NotNull String title, @NotNull String placeholder,
                              @NotNull String defaultValue, @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .textInput("input", placeholder, defaultValue)
                .showConfirmation(player, submitAction, null);
    }

    /**
     * The description is added with body before textInput is called, so it comes before the field
     * in the builder.
     */
    public void showTextInputWithDescription(@NotNull Player player, @NotNull String title,
                                             @NotNull String description, @NotNull String placeholder,
                                             @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .body(description, DialogColors.LABEL)
                .textInput("input", placeholder)
                .showConfirmation(player, submitAction, null);
    }

    /**
     * maxLines is forwarded to multilineInput unchanged, and this class does not check its value.
     */
    public void showMultilineInput(@NotNull Player player, @NotNull String title,
                                   @NotNull String placeholder, int maxLines,
                                   @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .multilineInput("input", placeholder, maxLines)
                .showConfirmation(player, submitAction, null);
    }

    public void showMultilineInput(@NotNull Player player, @NotNull String title,
                                   @NotNull String description, @NotNull String placeholder,
                                   int maxLines, @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .body(description, DialogColors.LABEL)
                .multilineInput("input", placeholder, maxLines)
                .showConfirmation(player, submitAction, null);
    }

    /**
     * min, max, step and initial go to numberRange unchanged, with no check here that initial lies
     * between min and max. For example, 0, 100, 5 and 50 describe a range from 0 to 100 in steps
     * of 5, starting at 50.
     */
    public void showNumberInput(@NotNull Player player, @NotNull String title, @NotNull String label,
                                float min, float max, float step, float initial,
                                @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .numberRange("input", label, min, max, step, initial)
                .showConfirmation(player, submitAction, null);
    }

    /**
     * The description body is added before numberRange is called, so it comes before the number
     * control in the builder.
     */
    public void showNumberInput(@NotNull Player player, @NotNull String title, @NotNull String description,
                                @NotNull String label, float min, float max, float step, float initial,
                                @NotNull Key submitAction) {
        builder()
                .titlePrimary(title)
                .body(description, DialogColors.LABEL)
                .numberRange("input", label, min, max, step, initial)
                .showConfirmation(player, submitAction, null);
    }
}
