// Stand-in for the Paper server API: a player's inventory (36 storage slots, 4 armour, off hand).
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {
    private static final int OFF_HAND = 40;
    private int heldItemSlot;

    public PlayerInventory() {
        super(41, null);
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    /** The live stack in the held slot, or an air stack when the hand is empty. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR, 0);
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldItemSlot, item);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(OFF_HAND);
        return item != null ? item : new ItemStack(org.bukkit.Material.AIR, 0);
    }
}
