/*
 * Builds the quantum-node dialogs: a main menu for one device block, plus sub-dialogs for node
 * status, starting an entanglement, maintenance, disconnecting and sending a message to an
 * entangled node. Each flow resolves the QuantumSystem from the plugin's system registry and takes
 * its QuantumManager and a node id derived from the block through DeviceFinder. It then builds a
 * DialogBuilder page and hands the player's choice to a confirmation callback that calls the
 * manager. The entangled-node list for a node is read from the manager's "entanglementMap" field
 * by reflection, and the status, maintenance, disconnect and send flows all depend on that lookup.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.EntanglementTask;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumManager;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Dialog handler for quantum communication system
 * Provides GUI for quantum node management
 */
public class QuantumDialogHandler extends DialogTemplate {

    /**
     * Used only to open the shared device message view from the main menu; the handler's own
     * dialogs are built through the inherited builder().
     */
    private final DialogHandlerUtils utils;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;

    /**
     * Track which device a player is currently viewing
     */
    private final Map<UUID, Location> playerDeviceContext = new ConcurrentHashMap<>();

    /**
     * Each handler instance builds its own DialogHandlerUtils and DeviceFinder from the plugin, so
     * node ids generated here come from this handler's DeviceFinder.
     */
    public QuantumDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
        this.utils = new DialogHandlerUtils(plugin);
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
    }

    /**
     * Set the current device context for a player
     */
    public void setPlayerDeviceContext(Player player, Location deviceLocation) {
        // Keyed by player UUID, so a later call for the same player replaces the earlier location
        // instead of adding a second entry.
        playerDeviceContext.put(player.getUniqueId(), deviceLocation);
    }

    /**
     * Show main menu for quantum nodes
     */
    public void showMainMenu(Player player, Block deviceBlock) {
        // The context is recorded before the system check, so it is updated even when the quantum
        // system turns out to be unavailable and an error is shown.
        setPlayerDeviceContext(player, deviceBlock.getLocation());

        CommunicationSystem quantumSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM);
        // The pattern match fails both when the registry returns null and when it returns a
        // different CommunicationSystem type; either case falls through to the "system not ready"
        // error.
        if (quantumSystem instanceof QuantumSystem qs) {
            QuantumManager manager = qs.getQuantumManager();
            // The manager and node id are captured once here and reused by every button callback
            // below, so a callback acts on the values from when the menu was opened rather than
            // looking them up again.
            String nodeId = deviceFinder.generateDeviceId(deviceBlock);

            List<ActionButton> buttons = new ArrayList<>();

            // View status
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.view_status"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.quantum.view_status_desc"),
                (view, p) -> showNodeStatus(p, deviceBlock, manager, nodeId)
            ));

            // Establish entanglement
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.establish_entanglement"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.quantum.establish_entanglement_desc"),
                (view, p) -> showEstablishEntanglement(p, deviceBlock, manager, nodeId)
            ));

            // Maintain entanglement
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.maintain_entanglement"),
                DialogColors.STATUS_WARNING,
                plugin.getLanguageManager().getString("gui.quantum.maintain_entanglement_desc"),
                (view, p) -> showMaintenanceMenu(p, deviceBlock, manager, nodeId)
            ));

            // Send message
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.send_message"),
                DialogColors.SYSTEM_QUANTUM,
                plugin.getLanguageManager().getString("gui.quantum.send_message_desc"),
                (view, p) -> showSendMessageMenu(p, deviceBlock, manager, nodeId)
            ));

            // View messages
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.view_messages"),
                DialogColors.VALUE,
                plugin.getLanguageManager().getString("gui.quantum.view_messages_desc"),
                (view, p) -> utils.showDeviceMessages(p, deviceBlock, CommunicationSystem.SystemType.QUANTUM)
            ));

            // Disconnect entanglement
            buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.quantum.disconnect_entanglement"),
                DialogColors.BUTTON_DANGER,
                plugin.getLanguageManager().getString("gui.quantum.disconnect_entanglement_desc"),
                (view, p) -> showDisconnectMenu(p, deviceBlock, manager, nodeId)
            ));

            // The menu header shows only the title and the node id; the six buttons are attached
            // when the dialog is shown.
            DialogBuilder builder = builder()
                .title(plugin.getLanguageManager().getString("gui.quantum.node_title"), DialogColors.SYSTEM_QUANTUM)
                .labelValue(plugin.getLanguageManager().getString("gui.quantum.node_id"), nodeId);

            builder.showMultiAction(player, buttons);
        } else {
            // Same error key as getQuantumContext, so opening the menu and opening a sub-dialog
            // directly fail the same way.
            showError(player, plugin.getLanguageManager().getString("gui.quantum.system_not_ready"));
        }
    }

    /**
     * Show node status
     */
    public void showNodeStatus(Player player, Block deviceBlock) {
        // The public overloads are entry points that do not go through the main menu; they resolve
        // the manager and node id again on each call and do nothing further when getQuantumContext
        // has already shown an error.
        QuantumContext result = getQuantumContext(player, deviceBlock);
        if (result != null) {
            showNodeStatus(player, deviceBlock, result.manager(), result.nodeId());
        }
    }

    /**
     * Show establish entanglement menu
     */
    public void showEstablishEntanglement(Player player, Block deviceBlock) {
        QuantumContext result = getQuantumContext(player, deviceBlock);
        if (result != null) {
            showEstablishEntanglement(player, deviceBlock, result.manager(), result.nodeId());
        }
    }

    /**
     * Show maintenance menu
     */
    public void showMaintenanceMenu(Player player, Block deviceBlock) {
        QuantumContext result = getQuantumContext(player, deviceBlock);
        if (result != null) {
            showMaintenanceMenu(player, deviceBlock, result.manager(), result.nodeId());
        }
    }

    /**
     * Show disconnect menu
     */
    public void showDisconnectMenu(Player player, Block deviceBlock) {
        QuantumContext result = getQuantumContext(player, deviceBlock);
        if (result != null) {
            showDisconnectMenu(player, deviceBlock, result.manager(), result.nodeId());
        }
    }

    /**
     * Show send message menu
     */
    public void showSendMessageMenu(Player player, Block deviceBlock) {
        QuantumContext result = getQuantumContext(player, deviceBlock);
        if (result != null) {
            showSendMessageMenu(player, deviceBlock, result.manager(), result.nodeId());
        }
    }

    /**
     * Helper record for quantum context
     */
    private record QuantumContext(QuantumManager manager, String nodeId) {}

    /**
     * Get quantum manager and node ID safely
     */
    private QuantumContext getQuantumContext(Player player, Block deviceBlock) {
        // Same resolution as showMainMenu, but it returns the pair instead of building buttons, so
        // each public overload can share the lookup and its error handling.
        CommunicationSystem quantumSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM);
        if (quantumSystem instanceof QuantumSystem qs) {
            QuantumManager manager = qs.getQuantumManager();
            String nodeId = deviceFinder.generateDeviceId(deviceBlock);
            return new QuantumContext(manager, nodeId);
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.quantum.system_not_ready"));
            // Callers must check for null; a null return means the error dialog has already been
            // shown to the player.
            return null;
        }
    }

    /**
     * Get entangled nodes for a quantum node
     */
    @SuppressWarnings("unchecked")
    private Set<String> getEntangledNodes(QuantumManager manager, String nodeId) {
        try {
            // Reads the manager's private "entanglementMap" field by reflection, setting it
            // accessible first. The map is cast unchecked to node id to set of target ids.
            var field = manager.getClass().getDeclaredField("entanglementMap");
            field.setAccessible(true);
            var map = (Map<String, Set<String>>) field.get(manager);
            // A node with no entry gets an empty immutable set, so callers can check isEmpty()
            // instead of checking for null.
            return map.getOrDefault(nodeId, Set.of());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // If the field is missing or cannot be accessed, the node is treated as having no
            // entanglements, so status shows a count of 0 and the other menus show their "no
            // entanglement" warning.
            return Set.of();
        }
    }

    /**
     * Show node status
     */
    private void showNodeStatus(Player player, Block deviceBlock, QuantumManager manager, String nodeId) {
        // The count line always appears; the per-target list below is added only when the set is
        // non-empty.
        Set<String> entangledNodes = getEntangledNodes(manager, nodeId);

        DialogBuilder b = builder()
            .title(plugin.getLanguageManager().getString("gui.quantum.status_title"), DialogColors.SYSTEM_QUANTUM);

        b.labelValue(plugin.getLanguageManager().getString("gui.quantum.node_id"), nodeId);
        b.labelValue(plugin.getLanguageManager().getString("gui.quantum.world"),
            deviceBlock.getWorld().getName(), DialogColors.TITLE_INFO);
        b.labelValue(plugin.getLanguageManager().getString("gui.quantum.entanglement_count"),
            String.valueOf(entangledNodes.size()), DialogColors.HIGHLIGHT);

        if (!entangledNodes.isEmpty()) {
            b.emptyLine();
            b.body(plugin.getLanguageManager().getString("gui.quantum.entanglement_list"),
                DialogColors.TITLE_PRIMARY);

            for (String targetId : entangledNodes) {
                double health = manager.getEntanglementHealth(nodeId, targetId);
                boolean crossWorld = manager.isCrossWorld(nodeId, targetId);

                // Health above 50 is good and above 20 is a warning; anything else is bad. Both
                // thresholds are strict, so 50.0 is shown as a warning and 20.0 as bad.
                NamedTextColor healthColor = health > 50 ? DialogColors.STATUS_GOOD :
                                             health > 20 ? DialogColors.STATUS_WARNING :
                                             DialogColors.STATUS_BAD;

                // Each line reads "  - <targetId> [<health>%]", with health formatted to one
                // decimal place; for example, 73.25 renders as "[73.3%]" in the Java default
                // format.
                Component line = Component.text("  - ").color(DialogColors.LABEL)
                    .append(Component.text(targetId).color(DialogColors.VALUE))
                    .append(Component.text(String.format(" [%.1f%%]", health)).color(healthColor));

                // Cross-world pairs get an extra localized tag appended after the health figure.
                if (crossWorld) {
                    line = line.append(Component.text(" " +
                        plugin.getLanguageManager().getString("gui.quantum.cross_world")).color(DialogColors.SYSTEM_QUANTUM));
                }

                b.body(line);
            }
        }

        // A notice dialog only displays information and runs no callback.
        b.showNotice(player);
    }

    /**
     * Show establish entanglement menu
     */
    private void showEstablishEntanglement(Player player, Block deviceBlock,
                                          QuantumManager manager, String nodeId) {
        // Check if has pending entanglement
        if (manager.hasPendingEntanglement(nodeId)) {
            // A node with an entanglement still in progress cannot start another one; the player
            // is warned and no target list is built.
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.pending_entanglement"));
            return;
        }

        // Find all other quantum nodes
        List<Block> otherNodes = findOtherQuantumNodes(player, nodeId);
        // Before any filtering, the candidate list already excludes this node's own id, so an
        // empty list means no other quantum device was found at all.
        if (otherNodes.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.no_target_nodes"));
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();

        for (Block targetBlock : otherNodes) {
            // Target ids come from the same DeviceFinder as the source node id, so they can be
            // compared with the ids stored by the manager.
            String targetId = deviceFinder.generateDeviceId(targetBlock);

            // Skip if already entangled
            if (manager.areNodesEntangled(nodeId, targetId)) {
                // Targets already paired with this node are left out, so each option is a new
                // pair.
                continue;
            }

            String worldName = targetBlock.getWorld().getName();
            // The option's stored value is the bare target id, and the world name appears only in
            // the display text. The selection callback therefore receives just the id.
            options.add(DialogBuilder.option(targetId, targetId + " [" + worldName + "]", false));
        }

        // An empty list here means every candidate was skipped as already entangled, which is a
        // different message from the "no target nodes" case above.
        if (options.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.all_nodes_entangled"));
            return;
        }

        showEntanglementTargetSelection(player, manager, nodeId, options);
    }

    /**
     * Find all other quantum nodes
     */
    private List<Block> findOtherQuantumNodes(Player player, String excludeNodeId) {
        List<Block> result = new ArrayList<>();

        // Candidates are gathered by asking DeviceFinder for the "quantum" devices of each online
        // player, so nodes reached only through players who are offline are not listed.
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            List<Block> nodes = deviceFinder.findPlayerDevices(p, "quantum");
            for (Block node : nodes) {
                String id = deviceFinder.generateDeviceId(node);
                // Filtering is by generated id rather than by block, so the player's own node is
                // dropped even when it also appears in their own device list.
                if (!id.equals(excludeNodeId)) {
                    result.add(node);
                }
            }
        }

        return result;
    }

    /**
     * Show entanglement target selection
     */
    private void showEntanglementTargetSelection(Player player, QuantumManager manager,
                                                String nodeId, List<SingleOptionDialogInput.OptionEntry> options) {
        DialogBuilder b = builder()
            .titleSuccess(plugin.getLanguageManager().getString("gui.quantum.establish_title"))
            .body(plugin.getLanguageManager().getString("gui.quantum.select_target_node"),
                DialogColors.VALUE)
            .singleOption("target",
                plugin.getLanguageManager().getString("gui.quantum.target_node"),
                options);

        // The callback reads the value under "target", which must match the id given to
        // singleOption above; a missing or empty value shows an error instead of starting
        // anything.
        b.showConfirmation(player, "quantum/establish", (view, p) -> {
            String targetId = view.getText("target");
            if (targetId != null && !targetId.isEmpty()) {
                startEntanglementProcess(p, manager, nodeId, targetId);
            } else {
                showError(p, plugin.getLanguageManager().getString("gui.quantum.please_select_target"));
            }
        });
    }

    /**
     * Start entanglement process
     */
    private void startEntanglementProcess(Player player, QuantumManager manager,
                                         String nodeId, String targetId) {
        // The manager decides whether the pair can start; a null task means it refused and nothing
        // was started.
        EntanglementTask task = manager.startEntanglement(nodeId, targetId, player);

        if (task == null) {
            showError(player, plugin.getLanguageManager().getString("gui.quantum.cannot_start_entanglement"));
            return;
        }

        // Integer division, so the entanglement time is shown in whole seconds rounded down,
        // treating it as milliseconds: 90500 becomes "90".
        long durationSeconds = manager.getEntanglementTime() / 1000;
        showSuccess(player, plugin.getLanguageManager().getString("gui.quantum.entanglement_started",
            String.valueOf(durationSeconds)));
    }

    /**
     * Show maintenance menu
     */
    private void showMaintenanceMenu(Player player, Block deviceBlock,
                                    QuantumManager manager, String nodeId) {
        // With no entanglements there is nothing to maintain, so the player gets a warning instead
        // of an empty selection dialog.
        Set<String> entangledNodes = getEntangledNodes(manager, nodeId);

        if (entangledNodes.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.no_entanglement"));
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        for (String targetId : entangledNodes) {
            double health = manager.getEntanglementHealth(nodeId, targetId);

            NamedTextColor healthColor = health > 50 ? DialogColors.STATUS_GOOD :
                                         health > 20 ? DialogColors.STATUS_WARNING :
                                         DialogColors.STATUS_BAD;

            // Options carry the bare target id as their value and a coloured "<id> [<health>%]"
            // label, using the same thresholds as the status view.
            options.add(SingleOptionDialogInput.OptionEntry.create(targetId,
                Component.text(targetId).color(DialogColors.VALUE)
                    .append(Component.text(String.format(" [%.1f%%]", health)).color(healthColor)),
                false));
        }

        showMaintenanceTargetSelection(player, manager, nodeId, options);
    }

    /**
     * Show maintenance target selection
     */
    private void showMaintenanceTargetSelection(Player player, QuantumManager manager,
                                               String nodeId, List<SingleOptionDialogInput.OptionEntry> options) {
        // Get required materials info
        StringBuilder materialsInfo = new StringBuilder();
        // Builds "TYPE xAmount" entries joined by ", ". For example, 2 diamonds and 1 ender pearl
        // give "DIAMOND x2, ENDER_PEARL x1".
        for (ItemStack item : manager.getMaintenanceMaterials()) {
            materialsInfo.append(item.getType().name()).append(" x").append(item.getAmount()).append(", ");
        }
        if (!materialsInfo.isEmpty()) {
            // Removes the trailing ", " left by the loop; when the manager lists no materials the
            // builder stays empty and this is skipped, so the label value is an empty string.
            materialsInfo.setLength(materialsInfo.length() - 2);
        }

        DialogBuilder b = builder()
            .titleWarning(plugin.getLanguageManager().getString("gui.quantum.maintain_title"))
            .body(plugin.getLanguageManager().getString("gui.quantum.select_entanglement"),
                DialogColors.VALUE)
            .labelValue(plugin.getLanguageManager().getString("gui.quantum.required_materials"),
                materialsInfo.toString())
            .singleOption("target",
                plugin.getLanguageManager().getString("gui.quantum.entanglement_connection"),
                options);

        // The chosen target id flows into performMaintenance, which checks the cooldown and
        // materials itself, so the dialog can be confirmed even when maintenance will be refused.
        b.showConfirmation(player, "quantum/maintain", (view, p) -> {
            String targetId = view.getText("target");
            if (targetId != null && !targetId.isEmpty()) {
                performMaintenance(p, manager, nodeId, targetId);
            } else {
                showError(p, plugin.getLanguageManager().getString("gui.quantum.please_select_entanglement"));
            }
        });
    }

    /**
     * Perform maintenance
     */
    private void performMaintenance(Player player, QuantumManager manager,
                                   String nodeId, String targetId) {
        // Check cooldown
        if (!manager.canMaintain(nodeId, targetId)) {
            // The remaining cooldown is shown in whole seconds rounded down, so 4999 displays as
            // "4".
            long remaining = manager.getMaintenanceCooldownRemaining(nodeId, targetId);
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.maintenance_cooldown",
                String.valueOf(remaining / 1000)));
            return;
        }

        // Check materials
        if (!manager.hasMaintenanceMaterials(player)) {
            // The cooldown is checked before materials, so a player on cooldown is told about the
            // cooldown even when they also lack materials.
            showError(player, plugin.getLanguageManager().getString("gui.quantum.missing_materials"));
            return;
        }

        // Perform maintenance
        if (manager.performMaintenance(player, nodeId, targetId)) {
            // Health is read again after a successful call so the message shows the restored
            // value, formatted to one decimal place with a percent sign.
            double newHealth = manager.getEntanglementHealth(nodeId, targetId);
            showSuccess(player, plugin.getLanguageManager().getString("gui.quantum.health_restored",
                String.format("%.1f%%", newHealth)));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.quantum.maintenance_failed"));
        }
    }

    /**
     * Show disconnect menu
     */
    private void showDisconnectMenu(Player player, Block deviceBlock,
                                   QuantumManager manager, String nodeId) {
        Set<String> entangledNodes = getEntangledNodes(manager, nodeId);

        if (entangledNodes.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.no_entanglement"));
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        for (String targetId : entangledNodes) {
            // Unlike the other selection lists, disconnect options show only the bare id, without
            // health or colour.
            options.add(DialogBuilder.option(targetId, targetId, false));
        }

        showDisconnectTargetSelection(player, manager, nodeId, options);
    }

    /**
     * Show disconnect target selection
     */
    private void showDisconnectTargetSelection(Player player, QuantumManager manager,
                                              String nodeId, List<SingleOptionDialogInput.OptionEntry> options) {
        DialogBuilder b = builder()
            .titleError(plugin.getLanguageManager().getString("gui.quantum.disconnect_title"))
            .body(plugin.getLanguageManager().getString("gui.quantum.select_disconnect"),
                DialogColors.VALUE)
            .body(plugin.getLanguageManager().getString("gui.quantum.disconnect_warning"),
                DialogColors.STATUS_WARNING)
            .singleOption("target",
                plugin.getLanguageManager().getString("gui.quantum.entanglement_connection"),
                options);

        // The confirmation runs removeEntanglement at once with no further prompt; the warning
        // text in the body is the only caution shown.
        b.showConfirmation(player, "quantum/disconnect", (view, p) -> {
            String targetId = view.getText("target");
            if (targetId != null && !targetId.isEmpty()) {
                disconnectEntanglement(p, manager, nodeId, targetId);
            } else {
                showError(p, plugin.getLanguageManager().getString("gui.quantum.please_select_entanglement"));
            }
        });
    }

    /**
     * Show send message menu
     */
    private void showSendMessageMenu(Player player, Block deviceBlock,
                                    QuantumManager manager, String nodeId) {
        Set<String> entangledNodes = getEntangledNodes(manager, nodeId);

        if (entangledNodes.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.quantum.no_entanglement_for_send"));
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        for (String targetId : entangledNodes) {
            double health = manager.getEntanglementHealth(nodeId, targetId);

            NamedTextColor healthColor = health > 50 ? DialogColors.STATUS_GOOD :
                                         health > 20 ? DialogColors.STATUS_WARNING :
                                         DialogColors.STATUS_BAD;

            options.add(SingleOptionDialogInput.OptionEntry.create(targetId,
                Component.text(targetId).color(DialogColors.VALUE)
                    .append(Component.text(String.format(" [%.1f%%]", health)).color(healthColor)),
                false));
        }

        // The manager is not passed on; the send step looks up the quantum system again when the
        // message is actually sent.
        showSendTargetSelection(player, deviceBlock, nodeId, options);
    }

    /**
     * Show send target selection
     */
    private void showSendTargetSelection(Player player, Block deviceBlock, String nodeId,
                                        List<SingleOptionDialogInput.OptionEntry> options) {
        DialogBuilder b = builder()
            .title(plugin.getLanguageManager().getString("gui.quantum.send_title"), DialogColors.SYSTEM_QUANTUM)
            .body(plugin.getLanguageManager().getString("gui.quantum.select_send_target"),
                DialogColors.VALUE)
            .singleOption("target",
                plugin.getLanguageManager().getString("gui.quantum.target_node"),
                options);

        // A valid selection opens a second dialog for the message text, so sending takes two
        // confirmations: target, then content.
        b.showConfirmation(player, "quantum/send", (view, p) -> {
            String targetId = view.getText("target");
            if (targetId != null && !targetId.isEmpty()) {
                promptMessageContent(p, deviceBlock, nodeId, targetId);
            } else {
                showError(p, plugin.getLanguageManager().getString("gui.quantum.please_select_target"));
            }
        });
    }

    /**
     * Prompt for message content
     */
    private void promptMessageContent(Player player, Block deviceBlock,
                                     String senderNodeId, String targetNodeId) {
        DialogBuilder b = builder()
            .title(plugin.getLanguageManager().getString("gui.quantum.input_message_title"), DialogColors.SYSTEM_QUANTUM)
            .labelValue(plugin.getLanguageManager().getString("gui.quantum.target_node"), targetNodeId)
            .textInput("content", plugin.getLanguageManager().getString("gui.quantum.message_content"));

        b.showConfirmation(player, "quantum/send_content", (view, p) -> {
            String content = view.getText("content");
            // Text that is blank after trimming is rejected. Accepted text is passed on untrimmed,
            // so leading and trailing spaces are kept in the message.
            if (content != null && !content.trim().isEmpty()) {
                sendQuantumMessage(p, deviceBlock, senderNodeId, targetNodeId, content);
            } else {
                showError(p, plugin.getLanguageManager().getString("error.common.message_empty"));
            }
        });
    }

    /**
     * Send quantum message
     */
    private void sendQuantumMessage(Player player, Block deviceBlock,
                                   String senderNodeId, String targetNodeId, String content) {
        // The system is looked up again here, so a system that became unavailable between the
        // dialogs produces the "not ready" error instead of a send attempt.
        CommunicationSystem quantumSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM);
        if (quantumSystem instanceof QuantumSystem qs) {
            // Create message addressed by node IDs
            Message message = Message.create(
                player.getUniqueId(),
                null,
                Component.text(content),
                CommunicationSystem.SystemType.QUANTUM,
                EncryptionLevel.QUANTUM,
                senderNodeId,
                targetNodeId
            );

            // Only failure produces a dialog; a successful send closes the flow without any
            // confirmation message.
            boolean success = qs.getQuantumManager().sendMessage(message);
            if (!success) {
                showError(player, plugin.getLanguageManager().getString("gui.quantum.send_failed"));
            }
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.quantum.system_not_ready"));
        }
    }

    /**
     * Disconnect entanglement
     */
    private void disconnectEntanglement(Player player, QuantumManager manager,
                                       String nodeId, String targetId) {
        // The success message is shown regardless of what removeEntanglement does, since its
        // result is not checked.
        manager.removeEntanglement(nodeId, targetId);
        showSuccess(player, plugin.getLanguageManager().getString("gui.quantum.disconnected"));
    }
}
