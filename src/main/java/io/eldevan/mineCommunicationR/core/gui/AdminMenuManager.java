/*
 * Builds the plugin's administrator screens with Paper's dialog API. The screens are a top-level
 * menu, a device listing, an item-giving picker, base-station, carrier and satellite menus, a
 * config reload and a plugin-info notice. Each screen reads the cache manager, system registry and
 * language manager when it opens, assembles a body and buttons, and calls player.showDialog. Menus
 * with buttons use a multi-action dialog type, and read-only listings use the notice type. Buttons
 * return only custom-click keys under the "minecommunication" namespace, such as
 * "menu/give/<type>"; this class emits those keys but handles none of them. showAllDevices is the
 * only method that scans off the main thread before it returns to the main thread to display.
 */
package io.eldevan.mineCommunicationR.core.gui;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.command.AdminCommands;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.CellularProtocol;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Holds no per-player or per-dialog state, so every call rebuilds its dialog from current data and
 * repeated or concurrent opens do not interfere with each other.
 */
public class AdminMenuManager {

    /**
     * Caps showAllDevices at 50 entries and is also passed as the second argument of the
     * "gui.admin.device_count" message. The base-station list uses its own hard-coded limit of 30.
     */
    private static final int MAX_DEVICES = 50;

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    /**
     * A single Gson instance parses every device JSON string read in showAllDevices instead of
     * building one per entry.
     */
    private final Gson gson = new Gson();

    public AdminMenuManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        // The PDC manager is fetched once here, so plugin.getPdcManager must already return it
        // when this object is constructed; a later replacement on the plugin would not be seen.
        this.pdcManager = plugin.getPdcManager();
    }

    /**
     * Top-level admin menu with eight buttons, shown in the order they are added, each 100 wide.
     * Each button carries a translated label, a grey tooltip and a custom-click key with no
     * payload.
     */
    public void showAdminMenu(Player player) {
        List<ActionButton> buttons = new ArrayList<>();

        // The key path, here "menu/guide", is the only thing the click sends back, so renaming any
        // of these paths requires renaming it wherever clicks are routed.
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.guide")).color(NamedTextColor.AQUA),
                Component.text(plugin.getLanguageManager().getString("gui.admin.guide_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/guide"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_devices")).color(NamedTextColor.YELLOW),
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_devices_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/view_devices"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.give_item")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.admin.give_item_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/give_item"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_admin")).color(NamedTextColor.LIGHT_PURPLE),
                Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_admin_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/base_station_admin"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_admin")).color(NamedTextColor.GOLD),
                Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_admin_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/carrier_admin"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_admin")).color(NamedTextColor.BLUE),
                Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_admin_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/satellite_admin"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.reload_config")).color(NamedTextColor.RED),
                Component.text(plugin.getLanguageManager().getString("gui.admin.reload_config_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/reload"), null)));

        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.plugin_info")).color(NamedTextColor.WHITE),
                Component.text(plugin.getLanguageManager().getString("gui.admin.plugin_info_desc")).color(NamedTextColor.GRAY),
                100, DialogAction.customClick(Key.key("minecommunication", "menu/info"), null)));

        // The two body lines are plain messages, and canCloseWithEscape lets the player dismiss
        // the menu without picking a button.
        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.title")).color(NamedTextColor.GOLD))
                .body(List.of(
                        DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("gui.admin.subtitle")).color(NamedTextColor.WHITE)),
                        DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("gui.admin.select_function")).color(NamedTextColor.GRAY))
                ))
                .canCloseWithEscape(true)
                .build();

        // multiAction lays the buttons out as a grid of choices; the dialog starts from
        // builder.empty() so only the base and type set here apply.
        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    // ====================== 查看所有装置 ======================
    public void showAllDevices(Player player) {
        // The cache walk, JSON parsing and offline-player lookups run on an async scheduler
        // thread. The collected list is read only after a second task hands control back to the
        // main thread for display.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            CacheManager cacheManager = plugin.getCacheManager();

            List<DeviceInfo> deviceInfos = new ArrayList<>();

            // Entries come out in the location cache's iteration order, so when more than 50
            // devices are loaded, which 50 appear depends on that order.
            for (var entry : cacheManager.getDeviceLocationCache().entrySet()) {
                String deviceId = entry.getKey();
                Location location = entry.getValue();

                // Skips devices with no cached location and devices whose chunk is not loaded.
                // Chunk coordinates are block coordinates shifted right by 4, which floors, so x =
                // -17 maps to chunk -2 and x = 31 to chunk 1.
                if (location == null || !location.getWorld().isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
                    continue;
                }

                String deviceDataJson = cacheManager.getDeviceData(deviceId);

                // Defaults used when the JSON is absent, empty, unparsable or missing a field: the
                // translated "unnamed" label, type "unknown" and no owner. Each field is
                // overwritten only when its key exists and is not JSON null.
                String name = plugin.getLanguageManager().getString("device_menu.unnamed_device");
                String deviceType = "unknown";
                String ownerUuidStr = null;

                if (deviceDataJson != null && !deviceDataJson.isEmpty()) {
                    try {
                        // Text that is not a JSON object makes fromJson throw. The catch logs a
                        // warning with the device id and keeps the entry, which is still listed
                        // with whatever defaults remain.
                        JsonObject json = gson.fromJson(deviceDataJson, JsonObject.class);
                        if (json.has("name") && !json.get("name").isJsonNull()) {
                            name = json.get("name").getAsString();
                        }
                        if (json.has("type") && !json.get("type").isJsonNull()) {
                            deviceType = json.get("type").getAsString();
                        }
                        if (json.has("owner") && !json.get("owner").isJsonNull()) {
                            ownerUuidStr = json.get("owner").getAsString();
                        }
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.WARNING, "Failed to parse device data: " + deviceId, e);
                    }
                }

                // Falls back to the cache's own type record when the JSON gave no type, failed to
                // parse, or literally said "unknown". A null from the cache leaves "unknown" in
                // place.
                if (deviceType.equals("unknown")) {
                    // 从缓存获取
                    String cachedType = cacheManager.getDeviceType(deviceId);
                    if (cachedType != null) {
                        deviceType = cachedType;
                    }
                }

                // The raw type id is turned into a language key by DeviceTypeUtils and then into
                // display text, so an id without a key shows whatever the language manager returns
                // for a missing key.
                String typeDisplay = plugin.getLanguageManager().getString(DeviceTypeUtils.getDisplayNameKey(deviceType));

                // An em dash is shown when the JSON has no owner.
                String owner = "—";
                if (ownerUuidStr != null) {
                    try {
                        // A valid UUID resolves to the offline player's name; when the server
                        // knows no name, the first 8 characters of the 36-character UUID string
                        // are shown with "...". An invalid string makes fromString throw, and it
                        // is truncated the same way only if longer than 8 characters, so "abc"
                        // stays "abc".
                        UUID ownerUuid = UUID.fromString(ownerUuidStr);
                        OfflinePlayer off = plugin.getServer().getOfflinePlayer(ownerUuid);
                        owner = off.getName() != null ? off.getName() : ownerUuidStr.substring(0, 8) + "...";
                    } catch (Exception e) {
                        owner = ownerUuidStr.length() > 8 ? ownerUuidStr.substring(0, 8) + "..." : ownerUuidStr;
                    }
                }

                deviceInfos.add(new DeviceInfo(name, typeDisplay, owner, deviceId));

                // Checked after adding, so the loop stops immediately after the 50th row and the
                // list never exceeds MAX_DEVICES.
                if (deviceInfos.size() >= MAX_DEVICES) {
                    break;
                }
            }

            // 主线程显示
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                // Runs on the main thread, where showDialog is called; deviceInfos is no longer
                // modified by the async task at this point.
                List<DialogBody> bodies = new ArrayList<>();

                // With no loaded devices the dialog holds just the "no devices" line, with no
                // count line or spacer.
                if (deviceInfos.isEmpty()) {
                    bodies.add(DialogBody.plainMessage(
                            Component.text(plugin.getLanguageManager().getString("gui.admin.no_devices")).color(NamedTextColor.GRAY)));
                } else {
                    bodies.add(DialogBody.plainMessage(
                            Component.text(plugin.getLanguageManager().getString("gui.admin.device_count", String.valueOf(deviceInfos.size()), String.valueOf(MAX_DEVICES)))
                                    .color(NamedTextColor.WHITE)));
                    // An empty component gives a blank spacer line between the count and the rows.
                    bodies.add(DialogBody.plainMessage(Component.empty()));

                    for (DeviceInfo info : deviceInfos) {
                        // One row per device in the form name · type · owner · id; all four values
                        // are plain strings already resolved off-thread.
                        String line = info.name + " · " + info.typeDisplay + " · " + info.owner + " · " + info.deviceId;
                        bodies.add(DialogBody.plainMessage(Component.text(line).color(NamedTextColor.GRAY)));
                    }
                }

                DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.all_devices_title")).color(NamedTextColor.GOLD))
                        .body(bodies)
                        .canCloseWithEscape(true)
                        .build();

                // The notice type gives a single acknowledge button, so this listing offers no
                // per-device actions.
                Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(DialogType.notice()));
                player.showDialog(dialog);
            });
        });
    }

    /**
     * Immutable row carrying resolved display strings from the async scan to the main-thread
     * dialog builder.
     */
    private static class DeviceInfo {
        final String name;
        final String typeDisplay;
        final String owner;
        final String deviceId;

        DeviceInfo(String name, String typeDisplay, String owner, String deviceId) {
            this.name = name;
            this.typeDisplay = typeDisplay;
            this.owner = owner;
            this.deviceId = deviceId;
        }
    }

    /**
     * Reads the name stored in a block's tile-state persistent data under the device-name key. It
     * returns the translated "unnamed" label when no name is stored, and "?" when the block has no
     * tile state.
     */
    private String getDeviceName(Block block) {
        if (block.getState() instanceof TileState ts) {
            String n = ts.getPersistentDataContainer().get(pdcManager.getKeys().deviceName(), PersistentDataType.STRING);
            return n != null ? n : plugin.getLanguageManager().getString("device_menu.unnamed_device");
        }
        return "?";
    }

    // ====================== 选择装置类型发放 ======================
    public void showGiveItemMenu(Player player) {
        // Array order is button order. Each id is reused three ways: in the language key
        // "system.<id>.name", as the tooltip argument, and as the suffix of the click key
        // "menu/give/<id>".
        String[] types = {"messenger","beacon","telegraph","telephone","telephone_exchange","radio","broadcast","fiber","base_station","satellite","quantum","mobile_phone", "power_thermal", "power_hydro", "power_geothermal", "power_solar"};

        List<ActionButton> buttons = new ArrayList<>();
        for (String t : types) {
            String label = plugin.getLanguageManager().getString("system." + t + ".name");
            // When the lookup result begins with "Missing message:", the raw id is used as the
            // label instead, so a missing translation shows "fiber" rather than that placeholder
            // text.
            if (label.startsWith("Missing message:")) label = t;

            buttons.add(ActionButton.create(
                    Component.text(label).color(NamedTextColor.AQUA),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.give_item_get", label)).color(NamedTextColor.GRAY),
                    100, DialogAction.customClick(Key.key("minecommunication", "menu/give/" + t), null)));
        }

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.give_item_title")).color(NamedTextColor.GOLD))
                .body(List.of(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("gui.admin.give_item_select")).color(NamedTextColor.WHITE))))
                .canCloseWithEscape(true)
                .build();

        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    /**
     * Delegates creation and delivery to AdminCommands.giveCreationItemToPlayer and reports the
     * boolean result to the target player as a notice. The notice goes to the receiving player,
     * not to whoever clicked.
     */
    public void giveItemToPlayer(Player target, String deviceType) {
        boolean success = AdminCommands.giveCreationItemToPlayer(plugin, target, deviceType);

        if (success) {
            // Uses the same missing-translation fallback as the give menu, so success messages
            // show the raw id when no name is translated.
            String name = plugin.getLanguageManager().getString("system." + deviceType + ".name");
            if (name.startsWith("Missing message:")) name = deviceType;
            plugin.getGuiManager().showNotice(target,
                    Component.text(plugin.getLanguageManager().getString("gui.admin.give_success")).color(NamedTextColor.GREEN),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.give_success_msg", name)).color(NamedTextColor.WHITE));
        } else {
            // The failure message passes the raw device type rather than a translated name, since
            // the type may not be one the menu offered.
            plugin.getGuiManager().showNotice(target,
                    Component.text(plugin.getLanguageManager().getString("gui.admin.give_failed")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.give_failed_msg", deviceType)).color(NamedTextColor.GRAY));
        }
    }

    // ====================== 基站管理菜单 ======================
    public void showBaseStationAdminMenu(Player player) {
        // The registry may return nothing or a system of another class for BASE_STATION. The
        // pattern match covers both cases, showing an error notice and returning before the
        // carrier manager is touched.
        CommunicationSystem baseStationSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.BASE_STATION);

        if (!(baseStationSystem instanceof BaseStationSystem bss)) {
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_system_not_ready")).color(NamedTextColor.GRAY));
            return;
        }

        CarrierManager carrierManager = bss.getBaseStationManager().getCarrierManager();

        // The station total counts every cached device of type "base_station", including ones with
        // no cached location. It can therefore exceed the number of rows showAllBaseStations
        // lists, which also stops at 30.
        int totalBaseStations = countBaseStations();
        int totalCarriers = carrierManager.getAllCarriers().size();

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_all_base_stations")).color(NamedTextColor.AQUA),
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_all_base_stations_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "menu/base_station_list"), null)));

        // This button sends "carrier/browse", the same key as the base-station carrier button in
        // showCarrierAdminMenu, so both open the same carrier screen.
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_management")).color(NamedTextColor.GOLD),
                Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_management_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "carrier/browse"), null)));

        List<DialogBody> bodies = new ArrayList<>();
        // Each stat line is a grey translated label with the number appended in white as a
        // separate component.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_total")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(totalBaseStations)).color(NamedTextColor.WHITE))));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_total")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(totalCarriers)).color(NamedTextColor.WHITE))));

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_title")).color(NamedTextColor.GOLD))
                .body(bodies)
                .canCloseWithEscape(true)
                .build();

        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    /**
     * Unlike showAllDevices, this scan runs on the calling thread and does not check whether
     * chunks are loaded; location.getBlock is read for each station to look up its protocol.
     */
    public void showAllBaseStations(Player player) {
        List<BaseStationInfo> baseStations = new ArrayList<>();
        CacheManager cacheManager = plugin.getCacheManager();

        Set<String> baseStationIds = cacheManager.getDevicesByType("base_station");
        int count = 0;
        for (String deviceId : baseStationIds) {
            // count rises only when a row is added, so stations skipped for a missing location do
            // not use up any of the 30 slots.
            if (count >= 30) break; // Limit for display

            Location location = cacheManager.getDeviceLocation(deviceId);
            if (location == null) continue;

            // Each call looks the base-station system up again; if it is absent, the carrier falls
            // back to the public-network label and the protocol to "unknown".
            String carrier = getBaseStationCarrier(deviceId);

            String protocol = getBaseStationProtocol(location.getBlock());

            // The device id is passed as both name and id, so the list shows the id as each
            // station's heading.
            baseStations.add(new BaseStationInfo(deviceId, deviceId, protocol, carrier, location));
            count++;
        }

        showBaseStationListDialog(player, baseStations);
    }

    private void showBaseStationListDialog(Player player, List<BaseStationInfo> baseStations) {
        List<DialogBody> bodies = new ArrayList<>();

        if (baseStations.isEmpty()) {
            bodies.add(DialogBody.plainMessage(
                    Component.text(plugin.getLanguageManager().getString("gui.admin.no_base_stations")).color(NamedTextColor.GRAY)));
        } else {
            bodies.add(DialogBody.plainMessage(
                    Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_count", String.valueOf(baseStations.size()))).color(NamedTextColor.WHITE)));
            bodies.add(DialogBody.plainMessage(Component.empty()));

            for (BaseStationInfo info : baseStations) {
                // Block coordinates formatted as integers, e.g. a station at x = 10.7, y = 64, z =
                // -3.2 shows as "(10, 64, -4)" because getBlockZ floors.
                String locStr = String.format("(%d, %d, %d)", info.location.getBlockX(), info.location.getBlockY(), info.location.getBlockZ());
                // Each station takes two body lines: the id in aqua with the protocol in brackets
                // and the carrier after a dash, then the coordinates indented on the next line.
                bodies.add(DialogBody.plainMessage(
                        Component.text(info.name).color(NamedTextColor.AQUA)
                                .append(Component.text(" [" + info.protocol + "]").color(NamedTextColor.YELLOW))
                                .append(Component.text(" - " + info.carrier).color(NamedTextColor.GRAY))));
                bodies.add(DialogBody.plainMessage(Component.text("  " + locStr).color(NamedTextColor.DARK_GRAY)));
            }
        }

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_list_title")).color(NamedTextColor.GOLD))
                .body(bodies)
                .canCloseWithEscape(true)
                .build();

        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(DialogType.notice()));
        player.showDialog(dialog);
    }

    /**
     * Counts all cached ids of type "base_station" without looking at locations or chunks.
     */
    private int countBaseStations() {
        CacheManager cacheManager = plugin.getCacheManager();
        return cacheManager.getDevicesByType("base_station").size();
    }

    /**
     * Asks the base-station manager which cellular protocol the block runs and shows its display
     * name. It returns the translated "unknown" when the base-station system is unavailable.
     */
    private String getBaseStationProtocol(Block block) {
        CommunicationSystem baseStationSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (baseStationSystem instanceof BaseStationSystem bss) {
            CellularProtocol protocol = bss.getBaseStationManager().getBaseStationProtocol(block);
            return protocol.getDisplayName();
        }
        return plugin.getLanguageManager().getString("gui.common.unknown");
    }

    /**
     * Returns the carrier's name when one is assigned to this station id. Both the unassigned case
     * and the missing-system case fall back to the translated public-network label.
     */
    private String getBaseStationCarrier(String deviceId) {
        CommunicationSystem baseStationSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (baseStationSystem instanceof BaseStationSystem bss) {
            CarrierManager carrierManager = bss.getBaseStationManager().getCarrierManager();
            var carrier = carrierManager.getCarrierByBaseStation(deviceId);
            return carrier != null ? carrier.getName() : plugin.getLanguageManager().getString("gui.common.public_network");
        }
        return plugin.getLanguageManager().getString("gui.common.public_network");
    }

    /**
     * One row of the base-station list, built in showAllBaseStations and rendered in
     * showBaseStationListDialog.
     */
    private static class BaseStationInfo {
        final String name;
        final String deviceId;
        final String protocol;
        final String carrier;
        final Location location;

        BaseStationInfo(String name, String deviceId, String protocol, String carrier, Location location) {
            this.name = name;
            this.deviceId = deviceId;
            this.protocol = protocol;
            this.carrier = carrier;
            this.location = location;
        }
    }

    // ====================== 重载配置 ======================
    public void reloadConfig(Player player) {
        // The config reloads before the language files, and the success notice is built after
        // both, so its text comes from the newly loaded language. If the config reload throws, the
        // language reload is skipped.
        try {
            plugin.getConfigManager().reloadConfig();
            plugin.getLanguageManager().reloadLanguage();
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.admin.reload_success")).color(NamedTextColor.GREEN),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.reload_success_msg")).color(NamedTextColor.WHITE));
        } catch (Exception e) {
            // The exception message is shown to the player and also logged at severe level; a null
            // message appears as "null" in both places.
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.admin.reload_failed")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("gui.admin.reload_failed_msg", e.getMessage())).color(NamedTextColor.GRAY));
            plugin.getLogger().severe("Failed to reload config: " + e.getMessage());
        }
    }

    // ====================== 插件信息 ======================
    public void showPluginInfo(Player player) {
        // The device total is the size of the whole location cache, so it includes devices in
        // unloaded chunks that showAllDevices leaves out.
        String version = plugin.getPluginMeta().getVersion();
        int systemCount = plugin.getSystemRegistry().getAllSystems().size();
        int deviceCount = plugin.getCacheManager().getDeviceLocationCache().size();

        List<DialogBody> bodies = new ArrayList<>();
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.version")).color(NamedTextColor.GRAY)
                        .append(Component.text(version).color(NamedTextColor.WHITE))));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.system_count")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(systemCount)).color(NamedTextColor.WHITE))));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.device_count_label")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(deviceCount)).color(NamedTextColor.WHITE))));

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.info_title")).color(NamedTextColor.GOLD))
                .body(bodies)
                .canCloseWithEscape(true)
                .build();

        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(DialogType.notice()));
        player.showDialog(dialog);
    }

    /**
     * 运营商管理菜单（包含基站运营商和卫星运营商）
     */
    public void showCarrierAdminMenu(Player player) {
        // Two buttons route to separate carrier screens, one for base-station carriers
        // ("carrier/browse") and one for satellite carriers ("satellite_system/carriers").
        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_carrier")).color(NamedTextColor.LIGHT_PURPLE),
                Component.text(plugin.getLanguageManager().getString("gui.admin.base_station_carrier_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "carrier/browse"), null)));
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_carrier")).color(NamedTextColor.BLUE),
                Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_carrier_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "satellite_system/carriers"), null)));

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_admin_title")).color(NamedTextColor.GOLD))
                .body(List.of(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("gui.admin.carrier_admin_select")).color(NamedTextColor.WHITE))))
                .canCloseWithEscape(true)
                .build();
        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    /**
     * 卫星管理菜单
     */
    public void showSatelliteAdminMenu(Player player) {
        // Both totals are taken once when the menu opens and are not refreshed while it stays on
        // screen.
        int satelliteCount = countSatellites();
        int groundStationCount = countGroundStations();

        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_all_satellites")).color(NamedTextColor.AQUA),
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_all_satellites_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "satellite_system/satellites"), null)));
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_ground_stations")).color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.admin.view_ground_stations_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "satellite_system/ground_stations"), null)));

        // The same grey-label, white-number layout as the base-station menu.
        List<DialogBody> bodies = new ArrayList<>();
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_total")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(satelliteCount)).color(NamedTextColor.WHITE))));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.admin.ground_station_total")).color(NamedTextColor.GRAY)
                        .append(Component.text(String.valueOf(groundStationCount)).color(NamedTextColor.WHITE))));

        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("gui.admin.satellite_admin_title")).color(NamedTextColor.GOLD))
                .body(bodies)
                .canCloseWithEscape(true)
                .build();
        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }

    /**
     * Counts satellites the orbit manager reports as active, or returns 0 when the satellite
     * system is not registered or is of another class.
     */
    private int countSatellites() {
        CommunicationSystem satelliteSystem = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (satelliteSystem instanceof SatelliteSystem ss) {
            return ss.getOrbitManager().getActiveSatellites().size();
        }
        return 0;
    }

    /**
     * Counts cached devices typed "satellite", a different source from countSatellites, which asks
     * the orbit manager, so the two totals are not expected to match.
     */
    private int countGroundStations() {
        CacheManager cacheManager = plugin.getCacheManager();
        return cacheManager.getDevicesByType("satellite").size();
    }
}
