// Stand-in for the Paper server API: an online player; keeps what it was sent so tests can read it.
package io.eldevan.standin;

import io.papermc.paper.dialog.Dialog;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.ComponentLike;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.advancement.Advancement;
import org.bukkit.advancement.AdvancementProgress;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class StandInPlayer extends StandInEntity implements Player {
    public static final double EYE_HEIGHT = 1.62;

    private final String name;
    private volatile boolean op;
    private volatile boolean sneaking;
    private final List<Component> messages = new CopyOnWriteArrayList<>();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<NamespacedKey, AdvancementProgress> advancements = new ConcurrentHashMap<>();
    private final Set<NamespacedKey> discoveredRecipes = ConcurrentHashMap.newKeySet();
    private final Set<UUID> shownEntities = ConcurrentHashMap.newKeySet();
    private volatile int totalExperience;
    /** The dialog on screen, or null; set by showDialog, cleared by closeDialog. */
    public volatile Dialog shownDialog;
    /** The inventory window open, or null. */
    public volatile InventoryView openView;

    public StandInPlayer(UUID uuid, String name, Location location) {
        super(uuid, EntityType.PLAYER, location);
        this.name = name;
    }

    // --- test helpers ---

    /** Every message this player was sent, oldest first. */
    public List<Component> messages() {
        return messages;
    }

    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    public Set<NamespacedKey> discoveredRecipes() {
        return discoveredRecipes;
    }

    /** Entities revealed to this player with showEntity. */
    public Set<UUID> shownEntities() {
        return shownEntities;
    }

    // --- player ---

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return StandInServer.instance.getPlayer(getUniqueId()) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isValid() {
        return isOnline();
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot remove a player");
    }

    @Override
    public boolean isOp() {
        return op;
    }

    @Override
    public void setOp(boolean op) {
        this.op = op;
    }

    /** An explicit setting first, else the permission's default from the plug-in meta ("op" when not declared). */
    @Override
    public boolean hasPermission(String permission) {
        Boolean explicit = permissions.get(permission);
        if (explicit != null) {
            return explicit;
        }
        String def = StandInServer.instance.permissionDefaults.getOrDefault(permission, "op");
        return switch (def.toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    @Override
    public void sendMessage(String message) {
        messages.add(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
    }

    @Override
    public void sendMessage(ComponentLike message) {
        messages.add(message.asComponent());
    }

    @Override
    public void showDialog(Dialog dialog) {
        shownDialog = dialog;
    }

    @Override
    public void closeDialog() {
        shownDialog = null;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, EYE_HEIGHT, 0);
    }

    @Override
    public double getEyeHeight() {
        return EYE_HEIGHT;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        openView = new InventoryView(inventory);
        return openView;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Paper silently ignores a null location or sound, but this stub throws, and in all other
        // cases it neither plays nor records anything.
        if (location == null || sound == null) {
            throw new IllegalArgumentException("Location and sound must not be null");
        }
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        shownEntities.add(entity.getUniqueId());
    }

    @Override
    public AdvancementProgress getAdvancementProgress(Advancement advancement) {
        return advancements.computeIfAbsent(advancement.getKey(), k -> new AdvancementProgress(this, advancement));
    }

    /** The first block along the look direction not in transparent (null means only air), else the last one in range. */
    @Override
    public Block getTargetBlock(Set<Material> transparent, int maxDistance) {
        Block last = null;
        for (Block block : blocksAlongSight(maxDistance)) {
            last = block;
            Material type = block.getType();
            if (transparent == null ? !type.isAir() : !transparent.contains(type)) {
                return block;
            }
        }
        return last;
    }

    /** The first non-air, non-fluid block along the look direction, or null. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        for (Block block : blocksAlongSight(maxDistance)) {
            if (!block.getType().isAir() && !block.isLiquid()) {
                return block;
            }
        }
        return null;
    }

    private List<Block> blocksAlongSight(int maxDistance) {
        List<Block> blocks = new java.util.ArrayList<>();
        Location eye = getEyeLocation();
        Vector dir = eye.getDirection();
        // Samples the sight line every 0.05 blocks and has no 120-block cap on maxDistance as
        // Paper has, so a block the ray clips for less than one step can be missed, while Paper
        // steps through every block the ray crosses.
        for (double d = 0; d <= maxDistance; d += 0.05) {
            Block block = eye.getWorld().getBlockAt((int) Math.floor(eye.getX() + dir.getX() * d),
                    (int) Math.floor(eye.getY() + dir.getY() * d), (int) Math.floor(eye.getZ() + dir.getZ() * d));
            if (blocks.isEmpty() || !blocks.get(blocks.size() - 1).equals(block)) {
                blocks.add(block);
            }
        }
        return blocks;
    }

    @Override
    public void giveExp(int amount) {
        // Only the total is kept, floored at 0, while Paper's giveExp also raises the level and
        // its progress bar.
        totalExperience = Math.max(0, totalExperience + amount);
    }

    @Override
    public int getTotalExperience() {
        return totalExperience;
    }

    @Override
    public boolean discoverRecipe(NamespacedKey recipe) {
        // Any key is recorded, even one that names no registered recipe, while Paper skips such a
        // key and reports false.
        return discoveredRecipes.add(recipe);
    }
}
