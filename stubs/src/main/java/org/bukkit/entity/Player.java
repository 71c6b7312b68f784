// Stand-in for the Paper server API: an online player.
package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import java.util.Set;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/**
 * Extends Entity directly, so a Player here is no LivingEntity or HumanEntity, unlike Bukkit,
 * where Player extends HumanEntity.
 */
public interface Player extends Entity, OfflinePlayer, CommandSender {
    Location getEyeLocation();

    double getEyeHeight();

    boolean isSneaking();

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void playSound(Location location, Sound sound, float volume, float pitch);

    void showEntity(Plugin plugin, Entity entity);

    AdvancementProgress getAdvancementProgress(Advancement advancement);

    Block getTargetBlock(Set<Material> transparent, int maxDistance);

    Block getTargetBlockExact(int maxDistance);

    void showDialog(Dialog dialog);

    void giveExp(int amount);

    int getTotalExperience();

    boolean discoverRecipe(NamespacedKey recipe);
}
