/*
 * Opens the per-device dialogs for each device family and applies what the player confirms in
 * them. These families are beacon, broadcast, radio, fiber switch, quantum node, ground station
 * and base station, plus renaming any device. Each public handle method takes a sub-action string
 * and picks a dialog. The dialog is built with the inherited builder, and its confirmation
 * callback reads inputs back by the same keys it declared ("power_level", "protocol", "carrier",
 * "frequency", "bandwidth", "new_name"). The callback then hands the value to that system's
 * manager and reports the boolean outcome through the inherited success, warning or error notices.
 * Managers are looked up in the system registry and checked with instanceof before use. Devices
 * are identified across the fiber network, power service, carrier manager and cache by the string
 * ID that the shared DeviceFinder derives from the block.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.effect.ParticleManager;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.StatusDisplayTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators;
import io.eldevan.mineCommunicationR.core.network.BasicNetworkNode;
import io.eldevan.mineCommunicationR.core.network.FiberNetwork;
import io.eldevan.mineCommunicationR.core.network.NetworkNode;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.systems.stage2.beacon.BeaconSystem;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastManager;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastPowerLevel;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastSystem;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioBand;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioManager;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.CellularProtocol;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Each public handle method dispatches on its sub-action with string equality. A sub-action that
 * matches no branch, including null, opens nothing, except in the quantum handler, which falls
 * back to a main menu. The plugin, dialog context, dialog system, builder() and the show notice
 * helpers are inherited from DialogTemplate, because this class declares none of them.
 */
public class DeviceDialogHandler extends DialogTemplate {

    /**
     * Shared helper for the content-only send prompt and the stored-message list. The broadcast,
     * radio and quantum paths reuse it rather than building those dialogs here.
     */
    private final DialogHandlerUtils utils;
    /**
     * Supplies the PersistentDataContainer key under which the device name is stored; both
     * getDeviceName and updateDeviceName read that key through this field.
     */
    private final PDCManager pdcManager;
    /**
     * Turns a block into the string device ID used as the lookup key everywhere below, and finds
     * neighbouring devices by type for the backhaul check.
     */
    private final DeviceFinder deviceFinder;

    /**
     * All three helpers are created once per handler and are not reassigned, so every dialog
     * opened by this instance shares them.
     */
    public DeviceDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
        this.utils = new DialogHandlerUtils(plugin);
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
    }

    /**
     * Only the "send" sub-action is handled. The player first sees a confirmation dialog, and the
     * beacon signal is sent only from inside the confirm callback, never when the dialog opens.
     */
    public void handleBeaconAction(Player player, Block deviceBlock, String subAction) {
        if ("send".equals(subAction)) {
            builder()
                    .titlePrimary(plugin.getLanguageManager().getString("gui.device.beacon.send_signal_title"))
                    .body(plugin.getLanguageManager().getString("gui.device.beacon.send_signal_confirm"), DialogColors.VALUE)
                    .emptyLine()
                    .body(plugin.getLanguageManager().getString("gui.device.beacon.send_signal_hint"), DialogColors.LABEL)
                    .showConfirmation(player,
                            "beacon/send",
                            (view, p) -> {
                                // The beacon system is looked up when the player confirms, not
                                // when the dialog opens. If the registry then holds something that
                                // is not a BeaconSystem, the callback does nothing and shows no
                                // error.
                                CommunicationSystem beaconSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BEACON);
                                if (beaconSystem instanceof BeaconSystem bs) {
                                    String deviceId = deviceFinder.generateDeviceId(deviceBlock);
                                    // The broadcast message carries the fixed text "Signal" with
                                    // no encryption, tagged with the confirming player's UUID and
                                    // the block's device ID; the final argument is passed as null.
                                    Message signalMessage = Message.createBroadcastMessage(
                                            p.getUniqueId(),
                                            net.kyori.adventure.text.Component.text("Signal"),
                                            CommunicationSystem.SystemType.BEACON,
                                            EncryptionLevel.NONE,
                                            deviceId,
                                            null
                                    );
                                    bs.sendMessage(signalMessage);
                                }
                            });
        }
    }

    /**
     * "send" reuses the shared content-only prompt for the broadcast system; "set_power" opens the
     * power-level picker below.
     */
    public void handleBroadcastAction(Player player, Block deviceBlock, String subAction) {
        if ("send".equals(subAction)) {
            utils.promptContentOnly(player, deviceBlock, CommunicationSystem.SystemType.BROADCAST);
        } else if ("set_power".equals(subAction)) {
            showBroadcastPowerLevelSelection(player, deviceBlock);
        }
    }

    /**
     * Builds a single-choice dialog over the three broadcast power levels and shows each level's
     * configured range and cost. The manager captured here is reused by the confirm callback, so
     * the change goes to the same manager that produced the displayed current level.
     */
    private void showBroadcastPowerLevelSelection(Player player, Block deviceBlock) {
        var sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BROADCAST);
        if (!(sys instanceof BroadcastSystem broadcastSystem)) {
            // Without a ready BroadcastSystem, no dialog is opened and the player only sees this
            // error.
            showError(player, plugin.getLanguageManager().getString("gui.device.broadcast.system_not_ready"));
            return;
        }

        var broadcastManager = broadcastSystem.getBroadcastManager();
        var currentLevel = broadcastManager.getDevicePowerLevel(deviceBlock);
        // When the device has no stored level, the header shows the generic unknown label. None of
        // the three options is then marked as the default, because every equality check below is
        // false.
        String currentName = currentLevel != null
                ? plugin.getLanguageManager().getString(currentLevel.getDisplayNameKey())
                : plugin.getLanguageManager().getString("gui.common.unknown");

        // Build power level options
        List<SingleOptionDialogInput.OptionEntry> powerOptions = new ArrayList<>();
        // Option IDs are the exact enum constant names, so the callback can map the chosen ID
        // straight back with BroadcastPowerLevel.valueOf; renaming either side breaks the
        // selection.
        powerOptions.add(DialogBuilder.option("LOW",
                plugin.getLanguageManager().getString("gui.device.broadcast.power_low"),
                currentLevel == BroadcastPowerLevel.LOW));
        powerOptions.add(DialogBuilder.option("MEDIUM",
                plugin.getLanguageManager().getString("gui.device.broadcast.power_medium"),
                currentLevel == BroadcastPowerLevel.MEDIUM));
        powerOptions.add(DialogBuilder.option("HIGH",
                plugin.getLanguageManager().getString("gui.device.broadcast.power_high"),
                currentLevel == BroadcastPowerLevel.HIGH));

        // Range and cost are read from config purely for display and do not change how the chosen
        // level behaves. Each read falls back to the literal default when the key is absent, e.g.
        // low shows range "50" from format %.0f and cost "5.0" from %.1f.
        var config = plugin.getConfigManager().getConfig();
        double lowRange = config.getDouble("systems.broadcast.power_levels.low.base_range", 50.0);
        double lowPower = config.getDouble("systems.broadcast.power_levels.low.power_consumption_per_send", 5.0);
        double medRange = config.getDouble("systems.broadcast.power_levels.medium.base_range", 100.0);
        double medPower = config.getDouble("systems.broadcast.power_levels.medium.power_consumption_per_send", 10.0);
        double highRange = config.getDouble("systems.broadcast.power_levels.high.base_range", 200.0);
        double highPower = config.getDouble("systems.broadcast.power_levels.high.power_consumption_per_send", 20.0);

        // Descriptions are coloured by level (low good, medium warning, high bad) so the colour
        // tracks cost; the singleOption key "power_level" must match the key read in the callback.
        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.broadcast.set_power_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.broadcast.current_power_level"), currentName)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.broadcast.power_level_info"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.device.broadcast.power_low_desc",
                        String.format("%.0f", lowRange), String.format("%.1f", lowPower)), DialogColors.STATUS_GOOD)
                .body(plugin.getLanguageManager().getString("gui.device.broadcast.power_medium_desc",
                        String.format("%.0f", medRange), String.format("%.1f", medPower)), DialogColors.STATUS_WARNING)
                .body(plugin.getLanguageManager().getString("gui.device.broadcast.power_high_desc",
                        String.format("%.0f", highRange), String.format("%.1f", highPower)), DialogColors.STATUS_BAD)
                .emptyLine()
                .singleOption("power_level", plugin.getLanguageManager().getString("gui.device.broadcast.power_level"), powerOptions)
                .showConfirmation(player,
                        "broadcast/set_power",
                        (view, p) -> {
                            // The selected option's ID comes back as text under the same key; null
                            // or empty means no selection and shows the "please select" error
                            // instead.
                            String selectedId = view.getText("power_level");
                            if (selectedId != null && !selectedId.isEmpty()) {
                                try {
                                    // valueOf throws IllegalArgumentException for any ID that is
                                    // not a constant name, which the catch turns into the
                                    // invalid-level error rather than letting it escape the
                                    // callback.
                                    BroadcastPowerLevel level = BroadcastPowerLevel.valueOf(selectedId);
                                    setPowerLevel(p, deviceBlock, broadcastManager, level);
                                } catch (IllegalArgumentException e) {
                                    showError(p, plugin.getLanguageManager().getString("gui.device.broadcast.invalid_power_level"));
                                }
                            } else {
                                showError(p, plugin.getLanguageManager().getString("gui.device.broadcast.please_select_power"));
                            }
                        });
    }

    /**
     * Applies the level through the manager and reports from its boolean result. The success text
     * resolves the level's own display-name key, so the confirmation matches the name shown in the
     * picker header.
     */
    private void setPowerLevel(Player player, Block deviceBlock,
                              BroadcastManager broadcastManager, BroadcastPowerLevel level) {
        if (broadcastManager.setDevicePowerLevel(deviceBlock, level)) {
            showSuccess(player,
                    plugin.getLanguageManager().getString("gui.device.broadcast.power_set_success",
                            plugin.getLanguageManager().getString(level.getDisplayNameKey())));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.device.broadcast.power_set_failed"));
        }
    }

    /**
     * Three radio sub-actions: stored-message viewer and content prompt from the shared helper,
     * and the frequency input defined below.
     */
    public void handleRadioAction(Player player, Block deviceBlock, String subAction) {
        if ("view_messages".equals(subAction)) {
            utils.showDeviceMessages(player, deviceBlock, CommunicationSystem.SystemType.RADIO);
        } else if ("send".equals(subAction)) {
            utils.promptContentOnly(player, deviceBlock, CommunicationSystem.SystemType.RADIO);
        } else if ("set_frequency".equals(subAction)) {
            showRadioSetFrequencyInput(player, deviceBlock);
        }
    }

    /**
     * Fiber switches support a read-only network view and a bandwidth slider; both work against
     * the single fiber network held by the network manager.
     */
    public void handleFiberAction(Player player, Block deviceBlock, String subAction) {
        if ("view_network".equals(subAction)) {
            showFiberNetworkInfo(player, deviceBlock);
        } else if ("set_bandwidth".equals(subAction)) {
            showFiberBandwidthInput(player, deviceBlock);
        }
    }

    /**
     * Viewing the network info also changes state. It registers the block as a FIBER_SWITCH node
     * if absent, rescans glass connections and applies any it finds, and only then reads
     * bandwidth, usage, queue, connected nodes and power. That order matters: the reads below
     * assume the node exists and reflect the fresh scan.
     */
    private void showFiberNetworkInfo(Player player, Block deviceBlock) {
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);
        FiberNetwork fiberNetwork = plugin.getNetworkManager().getFiberNetwork();

        if (!fiberNetwork.hasNode(deviceId)) {
            // A first-time node starts at the network's default bandwidth. An existing node is
            // left untouched, so a bandwidth set earlier through the slider is not overwritten by
            // viewing.
            fiberNetwork.addNode(new BasicNetworkNode(
                deviceId,
                deviceBlock.getLocation(),
                NetworkNode.NodeType.FIBER_SWITCH
            ), fiberNetwork.getDefaultBandwidth());
        }

        // The scan starts from the block's own location with its device ID as the origin.
        FiberNetwork.ScanResult scanResult = fiberNetwork.scanFiberNetwork(deviceBlock.getLocation(), deviceId);

        if (scanResult.hasConnections()) {
            // Connections are applied only when the scan found some. With an empty scan nothing is
            // applied, and the dialog lists "none".
            fiberNetwork.applyScannedConnections(deviceId, scanResult);
        }

        double bandwidth = fiberNetwork.getNodeBandwidth(deviceId);
        double currentUsage = fiberNetwork.getCurrentBandwidthUsage(deviceId);
        int queueSize = fiberNetwork.getQueueSize(deviceId);
        List<String> connectedNodes = fiberNetwork.getAllConnectedNodes(deviceId);
        boolean hasPower = fiberNetwork.isNodePowered(deviceId);

        var config = plugin.getConfigManager().getConfig();
        double basePower = config.getDouble("systems.fiber.base_power_consumption", 0.1);
        double factor = config.getDouble("systems.fiber.bandwidth_power_factor", 0.01);
        // Power cost grows linearly with bandwidth. With the defaults 0.1 base and 0.01 factor, a
        // 1000 Mbps node costs 0.1 + (1000 / 100) * 0.01 = 0.2, displayed as "0.200/tick".
        double powerConsumption = basePower + (bandwidth / 100.0) * factor;

        // The status-display template is used when a dialog system is available. Otherwise the
        // same fields go through the plain builder fallback, which receives every value already
        // computed here so nothing is re-read.
        if (dialogs() != null) {
            // Usage turns red once it exceeds 80% of bandwidth (e.g. 85 of 100 Mbps is bad, 80 of
            // 100 is still good). Any queued message turns the queue figure to warning.
            StatusDisplayTemplate.StatusBuilder statusBuilder = dialogs().statusDisplay()
                    .statusBuilder()
                    .label(plugin.getLanguageManager().getString("gui.device.fiber.device_id"), deviceId)
                    .power(hasPower)
                    .label(plugin.getLanguageManager().getString("gui.device.fiber.power_consumption"),
                            String.format("%.3f/tick", powerConsumption))
                    .label(plugin.getLanguageManager().getString("gui.device.fiber.bandwidth"),
                            String.format("%.1f Mbps", bandwidth))
                    .line(Component.text(plugin.getLanguageManager().getString("gui.device.fiber.current_usage") + ": ")
                            .color(DialogColors.LABEL)
                            .append(Component.text(String.format("%.1f / %.1f Mbps", currentUsage, bandwidth))
                                    .color(currentUsage > bandwidth * 0.8 ? DialogColors.STATUS_BAD : DialogColors.STATUS_GOOD)))
                    .line(Component.text(plugin.getLanguageManager().getString("gui.device.fiber.queue_size") + ": ")
                            .color(DialogColors.LABEL)
                            .append(Component.text(String.valueOf(queueSize))
                                    .color(queueSize > 0 ? DialogColors.STATUS_WARNING : DialogColors.STATUS_GOOD)))
                    .label(plugin.getLanguageManager().getString("gui.device.fiber.overload_mode"),
                            fiberNetwork.getOverloadMode())
                    .label(plugin.getLanguageManager().getString("gui.device.fiber.connected_nodes"), connectedNodes.size())
                    .emptyLine()
                    .line(Component.text(plugin.getLanguageManager().getString("gui.device.fiber.glass_connections"))
                            .color(DialogColors.LABEL));

            // Connection keys are formatted "source->target"; the text after "->" is shown as the
            // target and the size of the mapped list as the path length. For example, a key
            // "sw1->sw2" mapped to a list of 4 entries shows "sw2" with length 4.
            if (!scanResult.getConnections().isEmpty()) {
                for (var entry : scanResult.getConnections().entrySet()) {
                    String targetId = entry.getKey().substring(entry.getKey().indexOf("->") + 2);
                    int pathLength = entry.getValue().size();
                    statusBuilder.line(
                        Component.text("  - ").color(DialogColors.LABEL)
                            .append(Component.text(targetId).color(DialogColors.VALUE))
                            .append(Component.text(" (" + plugin.getLanguageManager().getString("gui.device.fiber.path_length", String.valueOf(pathLength)) + ")").color(DialogColors.TITLE_INFO))
                    );
                }
            } else {
                statusBuilder.line(Component.text("  " + plugin.getLanguageManager().getString("gui.common.none")).color(DialogColors.LABEL));
            }

            // The title is passed here instead of to the builder because the status template owns
            // the window chrome.
            dialogs().statusDisplay().show(player, plugin.getLanguageManager().getString("gui.device.fiber.network_info_title"), statusBuilder);
        } else {
            showFiberNetworkInfoFallback(player, deviceId, hasPower, powerConsumption, bandwidth,
                currentUsage, queueSize, fiberNetwork, connectedNodes, scanResult);
        }
    }

    /**
     * Plain-builder version of the fiber info view with the same fields, colour thresholds and
     * connection parsing as the template path. Changes to one view need mirroring in the other to
     * keep them consistent. The result is shown as a notice, so it has no confirm callback.
     */
    private void showFiberNetworkInfoFallback(Player player, String deviceId, boolean hasPower,
                                             double powerConsumption, double bandwidth, double currentUsage,
                                             int queueSize, FiberNetwork fiberNetwork,
                                             List<String> connectedNodes,
                                             FiberNetwork.ScanResult scanResult) {
        DialogBuilder b = builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.fiber.network_info_title"));

        b.body(plugin.getLanguageManager().getString("gui.device.fiber.status_header"), DialogColors.TITLE_PRIMARY);
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.device_id"), deviceId);
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.power_status"),
            StatusIndicators.powerStatus(hasPower));
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.power_consumption"),
            String.format("%.3f/tick", powerConsumption), DialogColors.HIGHLIGHT);
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.bandwidth"),
            String.format("%.1f Mbps", bandwidth), DialogColors.TITLE_INFO);
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.current_usage"),
            Component.text(String.format("%.1f / %.1f Mbps", currentUsage, bandwidth))
                .color(currentUsage > bandwidth * 0.8 ? DialogColors.STATUS_BAD : DialogColors.STATUS_GOOD));
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.queue_size"),
            String.valueOf(queueSize),
            queueSize > 0 ? DialogColors.STATUS_WARNING : DialogColors.STATUS_GOOD);
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.overload_mode"),
            fiberNetwork.getOverloadMode());
        b.labelValue(plugin.getLanguageManager().getString("gui.device.fiber.connected_nodes"),
            String.valueOf(connectedNodes.size()), DialogColors.HIGHLIGHT);

        b.emptyLine();
        b.body(plugin.getLanguageManager().getString("gui.device.fiber.glass_connections"), DialogColors.LABEL);

        if (!scanResult.getConnections().isEmpty()) {
            for (var entry : scanResult.getConnections().entrySet()) {
                // Same "source->target" split as the template path: everything after the first
                // "->" is treated as the target ID.
                String targetId = entry.getKey().substring(entry.getKey().indexOf("->") + 2);
                int pathLength = entry.getValue().size();
                b.body(
                    Component.text("  - ").color(DialogColors.LABEL)
                        .append(Component.text(targetId).color(DialogColors.VALUE))
                        .append(Component.text(" (" + plugin.getLanguageManager().getString("gui.device.fiber.path_length", String.valueOf(pathLength)) + ")").color(DialogColors.TITLE_INFO))
                );
            }
        } else {
            b.body("  " + plugin.getLanguageManager().getString("gui.common.none"), DialogColors.LABEL);
        }

        // Shown as a notice because this view is informational and has nothing to confirm.
        b.showNotice(player);
    }

    /**
     * A fresh quantum handler is created per call and given this handler's dialog system when one
     * is set, so it opens the same kind of dialogs. Unlike the other dispatchers this is a switch
     * on the string. A null sub-action therefore throws NullPointerException instead of being
     * ignored, and any other unknown value opens the quantum main menu.
     */
    public void handleQuantumAction(Player player, Block deviceBlock, String subAction) {
        QuantumDialogHandler quantumHandler = new QuantumDialogHandler(plugin, dialogContext);
        if (this.dialogSystem != null) {
            quantumHandler.setDialogSystem(this.dialogSystem);
        }

        switch (subAction) {
            case "status" -> quantumHandler.showNodeStatus(player, deviceBlock);
            case "establish" -> quantumHandler.showEstablishEntanglement(player, deviceBlock);
            case "maintain" -> quantumHandler.showMaintenanceMenu(player, deviceBlock);
            case "send" -> quantumHandler.showSendMessageMenu(player, deviceBlock);
            case "view_messages" -> utils.showDeviceMessages(player, deviceBlock, CommunicationSystem.SystemType.QUANTUM);
            case "disconnect" -> quantumHandler.showDisconnectMenu(player, deviceBlock);
            default -> quantumHandler.showMainMenu(player, deviceBlock);
        }
    }

    /**
     * Ground-station devices support only the read-only info view.
     */
    public void handleSatelliteDeviceAction(Player player, Block deviceBlock, String subAction) {
        if ("view_info".equals(subAction)) {
            showSatelliteInfo(player, deviceBlock);
        }
    }

    /**
     * The view shows only the device ID and its power state from the power service, plus fixed
     * explanatory text; no satellite state is queried here.
     */
    private void showSatelliteInfo(Player player, Block deviceBlock) {
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);
        boolean hasPower = plugin.getPowerService().hasPower(deviceId);

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.ground_station.info_title"))
                .body(plugin.getLanguageManager().getString("gui.device.ground_station.status_header"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.device.ground_station.device_id"), deviceId)
                .labelValue(plugin.getLanguageManager().getString("gui.device.ground_station.power_status"),
                        StatusIndicators.powerStatus(hasPower))
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.ground_station.function_desc"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.device.ground_station.usage_hint"), DialogColors.TITLE_INFO)
                .showNotice(player);
    }

    /**
     * Base stations support protocol switching, an info card and carrier affiliation; each target
     * re-checks that the base-station system is ready.
     */
    public void handleBaseStationAction(Player player, Block deviceBlock, String subAction) {
        if ("set_protocol".equals(subAction)) {
            showBaseStationProtocolSelection(player, deviceBlock);
        } else if ("view_info".equals(subAction)) {
            showBaseStationInfo(player, deviceBlock);
        } else if ("manage_carrier".equals(subAction)) {
            showCarrierManagement(player, deviceBlock);
        }
    }

    /**
     * One option is built per CellularProtocol constant, using the constant name as ID, so the
     * list follows the enum automatically. The current protocol is preselected by identity
     * comparison.
     */
    private void showBaseStationProtocolSelection(Player player, Block deviceBlock) {
        var sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(sys instanceof BaseStationSystem baseStationSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.device.base_station.system_not_ready"));
            return;
        }

        var baseStationManager = baseStationSystem.getBaseStationManager();
        var currentProtocol = baseStationManager.getBaseStationProtocol(deviceBlock);

        // Build protocol options
        List<SingleOptionDialogInput.OptionEntry> protocolOptions = new ArrayList<>();
        for (CellularProtocol protocol : CellularProtocol.values()) {
            protocolOptions.add(DialogBuilder.option(protocol.name(), protocol.getDisplayName(), currentProtocol == protocol));
        }

        // The three per-protocol descriptions are written out by key and colour, so unlike the
        // option list they do not grow when protocols are added.
        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.base_station.set_protocol_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.current_protocol"),
                        currentProtocol.getDisplayName())
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.base_station.protocol_features"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.device.base_station.gsm_desc"), DialogColors.STATUS_GOOD)
                .body(plugin.getLanguageManager().getString("gui.device.base_station.lte_desc"), DialogColors.SYSTEM_FIBER)
                .body(plugin.getLanguageManager().getString("gui.device.base_station.5g_desc"), DialogColors.SYSTEM_SATELLITE)
                .singleOption("protocol", plugin.getLanguageManager().getString("gui.device.base_station.protocol"), protocolOptions)
                .showConfirmation(player,
                        "base_station/set_protocol",
                        (view, p) -> {
                            // The chosen ID is mapped back with valueOf; an empty selection and an
                            // unknown name each get their own error.
                            String selectedId = view.getText("protocol");
                            if (selectedId != null && !selectedId.isEmpty()) {
                                try {
                                    CellularProtocol selectedProtocol = CellularProtocol.valueOf(selectedId);
                                    setBaseStationProtocol(p, deviceBlock, baseStationManager, selectedProtocol);
                                } catch (IllegalArgumentException e) {
                                    showError(p, plugin.getLanguageManager().getString("gui.device.base_station.invalid_protocol"));
                                }
                            } else {
                                showError(p, plugin.getLanguageManager().getString("gui.device.base_station.please_select_protocol"));
                            }
                        });
    }

    /**
     * Reads the old protocol before writing the new one because the switch particle fades from the
     * old protocol's colour to the new one. Sound and particles run only after a successful set,
     * each gated by its own effect-config toggle.
     */
    private void setBaseStationProtocol(Player player, Block deviceBlock,
                                       BaseStationManager baseStationManager,
                                       CellularProtocol protocol) {
        // Get old protocol for particle effect
        CellularProtocol oldProtocol = baseStationManager.getBaseStationProtocol(deviceBlock);

        if (baseStationManager.setBaseStationProtocol(deviceBlock, protocol)) {
            // Play sound effect
            if (plugin.getEffectConfig().isSoundEnabled()) {
                plugin.getSoundManager().playProtocolSwitchSound(deviceBlock.getLocation());
            }

            // Show particle effect
            if (plugin.getEffectConfig().isParticlesEnabled()) {
                // Colours are looked up by enum name, so the particle palette is keyed by GSM, LTE
                // and FIVE_G strings.
                Color oldColor = ParticleManager.getProtocolColor(oldProtocol.name());
                Color newColor = ParticleManager.getProtocolColor(protocol.name());
                plugin.getParticleManager().showProtocolSwitchParticle(deviceBlock.getLocation(), oldColor, newColor);
            }

            showSuccess(player,
                    plugin.getLanguageManager().getString("gui.device.base_station.protocol_set_success",
                            protocol.getDisplayName()));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.device.base_station.protocol_set_failed"));
        }
    }

    /**
     * Assembles a read-only card: protocol with its configured coverage, delay and cost; power
     * status; whether a fiber device sits next to the block; and carrier affiliation.
     */
    private void showBaseStationInfo(Player player, Block deviceBlock) {
        var sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(sys instanceof BaseStationSystem baseStationSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.device.base_station.system_not_ready"));
            return;
        }

        BaseStationManager baseStationManager = baseStationSystem.getBaseStationManager();
        CarrierManager carrierManager = baseStationManager.getCarrierManager();
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);
        var protocol = baseStationManager.getBaseStationProtocol(deviceBlock);
        // Coverage radius, delay in ticks and per-send cost all come from the per-protocol config
        // record, so the card shows values for the block's current protocol.
        var config = baseStationManager.getProtocolConfig(protocol);
        boolean hasPower = plugin.getPowerService().hasPower(deviceId);
        Carrier carrier = carrierManager.getCarrierByBaseStation(deviceId);
        // A base station with no carrier assignment is displayed as the public network, matching
        // the PUBLIC option in the carrier picker.
        String carrierName = carrier != null ? carrier.getName() : plugin.getLanguageManager().getString("gui.common.public_network");

        // Backhaul is judged only by an adjacent device of type "fiber" next to this block; its
        // power or link state is not checked.
        Block fiberSwitch = deviceFinder.findAdjacentDevice(deviceBlock, "fiber");
        boolean hasFiberBackhaul = fiberSwitch != null;

        // This switch expression has no default, so it compiles only while it covers every
        // CellularProtocol constant; adding a constant requires adding a colour here.
        NamedTextColor protocolColor = switch (protocol) {
            case GSM -> DialogColors.STATUS_GOOD;
            case LTE -> DialogColors.SYSTEM_FIBER;
            case FIVE_G -> DialogColors.SYSTEM_SATELLITE;
        };

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.base_station.info_title"))
                .body(plugin.getLanguageManager().getString("gui.device.base_station.status_header"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.device_id"), deviceId)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.protocol_label"),
                        protocol.getDisplayName(), protocolColor)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.coverage_range"),
                        String.format("%.0fm", config.coverageRadius()), DialogColors.TITLE_INFO)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.transmission_delay"),
                        config.delayTicks() + " ticks", DialogColors.HIGHLIGHT)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.power_consumption"),
                        String.format("%.1f/", config.powerConsumption()) + plugin.getLanguageManager().getString("gui.device.base_station.per_send"),
                        DialogColors.HIGHLIGHT)
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.power_status"),
                        StatusIndicators.powerStatus(hasPower))
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.fiber_backhaul"),
                        StatusIndicators.connectionStatus(hasFiberBackhaul))
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.carrier_label"), carrierName)
                .showNotice(player);
    }

    /**
     * Lets the player attach the base station to one of their own carriers or return it to public.
     * When the carrier feature is disabled, a warning is shown and no dialog opens.
     */
    private void showCarrierManagement(Player player, Block deviceBlock) {
        var sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (!(sys instanceof BaseStationSystem baseStationSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.device.base_station.system_not_ready"));
            return;
        }

        var baseStationManager = baseStationSystem.getBaseStationManager();
        var carrierManager = baseStationManager.getCarrierManager();

        if (!carrierManager.isCarrierEnabled()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.device.base_station.carrier_disabled"));
            return;
        }

        // The device ID is computed once here and captured by the confirm callback, so the
        // assignment targets this block even though the callback receives only the view and
        // player.
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);
        Carrier currentCarrier = carrierManager.getCarrierByBaseStation(deviceId);
        // Only carriers owned by the player opening the dialog are offered. A station attached to
        // another owner's carrier appears with that carrier's name in the header but has no
        // matching option.
        List<Carrier> playerCarriers = carrierManager.getCarriersByOwner(player.getUniqueId());

        // Build options
        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        // "PUBLIC" is a sentinel option, preselected when the station has no carrier; it is
        // checked for before any carrier lookup when the choice is applied.
        options.add(DialogBuilder.option("PUBLIC",
                plugin.getLanguageManager().getString("gui.device.base_station.public_option"),
                currentCarrier == null));
        // Carriers are preselected by ID equality rather than object identity, since the current
        // carrier and the owner list come from separate manager calls.
        for (Carrier carrier : playerCarriers) {
            options.add(DialogBuilder.option(
                    carrier.getId(),
                    carrier.getName(),
                    currentCarrier != null && currentCarrier.getId().equals(carrier.getId())));
        }

        String currentName = currentCarrier != null ? currentCarrier.getName() : plugin.getLanguageManager().getString("gui.common.public_network");

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.base_station.carrier_management_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.base_station.current_affiliation"), currentName)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.base_station.carrier_explanation"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.device.base_station.public_desc"), DialogColors.STATUS_GOOD)
                .body(plugin.getLanguageManager().getString("gui.device.base_station.private_desc"), DialogColors.TITLE_PRIMARY)
                .emptyLine()
                .singleOption("carrier", plugin.getLanguageManager().getString("gui.device.base_station.carrier_option"), options)
                .showConfirmation(player,
                        "base_station/manage_carrier",
                        (view, p) -> {
                            String selectedId = view.getText("carrier");
                            if (selectedId != null && !selectedId.isEmpty()) {
                                assignBaseStationToCarrier(p, deviceId, carrierManager, selectedId);
                            } else {
                                showError(p, plugin.getLanguageManager().getString("gui.device.base_station.please_select_option"));
                            }
                        });
    }

    /**
     * The PUBLIC sentinel always unassigns and reports success without checking a result. Any
     * other ID is assigned through the manager, and the success text uses the carrier's name,
     * falling back to the raw ID when the lookup returns null.
     */
    private void assignBaseStationToCarrier(Player player, String deviceId,
                                            CarrierManager carrierManager, String carrierId) {
        if ("PUBLIC".equals(carrierId)) {
            carrierManager.unassignBaseStation(deviceId);
            showSuccess(player, plugin.getLanguageManager().getString("gui.device.base_station.set_to_public"));
        } else {
            if (carrierManager.assignBaseStation(deviceId, carrierId)) {
                Carrier carrier = carrierManager.getCarrier(carrierId);
                String name = carrier != null ? carrier.getName() : carrierId;
                showSuccess(player, plugin.getLanguageManager().getString("gui.device.base_station.assigned_to_carrier", name));
            } else {
                showError(player, plugin.getLanguageManager().getString("gui.device.base_station.assign_failed"));
            }
        }
    }

    /**
     * Opens a frequency slider covering 0.03 to 108 MHz in 0.01 steps. It starts at the stored
     * frequency, or 98.0 when the device has none stored. Band distances are read from config only
     * for the description lines.
     */
    private void showRadioSetFrequencyInput(Player player, Block deviceBlock) {
        var sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.RADIO);
        if (!(sys instanceof RadioSystem radioSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.device.radio.system_not_ready"));
            return;
        }

        var radioManager = radioSystem.getRadioManager();
        // The stored frequency is a nullable Double and is narrowed to float because the
        // number-range input takes floats; e.g. 98.0 is shown as "98.00 MHz".
        Double current = radioManager.getDeviceFrequency(deviceBlock);
        float currentFreq = current != null ? current.floatValue() : 98.0f;
        RadioBand currentBand = radioManager.getDeviceBand(deviceBlock);
        String bandInfo = currentBand != null
                ? plugin.getLanguageManager().getString(currentBand.getDisplayNameKey())
                : plugin.getLanguageManager().getString("gui.common.unknown");

        var config = plugin.getConfigManager().getConfig();
        double lwDist = config.getDouble("systems.radio.bands.lw.max_distance", 500.0);
        double mwDist = config.getDouble("systems.radio.bands.mw.max_distance", 200.0);
        double swDist = config.getDouble("systems.radio.bands.sw.max_distance", 1000.0);
        double fmDist = config.getDouble("systems.radio.bands.fm.max_distance", 100.0);

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.radio.set_frequency_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.radio.current_frequency"),
                        String.format("%.2f MHz (%s)", currentFreq, bandInfo), DialogColors.TITLE_INFO)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.radio.band_range"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.device.radio.lw_desc", String.format("%.0f", lwDist)), DialogColors.SYSTEM_TELEGRAPH)
                .body(plugin.getLanguageManager().getString("gui.device.radio.mw_desc", String.format("%.0f", mwDist)), DialogColors.SYSTEM_TELEGRAPH)
                .body(plugin.getLanguageManager().getString("gui.device.radio.sw_desc", String.format("%.0f", swDist)), DialogColors.SYSTEM_TELEGRAPH)
                .body(plugin.getLanguageManager().getString("gui.device.radio.fm_desc", String.format("%.0f", fmDist)), DialogColors.SYSTEM_TELEGRAPH)
                .emptyLine()
                .numberRange("frequency", plugin.getLanguageManager().getString("gui.device.radio.frequency_label"),
                        0.03f, 108.0f, 0.01f, currentFreq)
                .showConfirmation(player,
                        "radio/set_frequency",
                        (view, p) -> {
                            // The slider value comes back as a nullable Float; null is passed on
                            // and handled as "no frequency selected".
                            Float freq = view.getFloat("frequency");
                            handleFrequencyInput(p, deviceBlock, radioManager, freq);
                        });
    }

    /**
     * Whether a frequency is accepted is decided by the radio manager: a false return is reported
     * as out of range. The band is re-read after a successful set, so the message names the band
     * the new frequency falls in.
     */
    private void handleFrequencyInput(Player player, Block deviceBlock,
                                      RadioManager radioManager, Float freq) {
        if (freq == null) {
            showWarning(player, plugin.getLanguageManager().getString("gui.device.radio.no_frequency_selected"));
            return;
        }

        double f = freq;
        if (radioManager.setDeviceFrequency(deviceBlock, f)) {
            RadioBand newBand = radioManager.getDeviceBand(deviceBlock);
            String bandName = newBand != null
                    ? plugin.getLanguageManager().getString(newBand.getDisplayNameKey())
                    : plugin.getLanguageManager().getString("gui.common.unknown");

            // Play sound effect
            if (plugin.getEffectConfig().isSoundEnabled()) {
                // The tuning sound plays at the device only on success and only when sounds are
                // enabled in effect config.
                plugin.getSoundManager().playRadioTuningSound(deviceBlock.getLocation());
            }

            showSuccess(player,
                    plugin.getLanguageManager().getString("gui.device.radio.frequency_set_success",
                            String.format("%.2f", f), bandName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.device.radio.frequency_out_of_range"));
        }
    }

    /**
     * Bandwidth is read from the block's persistent data rather than from the in-memory node, and
     * the slider bounds come from the network's min and max. For example, bounds 10 and 1000
     * display as "10 - 1000 Mbps", with a slider step of 10.
     */
    private void showFiberBandwidthInput(Player player, Block deviceBlock) {
        FiberNetwork fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        double currentBandwidth = fiberNetwork.loadNodeBandwidthFromPDC(deviceBlock);
        float minBw = (float) fiberNetwork.getMinBandwidth();
        float maxBw = (float) fiberNetwork.getMaxBandwidth();
        float currentBw = (float) currentBandwidth;

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.fiber.set_bandwidth_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.fiber.current_bandwidth"),
                        String.format("%.1f Mbps", currentBandwidth), DialogColors.TITLE_INFO)
                .labelValue(plugin.getLanguageManager().getString("gui.device.fiber.valid_range"),
                        String.format("%.0f - %.0f Mbps", minBw, maxBw), DialogColors.LABEL)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.device.fiber.bandwidth_warning"), DialogColors.STATUS_WARNING)
                .emptyLine()
                .numberRange("bandwidth", plugin.getLanguageManager().getString("gui.device.fiber.bandwidth_label"),
                        minBw, maxBw, 10.0f, currentBw)
                .showConfirmation(player,
                        "fiber/set_bandwidth",
                        (view, p) -> {
                            // The slider value is handed on as a nullable Float; the handler
                            // rejects null before touching the network.
                            Float bw = view.getFloat("bandwidth");
                            handleBandwidthInput(p, deviceBlock, bw);
                        });
    }

    /**
     * A false return from setNodeBandwidth is reported as out of range, and the error re-reads the
     * current min and max so the message shows the live limits.
     */
    private void handleBandwidthInput(Player player, Block deviceBlock, Float bw) {
        if (bw == null) {
            showWarning(player, plugin.getLanguageManager().getString("gui.device.fiber.no_bandwidth_selected"));
            return;
        }

        FiberNetwork fiberNetwork = plugin.getNetworkManager().getFiberNetwork();
        double newBandwidth = bw;

        if (fiberNetwork.setNodeBandwidth(deviceBlock, newBandwidth)) {
            showSuccess(player,
                    plugin.getLanguageManager().getString("gui.device.fiber.bandwidth_set_success",
                            String.format("%.1f", newBandwidth)));
        } else {
            double minBw = fiberNetwork.getMinBandwidth();
            double maxBw = fiberNetwork.getMaxBandwidth();
            showError(player,
                    plugin.getLanguageManager().getString("gui.device.fiber.bandwidth_out_of_range",
                            String.format("%.0f", minBw), String.format("%.0f", maxBw)));
        }
    }

    /**
     * The text input is prefilled with the current name. Input is trimmed before use, and blank or
     * whitespace-only names are rejected. On a block without tile state, the prefill is the
     * localized unknown-device label.
     */
    public void handleEditName(Player player, Block deviceBlock) {
        String currentName = getDeviceName(deviceBlock);

        builder()
                .titlePrimary(plugin.getLanguageManager().getString("gui.device.common.edit_name_title"))
                .labelValue(plugin.getLanguageManager().getString("gui.device.common.current_name"), currentName)
                .emptyLine()
                .textInput("new_name", plugin.getLanguageManager().getString("gui.device.common.new_name"), currentName)
                .showConfirmation(player,
                        "device/edit_name_confirm",
                        (view, p) -> {
                            String newName = view.getText("new_name");
                            if (newName != null && !newName.trim().isEmpty()) {
                                updateDeviceName(p, deviceBlock, newName.trim());
                            } else {
                                showError(p, plugin.getLanguageManager().getString("gui.device.common.name_empty"));
                            }
                        });
    }

    /**
     * Bukkit's getState returns a snapshot, so the name is written to the snapshot's container and
     * update() pushes it back to the block. Cached device data, when present, is expected to be a
     * JSON object. Its "name" property is replaced and saved immediately so the stored row matches
     * the block. A block without tile state gets the failure error and nothing is written.
     */
    private void updateDeviceName(Player player, Block deviceBlock, String newName) {
        if (deviceBlock.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            pdc.set(pdcManager.getKeys().deviceName(), PersistentDataType.STRING, newName);
            tileState.update();
            // The cached device data (and its devices row) carries the name too.
            String deviceId = deviceFinder.generateDeviceId(deviceBlock);
            String data = plugin.getCacheManager().getDeviceData(deviceId);
            if (data != null) {
                // Gson throws if the cached string is not a JSON object; the PDC write above has
                // already happened at that point.
                JsonObject json = JsonParser.parseString(data).getAsJsonObject();
                json.addProperty("name", newName);
                plugin.getCacheManager().updateDeviceData(deviceId, json.toString());
                plugin.getCacheManager().saveDeviceDataImmediately(deviceId);
            }
            showSuccess(player, plugin.getLanguageManager().getString("gui.device.common.name_updated", newName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.device.common.update_name_failed"));
        }
    }

    /**
     * Returns the stored name, the localized "unnamed device" label when a tile state has no name
     * entry, or the localized "unknown device" label when the block has no tile state at all.
     */
    private String getDeviceName(Block block) {
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String name = pdc.get(pdcManager.getKeys().deviceName(), PersistentDataType.STRING);
            return name != null ? name : plugin.getLanguageManager().getString("gui.device.common.unnamed_device");
        }
        return plugin.getLanguageManager().getString("gui.device.common.unknown_device");
    }
}
