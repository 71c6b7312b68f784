/*
 * Provides one shared set of dialog colours plus a lookup from a communication system type name to
 * its colour. The instance is created lazily through a holder class, and its fields start from the
 * DialogColors constants. Since the fields are assigned only by their initializers here, each
 * getter returns the matching DialogColors constant. getSystemColor matches names regardless of
 * case and falls back to the primary title colour for unknown names.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.theme;

import net.kyori.adventure.text.format.NamedTextColor;

public class DialogTheme {
    /**
     * Private, so getInstance is the only way to obtain a theme.
     */
    private DialogTheme() {
    }

    /**
     * The JVM initializes Holder only once, on the first call to getInstance, so the instance is
     * built lazily and every caller receives the same object without explicit locking.
     */
    private static class Holder {
        private static final DialogTheme INSTANCE = new DialogTheme();
    }

    public static DialogTheme getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Private and non-final, with getters only, so these values are read through the shared
     * instance rather than from DialogColors directly.
     */
    private NamedTextColor titlePrimary = DialogColors.TITLE_PRIMARY;
    private NamedTextColor titleSuccess = DialogColors.TITLE_SUCCESS;
    private NamedTextColor titleWarning = DialogColors.TITLE_WARNING;
    private NamedTextColor titleError = DialogColors.TITLE_ERROR;
    private NamedTextColor titleInfo = DialogColors.TITLE_INFO;

    private NamedTextColor label = DialogColors.LABEL;
    private NamedTextColor value = DialogColors.VALUE;
    private NamedTextColor highlight = DialogColors.HIGHLIGHT;

    private NamedTextColor statusGood = DialogColors.STATUS_GOOD;
    private NamedTextColor statusWarning = DialogColors.STATUS_WARNING;
    private NamedTextColor statusBad = DialogColors.STATUS_BAD;

    private NamedTextColor buttonPrimary = DialogColors.BUTTON_PRIMARY;
    private NamedTextColor buttonSecondary = DialogColors.BUTTON_SECONDARY;
    private NamedTextColor buttonDanger = DialogColors.BUTTON_DANGER;
    private NamedTextColor buttonNeutral = DialogColors.BUTTON_NEUTRAL;

    public NamedTextColor getTitlePrimary() {
        return titlePrimary;
    }

    public NamedTextColor getTitleSuccess() {
        return titleSuccess;
    }

    public NamedTextColor getTitleWarning() {
        return titleWarning;
    }

    public NamedTextColor getTitleError() {
        return titleError;
    }

    public NamedTextColor getTitleInfo() {
        return titleInfo;
    }

    public NamedTextColor getLabel() {
        return label;
    }

    public NamedTextColor getValue() {
        return value;
    }

    public NamedTextColor getHighlight() {
        return highlight;
    }

    public NamedTextColor getStatusGood() {
        return statusGood;
    }

    public NamedTextColor getStatusWarning() {
        return statusWarning;
    }

    public NamedTextColor getStatusBad() {
        return statusBad;
    }

    public NamedTextColor getButtonPrimary() {
        return buttonPrimary;
    }

    public NamedTextColor getButtonSecondary() {
        return buttonSecondary;
    }

    public NamedTextColor getButtonDanger() {
        return buttonDanger;
    }

    public NamedTextColor getButtonNeutral() {
        return buttonNeutral;
    }

    public NamedTextColor getSystemColor(String systemType) {
        // The name is upper-cased first, so "radio" and "Radio" both give SYSTEM_RADIO (aqua); a
        // null name throws NullPointerException before the switch is reached.
        return switch (systemType.toUpperCase()) {
            case "MESSENGER" -> DialogColors.SYSTEM_MESSENGER;
            case "TELEGRAPH" -> DialogColors.SYSTEM_TELEGRAPH;
            case "TELEPHONE" -> DialogColors.SYSTEM_TELEPHONE;
            case "RADIO" -> DialogColors.SYSTEM_RADIO;
            case "BROADCAST" -> DialogColors.SYSTEM_BROADCAST;
            case "FIBER" -> DialogColors.SYSTEM_FIBER;
            case "BASE_STATION" -> DialogColors.SYSTEM_BASE_STATION;
            case "SATELLITE" -> DialogColors.SYSTEM_SATELLITE;
            case "QUANTUM" -> DialogColors.SYSTEM_QUANTUM;
            // Any other name, such as "unknown", falls back to TITLE_PRIMARY (gold) instead of
            // failing.
            default -> DialogColors.TITLE_PRIMARY;
        };
    }
}
