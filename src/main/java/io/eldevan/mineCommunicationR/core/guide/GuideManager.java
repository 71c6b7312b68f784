/*
 * Builds the player guide as Paper dialogs and reacts to clicks on its buttons. GuidePage pairs
 * each page number with the language keys for its title and content. showPage records the player's
 * page in playerPages, resolves the localized text with fallbacks, turns the content into one body
 * line per text line, and adds buttons. Each button carries a custom click key of the form
 * "minecommunication:guide/index", "guide/page/N" or "guide/close". handleGuideAction accepts the
 * same paths without the "guide/" segment, so those key paths and the parsing there must change
 * together.
 */
package io.eldevan.mineCommunicationR.core.guide;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

/**
 * Guide Manager - Documentation System
 * Displays player guide documentation to help them understand all communication systems
 * in an organized, at-their-own-pace manner
 */
public class GuideManager {

    private final MineCommunicationR plugin;
    /**
     * Keyed by player UUID and holding a page number. showPage writes it on every display, a close
     * action removes the entry, and it is read only through getCurrentPage. Navigation itself does
     * not use it, because each button encodes its target page in its key; the concurrent map
     * allows access from more than one thread.
     */
    private final Map<UUID, Integer> playerPages; // Track each player's current page

    /**
     * Guide page definitions
     */
    public enum GuidePage {
        // Index Page
        INDEX(0, "guide.index.title", "guide.index.content"),

        // Stage 1 Content
        STAGE1_OVERVIEW(1, "guide.stage1.title", "guide.stage1.content"),
        PROXIMITY_CHAT(2, "guide.proximity_chat.title", "guide.proximity_chat.content"),
        MESSENGER(3, "guide.messenger.title", "guide.messenger.content"),
        GOAT_HORN(4, "guide.goat_horn.title", "guide.goat_horn.content"),

        // Stage 2 Content
        STAGE2_OVERVIEW(5, "guide.stage2.title", "guide.stage2.content"),
        BEACON(6, "guide.beacon.title", "guide.beacon.content"),
        TELEGRAPH(7, "guide.telegraph.title", "guide.telegraph.content"),
        TELEPHONE(8, "guide.telephone.title", "guide.telephone.content"),

        // Stage 3 Content
        STAGE3_OVERVIEW(9, "guide.stage3.title", "guide.stage3.content"),
        RADIO(10, "guide.radio.title", "guide.radio.content"),
        BROADCAST(11, "guide.broadcast.title", "guide.broadcast.content"),
        FIBER(12, "guide.fiber.title", "guide.fiber.content"),

        // Stage 4 Content
        STAGE4_OVERVIEW(13, "guide.stage4.title", "guide.stage4.content"),
        BASE_STATION(14, "guide.base_station.title", "guide.base_station.content"),
        SATELLITE(15, "guide.satellite.title", "guide.satellite.content"),
        QUANTUM(16, "guide.quantum.title", "guide.quantum.content"),

        // Devices
        MOBILE_PHONE(17, "guide.mobile_phone.title", "guide.mobile_phone.content");

        /**
         * Page numbers run from 0 to 17 in declaration order with no gaps. Previous and next
         * buttons use number plus or minus one, and the last page is taken as getTotalPages() - 1.
         * A gap or a duplicate number would send buttons to the wrong page, since getPage returns
         * the first match.
         */
        private final int pageNumber;
        private final String titleKey;
        private final String contentKey;

        GuidePage(int pageNumber, String titleKey, String contentKey) {
            this.pageNumber = pageNumber;
            this.titleKey = titleKey;
            this.contentKey = contentKey;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public String getTitleKey() {
            return titleKey;
        }

        public String getContentKey() {
            return contentKey;
        }

        /**
         * Get page by number
         */
        public static GuidePage getPage(int pageNumber) {
            // Linear search over the constants. Any number that no constant has, such as -1 or 42,
            // yields INDEX. handleGuideAction depends on this to handle page numbers that are out
            // of range.
            for (GuidePage page : values()) {
                if (page.pageNumber == pageNumber) {
                    return page;
                }
            }
            return INDEX; // Default to index if page not found
        }

        /**
         * Get total number of pages
         */
        public static int getTotalPages() {
            // Counts the enum constants, currently 18. This is correct as the page count only
            // while the numbers stay contiguous from 0.
            return values().length;
        }
    }

    /**
     * The map starts empty, so getCurrentPage reports 0 for everyone. plugin supplies the language
     * manager used for all text and the logger.
     */
    public GuideManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.playerPages = new ConcurrentHashMap<>();
    }

    /**
     * Show guide index (main page)
     */
    public void showGuideIndex(Player player) {
        playerPages.put(player.getUniqueId(), 0);
        showPage(player, GuidePage.INDEX);
    }

    /**
     * Show specific guide page
     */
    public void showPage(Player player, GuidePage page) {
        // The page is stored before any text is resolved, so the map holds the requested page even
        // if it falls back to placeholder content.
        playerPages.put(player.getUniqueId(), page.getPageNumber());

        // Get localized content with fallback
        String title = plugin.getLanguageManager().getString(page.getTitleKey());
        // A result beginning with "Missing message:" is treated as an absent key. The fallback
        // title receives the one-based page number, so BEACON (page 6) is shown as 7.
        if (title.startsWith("Missing message:")) {
            // Use a generic numbered title if key missing
            title = plugin.getLanguageManager().getString("guide.ui.fallback_title", String.valueOf(page.getPageNumber() + 1));
        }
        String content = plugin.getLanguageManager().getString(page.getContentKey());
        // An absent content key is replaced with the shared "content pending" text rather than
        // left as the raw missing-key message.
        if (content.startsWith("Missing message:")) {
            content = plugin.getLanguageManager().getString("guide.ui.content_pending");
        }

        // Build body
        List<DialogBody> bodies = new ArrayList<>();

        // INDEX is the only page that gets this layout and the category buttons. Every other page
        // gets plain lines and navigation buttons.
        if (page == GuidePage.INDEX) {
            // Index page: show content lines, navigation is done via buttons
            String[] contentLines = content.split("\n");
            // Lines are split on "\n" only. The bullet check uses the untrimmed line, so a bullet
            // preceded by spaces is kept while one at the start of the line is dropped.
            for (String line : contentLines) {
                // Skip empty lines and bullet lines
                if (line.trim().isEmpty() || line.startsWith("•")) {
                    continue;
                }

                // Each surviving line becomes its own plain-message body, in white.
                bodies.add(DialogBody.plainMessage(Component.text(line).color(NamedTextColor.WHITE)));
            }

            // Add blank line
            bodies.add(DialogBody.plainMessage(Component.text("").color(NamedTextColor.WHITE)));
            // Follows the empty spacer line, so the yellow prompt is set apart from the index text
            // and sits just above the buttons.
            bodies.add(DialogBody.plainMessage(
                    Component.text(plugin.getLanguageManager().getString("guide.ui.click_to_view")).color(NamedTextColor.YELLOW)
            ));
        } else {
            // Regular page: one body entry per non-empty line
            String[] lines = content.split("\n");
            // On regular pages only blank or whitespace-only lines are dropped, and bullet lines
            // are kept. If every line is blank, bodies stays empty and the dialog base later
            // substitutes the pending message.
            for (String line : lines) {
                if (!line.trim().isEmpty()) {
                    bodies.add(DialogBody.plainMessage(Component.text(line).color(NamedTextColor.WHITE)));
                }
            }
        }

        // Build action buttons
        List<ActionButton> buttons = new ArrayList<>();

        // For index page, create quick-access buttons for each category
        if (page == GuidePage.INDEX) {
            // Stage 1 category
            buttons.add(createCategoryButton(
                    plugin.getLanguageManager().getString("guide.category.stage1"),
                    plugin.getLanguageManager().getString("guide.category.stage1_desc"),
                    GuidePage.STAGE1_OVERVIEW
            ));

            // Stage 1 systems
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.proximity_chat"),
                    plugin.getLanguageManager().getString("guide.system.proximity_chat_desc"),
                    GuidePage.PROXIMITY_CHAT
            ));
            // Buttons appear in the order they are added. Each stage's gold category button is
            // followed by its indented system buttons, and the devices category points straight at
            // MOBILE_PHONE.
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.messenger"),
                    plugin.getLanguageManager().getString("guide.system.messenger_desc"),
                    GuidePage.MESSENGER
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.goat_horn"),
                    plugin.getLanguageManager().getString("guide.system.goat_horn_desc"),
                    GuidePage.GOAT_HORN
            ));

            // Stage 2 category
            buttons.add(createCategoryButton(
                    plugin.getLanguageManager().getString("guide.category.stage2"),
                    plugin.getLanguageManager().getString("guide.category.stage2_desc"),
                    GuidePage.STAGE2_OVERVIEW
            ));

            // Stage 2 systems
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.beacon"),
                    plugin.getLanguageManager().getString("guide.system.beacon_desc"),
                    GuidePage.BEACON
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.telegraph"),
                    plugin.getLanguageManager().getString("guide.system.telegraph_desc"),
                    GuidePage.TELEGRAPH
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.telephone"),
                    plugin.getLanguageManager().getString("guide.system.telephone_desc"),
                    GuidePage.TELEPHONE
            ));

            // Stage 3 category
            buttons.add(createCategoryButton(
                    plugin.getLanguageManager().getString("guide.category.stage3"),
                    plugin.getLanguageManager().getString("guide.category.stage3_desc"),
                    GuidePage.STAGE3_OVERVIEW
            ));

            // Stage 3 systems
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.radio"),
                    plugin.getLanguageManager().getString("guide.system.radio_desc"),
                    GuidePage.RADIO
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.broadcast"),
                    plugin.getLanguageManager().getString("guide.system.broadcast_desc"),
                    GuidePage.BROADCAST
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.fiber"),
                    plugin.getLanguageManager().getString("guide.system.fiber_desc"),
                    GuidePage.FIBER
            ));

            // Stage 4 category
            buttons.add(createCategoryButton(
                    plugin.getLanguageManager().getString("guide.category.stage4"),
                    plugin.getLanguageManager().getString("guide.category.stage4_desc"),
                    GuidePage.STAGE4_OVERVIEW
            ));

            // Stage 4 systems
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.base_station"),
                    plugin.getLanguageManager().getString("guide.system.base_station_desc"),
                    GuidePage.BASE_STATION
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.satellite"),
                    plugin.getLanguageManager().getString("guide.system.satellite_desc"),
                    GuidePage.SATELLITE
            ));
            buttons.add(createSystemButton(
                    plugin.getLanguageManager().getString("guide.system.quantum"),
                    plugin.getLanguageManager().getString("guide.system.quantum_desc"),
                    GuidePage.QUANTUM
            ));

            // Devices category
            buttons.add(createCategoryButton(
                    plugin.getLanguageManager().getString("guide.category.devices"),
                    plugin.getLanguageManager().getString("guide.category.devices_desc"),
                    GuidePage.MOBILE_PHONE
            ));

        } else {
            // For regular pages, add navigation buttons

            // Back to index button
            buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("guide.ui.back_to_index")).color(NamedTextColor.AQUA),
                    Component.text(plugin.getLanguageManager().getString("guide.ui.back_to_index_desc")).color(NamedTextColor.GRAY),
                    100,
                    DialogAction.customClick(
                            Key.key("minecommunication", "guide/index"),
                            null
                    )
            ));

            // Previous page button (if not first page)
            if (page.getPageNumber() > 0) {
                // In this branch the page is never INDEX, so the guard holds for every page. For
                // STAGE1_OVERVIEW (1) the target is page 0, which is INDEX.
                GuidePage prevPage = GuidePage.getPage(page.getPageNumber() - 1);
                buttons.add(ActionButton.create(
                        Component.text(plugin.getLanguageManager().getString("guide.ui.prev_page")).color(NamedTextColor.YELLOW),
                        Component.text(plugin.getLanguageManager().getString("guide.ui.prev_page_desc")).color(NamedTextColor.GRAY),
                        100,
                        DialogAction.customClick(
                                Key.key("minecommunication", "guide/page/" + prevPage.getPageNumber()),
                                null
                        )
                ));
            }

            // Next page button (if not last page)
            if (page.getPageNumber() < GuidePage.getTotalPages() - 1) {
                // For MOBILE_PHONE, 17 < 18 - 1 is false, so the last page gets no next button.
                // Every other regular page links to its successor.
                GuidePage nextPage = GuidePage.getPage(page.getPageNumber() + 1);
                buttons.add(ActionButton.create(
                        Component.text(plugin.getLanguageManager().getString("guide.ui.next_page")).color(NamedTextColor.YELLOW),
                        Component.text(plugin.getLanguageManager().getString("guide.ui.next_page_desc")).color(NamedTextColor.GRAY),
                        100,
                        DialogAction.customClick(
                                Key.key("minecommunication", "guide/page/" + nextPage.getPageNumber()),
                                null
                        )
                ));
            }
        }

        // Close button
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("guide.ui.close")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("guide.ui.close_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "guide/close"),
                        null
                )
        ));

        // Build dialog
        DialogBase base = DialogBase.builder(
                        Component.text(title).color(NamedTextColor.GOLD)
                )
                .body(bodies.isEmpty() ? List.of(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("guide.ui.content_pending")).color(NamedTextColor.GRAY))) : bodies)
                .canCloseWithEscape(true)
                .build();

        // A multi-action dialog with every button at width 100. The close button is added last in
        // both branches, so it is always the final entry.
        DialogType type = DialogType.multiAction(buttons)
                .build();

        // The dialog is built fresh on each call from an empty builder, with only the base and
        // type set.
        Dialog dialog = Dialog.create(builder ->
                builder.empty()
                        .base(base)
                        .type(type)
        );
        // Showing the new dialog is the only step that makes the page visible. handleGuideAction
        // calls this method again for each navigation click.
        player.showDialog(dialog);
    }

    /**
     * Handle guide action from button click
     */
    public void handleGuideAction(Player player, String action) {
        // Accepts "index", "page/N" and "close". Any other string is ignored, with no state change
        // and no dialog.
        if ("index".equals(action)) {
            showGuideIndex(player);
        } else if (action.startsWith("page/")) {
            try {
                // substring(5) removes the "page/" prefix. "page/7" opens TELEGRAPH, and "page/99"
                // parses but falls back to INDEX through getPage.
                int pageNumber = Integer.parseInt(action.substring(5));
                GuidePage page = GuidePage.getPage(pageNumber);
                showPage(player, page);
            } catch (NumberFormatException e) {
                // Text after "page/" that is not an integer, for example "page/abc", is logged and
                // the player is sent back to the index instead.
                plugin.getLogger().warning("Invalid page number: " + action);
                showGuideIndex(player);
            }
        } else if ("close".equals(action)) {
            // The tracked page is cleared before the dialog closes, so getCurrentPage returns 0
            // for this player afterwards.
            playerPages.remove(player.getUniqueId());
            player.closeDialog();
        }
    }

    /**
     * Get current page for a player
     */
    public int getCurrentPage(Player player) {
        // Returns 0, the INDEX page, for players who were never shown the guide or who closed it.
        return playerPages.getOrDefault(player.getUniqueId(), 0);
    }

    /**
     * Helper method to create a category button
     */
    private ActionButton createCategoryButton(String name, String description, GuidePage page) {
        // Gold label with a gray description. The target page number is embedded in the key path
        // that handleGuideAction parses.
        return ActionButton.create(
                Component.text(name).color(NamedTextColor.GOLD),
                Component.text(description).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "guide/page/" + page.getPageNumber()),
                        null
                )
        );
    }

    /**
     * Helper method to create a system button
     */
    private ActionButton createSystemButton(String name, String description, GuidePage page) {
        // Same key format as the category button, but the label is prefixed with two spaces and
        // colored aqua so systems read as nested under their category.
        return ActionButton.create(
                Component.text("  " + name).color(NamedTextColor.AQUA),
                Component.text(description).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "guide/page/" + page.getPageNumber()),
                        null
                )
        );
    }
}
