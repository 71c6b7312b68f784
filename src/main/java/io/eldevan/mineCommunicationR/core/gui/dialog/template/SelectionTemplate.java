/*
 * Renders a titled menu whose buttons come from MenuOption records, each holding a label, colour,
 * tooltip and action key. The overloads differ only in the body: none, an optional plain string,
 * an optional component, or a list of components shown as consecutive body lines. All of them
 * build the buttons the same way and show them as a multi-action dialog. MenuOption's factories
 * take the colour from DialogColors, so callers pick a role such as primary or danger instead of a
 * colour.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public class SelectionTemplate extends DialogTemplate {

    public SelectionTemplate(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    public void show(Player player, String title, List<MenuOption> options) {
        // The cast selects the String overload; a bare null would match the String, Component and
        // List<Component> parameters alike and would not compile.
        show(player, title, (String) null, options);
    }


    public void show(Player player, String title, String description, List<MenuOption> options) {
        DialogBuilder b = builder().titlePrimary(title);
        // Both null and "" mean no body line, so the dialog then holds only the title and the
        // buttons.
        if (description != null && !description.isEmpty()) {
            b.body(description, DialogColors.LABEL);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (MenuOption option : options) {
            // Buttons appear in the same order as the options list, and an empty list gives a
            // dialog with no buttons.
            buttons.add(DialogBuilder.actionButton(option.label, option.color, option.tooltip, option.actionKey));
        }

        b.showMultiAction(player, buttons);
    }


    public void show(Player player, String title, Component description, List<MenuOption> options) {
        DialogBuilder b = builder().titlePrimary(title);
        // Unlike the String overload there is no emptiness check here; only a null component is
        // skipped.
        if (description != null) {
            b.body(description);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (MenuOption option : options) {
            buttons.add(DialogBuilder.actionButton(option.label, option.color, option.tooltip, option.actionKey));
        }

        b.showMultiAction(player, buttons);
    }


    public void show(Player player, String title, List<Component> contents, List<MenuOption> options) {
        DialogBuilder b = builder().titlePrimary(title);
        // Each component becomes its own body line in list order; an empty list leaves the body
        // out entirely.
        for (Component content : contents) {
            b.body(content);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (MenuOption option : options) {
            buttons.add(DialogBuilder.actionButton(option.label, option.color, option.tooltip, option.actionKey));
        }

        b.showMultiAction(player, buttons);
    }


    /**
     * A record, so options are immutable value objects; the static factories below differ only in
     * the colour they fill in.
     */
    public static record MenuOption(String label, NamedTextColor color, String tooltip, Key actionKey) {


        public static MenuOption primary(String label, String tooltip, Key actionKey) {
            return new MenuOption(label, DialogColors.BUTTON_PRIMARY, tooltip, actionKey);
        }


        public static MenuOption secondary(String label, String tooltip, Key actionKey) {
            return new MenuOption(label, DialogColors.BUTTON_SECONDARY, tooltip, actionKey);
        }


        public static MenuOption danger(String label, String tooltip, Key actionKey) {
            return new MenuOption(label, DialogColors.BUTTON_DANGER, tooltip, actionKey);
        }


        public static MenuOption neutral(String label, String tooltip, Key actionKey) {
            return new MenuOption(label, DialogColors.BUTTON_NEUTRAL, tooltip, actionKey);
        }


        /**
         * of uses the VALUE colour (white), the same colour that player-selection buttons use.
         */
        public static MenuOption of(String label, String tooltip, Key actionKey) {
            return new MenuOption(label, DialogColors.VALUE, tooltip, actionKey);
        }
    }
}
