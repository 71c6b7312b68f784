/*
 * Collects a dialog's title, body lines and input fields through chained calls, then turns them
 * into a Paper dialog and shows it to one player. Each adder appends to a list or overwrites a
 * field and returns the same builder. Each show method calls buildBase to assemble the shared
 * part, pairs it with a notice, confirmation or multi-action type, and sends it at once.
 * Confirmation buttons take their text from the plugin's language manager. Button clicks reach
 * plugin code either as one-use callbacks or as key-based custom click events, and static helpers
 * create the styled buttons and option entries that callers pass in.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.builder;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

import static net.kyori.adventure.text.Component.text;

/**
 * DialogBuilder - Fluent API for building Paper Dialogs.
 */
public class DialogBuilder {

    /**
     * Used only by the confirmation methods to look up localized button labels and tooltips.
     */
    private final MineCommunicationR plugin;
    /**
     * Stays null until a title method runs; buildBase then falls back to an empty component.
     */
    private Component title;
    /**
     * Body lines are kept in the order they were added and passed as one list to the dialog base.
     */
    private final List<DialogBody> bodies = new ArrayList<>();
    private final List<DialogInput> inputs = new ArrayList<>();
    private final List<ActionButton> buttons = new ArrayList<>();
    /**
     * Defaults to true, so a dialog can be dismissed with Escape unless canCloseWithEscape(false)
     * is called before showing.
     */
    private boolean canCloseWithEscape = true;

    public DialogBuilder(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    // ==================== Title Methods ====================

    /**
     * Set the dialog title
     */
    public DialogBuilder title(Component title) {
        this.title = title;
        return this;
    }

    /**
     * Set the dialog title with text and color
     */
    public DialogBuilder title(String title, net.kyori.adventure.text.format.NamedTextColor color) {
        this.title = text(title).color(color);
        return this;
    }

    /**
     * Set title with primary color
     */
    public DialogBuilder titlePrimary(String title) {
        // The five title shortcuts differ only in the DialogColors constant they pass. Each one
        // replaces any earlier title, since only one title is stored.
        return title(title, DialogColors.TITLE_PRIMARY);
    }

    /**
     * Set title with success color
     */
    public DialogBuilder titleSuccess(String title) {
        return title(title, DialogColors.TITLE_SUCCESS);
    }

    /**
     * Set title with warning color
     */
    public DialogBuilder titleWarning(String title) {
        return title(title, DialogColors.TITLE_WARNING);
    }

    /**
     * Set title with error color
     */
    public DialogBuilder titleError(String title) {
        return title(title, DialogColors.TITLE_ERROR);
    }

    /**
     * Set title with info color
     */
    public DialogBuilder titleInfo(String title) {
        return title(title, DialogColors.TITLE_INFO);
    }

    // ==================== Body Methods ====================

    /**
     * Add a body text component
     */
    public DialogBuilder body(Component content) {
        // Wraps the component as a plain message body and appends it; repeated calls add further
        // lines rather than replacing earlier ones.
        bodies.add(DialogBody.plainMessage(content));
        return this;
    }

    /**
     * Add a simple text body with default styling
     */
    public DialogBuilder body(String content) {
        // Uses the VALUE color, the same color that labelValue gives its value part.
        return body(text(content).color(DialogColors.VALUE));
    }

    /**
     * Add a text body with custom color
     */
    public DialogBuilder body(String content, net.kyori.adventure.text.format.NamedTextColor color) {
        return body(text(content).color(color));
    }

    /**
     * Add a label-value pair as body
     */
    public DialogBuilder labelValue(String label, String value) {
        // Builds one line from two colored parts: labelValue("Level", "5") gives "Level: " in
        // LABEL color followed by "5" in VALUE color.
        return body(
            text(label + ": ").color(DialogColors.LABEL)
                .append(text(value).color(DialogColors.VALUE))
        );
    }

    /**
     * Add a label-value pair with custom value color
     */
    public DialogBuilder labelValue(String label, String value, net.kyori.adventure.text.format.NamedTextColor valueColor) {
        return body(
            text(label + ": ").color(DialogColors.LABEL)
                .append(text(value).color(valueColor))
        );
    }

    /**
     * Add a label-value pair with Component value
     */
    public DialogBuilder labelValue(String label, Component value) {
        // The component value is appended as given, so it keeps its own styling instead of taking
        // the VALUE color.
        return body(
            text(label + ": ").color(DialogColors.LABEL)
                .append(value)
        );
    }

    /**
     * Add an empty line
     */
    public DialogBuilder emptyLine() {
        // An empty plain message serves as a blank spacer line between body entries.
        return body(Component.empty());
    }

    // ==================== Input Methods ====================

    /**
     * Add a single-line text input
     */
    public DialogBuilder textInput(String id, String placeholder) {
        // The arguments are the input id, width 300, the placeholder text used as a visible label,
        // an empty initial value, a 100-character limit and no multiline options, so the field is
        // one line. The id is the key under which the entered text appears in the response.
        inputs.add(DialogInput.text(id, 300,
            text(placeholder).color(DialogColors.LABEL), true, "", 100, null));
        return this;
    }

    /**
     * Add a single-line text input with initial value
     */
    public DialogBuilder textInput(String id, String placeholder, String defaultValue) {
        // Same as the two-argument form, except that the field starts filled with defaultValue.
        inputs.add(DialogInput.text(id, 300,
            text(placeholder).color(DialogColors.LABEL), true, defaultValue, 100, null));
        return this;
    }

    /**
     * Add a multi-line text input
     */
    public DialogBuilder multilineInput(String id, String placeholder, int maxLines) {
        // Width 1000, with maxLines passed as the multiline line count and no separate character cap.
        inputs.add(DialogInput.text(id, 1000,
            text(placeholder).color(DialogColors.LABEL), true, "", Integer.MAX_VALUE,
            TextDialogInput.MultilineOptions.create(maxLines, null)));
        return this;
    }

    /**
     * Add a boolean/checkbox input
     */
    public DialogBuilder boolInput(String id, String label) {
        // Only the id and label are set; every other setting is left to the builder's defaults.
        inputs.add(DialogInput.bool(id, text(label).color(DialogColors.LABEL)).build());
        return this;
    }

    /**
     * Add a single option (dropdown/select) input
     */
    @SuppressWarnings("UnstableApiUsage")
    public DialogBuilder singleOption(String id, String label, List<SingleOptionDialogInput.OptionEntry> options) {
        // The options list supplies the choices, and an entry created with selected true is the
        // one that starts chosen.
        inputs.add(DialogInput.singleOption(id, text(label).color(DialogColors.LABEL), options).build());
        return this;
    }

    /**
     * Add a number range input
     */
    @SuppressWarnings("UnstableApiUsage")
    public DialogBuilder numberRange(String id, String label, float min, float max, float step, float initial) {
        // The slider runs from min to max in increments of step, starts at initial and is 200
        // wide. For example, min 0, max 10, step 1 and initial 5 start it at the midpoint.
        inputs.add(DialogInput.numberRange(id, text(label).color(DialogColors.LABEL), min, max)
            .step(step)
            .initial(initial)
            .width(200)
            .build());
        return this;
    }

    // ==================== Options ====================

    /**
     * Set whether escape key can close the dialog
     */
    public DialogBuilder canCloseWithEscape(boolean canClose) {
        // Read only when a show method calls buildBase, so it must be set before showing.
        this.canCloseWithEscape = canClose;
        return this;
    }

    // ==================== Build Methods ====================

    /**
     * Build the DialogBase
     */
    private DialogBase buildBase() {
        // Called fresh by every show method. Builder changes made after one show are therefore
        // picked up by the next show, while a dialog already sent keeps its content.
        DialogBase.Builder builder = DialogBase.builder(title != null ? title : Component.empty());

        // Bodies and inputs are passed only when present; otherwise the base builder's own
        // defaults stay in place.
        if (!bodies.isEmpty()) {
            builder.body(bodies);
        }

        if (!inputs.isEmpty()) {
            builder.inputs(inputs);
        }

        builder.canCloseWithEscape(canCloseWithEscape);

        return builder.build();
    }

    // ==================== Show Methods ====================

    /**
     * Show as notice dialog (OK button only)
     */
    public void showNotice(Player player) {
        DialogBase base = buildBase();
        // A notice type gives the dialog a single acknowledge button, and no plugin callback is
        // attached to it here.
        DialogType type = DialogType.notice();

        // Starts from an empty dialog entry and sets both the base and the type before the dialog
        // is sent.
        Dialog dialog = Dialog.create(factory -> factory.empty()
            .base(base)
            .type(type));

        // Sent immediately; the builder keeps nothing about the dialog it has shown.
        player.showDialog(dialog);
    }

    /**
     * Show as confirmation dialog
     *
     * @param player The player to show the dialog to
     * @param actionKey Not used
     * @param onConfirm Callback when confirmed - receives (response, player)
     */
    public void showConfirmation(Player player, String actionKey,
                                  BiConsumer<DialogResponseView, Player> onConfirm) {
        DialogBase base = buildBase();

        // The confirm callback may run once, and only until Adventure's default callback lifetime
        // ends.
        ActionButton yesButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.confirm"))
                .color(DialogColors.BUTTON_PRIMARY),
            text(plugin.getLanguageManager().getString("gui.common.confirm_action")),
            100,
            DialogAction.customClick((response, audience) -> {
                // Only a Player audience reaches onConfirm; a click from any other audience is
                // ignored.
                if (audience instanceof Player p) {
                    onConfirm.accept(response, p);
                }
            }, net.kyori.adventure.text.event.ClickCallback.Options.builder()
                .uses(1)
                .lifetime(net.kyori.adventure.text.event.ClickCallback.DEFAULT_LIFETIME)
                .build())
        );

        // No action is attached to the cancel button, so clicking it runs no plugin code.
        ActionButton noButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.cancel"))
                .color(DialogColors.BUTTON_DANGER),
            text(plugin.getLanguageManager().getString("gui.common.cancel_action")),
            100,
            null
        );

        DialogType type = DialogType.confirmation(yesButton, noButton);

        Dialog dialog = Dialog.create(factory -> factory.empty()
            .base(base)
            .type(type));

        player.showDialog(dialog);
    }

    /**
     * Show as confirmation dialog with both yes and no callbacks
     */
    public void showConfirmation(Player player, String actionKey,
                                  BiConsumer<DialogResponseView, Player> onConfirm,
                                  BiConsumer<DialogResponseView, Player> onCancel) {
        DialogBase base = buildBase();

        // Built the same way as the single-callback form; only the cancel button differs.
        ActionButton yesButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.confirm"))
                .color(DialogColors.BUTTON_PRIMARY),
            text(plugin.getLanguageManager().getString("gui.common.confirm_action")),
            100,
            DialogAction.customClick((response, audience) -> {
                if (audience instanceof Player p) {
                    onConfirm.accept(response, p);
                }
            }, net.kyori.adventure.text.event.ClickCallback.Options.builder()
                .uses(1)
                .lifetime(net.kyori.adventure.text.event.ClickCallback.DEFAULT_LIFETIME)
                .build())
        );

        // Cancel now carries its own one-use callback, so each button's handler can run at most
        // once.
        ActionButton noButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.cancel"))
                .color(DialogColors.BUTTON_DANGER),
            text(plugin.getLanguageManager().getString("gui.common.cancel_action")),
            100,
            DialogAction.customClick((response, audience) -> {
                if (audience instanceof Player p) {
                    onCancel.accept(response, p);
                }
            }, net.kyori.adventure.text.event.ClickCallback.Options.builder()
                .uses(1)
                .lifetime(net.kyori.adventure.text.event.ClickCallback.DEFAULT_LIFETIME)
                .build())
        );

        DialogType type = DialogType.confirmation(yesButton, noButton);

        Dialog dialog = Dialog.create(factory -> factory.empty()
            .base(base)
            .type(type));

        player.showDialog(dialog);
    }

    /**
     * Show as confirmation dialog with action keys
     * @param confirmKey The action key for confirm button
     * @param cancelKey The action key for cancel button
     */
    public void showConfirmation(Player player, net.kyori.adventure.key.Key confirmKey, net.kyori.adventure.key.Key cancelKey) {
        DialogBase base = buildBase();

        // A click sends confirmKey back as a custom click event with no payload instead of running
        // a callback here, so handling happens wherever that key is listened for.
        ActionButton yesButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.confirm"))
                .color(DialogColors.BUTTON_PRIMARY),
            text(plugin.getLanguageManager().getString("gui.common.confirm_action")),
            100,
            DialogAction.customClick(confirmKey, null)
        );

        // A null cancelKey leaves the cancel button without an action.
        ActionButton noButton = ActionButton.create(
            text(plugin.getLanguageManager().getString("gui.common.cancel"))
                .color(DialogColors.BUTTON_DANGER),
            text(plugin.getLanguageManager().getString("gui.common.cancel_action")),
            100,
            cancelKey != null ? DialogAction.customClick(cancelKey, null) : null
        );

        DialogType type = DialogType.confirmation(yesButton, noButton);

        Dialog dialog = Dialog.create(factory -> factory.empty()
            .base(base)
            .type(type));

        player.showDialog(dialog);
    }

    /**
     * Show as multi-action dialog (multiple buttons)
     */
    public void showMultiAction(Player player, List<ActionButton> buttons) {
        DialogBase base = buildBase();
        // The buttons are used in list order, and the multi-action type is built with no further
        // options.
        DialogType type = DialogType.multiAction(buttons).build();

        Dialog dialog = Dialog.create(factory -> factory.empty()
            .base(base)
            .type(type));

        player.showDialog(dialog);
    }

    // ==================== Action Button Helpers ====================

    /**
     * Create a simple action button
     */
    public static ActionButton actionButton(String label, String tooltip, net.kyori.adventure.key.Key actionKey) {
        // Every button helper uses width 100 and LABEL-colored tooltips; this one colors the label
        // with BUTTON_SECONDARY.
        return ActionButton.create(
            text(label).color(DialogColors.BUTTON_SECONDARY),
            text(tooltip).color(DialogColors.LABEL),
            100,
            DialogAction.customClick(actionKey, null)
        );
    }

    /**
     * Create a colored action button
     */
    public static ActionButton actionButton(String label, net.kyori.adventure.text.format.NamedTextColor color,
                                             String tooltip, net.kyori.adventure.key.Key actionKey) {
        return ActionButton.create(
            text(label).color(color),
            text(tooltip).color(DialogColors.LABEL),
            100,
            DialogAction.customClick(actionKey, null)
        );
    }

    /**
     * Create a primary action button
     */
    public static ActionButton primaryButton(String label, String tooltip, net.kyori.adventure.key.Key actionKey) {
        // The primary and danger helpers only choose the color and delegate to the colored form.
        return actionButton(label, DialogColors.BUTTON_PRIMARY, tooltip, actionKey);
    }

    /**
     * Create a danger action button
     */
    public static ActionButton dangerButton(String label, String tooltip, net.kyori.adventure.key.Key actionKey) {
        return actionButton(label, DialogColors.BUTTON_DANGER, tooltip, actionKey);
    }

    /**
     * Create an action button with callback (DialogActionCallback)
     */
    public static ActionButton callbackButton(String label, net.kyori.adventure.text.format.NamedTextColor color,
                                               String tooltip,
                                               BiConsumer<DialogResponseView, Player> callback) {
        return ActionButton.create(
            text(label).color(color),
            text(tooltip).color(DialogColors.LABEL),
            100,
            DialogAction.customClick((response, audience) -> {
                if (audience instanceof Player p) {
                    callback.accept(response, p);
                }
            }, net.kyori.adventure.text.event.ClickCallback.Options.builder()
                .uses(1)
                .lifetime(net.kyori.adventure.text.event.ClickCallback.DEFAULT_LIFETIME)
                .build())
        );
    }

    // ==================== Option Helpers ====================

    /**
     * Create an option entry for single option inputs
     */
    @SuppressWarnings("UnstableApiUsage")
    public static SingleOptionDialogInput.OptionEntry option(String id, String label, boolean selected) {
        // The id is the value reported when this entry is chosen, and the label is shown in VALUE
        // color.
        return SingleOptionDialogInput.OptionEntry.create(
            id,
            text(label).color(DialogColors.VALUE),
            selected
        );
    }

    /**
     * Create an option entry with description
     */
    @SuppressWarnings("UnstableApiUsage")
    public static SingleOptionDialogInput.OptionEntry option(String id, String label,
                                                              String description,
                                                              net.kyori.adventure.text.format.NamedTextColor color,
                                                              boolean selected) {
        // The label and description are joined with a dash: option("r", "Red", "warm", RED, false)
        // shows "Red - warm", with the description part in LABEL color.
        return SingleOptionDialogInput.OptionEntry.create(
            id,
            text(label).color(color).append(
                text(" - " + description).color(DialogColors.LABEL)
            ),
            selected
        );
    }
}
