/*
 * Drives the in-game dialogs for the satellite system: listing ground stations, satellites and
 * carriers, launching satellites, changing a satellite's carrier or crashing it, and managing
 * carrier subscriptions, roaming partners, names and deletion. Each public entry point first
 * fetches the SatelliteSystem from the plugin's system registry, then dispatches to a private show
 * method that builds one dialog. That dialog's buttons and confirmation callbacks call further
 * show or handle methods, so control moves screen by screen through callbacks rather than by
 * returning values. Handlers reached from a callback look the satellite or carrier up again by id
 * and repeat the owner check before they change anything, then persist through the orbit, carrier
 * or ground station manager. The literal "PUBLIC" is the option key that stands for "no carrier"
 * in both carrier pickers.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.StatusDisplayTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrier;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.ground.GroundStation;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.lifecycle.SatelliteCrashHandler;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.solar.SolarActivityManager;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * 衛星系統對話框處理器
 *
 * <p>處理衛星系統的 GUI 交互，包含：</p>
 * <ul>
 *   <li>衛星列表與詳情</li>
 *   <li>衛星管理（更換運營商、墜毀）</li>
 *   <li>運營商管理（創建、訂閱、漫遊）</li>
 *   <li>地面站運營商配置</li>
 * </ul>
 */
public class SatelliteDialogHandler extends DialogTemplate {

    /**
     * Hands the plugin and dialog context to DialogTemplate; builder(), dialogs() and the
     * showError, showInfo, showSuccess and showWarning helpers used throughout this class come
     * from that superclass chain, and this class declares no fields of its own.
     */
    public SatelliteDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * 處理衛星系統的系統級動作
     */
    public void handleSatelliteAction(Player player, String action) {
        // The registry lookup runs on every call rather than being cached, so the handler always
        // works with whatever system is registered at the moment of the click; the pattern match
        // below rejects both a missing system and one of another type with the not-ready error.
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (!(sys instanceof SatelliteSystem satelliteSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.system_not_ready"));
            return;
        }

        // Each action string maps to exactly one private show method; any other string, an empty
        // one included, falls to default and is echoed back inside the localized unknown-action
        // message so the player sees what was asked for.
        switch (action) {
            case "ground_stations" -> showGroundStationList(player, satelliteSystem);
            case "satellites" -> showSatelliteList(player, satelliteSystem);
            case "carriers" -> showCarrierList(player, satelliteSystem);
            case "solar_activity" -> showSolarActivity(player, satelliteSystem);
            case "launch" -> showLaunchSatelliteDialog(player, satelliteSystem);
            case "manage_carriers" -> showCarrierManagementMenu(player, satelliteSystem);
            case "create_carrier" -> showCreateCarrierDialog(player, satelliteSystem);
            default -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.unknown_action", action));
        }
    }

    /**
     * 處理帶有地面站位置的衛星動作
     */
    public void handleSatelliteActionWithStation(Player player, String action, Location stationLocation) {
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.SATELLITE);
        if (!(sys instanceof SatelliteSystem satelliteSystem)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.system_not_ready"));
            return;
        }

        // Only launch and set_carrier need a concrete station, so only these two resolve the block
        // location through the ground station manager; a location with no registered station stops
        // with the station-not-found error instead of opening a dialog with nothing to act on.
        if ("launch".equals(action)) {
            GroundStation station = satelliteSystem.getGroundStationManager().getGroundStationAt(stationLocation);
            if (station == null) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.station_not_found"));
                return;
            }
            showLaunchSatelliteDialogForStation(player, satelliteSystem, station);
        } else if ("set_carrier".equals(action)) {
            GroundStation station = satelliteSystem.getGroundStationManager().getGroundStationAt(stationLocation);
            if (station == null) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.station_not_found"));
                return;
            }
            showGroundStationCarrierDialog(player, satelliteSystem, station);
        } else {
            // Every other action ignores stationLocation and goes through handleSatelliteAction,
            // which repeats the system lookup; for example the action "carriers" sent together
            // with a station location still opens the global carrier list.
            handleSatelliteAction(player, action);
        }
    }

    // ==================== 地面站管理 ====================

    private void showGroundStationList(Player player, SatelliteSystem system) {
        Collection<GroundStation> stations = system.getGroundStationManager().getAllGroundStations();

        // An empty collection short-circuits to an info message, so neither of the two rendering
        // paths below ever has to draw a list of zero stations.
        if (stations.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_ground_stations"));
            return;
        }

        // Two renderers exist: when the dialogs() facade is available the stations go through the
        // status display template, one block per station separated by an empty line; otherwise the
        // same data is drawn by hand with the generic builder and shown as a notice.
        if (dialogs() != null) {
            StatusDisplayTemplate.StatusBuilder statusBuilder = dialogs().statusDisplay().statusBuilder();
            for (GroundStation station : stations) {
                // Each station block has a label row with its id and a boolean row whose true and
                // false texts are the localized connected and not-connected strings for the fiber
                // link.
                statusBuilder
                        .label(plugin.getLanguageManager().getString("gui.satellite_dialog.station"), station.getStationId())
                        .bool(plugin.getLanguageManager().getString("gui.satellite_dialog.fiber"),
                              station.hasFiberConnection(),
                              plugin.getLanguageManager().getString("gui.satellite_dialog.connected"),
                              plugin.getLanguageManager().getString("gui.satellite_dialog.not_connected"));
                // A station with no carrier id gets no carrier row at all, rather than a
                // public-network label as the satellite views show.
                if (station.getCarrierId() != null) {
                    statusBuilder.label(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier"), station.getCarrierId());
                }
                statusBuilder.emptyLine();
            }

            // The station count is passed as a string argument to the localized title in both
            // paths; for example three stations give the title key the argument "3".
            dialogs().statusDisplay().show(player,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.station_list_title", String.valueOf(stations.size())),
                    statusBuilder);
        } else {
            DialogBuilder b = builder()
                    .title(plugin.getLanguageManager().getString("gui.satellite_dialog.station_list_title", String.valueOf(stations.size())),
                           DialogColors.SYSTEM_SATELLITE);
            for (GroundStation station : stations) {
                b.body(Component.text("- ").color(DialogColors.LABEL)
                        .append(Component.text(station.getStationId()).color(DialogColors.VALUE)));
                // The fiber text and its colour are chosen by the same boolean, so a connected
                // station reads the connected text in the good colour and an unconnected one the
                // not-connected text in the bad colour.
                b.body(Component.text("  " + plugin.getLanguageManager().getString("gui.satellite_dialog.fiber") + ": ").color(DialogColors.LABEL)
                        .append(Component.text(station.hasFiberConnection() ?
                                plugin.getLanguageManager().getString("gui.satellite_dialog.connected") :
                                plugin.getLanguageManager().getString("gui.satellite_dialog.not_connected")).color(station.hasFiberConnection() ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD)));
                if (station.getCarrierId() != null) {
                    b.body(Component.text("  " + plugin.getLanguageManager().getString("gui.satellite_dialog.carrier") + ": ").color(DialogColors.LABEL)
                            .append(Component.text(station.getCarrierId()).color(DialogColors.HIGHLIGHT)));
                }
            }
            // The fallback is shown as a notice, so this view has no buttons that lead anywhere
            // else.
            b.showNotice(player);
        }
    }

    // ==================== 衛星管理 ====================

    private void showSatelliteList(Player player, SatelliteSystem system) {
        // Active satellites arrive keyed by UUID; only entries whose owner id equals the viewing
        // player's UUID are kept, so other players' satellites never appear here even though the
        // map holds all of them.
        Map<UUID, SatelliteEntity> allSatellites = system.getOrbitManager().getActiveSatellites();

        List<Map.Entry<UUID, SatelliteEntity>> mySatellites = allSatellites.entrySet().stream()
                .filter(e -> e.getValue().getSatellite().getOwnerId().equals(player.getUniqueId()))
                .toList();

        // A player with no satellites of their own gets an info message and no list dialog.
        if (mySatellites.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_satellites"));
            return;
        }

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.my_satellites"), DialogColors.SYSTEM_SATELLITE);

        b.body(plugin.getLanguageManager().getString("gui.satellite_dialog.my_satellite_count", String.valueOf(mySatellites.size())), DialogColors.VALUE);
        b.body(plugin.getLanguageManager().getString("gui.satellite_dialog.click_to_manage"), DialogColors.LABEL);

        // This first pass writes a text block per satellite; the button loop below walks the same
        // list in the same order, so the Nth manage button belongs to the Nth block.
        for (Map.Entry<UUID, SatelliteEntity> entry : mySatellites) {
            Satellite sat = entry.getValue().getSatellite();
            Location currentPos = sat.getCurrentPosition();
            // Only X and Z are shown, rounded to whole blocks by %.0f; a position of 123.6, 80,
            // -45.2 becomes "X:124 Z:-45". Without a current position the localized unknown label
            // is shown instead.
            String posStr = currentPos != null ?
                    String.format("X:%.0f Z:%.0f", currentPos.getX(), currentPos.getZ()) :
                    plugin.getLanguageManager().getString("gui.satellite_dialog.unknown");

            // The carrier label defaults to the public network text; a carrier id that no longer
            // resolves to a carrier is shown raw in place of a name, so a removed carrier still
            // leaves its id visible.
            String carrierName = plugin.getLanguageManager().getString("gui.common.public_network");
            if (sat.getCarrierId() != null) {
                SatelliteCarrier carrier = system.getCarrierManager().getCarrier(sat.getCarrierId());
                carrierName = carrier != null ? carrier.getName() : sat.getCarrierId();
            }

            b.emptyLine();
            b.body("━━━━━━━━━━━━━━━━━━━━", DialogColors.LABEL);
            // The first 8 characters of the UUID string are its first hex group, enough to tell
            // satellites apart in the list while keeping each row short.
            b.labelValue("ID", sat.getSatelliteId().toString().substring(0, 8) + "...");
            b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.orbit") + ": ").color(DialogColors.LABEL)
                    .append(Component.text(plugin.getLanguageManager().getString(sat.getOrbitType().getDisplayNameKey())).color(DialogColors.HIGHLIGHT))
                    .append(Component.text(" | " + plugin.getLanguageManager().getString("gui.satellite_dialog.position") + ": ").color(DialogColors.LABEL))
                    .append(Component.text(posStr).color(DialogColors.TITLE_INFO)));
            // Fuel is printed with one decimal and switches to the bad colour at or below 20
            // percent, because the test is strictly greater than 20; 12.34 prints as "12.3%" in
            // the bad colour, and exactly 20.0 is bad as well.
            b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.fuel") + ": ").color(DialogColors.LABEL)
                    .append(Component.text(String.format("%.1f%%", sat.getFuelPercentage()))
                            .color(sat.getFuelPercentage() > 20 ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD))
                    .append(Component.text(" | " + plugin.getLanguageManager().getString("gui.satellite_dialog.status") + ": ").color(DialogColors.LABEL))
                    .append(getStatusComponent(sat.getStatus().name())));
            b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier"), carrierName, DialogColors.HIGHLIGHT);
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (Map.Entry<UUID, SatelliteEntity> entry : mySatellites) {
            Satellite sat = entry.getValue().getSatellite();
            String shortId = sat.getSatelliteId().toString().substring(0, 8);
            // Each button captures the satellite id rather than the entity, so the manage dialog
            // reloads fresh state when clicked; the tooltip repeats orbit and fuel rounded to a
            // whole percent, for example 67.8 shows as "68%".
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.manage") + " " + shortId + "...",
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString(sat.getOrbitType().getDisplayNameKey()) + " | " +
                    plugin.getLanguageManager().getString("gui.satellite_dialog.fuel") + ": " + String.format("%.0f%%", sat.getFuelPercentage()),
                    (v, p) -> showSatelliteManageDialog(p, system, sat.getSatelliteId())));
        }

        b.showMultiAction(player, buttons);
    }

    /**
     * Ownership is the only rule for managing a satellite: its owner UUID must equal the player's
     * UUID. Every path below that changes a satellite calls this again after re-fetching it.
     */
    private boolean canManageSatellite(Player player, Satellite satellite) {
        return satellite.getOwnerId().equals(player.getUniqueId());
    }

    private void showSatelliteManageDialog(Player player, SatelliteSystem system, UUID satelliteId) {
        // The satellite is looked up again by id because this dialog is usually opened from a
        // button callback; one that crashed or was removed in the meantime yields the not-exist
        // error.
        SatelliteEntity satEntity = system.getOrbitManager().getSatelliteEntity(satelliteId);
        if (satEntity == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_not_exist"));
            return;
        }

        Satellite sat = satEntity.getSatellite();
        // Non-owners can still reach this view; they get the details title instead of the manage
        // title, a red permission notice, and only the back button.
        boolean canManage = canManageSatellite(player, sat);

        Location currentPos = sat.getCurrentPosition();
        // Unlike the list view, this one shows all three coordinates, each rounded to a whole
        // block.
        String posStr = currentPos != null ?
                String.format("X:%.0f Y:%.0f Z:%.0f", currentPos.getX(), currentPos.getY(), currentPos.getZ()) :
                plugin.getLanguageManager().getString("gui.satellite_dialog.unknown");

        String carrierName = plugin.getLanguageManager().getString("gui.common.public_network");
        if (sat.getCarrierId() != null) {
            SatelliteCarrier carrier = system.getCarrierManager().getCarrier(sat.getCarrierId());
            carrierName = carrier != null ? carrier.getName() : sat.getCarrierId();
        }

        String dialogTitle = canManage ?
                plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_manage") :
                plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_details");

        DialogBuilder b = builder().title(dialogTitle, DialogColors.SYSTEM_SATELLITE);

        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_id"), sat.getSatelliteId().toString());
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.orbit_type"),
                plugin.getLanguageManager().getString(sat.getOrbitType().getDisplayNameKey()), DialogColors.HIGHLIGHT);
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.current_position"), posStr, DialogColors.TITLE_INFO);
        // Shows absolute fuel against capacity plus the percentage; 30.0 of 150.0 reads "30.0 /
        // 150.0 (20.0%)" and is coloured bad, since 20 is not above 20.
        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.fuel") + ": ").color(DialogColors.LABEL)
                .append(Component.text(String.format("%.1f / %.1f (%.1f%%)", sat.getFuel(), sat.getMaxFuel(), sat.getFuelPercentage()))
                        .color(sat.getFuelPercentage() > 20 ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD)));
        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.status") + ": ").color(DialogColors.LABEL)
                .append(getStatusComponent(sat.getStatus().name())));
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier"), carrierName, DialogColors.HIGHLIGHT);

        if (!canManage) {
            b.emptyLine();
            b.body(plugin.getLanguageManager().getString("gui.satellite_dialog.no_manage_permission"), DialogColors.STATUS_BAD);
        }

        List<ActionButton> buttons = new ArrayList<>();
        // The change-carrier and crash buttons are only added for the owner; their targets still
        // re-check ownership because they run later, when the click arrives.
        if (canManage) {
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.change_carrier"),
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.change_carrier_desc"),
                    (v, p) -> showChangeSatelliteCarrierDialog(p, system, satelliteId)));
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.crash_now"),
                    DialogColors.BUTTON_DANGER,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.crash_desc"),
                    (v, p) -> showCrashSatelliteConfirm(p, system, satelliteId)));
        }
        // The back button re-runs showSatelliteList, which rebuilds the list from current orbit
        // state instead of reusing the one shown earlier.
        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.back_to_list"),
                DialogColors.BUTTON_NEUTRAL,
                plugin.getLanguageManager().getString("gui.satellite_dialog.back_to_list_desc"),
                (v, p) -> showSatelliteList(p, system)));

        b.showMultiAction(player, buttons);
    }

    private void showChangeSatelliteCarrierDialog(Player player, SatelliteSystem system, UUID satelliteId) {
        SatelliteEntity satEntity = system.getOrbitManager().getSatelliteEntity(satelliteId);
        if (satEntity == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_not_exist"));
            return;
        }

        Satellite sat = satEntity.getSatellite();
        // The ownership check repeats here as well as in the manage dialog, because this method
        // runs later than the check that decided to show the button.
        if (!canManageSatellite(player, sat)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_manage_permission"));
            return;
        }

        SatelliteCarrierManager carrierManager = system.getCarrierManager();
        // Only carriers the player owns are offered, matching the rule that
        // handleChangeSatelliteCarrier enforces again when the choice comes back.
        List<SatelliteCarrier> myCarriers = carrierManager.getCarriersByOwner(player.getUniqueId());

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        // The PUBLIC key stands for clearing the carrier and is preselected when the satellite has
        // none; otherwise the owned carrier whose id matches the satellite's carrier id is
        // preselected.
        options.add(DialogBuilder.option("PUBLIC",
                plugin.getLanguageManager().getString("gui.common.public_network"),
                sat.getCarrierId() == null));
        for (SatelliteCarrier carrier : myCarriers) {
            options.add(DialogBuilder.option(carrier.getId(), carrier.getName(),
                    carrier.getId().equals(sat.getCarrierId())));
        }

        // This line shows the raw carrier id rather than the resolved carrier name used by the
        // list and manage dialogs.
        String currentCarrierName = sat.getCarrierId() != null ? sat.getCarrierId() : plugin.getLanguageManager().getString("gui.common.public_network");

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.change_satellite_carrier"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.satellite"), satelliteId.toString().substring(0, 8) + "...")
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.current_carrier"), currentCarrierName, DialogColors.HIGHLIGHT)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_explanation"), DialogColors.LABEL)
                .body("  " + plugin.getLanguageManager().getString("gui.common.public_network") + ": " + plugin.getLanguageManager().getString("gui.satellite_dialog.public_available"), DialogColors.STATUS_GOOD)
                .body("  " + plugin.getLanguageManager().getString("gui.satellite_dialog.private_network") + ": " + plugin.getLanguageManager().getString("gui.satellite_dialog.subscriber_only"), DialogColors.TITLE_PRIMARY)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_hint"), DialogColors.LABEL)
                .singleOption("carrier", plugin.getLanguageManager().getString("gui.satellite_dialog.select_carrier"), options)
                .showConfirmation(player, "satellite/change_carrier",
                        (view, p) -> {
                            // The selected option key comes back as text; for options built above
                            // it is either PUBLIC or one of the owned carrier ids.
                            String selected = view.getText("carrier");
                            handleChangeSatelliteCarrier(p, system, satelliteId, selected);
                        },
                        (view, p) -> showSatelliteManageDialog(p, system, satelliteId));
    }

    /**
     * Applies the picked carrier after re-validating what the picker assumed: the satellite still
     * exists, the player still owns it, and a key other than PUBLIC names an existing carrier
     * owned by the player. The new value is written to the satellite object first and persisted at
     * the end.
     */
    private void handleChangeSatelliteCarrier(Player player, SatelliteSystem system, UUID satelliteId, String carrierId) {
        SatelliteEntity satEntity = system.getOrbitManager().getSatelliteEntity(satelliteId);
        if (satEntity == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_not_exist"));
            return;
        }

        Satellite sat = satEntity.getSatellite();
        if (!canManageSatellite(player, sat)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_manage_permission"));
            return;
        }

        // Validation is skipped for PUBLIC and for null; any other id must resolve to a carrier
        // whose owner is this player, so a stale option key cannot attach the satellite to a
        // carrier the player does not own.
        if (!"PUBLIC".equals(carrierId) && carrierId != null) {
            SatelliteCarrier targetCarrier = system.getCarrierManager().getCarrier(carrierId);
            if (targetCarrier == null) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.target_carrier_not_exist"));
                return;
            }
            if (!targetCarrier.getOwner().equals(player.getUniqueId())) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.only_own_carrier"));
                return;
            }
        }

        // PUBLIC becomes a null carrier id on the satellite; any other key is stored as given and
        // its display name is looked up again for the success message, falling back to the id.
        if ("PUBLIC".equals(carrierId)) {
            sat.setCarrierId(null);
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.set_to_public"));
        } else {
            sat.setCarrierId(carrierId);
            SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
            String name = carrier != null ? carrier.getName() : carrierId;
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_changed", name));
        }

        // Persisting happens only after one of the two branches changed the satellite; every early
        // return above leaves storage untouched.
        system.getOrbitManager().saveSatellite(sat);
    }

    private void showCrashSatelliteConfirm(Player player, SatelliteSystem system, UUID satelliteId) {
        SatelliteEntity satEntity = system.getOrbitManager().getSatelliteEntity(satelliteId);
        if (satEntity == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_not_exist"));
            return;
        }

        Satellite sat = satEntity.getSatellite();
        if (!canManageSatellite(player, sat)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_manage_permission"));
            return;
        }

        // The short id is the first UUID group; it appears in the confirmation body, and the same
        // first eight characters are used again in the destroyed message.
        String shortId = satelliteId.toString().substring(0, 8);

        // The accept callback goes to handleCrashSatellite and the cancel callback returns to the
        // manage dialog of the same satellite.
        builder()
                .titleError(plugin.getLanguageManager().getString("gui.satellite_dialog.confirm_crash"))
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.confirm_crash_body", shortId), DialogColors.VALUE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.orbit"),
                        plugin.getLanguageManager().getString(sat.getOrbitType().getDisplayNameKey()))
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.crash_warning"), DialogColors.STATUS_BAD)
                .showConfirmation(player, "satellite/crash",
                        (view, p) -> handleCrashSatellite(p, system, satelliteId),
                        (view, p) -> showSatelliteManageDialog(p, system, satelliteId));
    }

    private void handleCrashSatellite(Player player, SatelliteSystem system, UUID satelliteId) {
        SatelliteEntity satEntity = system.getOrbitManager().getSatelliteEntity(satelliteId);
        if (satEntity == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_not_exist"));
            return;
        }

        // Existence and ownership are checked again because the confirmation click arrives after
        // the checks that opened the dialog; only when both pass is the entity handed to the
        // lifecycle manager's crash handler.
        if (!canManageSatellite(player, satEntity.getSatellite())) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_manage_permission"));
            return;
        }

        SatelliteCrashHandler crashHandler = system.getLifecycleManager().getCrashHandler();
        // The crash handler receives the orbiting entity itself, not the id; the destroyed warning
        // follows the call directly.
        crashHandler.crashSatellite(satEntity);

        showWarning(player, plugin.getLanguageManager().getString("gui.satellite_dialog.satellite_destroyed",
                satelliteId.toString().substring(0, 8)));
    }

    // ==================== 運營商管理 ====================

    private void showCarrierList(Player player, SatelliteSystem system) {
        // Lists every carrier on the server, not only the player's own, as a read-only notice
        // without buttons.
        Collection<SatelliteCarrier> carriers = system.getCarrierManager().getAllCarriers();

        if (carriers.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_carriers"));
            return;
        }

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_list_title", String.valueOf(carriers.size())),
                       DialogColors.SYSTEM_SATELLITE);
        for (SatelliteCarrier carrier : carriers) {
            b.body(Component.text("- ").color(DialogColors.LABEL)
                    .append(Component.text(carrier.getName()).color(DialogColors.VALUE)));
            // The public-network row reads yes in the good colour or no in the bad colour; the
            // subscriber count is the size of the carrier's subscriber collection.
            b.body(Component.text("  " + plugin.getLanguageManager().getString("gui.common.public_network") + ": ").color(DialogColors.LABEL)
                    .append(Component.text(carrier.isPublicNetwork() ?
                            plugin.getLanguageManager().getString("gui.satellite_dialog.yes") :
                            plugin.getLanguageManager().getString("gui.satellite_dialog.no")).color(carrier.isPublicNetwork() ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD)));
            b.labelValue("  " + plugin.getLanguageManager().getString("gui.satellite_dialog.subscribers"),
                    String.valueOf(carrier.getSubscribers().size()), DialogColors.HIGHLIGHT);
        }
        b.showNotice(player);
    }

    private void showSolarActivity(Player player, SatelliteSystem system) {
        SolarActivityManager solarManager = system.getSolarActivityManager();

        // The activity level is treated as a fraction: it is multiplied by 100 for display and
        // coloured bad only above 0.7, so 0.75 shows "75.0%" in the bad colour while 0.70 stays in
        // the good colour.
        double activity = solarManager.getCurrentActivityLevel();
        boolean isStorm = solarManager.isSolarStorm();

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.solar_activity_title"), DialogColors.SYSTEM_SATELLITE);

        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.activity_level") + ": ").color(DialogColors.LABEL)
                .append(Component.text(String.format("%.1f%%", activity * 100))
                        .color(activity > 0.7 ? DialogColors.STATUS_BAD : DialogColors.STATUS_GOOD)));
        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.solar_storm") + ": ").color(DialogColors.LABEL)
                .append(Component.text(isStorm ?
                        plugin.getLanguageManager().getString("gui.satellite_dialog.yes_affected") :
                        plugin.getLanguageManager().getString("gui.satellite_dialog.no"))
                        .color(isStorm ? DialogColors.STATUS_BAD : DialogColors.STATUS_GOOD)));

        // The storm warning and delay figure are added only while a storm is active.
        if (isStorm) {
            b.emptyLine();
            double delayMultiplier = solarManager.getDelayMultiplier();
            // The delay multiplier becomes a whole percent increase by subtracting 1 and
            // truncating; 1.5 gives 50, and 1.257 gives 25 because the int cast drops the
            // fraction.
            int delayIncrease = (int) ((delayMultiplier - 1.0) * 100);
            b.body(plugin.getLanguageManager().getString("gui.satellite_dialog.storm_warning",
                    String.valueOf(delayIncrease)), DialogColors.STATUS_BAD);
        }

        b.showNotice(player);
    }

    /**
     * Keyed on the status enum's name so each listed state gets its own localized text and colour;
     * any other name is shown as the raw name in gray instead of failing.
     */
    private Component getStatusComponent(String status) {
        return switch (status) {
            case "ACTIVE" -> Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.status_active")).color(NamedTextColor.GREEN);
            case "LAUNCHING" -> Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.status_launching")).color(NamedTextColor.YELLOW);
            case "LOW_FUEL" -> Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.status_low_fuel")).color(NamedTextColor.RED);
            case "CRASHED" -> Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.status_crashed")).color(NamedTextColor.DARK_RED);
            default -> Component.text(status).color(NamedTextColor.GRAY);
        };
    }

    private void showLaunchSatelliteDialog(Player player, SatelliteSystem system) {
        Collection<GroundStation> stations = system.getGroundStationManager().getAllGroundStations();

        // Without any station there is nowhere to launch from, so this is reported as an error
        // rather than as info.
        if (stations.isEmpty()) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_ground_stations_available"));
            return;
        }

        // With exactly one station the picker is skipped and that station is used directly.
        if (stations.size() == 1) {
            showLaunchSatelliteDialogForStation(player, system, stations.iterator().next());
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> stationOptions = new ArrayList<>();
        for (GroundStation station : stations) {
            // Station ids serve as both option key and label, and none is preselected, so the
            // callback below has to handle an empty or missing selection.
            stationOptions.add(DialogBuilder.option(station.getStationId(), station.getStationId(), false));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.select_launch_station"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.select_launch_station_hint"), DialogColors.VALUE)
                .singleOption("station", plugin.getLanguageManager().getString("gui.satellite_dialog.ground_station"), stationOptions)
                .showConfirmation(player, "satellite/select_station",
                        (view, p) -> {
                            String stationId = view.getText("station");
                            if (stationId == null || stationId.isEmpty()) {
                                showError(p, plugin.getLanguageManager().getString("gui.satellite_dialog.please_select_station"));
                                return;
                            }
                            // The chosen id is resolved again through the manager, since the
                            // station could have been removed while the picker was open.
                            GroundStation selectedStation = system.getGroundStationManager().getGroundStation(stationId);
                            if (selectedStation == null) {
                                showError(p, plugin.getLanguageManager().getString("gui.satellite_dialog.station_not_exist"));
                                return;
                            }
                            showLaunchSatelliteDialogForStation(p, system, selectedStation);
                        });
    }

    private void showLaunchSatelliteDialogForStation(Player player, SatelliteSystem system, GroundStation station) {
        String stationId = station.getStationId();

        // The power service is asked by station id before anything is shown; an unpowered station
        // never reaches the orbit picker.
        if (!plugin.getPowerService().hasPower(stationId)) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.station_no_power"));
            return;
        }

        List<SingleOptionDialogInput.OptionEntry> typeOptions = new ArrayList<>();
        // One option per OrbitType constant, keyed by the constant's name so that executeLaunch
        // can turn the key back into the constant with valueOf.
        for (OrbitType type : OrbitType.values()) {
            typeOptions.add(DialogBuilder.option(type.name(),
                    plugin.getLanguageManager().getString(type.getDisplayNameKey()), false));
        }

        FileConfiguration config = plugin.getConfigManager().getConfig();
        // These radii only fill the info lines; the fallbacks 500, 800 and 1200 apply when the
        // config has no value, and each is printed without decimals, so 500.0 becomes "500".
        double leoRadius = config.getDouble("systems.satellite.orbits.leo.service_radius", 500.0);
        double meoRadius = config.getDouble("systems.satellite.orbits.meo.service_radius", 800.0);
        double geoRadius = config.getDouble("systems.satellite.orbits.geo.service_radius", 1200.0);

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.launch_satellite"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.from_station"), stationId)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.select_orbit_type"), DialogColors.LABEL)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.orbit_type_info"), DialogColors.LABEL)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.leo_info", String.format("%.0f", leoRadius)), DialogColors.STATUS_GOOD)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.meo_info", String.format("%.0f", meoRadius)), DialogColors.STATUS_WARNING)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.geo_info", String.format("%.0f", geoRadius)), DialogColors.SYSTEM_SATELLITE)
                .emptyLine()
                .singleOption("orbit_type", plugin.getLanguageManager().getString("gui.satellite_dialog.orbit_type"), typeOptions)
                .showConfirmation(player, "satellite/launch",
                        (view, p) -> {
                            String orbitTypeName = view.getText("orbit_type");
                            // The station object captured when this dialog opened is reused here
                            // rather than looked up again.
                            executeLaunch(p, system, station, orbitTypeName);
                        });
    }

    private void executeLaunch(Player player, SatelliteSystem system, GroundStation station, String orbitTypeName) {
        // A missing or empty selection is rejected before any parsing.
        if (orbitTypeName == null || orbitTypeName.isEmpty()) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.please_select_orbit"));
            return;
        }

        OrbitType orbitType;
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for any name that
            // matches no constant, which is turned into the invalid-orbit error.
            orbitType = OrbitType.valueOf(orbitTypeName);
        } catch (IllegalArgumentException e) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.invalid_orbit_type"));
            return;
        }

        // The launch is requested on behalf of the player's UUID; a null result is the only
        // failure signal read here and leads to the launch-failed error.
        SatelliteEntity entity = system.getLifecycleManager().launchSatellite(station, orbitType, player.getUniqueId());

        if (entity != null) {
            // A successful request shows a warning-styled launching notice naming the target
            // orbit, rather than a success message.
            builder()
                    .titleWarning(plugin.getLanguageManager().getString("gui.satellite_dialog.launching"))
                    .body(plugin.getLanguageManager().getString("gui.satellite_dialog.launching_hint"), DialogColors.VALUE)
                    .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.target_orbit"),
                            plugin.getLanguageManager().getString(orbitType.getDisplayNameKey()))
                    .showNotice(player);
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.launch_failed"));
        }
    }

    // ==================== 運營商管理 ====================

    private void showCarrierManagementMenu(Player player, SatelliteSystem system) {
        SatelliteCarrierManager carrierManager = system.getCarrierManager();

        // With the carrier feature switched off the whole menu is refused.
        if (!carrierManager.isCarrierEnabled()) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_system_disabled"));
            return;
        }

        // The owned and subscribed lists are fetched once and used both for the two counters and
        // to decide which buttons appear.
        List<SatelliteCarrier> myCarriers = carrierManager.getCarriersByOwner(player.getUniqueId());
        List<SatelliteCarrier> subscribedCarriers = carrierManager.getSubscribedCarriers(player.getUniqueId());

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_management"), DialogColors.SYSTEM_SATELLITE);

        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.my_carriers"),
                myCarriers.size() + " " + plugin.getLanguageManager().getString("gui.satellite_dialog.count_unit"));
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.subscribed"),
                subscribedCarriers.size() + " " + plugin.getLanguageManager().getString("gui.satellite_dialog.count_unit"));

        List<ActionButton> buttons = new ArrayList<>();

        // Create and browse are always offered; managing owned carriers and viewing subscriptions
        // are added only when the matching list is non-empty, so a player with neither sees just
        // two buttons.
        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.create_carrier_btn"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.satellite_dialog.create_carrier_desc"),
                (v, p) -> showCreateCarrierDialog(p, system)));

        if (!myCarriers.isEmpty()) {
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.manage_my_carriers"),
                    DialogColors.HIGHLIGHT,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.manage_my_carriers_desc"),
                    (v, p) -> showMyCarriersList(p, system)));
        }

        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.browse_all_carriers"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.satellite_dialog.browse_all_carriers_desc"),
                (v, p) -> showBrowseCarriers(p, system)));

        if (!subscribedCarriers.isEmpty()) {
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.my_subscriptions"),
                    DialogColors.SYSTEM_SATELLITE,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.my_subscriptions_desc"),
                    (v, p) -> showMySubscriptions(p, system)));
        }

        b.showMultiAction(player, buttons);
    }

    private void showCreateCarrierDialog(Player player, SatelliteSystem system) {
        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.create_carrier_title"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.enter_carrier_name"), DialogColors.VALUE)
                .textInput("name", plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_name_input"))
                .showConfirmation(player, "satellite/create_carrier",
                        (view, p) -> {
                            String input = view.getText("name");
                            // A null or whitespace-only name is rejected; an accepted name is
                            // trimmed both when stored and in the success message.
                            if (input == null || input.isBlank()) {
                                showError(p, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_name_empty"));
                                return;
                            }

                            // The id is "sat_", the player name lowercased, "_" and the last four
                            // decimal digits of the millisecond clock; player Steve at millis
                            // 123456789 gets "sat_steve_6789". A null return from createCarrier is
                            // reported as a failed creation.
                            String carrierId = "sat_" + p.getName().toLowerCase() + "_" + (System.currentTimeMillis() % 10000);
                            SatelliteCarrier carrier = system.getCarrierManager().createCarrier(
                                    carrierId,
                                    input.trim(),
                                    p.getUniqueId()
                            );

                            if (carrier != null) {
                                showSuccess(p, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_created", input.trim()));
                            } else {
                                showError(p, plugin.getLanguageManager().getString("gui.satellite_dialog.create_carrier_failed"));
                            }
                        });
    }

    private void showMyCarriersList(Player player, SatelliteSystem system) {
        // Only carriers owned by the player are listed; an empty result ends with an info message
        // instead of an empty dialog.
        List<SatelliteCarrier> myCarriers = system.getCarrierManager().getCarriersByOwner(player.getUniqueId());

        if (myCarriers.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_carriers_created"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (SatelliteCarrier carrier : myCarriers) {
            // Each button's tooltip shows subscriber and ground station counts; the click passes
            // only the carrier id so the detail menu re-fetches the carrier.
            buttons.add(DialogBuilder.callbackButton(
                    carrier.getName(),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.subscribers_label") + ": " + carrier.getSubscribers().size() + " | " + plugin.getLanguageManager().getString("gui.satellite_dialog.ground_stations_label") + ": " + carrier.getGroundStationIds().size(),
                    (v, p) -> showCarrierDetailMenu(p, system, carrier.getId())));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.my_satellite_carriers"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.select_carrier_to_manage"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    private void showCarrierDetailMenu(Player player, SatelliteSystem system, String carrierId) {
        // The carrier is re-fetched by id, so the menu reflects the current state each time it
        // opens, including right after the public toggle below.
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // Pending counts are read once while the menu is built and appear in button labels; they
        // do not change until the menu is built again.
        int pendingSubs = carrier.getPendingSubscribers().size();
        int pendingRoaming = carrier.getPendingRoamingPartners().size();

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_prefix") + carrier.getName(), DialogColors.SYSTEM_SATELLITE);

        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.name_label"), carrier.getName());
        b.body(Component.text(plugin.getLanguageManager().getString("gui.common.public_network") + ": ").color(DialogColors.LABEL)
                .append(Component.text(carrier.isPublicNetwork() ?
                        plugin.getLanguageManager().getString("gui.satellite_dialog.yes") :
                        plugin.getLanguageManager().getString("gui.satellite_dialog.no")).color(carrier.isPublicNetwork() ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD)));
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.subscribers"),
                String.valueOf(carrier.getSubscribers().size()), DialogColors.HIGHLIGHT);
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.ground_stations_label"),
                String.valueOf(carrier.getGroundStationIds().size()), DialogColors.HIGHLIGHT);
        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_partners"),
                String.valueOf(carrier.getRoamingPartners().size()), DialogColors.HIGHLIGHT);

        List<ActionButton> buttons = new ArrayList<>();

        buttons.add(DialogBuilder.callbackButton(
                carrier.isPublicNetwork() ?
                        plugin.getLanguageManager().getString("gui.satellite_dialog.set_private") :
                        plugin.getLanguageManager().getString("gui.satellite_dialog.set_public"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.satellite_dialog.toggle_network_status"),
                (v, p) -> {
                    // Flips the public flag on the live carrier object, persists it, then reopens
                    // this menu so the toggle label and the presence of the subscription review
                    // button match the new state.
                    carrier.setPublicNetwork(!carrier.isPublicNetwork());
                    system.getCarrierManager().saveCarrier(carrier);
                    showCarrierDetailMenu(p, system, carrierId);
                }));

        // Subscription review is only offered for private carriers; a public carrier gets no
        // review button.
        if (!carrier.isPublicNetwork()) {
            // The count is appended only when it is above zero, so 3 pending gives the review
            // label followed by " (3)" and the primary colour, while zero leaves the plain label
            // in the neutral colour.
            String pendingText = pendingSubs > 0 ?
                    plugin.getLanguageManager().getString("gui.satellite_dialog.review_subscriptions") + " (" + pendingSubs + ")" :
                    plugin.getLanguageManager().getString("gui.satellite_dialog.review_subscriptions");
            buttons.add(DialogBuilder.callbackButton(
                    pendingText,
                    pendingSubs > 0 ? DialogColors.TITLE_PRIMARY : DialogColors.BUTTON_NEUTRAL,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.pending_count") + ": " + pendingSubs,
                    (v, p) -> showPendingSubscribers(p, system, carrierId)));
        }

        // The roaming button follows the same rule: pending roaming requests above zero add their
        // count in brackets to the label.
        String roamingText = pendingRoaming > 0 ?
                plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_management") + " (" + pendingRoaming + ")" :
                plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_management");
        buttons.add(DialogBuilder.callbackButton(
                roamingText,
                DialogColors.SYSTEM_SATELLITE,
                plugin.getLanguageManager().getString("gui.satellite_dialog.manage_roaming_desc"),
                (v, p) -> showRoamingMenu(p, system, carrierId)));

        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.rename"),
                DialogColors.HIGHLIGHT,
                plugin.getLanguageManager().getString("gui.satellite_dialog.rename_desc"),
                (v, p) -> showRenameCarrierDialog(p, system, carrierId)));

        // Delete goes to a confirmation step first rather than deleting on click.
        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.delete_carrier"),
                DialogColors.BUTTON_DANGER,
                plugin.getLanguageManager().getString("gui.satellite_dialog.delete_carrier_desc"),
                (v, p) -> showDeleteCarrierConfirm(p, system, carrierId)));

        b.showMultiAction(player, buttons);
    }

    // ==================== 地面站運營商配置 ====================

    private void showGroundStationCarrierDialog(Player player, SatelliteSystem system, GroundStation station) {
        SatelliteCarrierManager carrierManager = system.getCarrierManager();

        // The station picker is refused when the carrier feature is switched off, exactly as the
        // management menu is.
        if (!carrierManager.isCarrierEnabled()) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_system_disabled"));
            return;
        }

        // The station's current carrier comes from the carrier manager's lookup by station id, not
        // from the station's own carrier id field.
        SatelliteCarrier currentCarrier = carrierManager.getCarrierByGroundStation(station.getStationId());
        List<SatelliteCarrier> myCarriers = carrierManager.getCarriersByOwner(player.getUniqueId());

        List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
        // Same layout as the satellite picker: PUBLIC plus the player's own carriers; PUBLIC is
        // preselected when the manager reports no carrier for this station, otherwise the matching
        // owned carrier is.
        options.add(DialogBuilder.option("PUBLIC",
                plugin.getLanguageManager().getString("gui.common.public_network"),
                currentCarrier == null));
        for (SatelliteCarrier carrier : myCarriers) {
            options.add(DialogBuilder.option(carrier.getId(), carrier.getName(),
                    currentCarrier != null && currentCarrier.getId().equals(carrier.getId())));
        }

        String currentName = currentCarrier != null ? currentCarrier.getName() : plugin.getLanguageManager().getString("gui.common.public_network");

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.station_carrier_config"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.ground_station"), station.getStationId())
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.current_affiliation"), currentName, DialogColors.HIGHLIGHT)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_explanation"), DialogColors.LABEL)
                .body("  " + plugin.getLanguageManager().getString("gui.common.public_network") + ": " + plugin.getLanguageManager().getString("gui.satellite_dialog.public_available"), DialogColors.STATUS_GOOD)
                .body("  " + plugin.getLanguageManager().getString("gui.satellite_dialog.private_network") + ": " + plugin.getLanguageManager().getString("gui.satellite_dialog.subscriber_only"), DialogColors.TITLE_PRIMARY)
                .emptyLine()
                .singleOption("carrier", plugin.getLanguageManager().getString("gui.satellite_dialog.carrier"), options)
                .showConfirmation(player, "satellite/station_carrier",
                        (view, p) -> {
                            String selected = view.getText("carrier");
                            // The selection and the station captured when the dialog opened are
                            // handed to assignGroundStationCarrier.
                            assignGroundStationCarrier(p, system, station, selected);
                        });
    }

    private void assignGroundStationCarrier(Player player, SatelliteSystem system, GroundStation station, String carrierId) {
        // Unlike the satellite path, a null or empty selection is an error here.
        if (carrierId == null || carrierId.isEmpty()) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.please_select_option"));
            return;
        }

        SatelliteCarrierManager carrierManager = system.getCarrierManager();
        String stationId = station.getStationId();

        // Any key other than PUBLIC must name an existing carrier owned by this player before
        // anything is changed.
        if (!"PUBLIC".equals(carrierId)) {
            SatelliteCarrier targetCarrier = carrierManager.getCarrier(carrierId);
            if (targetCarrier == null) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.target_carrier_not_exist"));
                return;
            }
            if (!targetCarrier.getOwner().equals(player.getUniqueId())) {
                showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.only_own_carrier"));
                return;
            }
        }

        if ("PUBLIC".equals(carrierId)) {
            // For PUBLIC the carrier manager is notified about the station id first, then the
            // station's own carrier id is cleared and the station saved, so both sides are updated
            // in the same step.
            carrierManager.onGroundStationRemoved(stationId);
            station.setCarrierId(null);
            system.getGroundStationManager().saveStation(station);
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.station_set_public"));
        } else if (carrierManager.assignGroundStation(stationId, carrierId)) {
            station.setCarrierId(carrierId);
            system.getGroundStationManager().saveStation(station);
            SatelliteCarrier carrier = carrierManager.getCarrier(carrierId);
            String name = carrier != null ? carrier.getName() : carrierId;
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.station_assigned", name));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.assign_failed"));
        }
    }

    // ==================== 瀏覽與訂閱 ====================

    private void showBrowseCarriers(Player player, SatelliteSystem system) {
        Collection<SatelliteCarrier> carriers = system.getCarrierManager().getAllCarriers();

        if (carriers.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_carriers_available"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (SatelliteCarrier carrier : carriers) {
            // Ownership takes priority over subscription in both the tag and the colour: an owned
            // carrier shows the mine tag even if the player also subscribes, otherwise a
            // subscribed carrier shows the subscribed tag.
            boolean isOwner = carrier.getOwner().equals(player.getUniqueId());
            boolean subscribed = carrier.isSubscriber(player.getUniqueId());
            String status = carrier.isPublicNetwork() ?
                    plugin.getLanguageManager().getString("gui.satellite_dialog.public_label") :
                    plugin.getLanguageManager().getString("gui.satellite_dialog.private_label");
            String suffix = isOwner ? " [" + plugin.getLanguageManager().getString("gui.satellite_dialog.mine_label") + "]" :
                    (subscribed ? " [" + plugin.getLanguageManager().getString("gui.satellite_dialog.subscribed_label") + "]" : "");

            NamedTextColor color = isOwner ? DialogColors.HIGHLIGHT :
                    (subscribed ? DialogColors.STATUS_GOOD : DialogColors.TITLE_PRIMARY);

            buttons.add(DialogBuilder.callbackButton(
                    carrier.getName() + suffix,
                    color,
                    status + " | " + plugin.getLanguageManager().getString("gui.satellite_dialog.subscribers") + ": " + carrier.getSubscribers().size(),
                    (v, p) -> showCarrierSubscribeDialog(p, system, carrier.getId())));
        }

        if (buttons.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_subscribable_carriers"));
            return;
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.browse_carriers_title"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.select_carrier_to_subscribe"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    private void showCarrierSubscribeDialog(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // The subscribe button appears only when the player is not subscribed; a subscribed player
        // sees the details with no action buttons.
        boolean isSubscribed = carrier.isSubscriber(player.getUniqueId());
        String status = carrier.isPublicNetwork() ? plugin.getLanguageManager().getString("gui.common.public_network") : plugin.getLanguageManager().getString("gui.satellite_dialog.private_network");

        DialogBuilder b = builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_details"), DialogColors.SYSTEM_SATELLITE);

        b.labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.name_label"), carrier.getName());
        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.type_label") + ": ").color(DialogColors.LABEL)
                .append(Component.text(status).color(carrier.isPublicNetwork() ? DialogColors.STATUS_GOOD : DialogColors.HIGHLIGHT)));
        b.body(Component.text(plugin.getLanguageManager().getString("gui.satellite_dialog.subscription_status") + ": ").color(DialogColors.LABEL)
                .append(Component.text(isSubscribed ?
                        plugin.getLanguageManager().getString("gui.satellite_dialog.subscribed_label") :
                        plugin.getLanguageManager().getString("gui.satellite_dialog.not_subscribed"))
                        .color(isSubscribed ? DialogColors.STATUS_GOOD : DialogColors.STATUS_BAD)));

        List<ActionButton> buttons = new ArrayList<>();
        if (!isSubscribed) {
            // The tooltip depends on the network type: a public carrier offers to subscribe now, a
            // private one says a request will be submitted.
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.subscribe_btn"),
                    DialogColors.BUTTON_PRIMARY,
                    carrier.isPublicNetwork() ?
                            plugin.getLanguageManager().getString("gui.satellite_dialog.subscribe_now") :
                            plugin.getLanguageManager().getString("gui.satellite_dialog.submit_subscription"),
                    (v, p) -> handleSubscribe(p, system, carrierId)));
        }

        b.showMultiAction(player, buttons);
    }

    private void handleSubscribe(Player player, SatelliteSystem system, String carrierId) {
        // The manager decides the outcome; the carrier name is resolved after the call so the
        // message can use it, falling back to the raw id.
        SatelliteCarrierManager.SubscribeResult result = system.getCarrierManager().subscribe(player.getUniqueId(), carrierId);
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        String name = carrier != null ? carrier.getName() : carrierId;

        // SUCCESS is an immediate subscription and PENDING means waiting for the owner's approval,
        // shown as a warning; the other listed results are shown as errors.
        switch (result) {
            case SUCCESS -> showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.subscribe_success", name));
            case PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.satellite_dialog.subscribe_pending"));
            case ALREADY_SUBSCRIBED -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.already_subscribed"));
            case ALREADY_PENDING -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.already_pending"));
            case NOT_FOUND -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
        }
    }

    private void showMySubscriptions(Player player, SatelliteSystem system) {
        List<SatelliteCarrier> subscribed = system.getCarrierManager().getSubscribedCarriers(player.getUniqueId());

        if (subscribed.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_subscriptions"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (SatelliteCarrier carrier : subscribed) {
            // Clicking a subscription unsubscribes straight away, with no confirmation step.
            buttons.add(DialogBuilder.callbackButton(
                    carrier.getName(),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.click_to_unsubscribe"),
                    (v, p) -> handleUnsubscribe(p, system, carrier.getId())));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.my_subscriptions"), DialogColors.SYSTEM_SATELLITE)
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.subscribed_count", String.valueOf(subscribed.size())), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    private void handleUnsubscribe(Player player, SatelliteSystem system, String carrierId) {
        // unsubscribe reports its outcome as a boolean; the carrier name is looked up only when it
        // succeeded.
        if (system.getCarrierManager().unsubscribe(player.getUniqueId(), carrierId)) {
            SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
            String name = carrier != null ? carrier.getName() : carrierId;
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.unsubscribe_success", name));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.unsubscribe_failed"));
        }
    }

    // ==================== 待審批訂閱 ====================

    private void showPendingSubscribers(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // Applicants are kept as player UUIDs, so each one is turned into a display name below.
        Set<UUID> pending = carrier.getPendingSubscribers();
        if (pending.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_pending_subscriptions"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (UUID uuid : pending) {
            // The name comes from the server's offline-player record; when that record has no name
            // the first 8 characters of the UUID are used instead.
            String name = plugin.getServer().getOfflinePlayer(uuid).getName();
            if (name == null) name = uuid.toString().substring(0, 8);
            // A separate variable is needed because name may be reassigned above, and a lambda may
            // only capture effectively final locals.
            String finalName = name;
            buttons.add(DialogBuilder.callbackButton(
                    name,
                    DialogColors.STATUS_WARNING,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.click_to_review"),
                    (v, p) -> showSubscriberReviewDialog(p, system, carrierId, uuid, finalName)));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.pending_subscriptions_title"), DialogColors.SYSTEM_SATELLITE)
                .body(pending.size() + " " + plugin.getLanguageManager().getString("gui.satellite_dialog.pending_applications"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    private void showSubscriberReviewDialog(Player player, SatelliteSystem system, String carrierId,
                                            UUID applicantId, String applicantName) {
        // Approve and reject both pass the clicking player's UUID to the carrier manager, which
        // returns whether the action went through; a false result shows no message at all.
        List<ActionButton> buttons = List.of(
                DialogBuilder.callbackButton(
                        plugin.getLanguageManager().getString("gui.satellite_dialog.approve"),
                        DialogColors.BUTTON_PRIMARY,
                        plugin.getLanguageManager().getString("gui.satellite_dialog.approve_subscription_desc"),
                        (v, p) -> {
                            if (system.getCarrierManager().approveSubscription(carrierId, applicantId, p.getUniqueId())) {
                                showSuccess(p, plugin.getLanguageManager().getString("gui.satellite_dialog.subscription_approved", applicantName));
                            }
                        }),
                DialogBuilder.callbackButton(
                        plugin.getLanguageManager().getString("gui.satellite_dialog.reject"),
                        DialogColors.BUTTON_DANGER,
                        plugin.getLanguageManager().getString("gui.satellite_dialog.reject_subscription_desc"),
                        (v, p) -> {
                            if (system.getCarrierManager().rejectSubscription(carrierId, applicantId, p.getUniqueId())) {
                                showWarning(p, plugin.getLanguageManager().getString("gui.satellite_dialog.subscription_rejected", applicantName));
                            }
                        })
        );

        // The review dialog only names the applicant; the decision is made by the two buttons
        // built above.
        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.review_subscription_title"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.applicant"), applicantName)
                .showMultiAction(player, buttons);
    }

    // ==================== 漫遊夥伴 ====================

    private void showRoamingMenu(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // Partner and pending counts are read once and decide both the header value and which
        // buttons are added.
        int partnerCount = carrier.getRoamingPartners().size();
        int pendingCount = carrier.getPendingRoamingPartners().size();

        List<ActionButton> buttons = new ArrayList<>();
        // Requesting roaming is always offered; review and partner buttons appear only when their
        // counts are above zero.
        buttons.add(DialogBuilder.callbackButton(
                plugin.getLanguageManager().getString("gui.satellite_dialog.request_roaming"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.satellite_dialog.request_roaming_desc"),
                (v, p) -> showRequestRoamingDialog(p, system, carrierId)));

        if (pendingCount > 0) {
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.review_roaming") + " (" + pendingCount + ")",
                    DialogColors.STATUS_WARNING,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.review_roaming_desc"),
                    (v, p) -> showPendingRoamingPartners(p, system, carrierId)));
        }

        if (partnerCount > 0) {
            buttons.add(DialogBuilder.callbackButton(
                    plugin.getLanguageManager().getString("gui.satellite_dialog.manage_roaming_partners") + " (" + partnerCount + ")",
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.manage_roaming_partners_desc"),
                    (v, p) -> showRoamingPartners(p, system, carrierId)));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_management"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_partners"),
                        partnerCount + " " + plugin.getLanguageManager().getString("gui.satellite_dialog.count_unit"))
                .showMultiAction(player, buttons);
    }

    private void showRequestRoamingDialog(Player player, SatelliteSystem system, String myCarrierId) {
        Collection<SatelliteCarrier> allCarriers = system.getCarrierManager().getAllCarriers();

        List<ActionButton> buttons = new ArrayList<>();
        for (SatelliteCarrier carrier : allCarriers) {
            // The player's own carrier and every public carrier are left out, so only other
            // private carriers are offered; if that leaves none, an info message is shown instead.
            if (carrier.getId().equals(myCarrierId)) continue;
            if (carrier.isPublicNetwork()) continue;

            buttons.add(DialogBuilder.callbackButton(
                    carrier.getName(),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.request_roaming_desc"),
                    (v, p) -> handleRequestRoaming(p, system, myCarrierId, carrier.getId())));
        }

        if (buttons.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_roaming_carriers"));
            return;
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.request_roaming_title"), DialogColors.SYSTEM_SATELLITE)
                .showMultiAction(player, buttons);
    }

    private void handleRequestRoaming(Player player, SatelliteSystem system, String myCarrierId, String targetCarrierId) {
        // The manager returns an enum result; PENDING is the only outcome mapped to a non-error
        // message, a warning that the request was sent.
        SatelliteCarrierManager.RoamingRequestResult result =
                system.getCarrierManager().requestRoaming(myCarrierId, targetCarrierId);

        SatelliteCarrier target = system.getCarrierManager().getCarrier(targetCarrierId);
        String name = target != null ? target.getName() : targetCarrierId;

        switch (result) {
            case PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_request_sent", name));
            case ALREADY_PARTNER -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.already_roaming_partner"));
            case ALREADY_PENDING -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_already_pending"));
            case PUBLIC_NOT_ALLOWED -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.public_no_roaming"));
            case ROAMING_DISABLED -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_disabled"));
            case SELF_REQUEST -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.cannot_roaming_self"));
            case NOT_FOUND -> showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
        }
    }

    private void showPendingRoamingPartners(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        // A missing carrier ends silently here, unlike the detail and subscription views, which
        // show an error.
        if (carrier == null) return;

        Set<String> pending = carrier.getPendingRoamingPartners();
        if (pending.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_pending_roaming"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        // Pending roaming entries are carrier ids; each is resolved to a name, falling back to the
        // id when that carrier no longer exists.
        for (String requesterId : pending) {
            SatelliteCarrier requester = system.getCarrierManager().getCarrier(requesterId);
            String name = requester != null ? requester.getName() : requesterId;
            buttons.add(DialogBuilder.callbackButton(
                    name,
                    DialogColors.STATUS_WARNING,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.click_to_review"),
                    (v, p) -> showRoamingReviewDialog(p, system, carrierId, requesterId, name)));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.pending_roaming_title"), DialogColors.SYSTEM_SATELLITE)
                .showMultiAction(player, buttons);
    }

    private void showRoamingReviewDialog(Player player, SatelliteSystem system, String carrierId,
                                         String requesterId, String requesterName) {
        List<ActionButton> buttons = List.of(
                DialogBuilder.callbackButton(
                        plugin.getLanguageManager().getString("gui.satellite_dialog.approve"),
                        DialogColors.BUTTON_PRIMARY,
                        plugin.getLanguageManager().getString("gui.satellite_dialog.establish_roaming"),
                        (v, p) -> {
                            // As with subscription review, approval and rejection pass the
                            // clicking player's UUID to the manager and show a message only when
                            // it returns true.
                            if (system.getCarrierManager().approveRoaming(carrierId, requesterId, p.getUniqueId())) {
                                showSuccess(p, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_established", requesterName));
                            }
                        }),
                DialogBuilder.callbackButton(
                        plugin.getLanguageManager().getString("gui.satellite_dialog.reject"),
                        DialogColors.BUTTON_DANGER,
                        plugin.getLanguageManager().getString("gui.satellite_dialog.reject_roaming_desc"),
                        (v, p) -> {
                            if (system.getCarrierManager().rejectRoaming(carrierId, requesterId, p.getUniqueId())) {
                                showWarning(p, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_rejected", requesterName));
                            }
                        })
        );

        // The review dialog only names the requesting carrier; the decision is made by the two
        // buttons above.
        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.review_roaming_title"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.requester"), requesterName)
                .showMultiAction(player, buttons);
    }

    private void showRoamingPartners(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        // A missing carrier ends silently here too.
        if (carrier == null) return;

        Set<String> partners = carrier.getRoamingPartners();
        if (partners.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_roaming_partners"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (String partnerId : partners) {
            SatelliteCarrier partner = system.getCarrierManager().getCarrier(partnerId);
            String name = partner != null ? partner.getName() : partnerId;
            buttons.add(DialogBuilder.callbackButton(
                    name,
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.satellite_dialog.click_to_remove_roaming"),
                    (v, p) -> {
                        // Clicking a partner removes the partnership immediately; when the manager
                        // returns false no message is shown.
                        if (system.getCarrierManager().removeRoamingPartnership(carrierId, partnerId)) {
                            showSuccess(p, plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_removed", name));
                        }
                    }));
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.roaming_partners"), DialogColors.SYSTEM_SATELLITE)
                .showMultiAction(player, buttons);
    }

    // ==================== 重命名與刪除 ====================

    private void showRenameCarrierDialog(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // Ownership is checked when the dialog opens; the carrier object captured here is the one
        // renamed and saved on confirm.
        if (!carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_permission_modify"));
            return;
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.satellite_dialog.rename_title"), DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite_dialog.current_name"), carrier.getName())
                .textInput("name", plugin.getLanguageManager().getString("gui.satellite_dialog.new_name"))
                .showConfirmation(player, "satellite/rename_carrier",
                        (view, p) -> {
                            String newName = view.getText("name");
                            // Blank names are rejected; the stored name and the success message
                            // both use the trimmed text.
                            if (newName == null || newName.isBlank()) {
                                showError(p, plugin.getLanguageManager().getString("gui.satellite_dialog.name_cannot_empty"));
                                return;
                            }

                            carrier.setName(newName.trim());
                            system.getCarrierManager().saveCarrier(carrier);
                            showSuccess(p, plugin.getLanguageManager().getString("gui.satellite_dialog.name_changed", newName.trim()));
                        },
                        (view, p) -> showCarrierDetailMenu(p, system, carrierId));
    }

    private void showDeleteCarrierConfirm(Player player, SatelliteSystem system, String carrierId) {
        SatelliteCarrier carrier = system.getCarrierManager().getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_not_exist"));
            return;
        }

        // Ownership is checked before the confirmation is shown, and the player's UUID is passed
        // again to deleteCarrier when the deletion happens.
        if (!carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.no_permission_delete"));
            return;
        }

        // The accept callback goes to handleDeleteCarrier and the cancel callback returns to the
        // carrier's detail menu.
        builder()
                .titleError(plugin.getLanguageManager().getString("gui.satellite_dialog.confirm_delete"))
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.confirm_delete_body", carrier.getName()), DialogColors.VALUE)
                .emptyLine()
                .body(plugin.getLanguageManager().getString("gui.satellite_dialog.delete_irreversible"), DialogColors.STATUS_BAD)
                .showConfirmation(player, "satellite/delete_carrier",
                        (view, p) -> handleDeleteCarrier(p, system, carrierId),
                        (view, p) -> showCarrierDetailMenu(p, system, carrierId));
    }

    private void handleDeleteCarrier(Player player, SatelliteSystem system, String carrierId) {
        // The manager receives the carrier id together with the requesting player's UUID and
        // reports success as a boolean, which picks the success or failure message.
        if (system.getCarrierManager().deleteCarrier(carrierId, player.getUniqueId())) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.satellite_dialog.carrier_deleted"));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.satellite_dialog.delete_failed"));
        }
    }

}
