package io.eldevan.mineCommunicationR.core.gui.dialog.theme;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

/**
 * Utility class for creating colored status indicators.
 * Provides visual representations of status values like progress bars,
 * signal strength, and online/offline states.
 */
public final class StatusIndicators {

    private StatusIndicators() {
        // Utility class
    }

    // Progress bar characters
    private static final char FILLED_CHAR = '█';
    private static final char EMPTY_CHAR = '░';
    private static final int DEFAULT_BAR_LENGTH = 10;

    // Signal strength bars
    private static final char SIGNAL_FILLED = '█';
    private static final char SIGNAL_EMPTY = '░';
    private static final int SIGNAL_BARS = 4;

    /**
     * Create a progress bar for health, progress, or other percentage values.
     * Example: [████████░░]
     *
     * @param percentage 0-100
     * @return Colored progress bar component
     */
    public static Component healthBar(double percentage) {
        return progressBar(percentage, DEFAULT_BAR_LENGTH);
    }

    /**
     * Create a progress bar with a label.
     * Example: "Health: [████████░░] 80%"
     *
     * @param percentage 0-100
     * @param label Label text
     * @return Colored progress bar component
     */
    public static Component healthBarWithLabel(double percentage, String label) {
        // The percent text shows the raw, unclamped value. So 150 reads "150%" next to a full bar.
        // %.0f rounds half up, so 79.5 prints as "80".
        return Component.text(label + ": ")
                .color(DialogColors.LABEL)
                .append(progressBar(percentage, DEFAULT_BAR_LENGTH))
                .append(Component.text(" " + String.format("%.0f%%", percentage))
                        .color(getHealthColor(percentage)));
    }

    /**
     * Create a customizable progress bar.
     *
     * @param percentage 0-100
     * @param length Length of the bar
     * @return Colored progress bar component
     */
    public static Component progressBar(double percentage, int length) {
        // The fill count is rounded to the nearest cell. For example, 75% of 10 cells is 7.5,
        // which rounds to 8 filled cells.
        int filled = (int) Math.round((percentage / 100.0) * length);
        // Clamping keeps the bar exactly length cells wide when the input is out of range: 150
        // gives all filled and -20 gives all empty. NaN rounds to 0, so it shows an empty bar.
        filled = Math.max(0, Math.min(length, filled));

        StringBuilder bar = new StringBuilder();
        for (int i = 0; i < filled; i++) {
            bar.append(FILLED_CHAR);
        }
        for (int i = filled; i < length; i++) {
            bar.append(EMPTY_CHAR);
        }

        // The color comes from the raw percentage, not the rounded fill. So 59.6% fills 6 of 10
        // cells (5.96 rounds to 6) but still gets the warning color.
        NamedTextColor color = getHealthColor(percentage);

        return Component.text("[")
                .color(DialogColors.LABEL)
                .append(Component.text(bar.toString()).color(color))
                .append(Component.text("]").color(DialogColors.LABEL));
    }

    /**
     * Create a signal strength indicator.
     * Example: ████ (4 bars) or ██░░ (2 bars)
     *
     * @param strength 0-100
     * @return Colored signal strength component
     */
    public static Component signalStrength(double strength) {
        // The strength is scaled to SIGNAL_BARS cells. For example, 70 becomes 2.8, which rounds
        // to 3 bars.
        int bars = (int) Math.round((strength / 100.0) * SIGNAL_BARS);
        bars = Math.max(0, Math.min(SIGNAL_BARS, bars));

        StringBuilder signal = new StringBuilder();
        for (int i = 0; i < bars; i++) {
            signal.append(SIGNAL_FILLED);
        }
        for (int i = bars; i < SIGNAL_BARS; i++) {
            signal.append(SIGNAL_EMPTY);
        }

        // The color bands (25/50/75) don't line up with the bar rounding. At 70, three of four
        // bars are filled, yet the color is still the warning one.
        NamedTextColor color = getSignalColor(strength);

        return Component.text(signal.toString()).color(color);
    }

    /**
     * Create a signal strength indicator with label.
     * Example: "Signal: ████"
     *
     * @param strength 0-100
     * @param label Label text
     * @return Colored signal strength component
     */
    public static Component signalStrengthWithLabel(double strength, String label) {
        return Component.text(label + ": ")
                .color(DialogColors.LABEL)
                .append(signalStrength(strength));
    }

    /**
     * Create a two-state status indicator.
     *
     * @param value the state to display
     * @param trueText Text to display when true
     * @param falseText Text to display when false
     * @return Colored status component
     */
    public static Component booleanStatus(boolean value, String trueText, String falseText) {
        if (value) {
            return Component.text(trueText)
                    .color(DialogColors.STATUS_GOOD);
        } else {
            return Component.text(falseText)
                    .color(DialogColors.STATUS_BAD);
        }
    }

    public static Component booleanStatusWithLabel(boolean value, String label, String trueText, String falseText) {
        return Component.text(label + ": ")
                .color(DialogColors.LABEL)
                .append(booleanStatus(value, trueText, falseText));
    }

    /**
     * Create a power status indicator (on/off).
     *
     * @param hasPower true if has power
     * @return Colored status component
     */
    public static Component powerStatus(boolean hasPower) {
        return booleanStatus(hasPower, "Powered", "No Power");
    }

    public static Component powerStatus(boolean hasPower, String poweredText, String noPowerText) {
        return booleanStatus(hasPower, poweredText, noPowerText);
    }

    public static Component powerStatusWithLabel(boolean hasPower) {
        return booleanStatusWithLabel(hasPower, "Power", "Powered", "No Power");
    }

    public static Component powerStatusWithLabel(boolean hasPower, String label, String poweredText, String noPowerText) {
        return booleanStatusWithLabel(hasPower, label, poweredText, noPowerText);
    }

    /**
     * Create an online/offline status indicator.
     *
     * @param isOnline true if online
     * @return Colored status component
     */
    public static Component onlineStatus(boolean isOnline) {
        return booleanStatus(isOnline, "Online", "Offline");
    }

    public static Component onlineStatus(boolean isOnline, String onlineText, String offlineText) {
        return booleanStatus(isOnline, onlineText, offlineText);
    }

    public static Component connectionStatus(boolean isConnected) {
        return booleanStatus(isConnected, "Connected", "Not Connected");
    }

    public static Component connectionStatus(boolean isConnected, String connectedText, String notConnectedText) {
        return booleanStatus(isConnected, connectedText, notConnectedText);
    }

    public static Component messageCount(int count) {
        // Only positive counts are highlighted. Zero and negative counts both use the label color
        // but still show their real value.
        NamedTextColor color = count > 0 ? DialogColors.HIGHLIGHT : DialogColors.LABEL;
        return Component.text(String.valueOf(count)).color(color);
    }

    public static Component messageCount(int count, String suffix) {
        NamedTextColor color = count > 0 ? DialogColors.HIGHLIGHT : DialogColors.LABEL;
        return Component.text(count + suffix).color(color);
    }

    public static Component messageCountWithLabel(int count, String label) {
        return Component.text(label + ": ")
                .color(DialogColors.LABEL)
                .append(messageCount(count));
    }

    public static Component unreadCount(int count) {
        if (count > 0) {
            return Component.text(String.valueOf(count))
                    .color(DialogColors.HIGHLIGHT);
        } else {
            // Any count of zero or below is shown as "0". Unlike messageCount, a negative value is
            // never displayed.
            return Component.text("0")
                    .color(DialogColors.LABEL);
        }
    }

    public static Component unreadCount(int count, String unreadSuffix, String noUnreadText) {
        if (count > 0) {
            return Component.text(count + unreadSuffix)
                    .color(DialogColors.HIGHLIGHT);
        } else {
            // noUnreadText replaces the number for zero and negative counts alike.
            return Component.text(noUnreadText)
                    .color(DialogColors.LABEL);
        }
    }

    /**
     * Get the color used for a percentage value.
     * Same thresholds as the health bar: good at 60 and above, warning at 30 and above, bad below.
     *
     * @param percentage 0-100
     * @return Color for the percentage
     */
    public static net.kyori.adventure.text.format.NamedTextColor getPercentageColor(double percentage) {
        // Use health color function for consistency
        return getHealthColor(percentage);
    }

    // Private helper methods

    /**
     * Get color based on health/percentage value.
     * Bad for low values, warning for medium, good for high.
     */
    private static NamedTextColor getHealthColor(double percentage) {
        // Both thresholds are inclusive: exactly 60 is good and exactly 30 is warning. NaN fails
        // every comparison and falls through to bad.
        if (percentage >= 60) {
            return DialogColors.STATUS_GOOD;
        } else if (percentage >= 30) {
            return DialogColors.STATUS_WARNING;
        } else {
            return DialogColors.STATUS_BAD;
        }
    }

    /**
     * Get color based on signal strength.
     */
    private static NamedTextColor getSignalColor(double strength) {
        if (strength >= 75) {
            return DialogColors.STATUS_GOOD;  // Excellent signal
        } else if (strength >= 50) {
            return DialogColors.STATUS_WARNING;  // Good signal
        } else if (strength >= 25) {
            // The third band uses a fixed gold instead of a theme color, so the signal scale has
            // four colors against the health scale's three.
            return NamedTextColor.GOLD;  // Weak signal
        } else {
            return DialogColors.STATUS_BAD;  // Very weak signal
        }
    }
}
