package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.config.LanguageManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Helper class for sending consistent error and feedback messages to players.
 * Provides localized message support.
 * For new code, prefer using sendLocalizedError/Success/Warning/Info methods.
 */
public class ErrorMessageHelper {

  /**
   * Gets the LanguageManager from the plugin instance.
   * 
   * @return The LanguageManager instance
   */
  private static LanguageManager getLanguageManager() {
    // The instance is resolved from the plugin class on each call, so these static methods need no
    // plugin reference passed in.
    MineCommunicationR plugin = JavaPlugin.getPlugin(MineCommunicationR.class);
    return plugin.getLanguageManager();
  }

  /**
   * Sends an error message to a player with RED color.
   * 
   * @param player  The player to send the message to
   * @param message The error message content
   */
  public static void sendError(Player player, String message) {
    // Null or offline players are skipped silently, so callers may pass the result of getPlayer
    // straight through. Every send method below keeps this rule.
    if (player != null && player.isOnline()) {
      player.sendMessage(Component.text(message).color(NamedTextColor.RED));
    }
  }
  
  /**
   * Sends an error message to a player with RED color and a prefix.
   * 
   * @param player  The player to send the message to
   * @param prefix  The prefix text to use (e.g., "§c[Communication Error] ")
   * @param message The error message content
   */
  public static void sendError(Player player, String prefix, String message) {
    if (player != null && player.isOnline()) {
      // The prefix is joined before colouring, so the whole line, prefix included, is red.
      player.sendMessage(Component.text(prefix + message).color(NamedTextColor.RED));
    }
  }

  /**
   * Sends a warning message to a player with YELLOW color.
   * 
   * @param player  The player to send the message to
   * @param message The warning message content
   */
  public static void sendWarning(Player player, String message) {
    if (player != null && player.isOnline()) {
      player.sendMessage(Component.text(message).color(NamedTextColor.YELLOW));
    }
  }

  /**
   * Sends a success message to a player with GREEN color.
   * 
   * @param player  The player to send the message to
   * @param message The success message content
   */
  public static void sendSuccess(Player player, String message) {
    if (player != null && player.isOnline()) {
      player.sendMessage(Component.text(message).color(NamedTextColor.GREEN));
    }
  }
  
  /**
   * Sends an info message to a player with default color (white/gray).
   * 
   * @param player  The player to send the message to
   * @param message The info message content (should include any prefix codes if needed)
   */
  public static void sendInfo(Player player, String message) {
    if (player != null && player.isOnline()) {
      // No colour is set, so the client's default text style applies.
      player.sendMessage(Component.text(message));
    }
  }
  
  /**
   * Sends a message to a player with a custom color.
   * 
   * @param player  The player to send the message to
   * @param message The message content
   * @param color   The color to use
   */
  public static void sendMessage(Player player, String message, NamedTextColor color) {
    if (player != null && player.isOnline()) {
      player.sendMessage(Component.text(message).color(color));
    }
  }
  
  /**
   * Sends a pre-built Component message to a player.
   * 
   * @param player    The player to send the message to
   * @param component The message component
   */
  public static void sendMessage(Player player, Component component) {
    if (player != null && player.isOnline()) {
      player.sendMessage(component);
    }
  }

  /**
   * Sends a localized error message to a player with RED color.
   * Uses the LanguageManager to retrieve the message by key.
   * 
   * @param player      The player to send the message to
   * @param key         The message key for localization
   * @param placeholders Optional placeholders for message formatting
   */
  public static void sendLocalizedError(Player player, String key, String... placeholders) {
    // The online check comes first, so no localized text is fetched for a player who cannot
    // receive it.
    if (player != null && player.isOnline()) {
      // Placeholders pass straight through; with none given, the language manager gets an empty
      // array.
      String message = getLanguageManager().getString(key, placeholders);
      player.sendMessage(Component.text(message).color(NamedTextColor.RED));
    }
  }

  /**
   * Sends a localized success message to a player with GREEN color.
   * Uses the LanguageManager to retrieve the message by key.
   * 
   * @param player      The player to send the message to
   * @param key         The message key for localization
   * @param placeholders Optional placeholders for message formatting
   */
  public static void sendLocalizedSuccess(Player player, String key, String... placeholders) {
    if (player != null && player.isOnline()) {
      String message = getLanguageManager().getString(key, placeholders);
      player.sendMessage(Component.text(message).color(NamedTextColor.GREEN));
    }
  }

  /**
   * Sends a localized warning message to a player with YELLOW color.
   * Uses the LanguageManager to retrieve the message by key.
   * 
   * @param player      The player to send the message to
   * @param key         The message key for localization
   * @param placeholders Optional placeholders for message formatting
   */
  public static void sendLocalizedWarning(Player player, String key, String... placeholders) {
    if (player != null && player.isOnline()) {
      String message = getLanguageManager().getString(key, placeholders);
      player.sendMessage(Component.text(message).color(NamedTextColor.YELLOW));
    }
  }

  /**
   * Sends a localized info message to a player with default color (white/gray).
   * Uses the LanguageManager to retrieve the message by key.
   * 
   * @param player      The player to send the message to
   * @param key         The message key for localization
   * @param placeholders Optional placeholders for message formatting
   */
  public static void sendLocalizedInfo(Player player, String key, String... placeholders) {
    if (player != null && player.isOnline()) {
      String message = getLanguageManager().getString(key, placeholders);
      player.sendMessage(Component.text(message));
    }
  }

  /**
   * Gets a localized message string without checking player.
   * Useful when you need the string for console logging or other purposes.
   * 
   * @param key         The message key for localization
   * @param placeholders Optional placeholders for message formatting
   * @return The formatted message string
   */
  public static String getLocalizedString(String key, String... placeholders) {
    // No player check here. MessageSenderHelper uses this for ValidationResult error text and for
    // log lines.
    return getLanguageManager().getString(key, placeholders);
  }

}
