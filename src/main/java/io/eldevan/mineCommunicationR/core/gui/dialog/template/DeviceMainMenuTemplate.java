/*
 * Renders a device menu from a data object that callers fill in. DeviceMenuData collects a title,
 * ordered status lines and ordered MenuAction entries. show then turns these into body lines and
 * action buttons on a fresh builder and sends a multi-action dialog. The nested MenuAction record
 * holds one button's label, colour, tooltip and key, with factories that pick the theme's button
 * colours. EntityMainMenuTemplate reuses this record. Finish filling the data object before
 * calling show, because show reads its lists once.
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

public class DeviceMainMenuTemplate extends DialogTemplate {

    public DeviceMainMenuTemplate(@NotNull MineCommunicationR plugin, @NotNull DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * Status lines become body entries in the order they were added, then each action becomes a
     * button in insertion order. With no actions, the list passed to showMultiAction is empty.
     */
    public void show(@NotNull Player player, @NotNull DeviceMenuData data) {
        DialogBuilder b = builder()
                .title(data.title, data.titleColor);

        for (Component statusLine : data.statusLines) {
            b.body(statusLine);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (MenuAction action : data.actions) {
            // The record's components are read directly as fields, which Java allows because the
            // record is nested in this class.
            buttons.add(DialogBuilder.actionButton(
                    action.label,
                    action.color,
                    action.tooltip,
                    action.actionKey
            ));
        }

        b.showMultiAction(player, buttons);
    }

    /**
     * A mutable, chainable accumulator: every add method appends to one of two lists and returns
     * this, so calls such as addStatus(...).addPrimaryAction(...) build one menu. Components
     * passed to addStatus(Component) are stored by reference.
     */
    public static class DeviceMenuData {
        private final String title;
        private final NamedTextColor titleColor;
        private final List<Component> statusLines = new ArrayList<>();
        private final List<MenuAction> actions = new ArrayList<>();

        public DeviceMenuData(@NotNull String title) {
            // Without a colour argument, the title uses the theme's primary title colour.
            this(title, DialogColors.TITLE_PRIMARY);
        }

        public DeviceMenuData(@NotNull String title, @NotNull NamedTextColor titleColor) {
            this.title = title;
            this.titleColor = titleColor;
        }

        /**
         * Builds "label: value", with the label and colon in the label colour and the value in the
         * value colour. Label "Battery" with value "80%" gives "Battery: 80%".
         */
        public DeviceMenuData addStatus(@NotNull String label, @NotNull String value) {
            statusLines.add(Component.text(label + ": ").color(DialogColors.LABEL)
                    .append(Component.text(value).color(DialogColors.VALUE)));
            return this;
        }

        /**
         * Only the label part is coloured here. Because the value is appended as an Adventure
         * child, it inherits the label colour unless it sets its own colour.
         */
        public DeviceMenuData addStatus(@NotNull String label, @NotNull Component value) {
            statusLines.add(Component.text(label + ": ").color(DialogColors.LABEL).append(value));
            return this;
        }

        public DeviceMenuData addStatus(@NotNull Component line) {
            statusLines.add(line);
            return this;
        }

        /**
         * The indicator helper takes the percentage first and the label second, the reverse of
         * this method's parameter order.
         */
        public DeviceMenuData addHealth(@NotNull String label, double percentage) {
            statusLines.add(StatusIndicators.healthBarWithLabel(percentage, label));
            return this;
        }

        public DeviceMenuData addSignal(@NotNull String label, double strength) {
            statusLines.add(StatusIndicators.signalStrengthWithLabel(strength, label));
            return this;
        }

        public DeviceMenuData addPower(boolean hasPower) {
            statusLines.add(StatusIndicators.powerStatusWithLabel(hasPower));
            return this;
        }

        /**
         * Unlike the other status helpers, the label here is the fixed text "Status: " and only
         * the indicator varies.
         */
        public DeviceMenuData addOnline(boolean isOnline) {
            statusLines.add(Component.text("Status: ").color(DialogColors.LABEL)
                    .append(StatusIndicators.onlineStatus(isOnline)));
            return this;
        }

        /**
         * Adds an empty component as a body entry, which leaves a blank line between groups of
         * status lines.
         */
        public DeviceMenuData addEmptyLine() {
            statusLines.add(Component.empty());
            return this;
        }

        public DeviceMenuData addAction(@NotNull MenuAction action) {
            actions.add(action);
            return this;
        }

        public DeviceMenuData addPrimaryAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(MenuAction.primary(label, tooltip, actionKey));
            return this;
        }

        public DeviceMenuData addSecondaryAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(MenuAction.secondary(label, tooltip, actionKey));
            return this;
        }

        public DeviceMenuData addDangerAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(MenuAction.danger(label, tooltip, actionKey));
            return this;
        }

        public DeviceMenuData addNeutralAction(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            actions.add(MenuAction.neutral(label, tooltip, actionKey));
            return this;
        }
    }

    /**
     * Holds one button's data. The four factories differ only in which theme button colour they
     * supply, while the constructor accepts any colour.
     */
    public record MenuAction(
            @NotNull String label,
            @NotNull NamedTextColor color,
            @NotNull String tooltip,
            @NotNull Key actionKey
    ) {
        public static MenuAction primary(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            return new MenuAction(label, DialogColors.BUTTON_PRIMARY, tooltip, actionKey);
        }

        public static MenuAction secondary(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            return new MenuAction(label, DialogColors.BUTTON_SECONDARY, tooltip, actionKey);
        }

        public static MenuAction danger(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            return new MenuAction(label, DialogColors.BUTTON_DANGER, tooltip, actionKey);
        }

        public static MenuAction neutral(@NotNull String label, @NotNull String tooltip, @NotNull Key actionKey) {
            return new MenuAction(label, DialogColors.BUTTON_NEUTRAL, tooltip, actionKey);
        }
    }
}
