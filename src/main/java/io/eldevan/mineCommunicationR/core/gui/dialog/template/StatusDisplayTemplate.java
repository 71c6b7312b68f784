/*
 * Shows a read-only information dialog, titled in the info style, with one body line per status
 * entry and no action buttons. Entries come either as a list of StatusItem objects, each turning
 * itself into a Component, or from a StatusBuilder that renders entries into Components as they
 * are added. LabelValueItem formats its own text, the health, signal and boolean items delegate to
 * StatusIndicators, and ComponentItem passes a prepared component through unchanged. Line order
 * follows the order of the list or of the builder calls.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.template;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

public class StatusDisplayTemplate extends DialogTemplate {

    public StatusDisplayTemplate(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    public void show(Player player, String title, List<StatusItem> items) {
        DialogBuilder b = builder().titleInfo(title);

        for (StatusItem item : items) {
            b.body(item.toComponent());
        }

        // showNotice is used rather than showMultiAction because this dialog offers no buttons.
        b.showNotice(player);
    }


    public void show(Player player, String title, StatusBuilder statusBuilder) {
        DialogBuilder b = builder().titleInfo(title);

        // lines is private to StatusBuilder but is readable here because StatusBuilder is nested
        // inside this template.
        for (Component line : statusBuilder.lines) {
            b.body(line);
        }

        b.showNotice(player);
    }


    /**
     * Each call returns a new, empty builder, so builders are not shared between dialogs.
     */
    public StatusBuilder statusBuilder() {
        return new StatusBuilder();
    }


    public interface StatusItem {
        Component toComponent();
    }


    public static record LabelValueItem(String label, String value) implements StatusItem {
        @Override
        public Component toComponent() {
            // The label and a ": " separator are gray and the value is white; of("Channel", "5")
            // renders a gray "Channel: " followed by a white "5".
            return Component.text(label + ": ").color(DialogColors.LABEL)
                    .append(Component.text(value).color(DialogColors.VALUE));
        }

        public static LabelValueItem of(String label, String value) {
            return new LabelValueItem(label, value);
        }
    }


    public static record HealthItem(String label, double percentage) implements StatusItem {
        @Override
        public Component toComponent() {
            return io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators
                    .healthBarWithLabel(percentage, label);
        }

        public static HealthItem of(String label, double percentage) {
            return new HealthItem(label, percentage);
        }
    }


    public static record SignalItem(String label, double strength) implements StatusItem {
        @Override
        public Component toComponent() {
            return io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators
                    .signalStrengthWithLabel(strength, label);
        }

        public static SignalItem of(String label, double strength) {
            return new SignalItem(label, strength);
        }
    }


    /**
     * The label, the value and both texts are passed to StatusIndicators, which receives both
     * texts rather than a pre-chosen one.
     */
    public static record BooleanItem(String label, boolean value, String trueText, String falseText) implements StatusItem {
        @Override
        public Component toComponent() {
            return io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators
                    .booleanStatusWithLabel(value, label, trueText, falseText);
        }

        public static BooleanItem of(String label, boolean value, String trueText, String falseText) {
            return new BooleanItem(label, value, trueText, falseText);
        }


        /**
         * Marked deprecated; this factory and the two below use fixed English labels and texts
         * instead of caller-supplied ones.
         */
        @Deprecated
        public static BooleanItem power(boolean hasPower) {
            return new BooleanItem("Power", hasPower, "Powered", "No Power");
        }


        @Deprecated
        public static BooleanItem online(boolean isOnline) {
            return new BooleanItem("Status", isOnline, "Online", "Offline");
        }


        @Deprecated
        public static BooleanItem connected(boolean isConnected) {
            return new BooleanItem("Connection", isConnected, "Connected", "Not Connected");
        }
    }


    public static record ComponentItem(Component component) implements StatusItem {
        @Override
        public Component toComponent() {
            return component;
        }

        public static ComponentItem of(Component component) {
            return new ComponentItem(component);
        }
    }


    public static class StatusBuilder {
        /**
         * Each entry is rendered at the moment it is added, so the list holds finished components
         * in call order.
         */
        private final List<Component> lines = new ArrayList<>();

        public StatusBuilder label(String label, String value) {
            lines.add(LabelValueItem.of(label, value).toComponent());
            return this;
        }

        public StatusBuilder label(String label, Object value) {
            // String.valueOf turns any value into text, giving "null" for a null value;
            // label("Range", 42) shows "Range: 42".
            lines.add(LabelValueItem.of(label, String.valueOf(value)).toComponent());
            return this;
        }

        public StatusBuilder health(String label, double percentage) {
            lines.add(HealthItem.of(label, percentage).toComponent());
            return this;
        }

        public StatusBuilder signal(String label, double strength) {
            lines.add(SignalItem.of(label, strength).toComponent());
            return this;
        }

        public StatusBuilder bool(String label, boolean value, String trueText, String falseText) {
            lines.add(BooleanItem.of(label, value, trueText, falseText).toComponent());
            return this;
        }

        /**
         * Goes through the deprecated BooleanItem.power factory, so the line carries its fixed
         * English texts; online and connected below do the same.
         */
        public StatusBuilder power(boolean hasPower) {
            lines.add(BooleanItem.power(hasPower).toComponent());
            return this;
        }

        public StatusBuilder online(boolean isOnline) {
            lines.add(BooleanItem.online(isOnline).toComponent());
            return this;
        }

        public StatusBuilder connected(boolean isConnected) {
            lines.add(BooleanItem.connected(isConnected).toComponent());
            return this;
        }

        public StatusBuilder line(Component component) {
            lines.add(component);
            return this;
        }

        public StatusBuilder emptyLine() {
            // Component.empty() adds a blank body line that can separate groups of entries.
            lines.add(Component.empty());
            return this;
        }
    }
}
