/*
 * Renders an entity menu the same way the device menu does. EntityMenuData collects a title,
 * ordered status lines and ordered actions. show turns these into body lines and buttons on a
 * fresh builder and sends them as a multi-action dialog. Actions reuse
 * DeviceMainMenuTemplate.MenuAction, so button colours come from the same factories. The data
 * class offers fewer helpers than the device one.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class EntityMainMenuTemplate extends DialogTemplate {

    public EntityMainMenuTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * Status lines are added as body entries first, then buttons are made in insertion order and
     * passed to showMultiAction.
     */
    public void show(@NotNull Player player, @NotNull EntityMenuData data) {
        DialogBuilder b = builder()
                .title(data.title, data.titleColor);

        for (Component statusLine : data.statusLines) {
            b.body(statusLine);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (DeviceMainMenuTemplate.MenuAction action : data.actions) {
            // Record accessors are needed here because MenuAction is nested in another top-level
            // class, so its private component fields cannot be reached directly.
            buttons.add(DialogBuilder.actionButton(
                    action.label(),
                    action.color(),
                    action.tooltip(),
                    action.actionKey()
            ));
        }

        b.showMultiAction(player, buttons);
    }

    /**
     * A chainable accumulator: each add appends to a list and returns this. It has no
     * danger-action helper, but a MenuAction.danger result can still be passed to addAction.
     */
    public static class EntityMenuData {
        private final String title;
        private final NamedTextColor titleColor;
        private final List<Component> statusLines = new ArrayList<>();
        private final List<DeviceMainMenuTemplate.MenuAction> actions = new ArrayList<>();

        public EntityMenuData(@NotNull String title) {
            this(title, DialogColors.TITLE_PRIMARY);
        }

        public EntityMenuData(@NotNull String title, @NotNull NamedTextColor titleColor) {
            this.title = title;
            this.titleColor = titleColor;
        }

        /**
         * The label and colon take the label colour and the value takes the value colour, so label
         * "Mood" with value "calm" gives "Mood: calm".
         */
        public EntityMenuData addStatus(@NotNull String label, @NotNull String value) {
            statusLines.add(Component.text(label + ": ").color(DialogColors.LABEL)
                    .append(Component.text(value).color(DialogColors.VALUE)));
            return this;
        }

        public EntityMenuData addStatus(@NotNull Component line) {
            statusLines.add(line);
            return this;
        }

        /**
         * Arguments go to the indicator helper in reverse order: percentage first, then label.
         */
        public EntityMenuData addHealth(@NotNull String label, double percentage) {
            statusLines.add(StatusIndicators.healthBarWithLabel(percentage, label));
            return this;
        }

        /**
         * Adds an empty component, which leaves a blank body line between groups.
         */
        public EntityMenuData addEmptyLine() {
            statusLines.add(Component.empty());
            return this;
        }

        public EntityMenuData addAction(@NotNull DeviceMainMenuTemplate.MenuAction action) {
            actions.add(action);
            return this;
        }

        public EntityMenuData addPrimaryAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(DeviceMainMenuTemplate.MenuAction.primary(label, tooltip, actionKey));
            return this;
        }

        public EntityMenuData addSecondaryAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(DeviceMainMenuTemplate.MenuAction.secondary(label, tooltip, actionKey));
            return this;
        }

        public EntityMenuData addNeutralAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(DeviceMainMenuTemplate.MenuAction.neutral(label, tooltip, actionKey));
            return this;
        }
    }
}
