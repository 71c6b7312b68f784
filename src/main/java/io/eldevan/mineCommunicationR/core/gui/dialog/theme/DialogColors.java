/*
 * Holds the fixed palette of Adventure named colours for dialog titles, labels and values, status
 * states, button roles, and the communication system, protocol and orbit categories. Colours are
 * shared between roles: yellow serves TITLE_WARNING, HIGHLIGHT, STATUS_WARNING, SYSTEM_MESSENGER
 * and ORBIT_MEO. A colour therefore cannot be mapped back to a single role, and changing one
 * constant recolours only the role that reads that constant.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog.theme;

import net.kyori.adventure.text.format.NamedTextColor;

public final class DialogColors {

    /**
     * Private and empty, so the class serves only as a holder of constants and cannot be
     * instantiated; being final, it cannot be subclassed either.
     */
    private DialogColors() {

    }

    public static final NamedTextColor TITLE_PRIMARY = NamedTextColor.GOLD;

    public static final NamedTextColor TITLE_SUCCESS = NamedTextColor.GREEN;

    public static final NamedTextColor TITLE_WARNING = NamedTextColor.YELLOW;

    public static final NamedTextColor TITLE_ERROR = NamedTextColor.RED;

    public static final NamedTextColor TITLE_INFO = NamedTextColor.AQUA;

    /**
     * LABEL and VALUE pair up in label-value lines, where the label part is gray and the value
     * part white.
     */
    public static final NamedTextColor LABEL = NamedTextColor.GRAY;

    public static final NamedTextColor VALUE = NamedTextColor.WHITE;

    public static final NamedTextColor HIGHLIGHT = NamedTextColor.YELLOW;

    public static final NamedTextColor SECONDARY = NamedTextColor.DARK_GRAY;

    public static final NamedTextColor STATUS_GOOD = NamedTextColor.GREEN;

    public static final NamedTextColor STATUS_WARNING = NamedTextColor.YELLOW;

    public static final NamedTextColor STATUS_BAD = NamedTextColor.RED;

    public static final NamedTextColor STATUS_NEUTRAL = NamedTextColor.GRAY;

    /**
     * The button colours are what the MenuOption factories fill in: primary green, secondary aqua,
     * danger red, neutral gray.
     */
    public static final NamedTextColor BUTTON_PRIMARY = NamedTextColor.GREEN;

    public static final NamedTextColor BUTTON_SECONDARY = NamedTextColor.AQUA;

    public static final NamedTextColor BUTTON_DANGER = NamedTextColor.RED;

    public static final NamedTextColor BUTTON_NEUTRAL = NamedTextColor.GRAY;

    /**
     * The SYSTEM_ constants are the results of DialogTheme.getSystemColor for the matching
     * upper-case system type names.
     */
    public static final NamedTextColor SYSTEM_MESSENGER = NamedTextColor.YELLOW;

    public static final NamedTextColor SYSTEM_TELEGRAPH = NamedTextColor.GOLD;

    public static final NamedTextColor SYSTEM_TELEPHONE = NamedTextColor.GREEN;

    public static final NamedTextColor SYSTEM_RADIO = NamedTextColor.AQUA;

    public static final NamedTextColor SYSTEM_BROADCAST = NamedTextColor.LIGHT_PURPLE;

    public static final NamedTextColor SYSTEM_FIBER = NamedTextColor.BLUE;

    public static final NamedTextColor SYSTEM_BASE_STATION = NamedTextColor.GREEN;

    public static final NamedTextColor SYSTEM_SATELLITE = NamedTextColor.LIGHT_PURPLE;

    public static final NamedTextColor SYSTEM_QUANTUM = NamedTextColor.DARK_PURPLE;

    public static final NamedTextColor SYSTEM_BEACON = NamedTextColor.GOLD;

    public static final NamedTextColor PROTOCOL_GSM = NamedTextColor.GREEN;

    public static final NamedTextColor PROTOCOL_LTE = NamedTextColor.BLUE;

    public static final NamedTextColor PROTOCOL_5G = NamedTextColor.LIGHT_PURPLE;

    public static final NamedTextColor ORBIT_LEO = NamedTextColor.AQUA;

    public static final NamedTextColor ORBIT_MEO = NamedTextColor.YELLOW;

    public static final NamedTextColor ORBIT_GEO = NamedTextColor.GOLD;
}
