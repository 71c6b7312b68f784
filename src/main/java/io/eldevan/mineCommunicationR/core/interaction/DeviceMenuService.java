/*
 * Builds and opens the main dialog menu for a communication device block. `showDeviceMenu` reads
 * the block's stored name, records the block location against the player in the dialog listener,
 * then picks a per-type builder from the device-type string. Each builder reads live values from
 * that type's system in the plugin registry, such as health, letter count, power level, frequency
 * or protocol. It adds an optional power section for powered types, then adds action buttons keyed
 * `minecommunication:<path>` and a shared edit-name button. Last, it hands the finished
 * `DeviceMenuData` to the one `DeviceMainMenuTemplate` held by the service. Lookups for a missing
 * system fall back to fixed text or full health.
 */
package io.eldevan.mineCommunicationR.core.interaction;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.config.LanguageManager;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DeviceMainMenuTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.StatusIndicators;
import io.eldevan.mineCommunicationR.core.power.PowerInfo;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.BarrelContainerService;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.PostOffice;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphSystem;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneManager;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneSystem;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastPowerLevel;
import io.eldevan.mineCommunicationR.systems.stage3.broadcast.BroadcastSystem;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioBand;
import io.eldevan.mineCommunicationR.systems.stage3.radio.RadioSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.CellularProtocol;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Service for showing device-specific main menus using the dialog API.
 */
public class DeviceMenuService {

    /**
     * Source of the language manager, system registry, power service and dialog listener; each is
     * fetched from the plugin at the moment it is needed rather than cached here.
     */
    private final MineCommunicationR plugin;
    /**
     * Captured once in the constructor and used only to look up the device-name key when reading a
     * block's persistent data.
     */
    private final PDCManager pdcManager;
    /**
     * A single template built at construction with the shared dialog context and reused for every
     * menu this service opens.
     */
    private final DeviceMainMenuTemplate menuTemplate;

    /**
     * Reads the PDC manager from the plugin immediately, so the plugin must already have one
     * available when this service is constructed.
     */
    public DeviceMenuService(MineCommunicationR plugin, DialogContext dialogContext) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.menuTemplate = new DeviceMainMenuTemplate(plugin, dialogContext);
    }

    /**
     * Show the device menu for any device type.
     *
     * @param player     The player interacting with the device
     * @param block      The device block
     * @param deviceType The device type
     */
    public void showDeviceMenu(Player player, Block block, String deviceType) {
        // Resolved once before dispatch and passed to every builder, including the generic
        // fallback.
        String deviceName = getDeviceName(block);

        // Store the device context for the player
        if (plugin.getDialogListener() != null) {
            // Records the block's location for this player before any menu opens; when no dialog
            // listener exists the step is skipped and the menu is still shown.
            plugin.getDialogListener().setPlayerDeviceContext(player, block.getLocation());
        }

        // Matching is exact and case-sensitive, so "Radio" reaches the generic menu; a null
        // deviceType makes this string switch throw a NullPointerException before any menu is
        // built.
        switch (deviceType) {
            case "messenger" -> showMessengerMenu(player, block, deviceName);
            case "beacon" -> showBeaconMenu(player, block, deviceName);
            case "telegraph" -> showTelegraphMenu(player, block, deviceName);
            case "telephone" -> showTelephoneMenu(player, block, deviceName);
            case "telephone_exchange" -> showTelephoneExchangeMenu(player, block, deviceName);
            case "broadcast" -> showBroadcastMenu(player, block, deviceName);
            case "radio" -> showRadioMenu(player, block, deviceName);
            case "fiber" -> showFiberMenu(player, block, deviceName);
            case "base_station" -> showBaseStationMenu(player, block, deviceName);
            case "satellite" -> showSatelliteMenu(player, block, deviceName);
            case "quantum" -> showQuantumMenu(player, block, deviceName);
            // Any string not listed above gets the generic menu, which shows that raw string as
            // its type.
            default -> showGenericMenu(player, block, deviceName, deviceType);
        }
    }

    // ==================== Device-Specific Menus ====================

    /**
     * Main menu for Messenger/Post Office devices.
     */
    private void showMessengerMenu(Player player, Block block, String deviceName) {
        // Read first because the same count appears twice: as a status row and inside the
        // open-button label.
        int letterCount = getPostOfficeLetterCount(block);
        LanguageManager lang = plugin.getLanguageManager();

        // The builder is chained: each add call returns the same data object, so the type row and
        // then the letter-count row are appended in sequence.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_MESSENGER
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.post_office"))
                .addStatus(lang.getString("device_menu.letter_count"),
                        String.valueOf(letterCount));

        // Add power info if required
        addPowerInfo(data, block, "messenger");

        // Add primary action to open the barrel inventory
        data.addPrimaryAction(
                lang.getString("device_menu.action.open_post_office", String.valueOf(letterCount)),
                lang.getString("device_menu.action.open_post_office_desc"),
                actionKey("device/messenger/open_container")
        );

        // Every builder ends with this pair, so the edit-name button always follows the device's
        // own actions and the data is shown only after it is complete.
        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Beacon devices.
     */
    private void showBeaconMenu(Player player, Block block, String deviceName) {
        // Beacons have no live data lookup and no addPowerInfo call, so the menu carries only the
        // type row and two buttons.
        LanguageManager lang = plugin.getLanguageManager();

        // Uses the primary title colour rather than a system colour, unlike the stage-specific
        // builders.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.TITLE_PRIMARY
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.beacon"));

        // Primary action - send signal
        data.addPrimaryAction(
                lang.getString("device_menu.action.send_signal"),
                lang.getString("device_menu.action.send_signal_desc"),
                actionKey("device/beacon/send")
        );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Telegraph devices.
     */
    private void showTelegraphMenu(Player player, Block block, String deviceName) {
        // Health is what TelegraphManager stores; full health if the telegraph system is missing.
        double health = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.TELEGRAPH) instanceof TelegraphSystem ts
                ? ts.getTelegraphManager().getHealth(block) : 100.0;
        // The health value above comes from the telegraph manager, or 100.0 when the registry
        // holds no TelegraphSystem for that type.
        LanguageManager lang = plugin.getLanguageManager();

        // addHealth receives the raw number from the lookup, so a missing telegraph system shows
        // as full health rather than as unknown.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_TELEGRAPH
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.telegraph"))
                .addHealth(lang.getString("device_menu.health"), health);

        // Telegraph is in the powered list, so this appends a blank line, the connection state
        // and, when connected, the station name and storage percentage.
        addPowerInfo(data, block, "telegraph");

        // Four actions are chained here: view messages, send, settings and maintenance, followed
        // by the shared edit-name button.
        data.addSecondaryAction(
                lang.getString("device_menu.action.view_messages"),
                lang.getString("device_menu.action.view_telegraph_messages_desc"),
                actionKey("device/telegraph/view_messages")
        )
                .addPrimaryAction(
                        lang.getString("device_menu.action.send_telegraph"),
                        lang.getString("device_menu.action.send_telegraph_desc"),
                        actionKey("device/telegraph/send")
                )
                .addNeutralAction(
                        lang.getString("device_menu.action.settings"),
                        lang.getString("device_menu.action.telegraph_settings_desc"),
                        actionKey("device/telegraph/settings")
                )
                .addNeutralAction(
                        lang.getString("device_menu.action.repair_telegraph"),
                        lang.getString("device_menu.action.repair_telegraph_desc"),
                        actionKey("device/telegraph/maintenance")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Telephone devices.
     */
    private void showTelephoneMenu(Player player, Block block, String deviceName) {
        // Passing "telephone" selects the handset health lookup; if no TelephoneSystem is
        // registered the value is 100.0.
        double health = getTelephoneDeviceHealth(block, "telephone");
        LanguageManager lang = plugin.getLanguageManager();

        // Shares the telephone colour with the exchange menu, so only the type row and the actions
        // tell the two apart.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_TELEPHONE
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.telephone"))
                .addHealth(lang.getString("device_menu.health"), health);

        // Adds the power section, because "telephone" is one of the eight powered types.
        addPowerInfo(data, block, "telephone");

        data.addPrimaryAction(
                lang.getString("device_menu.action.dial"),
                lang.getString("device_menu.action.dial_desc"),
                actionKey("device/telephone/dial")
        )
                .addSecondaryAction(
                        lang.getString("device_menu.action.set_phone_number"),
                        lang.getString("device_menu.action.set_phone_number_desc"),
                        actionKey("device/telephone/set_number")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.view_messages"),
                        lang.getString("device_menu.action.view_phone_messages_desc"),
                        actionKey("device/telephone/view_messages")
                )
                .addNeutralAction(
                        lang.getString("device_menu.action.repair_device"),
                        lang.getString("device_menu.action.repair_device_desc"),
                        actionKey("device/telephone/repair")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Telephone Exchange devices.
     */
    private void showTelephoneExchangeMenu(Player player, Block block, String deviceName) {
        // The "telephone_exchange" argument switches the lookup to exchange health instead of
        // handset health.
        double health = getTelephoneDeviceHealth(block, "telephone_exchange");
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_TELEPHONE
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.telephone_exchange"))
                .addHealth(lang.getString("device_menu.health"), health);

        // Exchanges are powered too, so the power section follows the health row.
        addPowerInfo(data, block, "telephone_exchange");

        // Exchange actions cover device listing, prefix management, network status and repair.
        data.addSecondaryAction(
                lang.getString("device_menu.action.view_connected_devices"),
                lang.getString("device_menu.action.view_connected_devices_desc"),
                actionKey("device/telephone_exchange/view_devices")
        )
                .addPrimaryAction(
                        lang.getString("device_menu.action.set_prefix"),
                        lang.getString("device_menu.action.set_prefix_desc"),
                        actionKey("device/telephone_exchange/manage_prefix")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.view_network_status"),
                        lang.getString("device_menu.action.view_exchange_status_desc"),
                        actionKey("device/telephone_exchange/view_status")
                )
                .addNeutralAction(
                        lang.getString("device_menu.action.repair_exchange"),
                        lang.getString("device_menu.action.repair_exchange_desc"),
                        actionKey("device/telephone_exchange/repair")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Broadcast devices.
     */
    private void showBroadcastMenu(Player player, Block block, String deviceName) {
        // Either a localized power-level name or one of two different unknown texts, depending on
        // which lookup failed.
        String powerLevel = getBroadcastPowerLevel(block);
        LanguageManager lang = plugin.getLanguageManager();

        // Power level appears as a plain text status row, separate from the station power section
        // added next.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_BROADCAST
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.broadcast"))
                .addStatus(lang.getString("device_menu.power_level"), powerLevel);

        // The broadcast power level above is a device setting; this call adds the station supply
        // rows only.
        addPowerInfo(data, block, "broadcast");

        data.addPrimaryAction(
                lang.getString("device_menu.action.send_broadcast"),
                lang.getString("device_menu.action.send_broadcast_desc"),
                actionKey("device/broadcast/send")
        )
                .addNeutralAction(
                        lang.getString("device_menu.action.set_power"),
                        lang.getString("device_menu.action.set_power_desc"),
                        actionKey("device/broadcast/set_power")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Radio devices.
     */
    private void showRadioMenu(Player player, Block block, String deviceName) {
        // A ready-made text such as "101.50 MHz (" plus the band name and ")", or a not-set or
        // unknown text.
        String frequency = getRadioFrequency(block);
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_RADIO
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.radio"))
                .addStatus(lang.getString("device_menu.current_frequency"), frequency);

        // Radios are powered, so the power section sits between the frequency row and the actions.
        addPowerInfo(data, block, "radio");

        data.addSecondaryAction(
                lang.getString("device_menu.action.view_messages"),
                lang.getString("device_menu.action.view_radio_messages_desc"),
                actionKey("device/radio/view_messages")
        )
                .addNeutralAction(
                        lang.getString("device_menu.action.set_frequency"),
                        lang.getString("device_menu.action.set_frequency_desc"),
                        actionKey("device/radio/set_frequency")
                )
                .addPrimaryAction(
                        lang.getString("device_menu.action.send_message"),
                        lang.getString("device_menu.action.send_radio_message_desc"),
                        actionKey("device/radio/send")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Fiber Optic devices.
     */
    private void showFiberMenu(Player player, Block block, String deviceName) {
        // Fiber shows no device-specific status; apart from the type row, the only live data comes
        // from the power section.
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_FIBER
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.fiber_switch"));

        // "fiber" is in the powered list, so this adds power rows.
        addPowerInfo(data, block, "fiber");

        data.addSecondaryAction(
                lang.getString("device_menu.action.view_network_status"),
                lang.getString("device_menu.action.view_fiber_network_desc"),
                actionKey("device/fiber/view_network")
        )
                .addNeutralAction(
                        lang.getString("device_menu.action.set_bandwidth"),
                        lang.getString("device_menu.action.set_bandwidth_desc"),
                        actionKey("device/fiber/set_bandwidth")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Base Station devices.
     */
    private void showBaseStationMenu(Player player, Block block, String deviceName) {
        // The protocol text is taken from the protocol's own display name, not from the language
        // manager.
        String protocol = getBaseStationProtocol(block);
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_BASE_STATION
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.base_station"))
                .addStatus(lang.getString("device_menu.protocol"), protocol);

        // Base stations are powered, so the station and percentage rows follow the protocol row.
        addPowerInfo(data, block, "base_station");

        // This menu has no primary action; it offers the protocol setter as neutral and two
        // secondary views.
        data.addNeutralAction(
                lang.getString("device_menu.action.set_protocol"),
                lang.getString("device_menu.action.set_protocol_desc"),
                actionKey("device/base_station/set_protocol")
        )
                .addSecondaryAction(
                        lang.getString("device_menu.action.base_station_status"),
                        lang.getString("device_menu.action.base_station_status_desc"),
                        actionKey("device/base_station/view_info")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.carrier_management"),
                        lang.getString("device_menu.action.carrier_management_desc"),
                        actionKey("device/base_station/manage_carrier")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Satellite devices.
     */
    private void showSatelliteMenu(Player player, Block block, String deviceName) {
        // Ground-station menu; four of its five actions use a "satellite_system/" path, and only
        // the status view uses the "device/satellite/" prefix.
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_SATELLITE
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.ground_station"));

        // Satellite is the last entry in the powered list, so this adds power rows.
        addPowerInfo(data, block, "satellite");

        data.addPrimaryAction(
                lang.getString("device_menu.action.launch_satellite"),
                lang.getString("device_menu.action.launch_satellite_desc"),
                actionKey("satellite_system/launch")
        )
                .addSecondaryAction(
                        lang.getString("device_menu.action.view_satellites"),
                        lang.getString("device_menu.action.view_satellites_desc"),
                        actionKey("satellite_system/satellites")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.ground_station_status"),
                        lang.getString("device_menu.action.ground_station_status_desc"),
                        actionKey("device/satellite/view_info")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.carrier_management"),
                        lang.getString("device_menu.action.satellite_carrier_management_desc"),
                        actionKey("satellite_system/set_carrier")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.solar_activity"),
                        lang.getString("device_menu.action.solar_activity_desc"),
                        actionKey("satellite_system/solar_activity")
                );

        // The edit-name button is appended after all five satellite actions.
        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Main menu for Quantum communication devices.
     */
    private void showQuantumMenu(Player player, Block block, String deviceName) {
        // Quantum nodes are not in the powered list and this builder never calls addPowerInfo, so
        // no power section appears.
        LanguageManager lang = plugin.getLanguageManager();

        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(
                deviceName,
                DialogColors.SYSTEM_QUANTUM
        )
                .addStatus(lang.getString("device_menu.device_type"),
                        lang.getString("device_menu.type.quantum_node"));

        // This builder is the only one that adds a danger-styled action, used for disconnecting
        // the entanglement.
        data.addSecondaryAction(
                lang.getString("device_menu.action.view_status"),
                lang.getString("device_menu.action.view_quantum_status_desc"),
                actionKey("device/quantum/status")
        )
                .addPrimaryAction(
                        lang.getString("device_menu.action.establish_entanglement"),
                        lang.getString("device_menu.action.establish_entanglement_desc"),
                        actionKey("device/quantum/establish")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.maintain_entanglement"),
                        lang.getString("device_menu.action.maintain_entanglement_desc"),
                        actionKey("device/quantum/maintain")
                )
                .addSecondaryAction(
                        lang.getString("device_menu.action.send_message"),
                        lang.getString("device_menu.action.send_quantum_message_desc"),
                        actionKey("device/quantum/send")
                )
                .addNeutralAction(
                        lang.getString("device_menu.action.view_messages"),
                        lang.getString("device_menu.action.view_quantum_messages_desc"),
                        actionKey("device/quantum/view_messages")
                )
                .addDangerAction(
                        lang.getString("device_menu.action.disconnect_entanglement"),
                        lang.getString("device_menu.action.disconnect_entanglement_desc"),
                        actionKey("device/quantum/disconnect")
                );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    /**
     * Generic menu for unknown device types.
     */
    private void showGenericMenu(Player player, Block block, String deviceName, String deviceType) {
        // Fallback for types not matched by the switch.
        LanguageManager lang = plugin.getLanguageManager();

        // Uses the constructor without a colour, and the type row shows the raw deviceType string
        // without localization.
        DeviceMainMenuTemplate.DeviceMenuData data = new DeviceMainMenuTemplate.DeviceMenuData(deviceName)
                .addStatus(lang.getString("device_menu.device_type"), deviceType);

        // Offers only an info view plus the shared edit-name button.
        data.addSecondaryAction(
                lang.getString("device_menu.action.view_info"),
                lang.getString("device_menu.action.view_info_desc"),
                actionKey("device/info")
        );

        addEditNameButton(data);
        menuTemplate.show(player, data);
    }

    // ==================== Helper Methods ====================

    /**
     * Create a Key for action commands.
     */
    private Key actionKey(String path) {
        // Key.key validates the path, which may hold only lowercase letters, digits, '_', '-', '.'
        // and '/'; other characters make it throw. For example, "device/edit_name" becomes
        // "minecommunication:device/edit_name".
        return Key.key("minecommunication", path);
    }

    /**
     * Add the Edit Name button to the menu data.
     */
    private void addEditNameButton(DeviceMainMenuTemplate.DeviceMenuData data) {
        // Called by every builder, so the edit-name key "device/edit_name" is the same for all
        // device types.
        LanguageManager lang = plugin.getLanguageManager();
        data.addNeutralAction(
                lang.getString("device_menu.action.edit_name"),
                lang.getString("device_menu.action.edit_name_desc"),
                actionKey("device/edit_name")
        );
    }

    /**
     * Get the device name from the block's PDC.
     */
    private String getDeviceName(Block block) {
        LanguageManager lang = plugin.getLanguageManager();
        // getState returns a snapshot; only tile-state blocks carry a persistent data container,
        // so any other block gets the unknown-device text.
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String name = pdc.get(pdcManager.getKeys().deviceName(), PersistentDataType.STRING);
            // A tile-state block with no stored name gets the unnamed-device text, which differs
            // from the unknown-device text for non-tile blocks.
            return name != null ? name : lang.getString("device_menu.unnamed_device");
        }
        return lang.getString("device_menu.unknown_device");
    }

    /**
     * Add power information to the menu if the device requires power.
     */
    private void addPowerInfo(DeviceMainMenuTemplate.DeviceMenuData data, Block block, String deviceType) {
        // The early return keeps unpowered types (messenger, beacon, quantum and any unknown type)
        // free of the spacer and power rows; the messenger builder calls this method but gets
        // nothing added.
        if (!requiresPower(deviceType)) {
            return;
        }

        LanguageManager lang = plugin.getLanguageManager();

        // Fetched by block location each time a menu opens, so the figures reflect the moment of
        // opening.
        PowerInfo powerInfo = plugin.getPowerService().getPowerInfo(block.getLocation());

        // The blank spacer is added only for powered types, and it comes before both the connected
        // and disconnected rows.
        data.addEmptyLine();

        // When disconnected, only the power-off indicator is added, with no station name or
        // percentage.
        if (!powerInfo.isConnected()) {
            data.addPower(false);
        } else {
            data.addPower(true);
            data.addStatus(lang.getString("device_menu.power_station"), powerInfo.stationDisplayName());

            // Formatted with no decimals and rounded half up, so 67.4 shows "67%" and 99.5 shows
            // "100%"; the colour is picked from the same unrounded value.
            double percentage = powerInfo.getStoragePercentage();
            data.addStatus(lang.getString("device_menu.available_power"),
                    Component.text(String.format("%.0f%%", percentage))
                            .color(StatusIndicators.getPercentageColor(percentage)));
        }
    }

    /**
     * Check if a device type requires power.
     */
    private boolean requiresPower(String deviceType) {
        // Adding a new powered device type needs an entry here as well as an addPowerInfo call in
        // its builder.
        return switch (deviceType) {
            case "telegraph", "telephone", "telephone_exchange",
                 "radio", "broadcast", "fiber", "base_station",
                 "satellite" -> true;
            default -> false;
        };
    }

    // ==================== Data Getters ====================

    private double getTelephoneDeviceHealth(Block block, String deviceType) {
        // The registry is queried each call, so a system registered later is picked up on the next
        // menu open.
        var registry = plugin.getSystemRegistry();
        var telephoneSystem = registry.getSystem(CommunicationSystem.SystemType.TELEPHONE);

        // The pattern match also fails when the registry has no system for the type, which leads
        // to the full-health fallback below.
        if (telephoneSystem instanceof TelephoneSystem ts) {
            TelephoneManager manager = ts.getTelephoneManager();

            // Only the exchange reads exchange health; the telephone reads device health.
            if ("telephone_exchange".equals(deviceType)) {
                // Any deviceType other than this exact literal, including null, reads handset
                // health; putting the literal first keeps null from throwing.
                return manager.getExchangeHealth(block);
            } else {
                return manager.getDeviceHealth(block);
            }
        }

        // Full health is shown when no TelephoneSystem is registered for the telephone type.
        return 100.0;
    }

    /**
     * Returns the number of books in the post office's barrel, or 0 when the messenger system is
     * absent or the block has no post office.
     */
    private int getPostOfficeLetterCount(Block block) {
        var registry = plugin.getSystemRegistry();
        var messengerSystem = registry.getSystem(CommunicationSystem.SystemType.MESSENGER);

        if (messengerSystem instanceof MessengerSystem ms) {
            MessengerManager manager = ms.getMessengerManager();
            PostOffice office = manager.getPostOffice(block);
            // No post office tied to this block means a zero count instead of an error.
            if (office == null) return 0;
            // A new container service is created on every call; books are counted from the
            // office's own block as returned by getBlock, not from the clicked block.
            BarrelContainerService containerService = new BarrelContainerService(plugin);
            return containerService.getBooks(office.getBlock()).size();
        }
        return 0;
    }

    private String getBroadcastPowerLevel(Block block) {
        LanguageManager lang = plugin.getLanguageManager();
        var registry = plugin.getSystemRegistry();
        var sys = registry.getSystem(CommunicationSystem.SystemType.BROADCAST);

        if (sys instanceof BroadcastSystem broadcastSystem) {
            BroadcastPowerLevel level = broadcastSystem.getBroadcastManager().getDevicePowerLevel(block);
            // A missing level uses the "gui.common.unknown" key, while a missing system falls
            // through to "device_menu.unknown" below.
            return level != null ? lang.getString(level.getDisplayNameKey()) : lang.getString("gui.common.unknown");
        }
        return lang.getString("device_menu.unknown");
    }

    private String getRadioFrequency(Block block) {
        LanguageManager lang = plugin.getLanguageManager();
        var registry = plugin.getSystemRegistry();
        var sys = registry.getSystem(CommunicationSystem.SystemType.RADIO);

        if (sys instanceof RadioSystem radioSystem) {
            Double freq = radioSystem.getRadioManager().getDeviceFrequency(block);
            // Without a stored frequency the band is never queried and the not-set text is
            // returned.
            if (freq == null) return lang.getString("device_menu.not_set");
            RadioBand band = radioSystem.getRadioManager().getDeviceBand(block);
            // A missing band gives an empty name, so 101.5 renders as "101.50 MHz ()";
            // String.format uses the default locale, so the decimal separator can be a comma.
            String bandName = band != null ? lang.getString(band.getDisplayNameKey()) : "";
            return String.format("%.2f MHz (%s)", freq, bandName);
        }
        return lang.getString("device_menu.unknown");
    }

    private String getBaseStationProtocol(Block block) {
        LanguageManager lang = plugin.getLanguageManager();
        var registry = plugin.getSystemRegistry();
        var sys = registry.getSystem(CommunicationSystem.SystemType.BASE_STATION);

        if (sys instanceof BaseStationSystem baseStationSystem) {
            CellularProtocol protocol = baseStationSystem.getBaseStationManager().getBaseStationProtocol(block);
            // The display name is used as returned, without localization.
            return protocol.getDisplayName();
        }
        // Reached only when the registry has no BaseStationSystem for this type.
        return lang.getString("device_menu.unknown");
    }
}
