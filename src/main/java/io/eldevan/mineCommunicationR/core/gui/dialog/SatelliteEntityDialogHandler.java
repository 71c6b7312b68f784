/*
 * Shows a satellite entity's remaining fuel when asked for the "fuel" sub-action; any other
 * sub-action is ignored. It resolves the SatelliteSystem from the registry, looks up the tracked
 * SatelliteEntity by the clicked entity's UUID through the orbit manager, and displays the fuel in
 * a notice dialog.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.SatelliteEntity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Dialog handler for satellite entities
 * Handles management commands: fuel
 */
public class SatelliteEntityDialogHandler extends DialogTemplate {

    public SatelliteEntityDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * Handle satellite management actions (fuel)
     */
    public void handleSatelliteEntityAction(Player player, Entity entity, String subAction) {
        // Only the fuel action is handled here
        if ("fuel".equals(subAction)) {
            // The pattern match rejects both a null system and a non-satellite system with the
            // same "not ready" error.
            CommunicationSystem sys = plugin.getSystemRegistry()
                .getSystem(CommunicationSystem.SystemType.SATELLITE);
            if (!(sys instanceof SatelliteSystem ss)) {
                showError(player, plugin.getLanguageManager().getString(
                    "gui.satellite_dialog.system_not_ready"));
                return;
            }

            SatelliteEntity satEntity = ss.getOrbitManager()
                .getSatelliteEntity(entity.getUniqueId());
            // An entity that the orbit manager does not track still gets the dialog, with fuel
            // shown as 0.0 rather than an error.
            double fuel = 0.0;
            if (satEntity != null) {
                Satellite satellite = satEntity.getSatellite();
                fuel = satellite.getFuel();
            }

            // Fuel is formatted to one decimal place, for example 42.75 shows as "42.8", and the
            // notice has no callback.
            builder()
                .title(plugin.getLanguageManager().getString("gui.satellite.fuel_title"),
                    DialogColors.SYSTEM_SATELLITE)
                .labelValue(plugin.getLanguageManager().getString("gui.satellite.fuel_remaining"),
                    String.format("%.1f", fuel))
                .showNotice(player);
        }
    }

}
