/*
 * Builds the dialog that lets a player pick a post office for a messenger to deliver a written
 * book to, then starts the delivery. showPostOfficeSelection stores the player's messenger, office
 * list and book in the dialog listener's per-player context before it shows anything. The confirm
 * callback reads the messenger and office list back from that context, instead of relying on the
 * locals captured at build time, and checks each one. handleOfficeSelection then re-checks the
 * messenger's training, known offices and range against the main-hand book before it starts the
 * task and takes one book from the hand. The context is cleared after a delivery starts and, in
 * part, on cancel.
 */
package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class MessengerDeliveryGUI {

    private final MineCommunicationR plugin;

    public MessengerDeliveryGUI(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * Prefers the online player's name, then the offline record's cached name; a null owner and an
     * unresolvable name use different localized fallbacks.
     */
    private String getOfficeOwnerName(PostOffice office) {
        if (office.getOwner() == null) {
            return plugin.getLanguageManager().getString("gui.common.unknown");
        }
        Player owner = plugin.getServer().getPlayer(office.getOwner());
        if (owner != null) {
            return owner.getName();
        }
        String name = plugin.getServer().getOfflinePlayer(office.getOwner()).getName();
        return name != null ? name : plugin.getLanguageManager().getString("gui.common.unknown_player");
    }

    /**
     * Returns silently when player, messenger or manager is null; the book may be null and is
     * stored as context unchanged.
     */
    public void showPostOfficeSelection(Player player, Entity messenger, MessengerManager manager, ItemStack book) {
        if (player == null || messenger == null || manager == null) {
            return;
        }

        List<PostOffice> availableOffices = manager.getAvailablePostOffices(messenger);

        // Context is set before the empty check, so it is already stored even when only the
        // no-offices notice is shown.
        plugin.getDialogListener().setPlayerEntityContext(player, messenger);
        plugin.getDialogListener().setMessengerOfficesContext(player, availableOffices);
        plugin.getDialogListener().getMessengerDialogHandler().setMessengerBookContext(player, book);

        if (availableOffices.isEmpty()) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.messenger.no_available_offices")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.no_available_offices_desc")).color(NamedTextColor.GRAY)
            );
            return;
        }

        List<DialogBody> bodies = new ArrayList<>();
        // The level decides maxRange, which the header shows rounded to whole blocks with %.0f.
        int level = manager.getMessengerLevel(messenger);
        double maxRange = manager.getDeliveryRange(level);

        bodies.add(DialogBody.plainMessage(Component.text(
            plugin.getLanguageManager().getString("gui.messenger.messenger_info")
        ).color(NamedTextColor.GOLD)));
        bodies.add(DialogBody.plainMessage(
            Component.text(plugin.getLanguageManager().getString("gui.messenger.training_level")).color(NamedTextColor.WHITE)
                .append(Component.text(String.valueOf(level)).color(NamedTextColor.GREEN))
        ));
        bodies.add(DialogBody.plainMessage(
            Component.text(plugin.getLanguageManager().getString("gui.messenger.max_delivery_range")).color(NamedTextColor.WHITE)
                .append(Component.text(plugin.getLanguageManager().getString("gui.common.blocks", String.format("%.0f", maxRange))).color(NamedTextColor.GREEN))
        ));
        bodies.add(DialogBody.plainMessage(Component.empty()));
        bodies.add(DialogBody.plainMessage(Component.text(
            plugin.getLanguageManager().getString("gui.messenger.select_target_office")
        ).color(NamedTextColor.GOLD)));
        bodies.add(DialogBody.plainMessage(Component.text(
            plugin.getLanguageManager().getString("gui.messenger.found_offices", String.valueOf(availableOffices.size()))
        ).color(NamedTextColor.GRAY)));

        // Each option's id is its list index as a string ("0", "1", ...), and only the first entry
        // is marked as the initial choice. The confirm callback turns the chosen id back into an
        // index into the stored office list.
        List<SingleOptionDialogInput.OptionEntry> officeOptions = new ArrayList<>();
        for (int i = 0; i < availableOffices.size(); i++) {
            PostOffice office = availableOffices.get(i);
            String officeName = office.getName() != null ? office.getName() : plugin.getLanguageManager().getString("gui.messenger.unnamed_office");
            // The distance is measured from the messenger's current position and shown with one
            // decimal, e.g. "12.3".
            double distance = messenger.getLocation().distance(office.getLocation());
            String ownerName = getOfficeOwnerName(office);

            Component optionText = Component.text(officeName).color(NamedTextColor.AQUA)
                .append(Component.text(" (").color(NamedTextColor.GRAY))
                .append(Component.text(ownerName).color(NamedTextColor.WHITE))
                .append(Component.text(", ").color(NamedTextColor.GRAY))
                .append(Component.text(plugin.getLanguageManager().getString("gui.common.blocks", String.format("%.1f", distance))).color(NamedTextColor.YELLOW))
                .append(Component.text(")").color(NamedTextColor.GRAY));

            officeOptions.add(SingleOptionDialogInput.OptionEntry.create(
                String.valueOf(i),
                optionText,
                i == 0
            ));
        }

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.messenger.title")).color(NamedTextColor.GOLD))
            .body(bodies)
            .inputs(List.of(
                DialogInput.singleOption(
                    "office_selection",
                    Component.text(plugin.getLanguageManager().getString("gui.messenger.select_office_label")).color(NamedTextColor.WHITE),
                    officeOptions
                ).build()
            ))
            .canCloseWithEscape(true)
            .build();

        // A confirmation dialog with two buttons, each callback allowed one use and the default
        // lifetime, so a second click on the same button runs nothing.
        DialogType type = DialogType.confirmation(
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.confirm")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.confirm_delivery")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick((view, audience) -> {
                    // Only player audiences are handled; for any other audience the click does
                    // nothing.
                    if (audience instanceof Player p) {
                        // Reads the id of the chosen single-option entry; a null or empty value
                        // shows an error notice.
                        String selectedId = view.getText("office_selection");
                        if (selectedId == null || selectedId.isEmpty()) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.cannot_get_selection")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        // A non-numeric id is reported with the raw text inserted into the notice.
                        int selectedIndex;
                        try {
                            selectedIndex = Integer.parseInt(selectedId);
                        } catch (NumberFormatException e) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.invalid_selection_index", selectedId)).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        if (plugin.getDialogListener() == null) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.dialog_not_initialized")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        // The messenger is looked up again by UUID from the stored context, so a
                        // despawned or removed entity ends with a "gone" notice.
                        UUID entityUuid = plugin.getDialogListener().getPlayerEntityContext(p);
                        if (entityUuid == null) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.messenger_not_found")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        Entity entity = plugin.getServer().getEntity(entityUuid);
                        if (entity == null || !entity.isValid()) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.messenger_gone")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        List<PostOffice> offices = plugin.getDialogListener().getMessengerOfficesContext(p);
                        // A stored index outside the list is refused: with three offices, id "3"
                        // fails, while id "2" selects the third office.
                        if (offices == null || selectedIndex < 0 || selectedIndex >= offices.size()) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.invalid_office_selection")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }

                        PostOffice selectedOffice = offices.get(selectedIndex);

                        // The messenger manager is taken from the registered MESSENGER system at
                        // click time, not from the manager passed when the dialog was built.
                        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.MESSENGER);
                        if (!(sys instanceof MessengerSystem ms)) {
                            plugin.getGuiManager().showNotice(p,
                                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                                Component.text(plugin.getLanguageManager().getString("gui.messenger.system_not_ready")).color(NamedTextColor.GRAY)
                            );
                            return;
                        }
                        MessengerManager messengerManager = ms.getMessengerManager();

                        ItemStack contextBook = plugin.getDialogListener().getMessengerDialogHandler().getMessengerBookContext(p);

                        handleOfficeSelection(p, entity, selectedOffice, messengerManager, contextBook);
                    }
                }, ClickCallback.Options.builder()
                    .uses(1)
                    .lifetime(ClickCallback.DEFAULT_LIFETIME)
                    .build())
            ),
            ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.common.cancel")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.cancel_delivery")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick((view, audience) -> {
                    if (audience instanceof Player p) {
                        handleCancel(p);
                    }
                }, ClickCallback.Options.builder()
                    .uses(1)
                    .lifetime(ClickCallback.DEFAULT_LIFETIME)
                    .build())
            )
        );

        // Starts from an empty dialog builder and sets the base and confirmation type built above.
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    /**
     * Checks run in this order: messenger still valid, written book in main hand, book saved on
     * messenger, training level above zero, office among the messenger's known ids, and distance
     * within range. Each failure shows a notice and returns, and a null argument returns without a
     * notice.
     */
    public void handleOfficeSelection(Player player, Entity messenger, PostOffice selectedOffice, MessengerManager manager, ItemStack book) {
        if (player == null || messenger == null || selectedOffice == null || manager == null) {
            return;
        }

        if (!messenger.isValid()) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.messenger_gone")).color(NamedTextColor.GRAY)
            );
            return;
        }

        // The book is taken from the main hand at click time, so the player must still be holding
        // a written book.
        ItemStack handItem = player.getInventory().getItemInMainHand();
        if (handItem == null || handItem.getType() != Material.WRITTEN_BOOK) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.hold_written_book")).color(NamedTextColor.GRAY)
            );
            return;
        }

        // A one-count clone is saved to the messenger; the held stack itself is reduced only after
        // the delivery task starts.
        ItemStack bookToSave = handItem.clone();
        bookToSave.setAmount(1);

        manager.saveCarryingBook(messenger, bookToSave);

        int messengerLevel = manager.getMessengerLevel(messenger);
        if (messengerLevel <= 0) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.messenger_not_trained")).color(NamedTextColor.GRAY)
            );
            return;
        }

        // Offices are matched by office id against the messenger's known-id list.
        List<String> knownOffices = manager.getKnownPostOffices(messenger);
        String selectedOfficeId = selectedOffice.getOfficeId();
        if (!knownOffices.contains(selectedOfficeId)) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.office_not_discovered")).color(NamedTextColor.GRAY)
            );
            return;
        }

        // Example: if the level's range is 100 and the office is 120.4 blocks away, the notice
        // shows "120.4", the level, and "100", and no task starts.
        double maxRange = manager.getDeliveryRange(messengerLevel);
        double distance = messenger.getLocation().distance(selectedOffice.getLocation());
        if (distance > maxRange) {
            plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.messenger.out_of_range", String.format("%.1f", distance), String.valueOf(messengerLevel), String.format("%.0f", maxRange))).color(NamedTextColor.GRAY)
            );
            return;
        }

        manager.startDeliveryTask(messenger, selectedOffice, player.getUniqueId());

        // Takes one book from the held stack, or empties the main hand when exactly one book was
        // held.
        if (handItem.getType() == Material.WRITTEN_BOOK) {
            if (handItem.getAmount() > 1) {
                handItem.setAmount(handItem.getAmount() - 1);
            } else {
                player.getInventory().setItemInMainHand(null);
            }
        }

        String officeName = selectedOffice.getName() != null ? selectedOffice.getName() : plugin.getLanguageManager().getString("gui.messenger.unnamed_office");
        plugin.getGuiManager().showNotice(player,
            Component.text(plugin.getLanguageManager().getString("gui.messenger.delivery_started")).color(NamedTextColor.GREEN),
            Component.text(plugin.getLanguageManager().getString("gui.messenger.delivery_started_desc", officeName, String.format("%.1f", distance))).color(NamedTextColor.WHITE)
        );

        // All three context entries are cleared only after a delivery has started; the failure
        // paths above leave them in place.
        plugin.getDialogListener().clearPlayerEntityContext(player);
        plugin.getDialogListener().clearMessengerOfficesContext(player);
        plugin.getDialogListener().getMessengerDialogHandler().clearMessengerBookContext(player);
    }

    /**
     * Shows the cancellation notice and clears the entity and office context when the dialog
     * listener exists; the book context is not cleared here.
     */
    public void handleCancel(Player player) {
        plugin.getGuiManager().showNotice(player,
            Component.text(plugin.getLanguageManager().getString("gui.common.cancelled")).color(NamedTextColor.YELLOW),
            Component.text(plugin.getLanguageManager().getString("gui.messenger.delivery_cancelled")).color(NamedTextColor.GRAY)
        );
        if (plugin.getDialogListener() != null) {
            plugin.getDialogListener().clearPlayerEntityContext(player);
            plugin.getDialogListener().clearMessengerOfficesContext(player);
        }
    }
}
