/*
 * Builds the Brigadier tree for the minecomm root command with four subcommands: guide, menu, give
 * and reload. The root and guide need the use permission, while menu, give and reload need the
 * admin permission; a failed requires check makes a node unavailable to that sender. Guide and
 * menu act only when the executor is a player. Give resolves a player selector and a validated
 * device type and hands each target an item built by the recipe manager's item factory. Every
 * executor returns 1 whether or not the action worked, so failures show only as red chat messages.
 */
package io.eldevan.mineCommunicationR.core.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.tree.LiteralCommandNode;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.command.brigadier.argument.ArgumentTypes;
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class AdminCommands {

    public static LiteralCommandNode<CommandSourceStack> createMainCommand(MineCommunicationR plugin) {
        return Commands.literal("minecomm")
                .requires(source -> source.getSender().hasPermission("minecommunication.use"))
                .then(createGuideCommand(plugin))
                .then(createMenuCommand(plugin))
                .then(createGiveCommand(plugin))
                .then(createReloadCommand(plugin))
                .build();
    }

    private static LiteralArgumentBuilder<CommandSourceStack> createGuideCommand(MineCommunicationR plugin) {
        return Commands.literal("guide")
                .requires(source -> source.getSender().hasPermission("minecommunication.use"))
                .executes(ctx -> showGuide(ctx, plugin));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> createMenuCommand(MineCommunicationR plugin) {
        return Commands.literal("menu")
                .requires(source -> source.getSender().hasPermission("minecommunication.admin"))
                .executes(ctx -> {
                    // The executor is checked rather than the sender, so a non-player sender
                    // running the command as a player opens the menu for that player.
                    Entity executor = ctx.getSource().getExecutor();
                    if (executor instanceof Player player) {
                        plugin.getAdminMenuManager().showAdminMenu(player);
                        return 1;
                    }
                    // Non-player executors get a localized player-only error instead.
                    ctx.getSource().getSender().sendMessage(
                            Component.text(plugin.getLanguageManager().getString("error.command.player_only"))
                                    .color(NamedTextColor.RED)
                    );
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<CommandSourceStack> createGiveCommand(MineCommunicationR plugin) {
        return Commands.literal("give")
                .requires(source -> source.getSender().hasPermission("minecommunication.admin"))
                .then(Commands.argument("player", ArgumentTypes.player())
                        .then(Commands.argument("deviceType", new DeviceTypeArgument())
                                .executes(ctx -> executeGive(ctx, plugin))
                        )
                );
    }

    private static LiteralArgumentBuilder<CommandSourceStack> createReloadCommand(MineCommunicationR plugin) {
        return Commands.literal("reload")
                .requires(source -> source.getSender().hasPermission("minecommunication.admin"))
                .executes(ctx -> {
                    CommandSender sender = ctx.getSource().getSender();
                    try {
                        // Steps run in order: config, language, then recipes; if one throws, the
                        // later ones are skipped and the exception message is reported to the
                        // sender and logged.
                        plugin.getConfigManager().reloadConfig();
                        plugin.getLanguageManager().reloadLanguage();
                        // When no recipe manager exists, only config and language are reloaded.
                        if (plugin.getRecipeManager() != null) {
                            plugin.getRecipeManager().reload();
                        }
                        sender.sendMessage(
                                Component.text(plugin.getLanguageManager().getString("success.command.config_reloaded"))
                                        .color(NamedTextColor.GREEN)
                        );
                    } catch (Exception e) {
                        sender.sendMessage(
                                Component.text(plugin.getLanguageManager().getString("error.command.reload_failed", e.getMessage()))
                                        .color(NamedTextColor.RED)
                        );
                        plugin.getLogger().warning("Failed to reload config: " + e.getMessage());
                    }
                    return 1;
                });
    }

    private static int executeGive(CommandContext<CommandSourceStack> ctx, MineCommunicationR plugin) {
        CommandSender sender = ctx.getSource().getSender();
        PlayerSelectorArgumentResolver playerResolver = ctx.getArgument(
                "player",
                PlayerSelectorArgumentResolver.class
        );

        List<Player> players;
        // Selector resolution errors are caught and reported with their message rather than
        // surfacing as a command failure.
        try {
            players = playerResolver.resolve(ctx.getSource());
        } catch (Exception e) {
            sender.sendMessage(
                    Component.text(plugin.getLanguageManager().getString("error.command.player_resolve_failed", e.getMessage()))
                            .color(NamedTextColor.RED)
            );
            return 1;
        }

        // Guards against a resolved list with no players.
        if (players.isEmpty()) {
            sender.sendMessage(
                    Component.text(plugin.getLanguageManager().getString("error.command.no_player_found"))
                            .color(NamedTextColor.RED)
            );
            return 1;
        }

        // DeviceTypeArgument.convert has already rejected any type DeviceTypeUtils does not
        // accept.
        String deviceType = ctx.getArgument("deviceType", String.class);

        // Each target is handled on its own; a failure sends an error naming that player and the
        // loop goes on.
        for (Player target : players) {
            boolean success = giveCreationItemToPlayer(plugin, target, deviceType);
            if (success) {
                // Looks up a key such as system.fiber.name; a result starting with "Missing
                // message:" is treated as an absent translation, and the raw id, here fiber, is
                // shown instead.
                String deviceName = plugin.getLanguageManager().getString("system." + deviceType + ".name");
                if (deviceName.startsWith("Missing message:")) {
                    deviceName = deviceType;
                }
                sender.sendMessage(
                        Component.text(plugin.getLanguageManager().getString("success.command.give_item", target.getName(), deviceName))
                                .color(NamedTextColor.GREEN)
                );
            } else {
                sender.sendMessage(
                        Component.text(plugin.getLanguageManager().getString("error.command.give_failed", target.getName(), deviceType))
                                .color(NamedTextColor.RED)
                );
            }
        }

        return 1;
    }

    /**
     * 给玩家创建物品
     *
     * @param plugin 插件实例
     * @param target 目标玩家
     * @param deviceType 设备类型
     * @return 是否成功给予物品
     */
    public static boolean giveCreationItemToPlayer(MineCommunicationR plugin, Player target, String deviceType) {
        // A null item means the factory has no item for this type; the method returns false and
        // leaves the inventory untouched.
        ItemStack item = plugin.getRecipeManager().getItemFactory().createDeviceItem(deviceType);
        if (item == null) {
            return false;
        }
        // Leftovers that fail to fit are dropped at the player's location.
        for (ItemStack leftover : target.getInventory().addItem(item).values()) {
            target.getWorld().dropItemNaturally(target.getLocation(), leftover);
        }
        // Returns true even when part of the stack was dropped on the ground instead of stored.
        return true;
    }

    /**
     * As with menu, only a player executor sees the guide index; any other executor gets the
     * player-only error.
     */
    private static int showGuide(CommandContext<CommandSourceStack> ctx, MineCommunicationR plugin) {
        Entity executor = ctx.getSource().getExecutor();

        if (executor instanceof Player player) {
            plugin.getGuideManager().showGuideIndex(player);
            return 1;
        }

        ctx.getSource().getSender().sendMessage(
                Component.text(plugin.getLanguageManager().getString("error.command.player_only"))
                        .color(NamedTextColor.RED)
        );
        return 1;
    }
}
