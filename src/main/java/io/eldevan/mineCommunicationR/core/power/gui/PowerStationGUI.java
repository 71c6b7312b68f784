/*
 * Builds and shows a Paper dialog that reports one power station's state to a player. open sets up
 * a bold title, one edit-name button and a body made by buildBody. buildBody adds the storage
 * lines and passes the same list to addGenerationInfo, which passes it on to addTypeSpecificInfo.
 * Each stage appends to that one list and returns it. The last stage picks a per-kind helper by
 * matching on the station's class. Labels come from the plugin's language manager by key, and all
 * numbers go through one shared DecimalFormat.
 */
package io.eldevan.mineCommunicationR.core.power.gui;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.power.station.GeothermalPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.HydroPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.PowerStation;
import io.eldevan.mineCommunicationR.core.power.station.SolarPowerStation;
import io.eldevan.mineCommunicationR.core.power.station.ThermalPowerStation;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.entity.Player;

/**
 * 发电站GUI面板
 * 显示发电站的详细信息：储电量、发电速率、燃料/冷却剂状态等
 */
public class PowerStationGUI {

    private final MineCommunicationR plugin;
    /**
     * The "#.##" pattern shows at most two decimals and drops trailing zeros, so 12.5 prints
     * "12.5", 3.0 prints "3" and 0.456 prints "0.46".
     */
    private final DecimalFormat df = new DecimalFormat("#.##");

    public PowerStationGUI(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * 打开发电站GUI
     */
    public void open(Player player, PowerStation station) {
        // The title is the station type's display name. The body is rebuilt on every open, so its
        // values show the station as it is at this moment.
        DialogBase base = DialogBase.builder(
                        Component.text(station.getType().getDisplayName())
                                .color(NamedTextColor.GOLD)
                                .decorate(TextDecoration.BOLD)
                )
                .body(buildBody(station))
                .canCloseWithEscape(true)
                .build();

        List<ActionButton> buttons = new ArrayList<>();
        // The only button, 100 wide, sends a custom click with the key
        // minecommunication:device/edit_name and a null payload. The key alone tells the receiver
        // which action was chosen.
        buttons.add(ActionButton.create(
                Component.text(plugin.getLanguageManager().getString("power_station.edit_name")).color(NamedTextColor.AQUA),
                Component.text(plugin.getLanguageManager().getString("power_station.edit_name_desc")).color(NamedTextColor.GRAY),
                100,
                DialogAction.customClick(Key.key("minecommunication", "device/edit_name"), null)
        ));

        // multiAction lays out the button list. Dialog.create starts from an empty builder and
        // fills in only the base and this type.
        DialogType type = DialogType.multiAction(buttons).build();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));

        player.showDialog(dialog);
    }

    /**
     * The body has three sections, each headed by a gold title: storage, then generation, then
     * type-specific details. Each section after the first starts with a blank spacer line.
     */
    private List<DialogBody> buildBody(PowerStation station) {
        List<DialogBody> bodies = new ArrayList<>();

        // 标题
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.power_info_title"))
                        .color(NamedTextColor.GOLD)
        ));

        // 储电信息
        double percentage = station.getStoragePercentage();
        // Shows the stored amount over the maximum. Only the stored figure is coloured by fill
        // level; for example, 750 / 1000 at 75 percent shows the 750 in yellow.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.stored_power") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(df.format(station.getStoredPower()))
                                .color(getStorageColor(percentage)))
                        .append(Component.text(" / " + df.format(station.getMaxStorage()))
                                .color(NamedTextColor.GRAY))
        ));

        // The percentage is printed as returned, followed by "%", and coloured with the same
        // 80/50/20 thresholds, so it is read on a 0–100 scale.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.storage_percentage") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(df.format(percentage) + "%")
                                .color(getStorageColor(percentage)))
        ));

        // 发电信息
        bodies = addGenerationInfo(bodies, station);

        return bodies;
    }

    private List<DialogBody> addGenerationInfo(List<DialogBody> bodies, PowerStation station) {
        // An empty message is used as a blank spacer line between sections.
        bodies.add(DialogBody.plainMessage(Component.empty()));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.generation_info_title"))
                        .color(NamedTextColor.GOLD)
        ));

        // 发电状态
        boolean canGenerate = station.canGenerate();
        // canGenerate alone chooses both the text and the colour: running in green or stopped in
        // red. The rate below is shown whatever that status is.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.generation_status") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(canGenerate
                                ? plugin.getLanguageManager().getString("power_station.generation_running")
                                : plugin.getLanguageManager().getString("power_station.generation_stopped"))
                                .color(canGenerate ? NamedTextColor.GREEN : NamedTextColor.RED))
        ));

        // 发电速率
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.generation_rate") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(df.format(station.getGenerationRate()) + "/tick").color(NamedTextColor.AQUA))
        ));

        // The type-specific section is appended last, so it always appears after the generation
        // rate.
        bodies = addTypeSpecificInfo(bodies, station);

        return bodies;
    }

    private List<DialogBody> addTypeSpecificInfo(List<DialogBody> bodies, PowerStation station) {
        bodies.add(DialogBody.plainMessage(Component.empty()));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.special_info_title"))
                        .color(NamedTextColor.GOLD)
        ));

        // This is a type-pattern switch on the station's runtime class. For a station of any other
        // kind the default branch adds nothing, so the special-info title above appears with no
        // lines under it.
        switch (station) {
            case ThermalPowerStation thermal -> addThermalInfo(bodies, thermal);
            case HydroPowerStation hydro -> addHydroInfo(bodies, hydro);
            case GeothermalPowerStation geo -> addGeothermalInfo(bodies, geo);
            case SolarPowerStation solar -> addSolarInfo(bodies, solar);
            default -> { /* No action needed */ }
        }

        return bodies;
    }

    /**
     * The fuel buffer is green when it is greater than zero and red at zero or below. It is
     * followed by a grey hint line.
     */
    private void addThermalInfo(List<DialogBody> bodies, ThermalPowerStation thermal) {
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.fuel_buffer") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(df.format(thermal.getFuelBuffer()))
                                .color(thermal.getFuelBuffer() > 0 ? NamedTextColor.GREEN : NamedTextColor.RED))
        ));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.fuel_hint"))
                        .color(NamedTextColor.GRAY)
        ));
    }

    private void addHydroInfo(List<DialogBody> bodies, HydroPowerStation hydro) {
        // The live water height is shown against the required minimum. Equality counts as enough,
        // so 3/3 is green and 2/3 is red.
        int waterHeight = hydro.calculateWaterHeight();
        int minHeight = hydro.getMinWaterHeight();
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.water_height") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(waterHeight + "/" + minHeight)
                                .color(waterHeight >= minHeight ? NamedTextColor.GREEN : NamedTextColor.RED))
        ));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.water_hint"))
                        .color(NamedTextColor.GRAY)
        ));
    }

    private void addGeothermalInfo(List<DialogBody> bodies, GeothermalPowerStation geo) {
        // The lava count works the same way as the hydro check: 5/4 or 4/4 is green and 3/4 is
        // red.
        int lavaCount = geo.countLavaBlocks();
        int minLava = geo.getMinLavaBlocks();
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.lava_count") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(lavaCount + "/" + minLava)
                                .color(lavaCount >= minLava ? NamedTextColor.GREEN : NamedTextColor.RED))
        ));
        // The coolant buffer is aqua when it is positive and red at zero or below. The count of
        // lava blocks above can be enough even while this buffer is empty.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.coolant_buffer") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(df.format(geo.getCoolantBuffer()))
                                .color(geo.getCoolantBuffer() > 0 ? NamedTextColor.AQUA : NamedTextColor.RED))
        ));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.coolant_hint"))
                        .color(NamedTextColor.GRAY)
        ));
    }

    private void addSolarInfo(List<DialogBody> bodies, SolarPowerStation solar) {
        // The weather and time strings come straight from the station and are not looked up
        // through the language manager. They are always yellow.
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.weather_status") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(solar.getWeatherStatus()).color(NamedTextColor.YELLOW))
        ));
        bodies.add(DialogBody.plainMessage(
                Component.text(plugin.getLanguageManager().getString("power_station.time_status") + ": ")
                        .color(NamedTextColor.WHITE)
                        .append(Component.text(solar.getTimeStatus()).color(NamedTextColor.YELLOW))
        ));
    }

    /**
     * The thresholds are inclusive and checked from the top: 80 is green, 79.9 and 50 are yellow,
     * 20 is gold, and 19.9 is red. A negative value or NaN fails every comparison and falls
     * through to red.
     */
    private NamedTextColor getStorageColor(double percentage) {
        if (percentage >= 80) return NamedTextColor.GREEN;
        if (percentage >= 50) return NamedTextColor.YELLOW;
        if (percentage >= 20) return NamedTextColor.GOLD;
        return NamedTextColor.RED;
    }
}
