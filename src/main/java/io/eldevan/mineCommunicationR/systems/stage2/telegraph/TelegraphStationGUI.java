/*
 * Builds and shows a Paper dialog for one telegraph station block, listing its health, modulation
 * level, distortion reduction and maintenance interval, with one button per modulation level (the
 * current level's label is green) and a repair button only while health is below 100. Each button
 * sends a custom-click key under the "minecommunication" namespace instead of acting directly.
 * Before showing the dialog, showSettings stores the station location as the player's device
 * context in the dialog listener. handleSetModulation and handleRepair apply the change through
 * the telegraph manager, show a notice and clear that context. The manager is looked up in the
 * system registry on first use and cached in this object.
 */
package io.eldevan.mineCommunicationR.systems.stage2.telegraph;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * GUI for telegraph station management using Paper's Dialog API
 */
public class TelegraphStationGUI {

    private final MineCommunicationR plugin;
    /**
     * Not final because it starts null and is filled on the first getTelegraphManager call, so the
     * registry does not need a telegraph system yet when this GUI is constructed.
     */
    private TelegraphManager telegraphManager;

    public TelegraphStationGUI(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.telegraphManager = null; // Lazy load
    }

    /**
     * Get the telegraph manager (lazy loaded to avoid initialization issues)
     */
    private TelegraphManager getTelegraphManager() {
        // Only a successful lookup is cached. If the registry has no TelegraphSystem for
        // TELEGRAPH, every call throws IllegalStateException again, and the exception reaches
        // showSettings, handleSetModulation and handleRepair before they do any work.
        if (telegraphManager == null) {
            // Get the system instance from the registry
            CommunicationSystem telegraphSystem = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.TELEGRAPH);
            if (!(telegraphSystem instanceof TelegraphSystem)) {
                throw new IllegalStateException("Telegraph system not properly initialized");
            }
            telegraphManager = ((TelegraphSystem) telegraphSystem).getTelegraphManager();
        }
        return telegraphManager;
    }

    /**
     * Show the telegraph station settings GUI
     */
    public void showSettings(Player player, Block station) {
        // All station values are read once, before any component is built, so every line and
        // button colour in this dialog reflects the same snapshot.
        TelegraphManager manager = getTelegraphManager();
        TelegraphManager.ModulationLevel currentLevel = manager.getModulationLevel(station);
        double maintenanceMultiplier = manager.getMaintenanceIntervalMultiplier(station);
        double health = manager.getHealth(station);

        // Build dialog body
        List<DialogBody> bodies = new ArrayList<>();
        // Body messages are displayed in the order they are added. The health line after this
        // header uses "%.0f%%", which rounds to a whole percent (87.6 shows as "88%"), and its
        // colour comes from getHealthColor.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.current_status"))
                        .color(NamedTextColor.GOLD)
        ));

        // Show station health
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.health"))
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(String.format("%.0f%%", health))
                                .color(getHealthColor(health)))
        ));

        // The level name and its colour come from the same two switch helpers that the success
        // notice in handleSetModulation also uses, so both screens name the level identically.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.modulation_level"))
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(getLevelDisplayName(currentLevel))
                                .color(getLevelColor(currentLevel)))
        ));

        // The reduction is treated as a fraction and scaled to a percent, e.g. 0.25 × 100 = 25
        // formats as "25%".
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.distortion_reduction"))
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(String.format("%.0f%%", currentLevel.getReduction() * 100))
                                .color(NamedTextColor.GREEN))
        ));

        // The multiplier is also shown as a percent, so 1.5 displays as "150%" and 0.8 as "80%".
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.maintenance_interval"))
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(String.format("%.0f%%", maintenanceMultiplier * 100))
                                .color(NamedTextColor.YELLOW))
        ));

        // An empty message acts as a blank spacer between the status block and the selection
        // prompt.
        bodies.add(DialogBody.plainMessage(
                Component.empty()
        ));

        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.select_modulation"))
                        .color(NamedTextColor.GOLD)
        ));

        // The four level buttons that follow all use width 100 and no extra payload (null). Only
        // their key path suffix (off, low, medium, high) tells them apart.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.modulation_description"))
                        .color(NamedTextColor.GRAY)
        ));

        // Build dialog base
        DialogBase base = DialogBase.builder(
                        Component.text(plugin.getLanguageManager().getString("gui.telegraph.title"))
                                .color(NamedTextColor.GOLD)
                )
                .body(bodies)
                .canCloseWithEscape(true)
                .build();

        // Create action buttons for each modulation level
        List<ActionButton> buttons = new ArrayList<>();

        // OFF level
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.level_off"))
                        .color(currentLevel == TelegraphManager.ModulationLevel.OFF ? NamedTextColor.GREEN : NamedTextColor.WHITE),
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.off_description"))
                        .color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "device/telegraph/set_modulation/off"),
                        null
                )
        ));

        // LOW level
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.level_low"))
                        .color(currentLevel == TelegraphManager.ModulationLevel.LOW ? NamedTextColor.GREEN : NamedTextColor.WHITE),
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.low_description"))
                        .color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "device/telegraph/set_modulation/low"),
                        null
                )
        ));

        // MEDIUM level
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.level_medium"))
                        .color(currentLevel == TelegraphManager.ModulationLevel.MEDIUM ? NamedTextColor.GREEN : NamedTextColor.WHITE),
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.medium_description"))
                        .color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "device/telegraph/set_modulation/medium"),
                        null
                )
        ));

        // HIGH level
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.level_high"))
                        .color(currentLevel == TelegraphManager.ModulationLevel.HIGH ? NamedTextColor.GREEN : NamedTextColor.WHITE),
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.high_description"))
                        .color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(
                        Key.key("minecommunication", "device/telegraph/set_modulation/high"),
                        null
                )
        ));

        // Repair button (if station needs repair)
        if (health < 100.0) {
            // Ingots needed is the missing health divided by the health restored per ingot,
            // rounded up. For example, health 73 with 10 per ingot gives 27 / 10 = 2.7, so 3 is
            // shown.
            int repairAmount = manager.getCopperIngotRepairAmount();
            int ingotsNeeded = (int) Math.ceil((100.0 - health) / repairAmount);

            // At full health this button is skipped, so the dialog then holds only the four level
            // buttons. The ingot count is passed to the language string as its argument.
            buttons.add(ActionButton.create(
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair"))
                            .color(NamedTextColor.AQUA),
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair_description", String.valueOf(ingotsNeeded)))
                            .color(NamedTextColor.GRAY),
                    100,
                    DialogAction.customClick(
                            Key.key("minecommunication", "device/telegraph/repair"),
                            null
                    )
            ));
        }

        // Create multi-action type
        DialogType type = DialogType.multiAction(buttons).build();

        // Create dialog
        Dialog dialog = Dialog.create(builder -> builder.empty()
                .base(base)
                .type(type));

        // Register context for action handler
        plugin.getDialogListener().setPlayerDeviceContext(player, station.getLocation());

        // Show dialog
        player.showDialog(dialog);
    }

    /**
     * Handle setting the modulation level
     */
    public void handleSetModulation(Player player, Block station, String levelName) {
        // The resolved level, not the raw levelName, is what gets stored and what the notice
        // names, so the player sees whatever fromString produced from the key suffix.
        TelegraphManager.ModulationLevel level = TelegraphManager.ModulationLevel.fromString(levelName);
        getTelegraphManager().setModulationLevel(station, level);

        // The device context is cleared only after the manager call and the notice both return. An
        // exception in either step leaves the context in place.
        plugin.getGuiManager().showNotice(player,
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.set_success"))
                        .color(NamedTextColor.GREEN),
                Component.text(plugin.getLanguageManager().getString("gui.telegraph.set_success_message", getLevelDisplayName(level)))
                        .color(NamedTextColor.WHITE)
        );

        // Clear player context
        plugin.getDialogListener().clearPlayerDeviceContext(player);
    }

    /**
     * Get display name for a modulation level
     */
    private String getLevelDisplayName(TelegraphManager.ModulationLevel level) {
        // As an exhaustive switch expression over the enum with no default, this stops compiling
        // if a new ModulationLevel constant is added without a case here.
        return switch (level) {
            case OFF -> plugin.getLanguageManager().getString("gui.telegraph.level_off");
            case LOW -> plugin.getLanguageManager().getString("gui.telegraph.level_low");
            case MEDIUM -> plugin.getLanguageManager().getString("gui.telegraph.level_medium");
            case HIGH -> plugin.getLanguageManager().getString("gui.telegraph.level_high");
        };
    }

    /**
     * Get color for a modulation level
     */
    private NamedTextColor getLevelColor(TelegraphManager.ModulationLevel level) {
        // Colours rise from gray through yellow and gold to red as the level goes from OFF to
        // HIGH. Like the name switch, this must list every enum constant.
        return switch (level) {
            case OFF -> NamedTextColor.GRAY;
            case LOW -> NamedTextColor.YELLOW;
            case MEDIUM -> NamedTextColor.GOLD;
            case HIGH -> NamedTextColor.RED;
        };
    }

    /**
     * Get color for health percentage
     */
    private NamedTextColor getHealthColor(double health) {
        // Each threshold is an inclusive lower bound checked from the top down. For example, 80 is
        // green, 79.9 is yellow, 50 is yellow, 20 is gold, and anything under 20, including
        // negatives, is red.
        if (health >= 80) return NamedTextColor.GREEN;
        if (health >= 50) return NamedTextColor.YELLOW;
        if (health >= 20) return NamedTextColor.GOLD;
        return NamedTextColor.RED;
    }

    /**
     * Handle repairing the telegraph station with copper ingots
     */
    public void handleRepair(Player player, Block station) {
        // Unlike showSettings, this does not compare health against 100 itself. It relies on
        // repairStation's return code to decide which notice to show.
        TelegraphManager manager = getTelegraphManager();

        // The branches below read the result as follows: -1 means no repair was needed, 0 means
        // the repair failed, and any other value is the number of ingots consumed.
        int ingotsUsed = manager.repairStation(station, player);

        if (ingotsUsed == -1) {
            // Station doesn't need repair
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.no_repair_needed"))
                            .color(NamedTextColor.YELLOW),
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.no_repair_needed_message"))
            );
        } else if (ingotsUsed == 0) {
            // Repair failed
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair_failed"))
                            .color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair_failed_message"))
            );
        } else {
            // Repair successful
            double newHealth = manager.getHealth(station);
            // Health is read again after the repair so the message shows the new value, and the
            // cast truncates it (99.7 shows as "99").
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair_success"))
                            .color(NamedTextColor.GREEN),
                    Component.text(plugin.getLanguageManager().getString("gui.telegraph.repair_success_message",
                            String.valueOf(ingotsUsed), String.valueOf((int)newHealth)))
            );
        }

        // Clear player context
        plugin.getDialogListener().clearPlayerDeviceContext(player);
    }
}
