/*
 * Drives the telegraph device's dialogs: one sub-action string picks a message view, a send
 * prompt, a modulation menu, the station maintenance or repair screen, or a direct modulation
 * change. Message viewing and sending go through the shared utility object with the TELEGRAPH
 * system type. Modulation work first looks up the telegraph manager in the plugin's system
 * registry. The menu reads the device's current level and health, builds one option per level, and
 * its confirm callback applies the chosen level the same way as the direct sub-action.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphManager;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphStationGUI;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphSystem;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * The plugin and the builder, success and error helpers used below come from the template base
 * class.
 */
public class TelegraphDialogHandler extends DialogTemplate {
  /**
   * Created once per handler in the constructor and reused for every message view and send prompt.
   */
  private final DialogHandlerUtils utils;

  public TelegraphDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
    super(plugin, dialogContext);
    this.utils = new DialogHandlerUtils(plugin);
  }

  /**
   * Fixed names are matched first; any other string is applied as a level only if it starts with
   * the modulation prefix, otherwise it does nothing.
   */
  public void handleTelegraphAction(Player player, Block deviceBlock, String subAction) {
    switch (subAction) {
      case "view_messages":
        utils.showDeviceMessages(player, deviceBlock, CommunicationSystem.SystemType.TELEGRAPH);
        break;
      case "send":
        utils.promptContentOnly(player, deviceBlock, CommunicationSystem.SystemType.TELEGRAPH);
        break;
      case "settings":
        showModulationSettings(player, deviceBlock);
        break;
      case "maintenance":
        new TelegraphStationGUI(plugin).showSettings(player, deviceBlock);
        break;
      case "repair":
        new TelegraphStationGUI(plugin).handleRepair(player, deviceBlock);
        break;
      default:
        if (subAction.startsWith("set_modulation/")) {
          // The prefix "set_modulation/" is 15 characters, so "set_modulation/high" yields "high".
          String levelName = subAction.substring(15);
          handleSetModulation(player, deviceBlock, levelName);
        }
        break;
    }
  }

  /**
   * Null means the registered telegraph system is missing or of another type; callers must stop
   * then.
   */
  private TelegraphManager getTelegraphManager(Player player) {
    var sys =
        plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.TELEGRAPH);
    if (sys instanceof TelegraphSystem ts) {
      return ts.getTelegraphManager();
    }
    // Passing a null player skips the error message and still returns null.
    if (player != null) {
      showError(player, plugin.getLanguageManager().getString("gui.telegraph.system_not_ready"));
    }
    return null;
  }

  // ==================== 调制设置 ====================

  private void showModulationSettings(Player player, Block deviceBlock) {
    TelegraphManager manager = getTelegraphManager(player);
    if (manager == null) return;

    // Level and health are read per block, so each device keeps its own modulation state.
    TelegraphManager.ModulationLevel currentLevel = manager.getModulationLevel(deviceBlock);
    double health = manager.getHealth(deviceBlock);

    // 构建调制选项
    List<SingleOptionDialogInput.OptionEntry> options = new ArrayList<>();
    // One entry per level in enum order, with only the current level preselected.
    for (TelegraphManager.ModulationLevel level : TelegraphManager.ModulationLevel.values()) {
      options.add(DialogBuilder.option(level.name(), getLevelDisplayName(level), currentLevel == level));
    }

    FileConfiguration config = plugin.getConfigManager().getConfig();
    // Config fractions become whole percents for display; for example the default 0.3 becomes 30,
    // and the cast drops any fraction.
    int lowReduction = (int) (config.getDouble("systems.telegraph.modulation_reduction_low", 0.3) * 100);
    int medReduction = (int) (config.getDouble("systems.telegraph.modulation_reduction_medium", 0.6) * 100);
    int highReduction = (int) (config.getDouble("systems.telegraph.modulation_reduction_high", 0.9) * 100);
    int lowPenalty = (int) (config.getDouble("systems.telegraph.modulation_maintenance_penalty_low", 0.2) * 100);
    int medPenalty = (int) (config.getDouble("systems.telegraph.modulation_maintenance_penalty_medium", 0.4) * 100);
    int highPenalty = (int) (config.getDouble("systems.telegraph.modulation_maintenance_penalty_high", 0.6) * 100);

    // Health colour: 80 or more is good, 50 to 79 is warning, below 50 is bad, so 65 shows as
    // warning. The value is printed with no decimals.
    builder()
        .titlePrimary(plugin.getLanguageManager().getString("gui.telegraph.title"))
        .labelValue(plugin.getLanguageManager().getString("gui.telegraph.current_health"),
            String.format("%.0f%%", health), health >= 80 ? DialogColors.STATUS_GOOD : (health >= 50 ? DialogColors.STATUS_WARNING : DialogColors.STATUS_BAD))
        .labelValue(plugin.getLanguageManager().getString("gui.telegraph.current_modulation"),
            getLevelDisplayName(currentLevel), getLevelColor(currentLevel))
        .emptyLine()
        .body(plugin.getLanguageManager().getString("gui.telegraph.modulation_description"), DialogColors.LABEL)
        .body(plugin.getLanguageManager().getString("gui.telegraph.off_description"), DialogColors.LABEL)
        .body(plugin.getLanguageManager().getString("gui.telegraph.low_description", String.valueOf(lowReduction), String.valueOf(lowPenalty)), DialogColors.STATUS_GOOD)
        .body(plugin.getLanguageManager().getString("gui.telegraph.medium_description", String.valueOf(medReduction), String.valueOf(medPenalty)), DialogColors.STATUS_WARNING)
        .body(plugin.getLanguageManager().getString("gui.telegraph.high_description", String.valueOf(highReduction), String.valueOf(highPenalty)), DialogColors.STATUS_BAD)
        .singleOption("modulation", plugin.getLanguageManager().getString("gui.telegraph.modulation_level"), options)
        .showConfirmation(player, "telegraph/set_modulation",
            (response, p) -> {
              // The answer is read by the same "modulation" key the single-option input was given.
              String selectedId = response.getText("modulation");
              if (selectedId != null && !selectedId.isEmpty()) {
                // The selected option ID is the enum name, lower-cased before it goes to the same
                // setter path as the direct sub-action.
                handleSetModulation(p, deviceBlock, selectedId.toLowerCase());
              } else {
                // An empty or missing answer sets nothing and only reports the error.
                showError(p, plugin.getLanguageManager().getString("gui.telegraph.please_select_level"));
              }
            });
  }

  /**
   * Shared by the direct sub-action and the menu callback; the level name is handed to the enum's
   * parser unchecked, and the success message shows the name of the parsed level.
   */
  private void handleSetModulation(Player player, Block deviceBlock, String levelName) {
    TelegraphManager manager = getTelegraphManager(player);
    if (manager == null) return;
    // Whatever the parser returns is stored at once, with no check here that it matches the
    // requested name.
    TelegraphManager.ModulationLevel level = TelegraphManager.ModulationLevel.fromString(levelName);
    manager.setModulationLevel(deviceBlock, level);
    showSuccess(player, plugin.getLanguageManager().getString("gui.telegraph.set_success_message", getLevelDisplayName(level)));
  }

  // ==================== 辅助方法 ====================

  private String getLevelDisplayName(TelegraphManager.ModulationLevel level) {
    // The switch covers every level, so each one maps to its own language key.
    return switch (level) {
      case OFF -> plugin.getLanguageManager().getString("gui.telegraph.level_off");
      case LOW -> plugin.getLanguageManager().getString("gui.telegraph.level_low");
      case MEDIUM -> plugin.getLanguageManager().getString("gui.telegraph.level_medium");
      case HIGH -> plugin.getLanguageManager().getString("gui.telegraph.level_high");
    };
  }

  /**
   * These colours match the ones used for each level's description line in the menu, from label
   * for off to bad for high.
   */
  private NamedTextColor getLevelColor(TelegraphManager.ModulationLevel level) {
    return switch (level) {
      case OFF -> DialogColors.LABEL;
      case LOW -> DialogColors.STATUS_GOOD;
      case MEDIUM -> DialogColors.STATUS_WARNING;
      case HIGH -> DialogColors.STATUS_BAD;
    };
  }

  @SuppressWarnings("unused")
  private String getModulationDescription(TelegraphManager.ModulationLevel level) {
    return switch (level) {
      case OFF -> plugin.getLanguageManager().getString("gui.telegraph.off_effect");
      case LOW -> plugin.getLanguageManager().getString("gui.telegraph.low_effect");
      case MEDIUM -> plugin.getLanguageManager().getString("gui.telegraph.medium_effect");
      case HIGH -> plugin.getLanguageManager().getString("gui.telegraph.high_effect");
    };
  }
}
