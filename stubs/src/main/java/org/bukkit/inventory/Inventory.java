// Stand-in for the Paper server API: an inventory whose item stacks are live.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;

/**
 * Paper's Inventory is an interface. Here it is a concrete class that holds the slots array
 * itself.
 */
public class Inventory {
    protected final ItemStack[] slots;
    private final Location location;

    /** location: the block holding a container inventory, or null. */
    public Inventory(int size, Location location) {
        this.slots = new ItemStack[size];
        this.location = location;
    }

    public int getSize() {
        return slots.length;
    }

    public Location getLocation() {
        return location == null ? null : location.clone();
    }

    /** The number of slots addItem fills and getStorageContents returns. */
    protected int storageSize() {
        return slots.length;
    }

    public synchronized ItemStack getItem(int index) {
        ItemStack item = slots[index];
        if (item != null && item.isEmpty()) {
            slots[index] = null;
            return null;
        }
        return item;
    }

    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.isEmpty() ? null : item;
    }

    /** The stored stacks themselves (changing one changes the inventory); empty slots are null. */
    public synchronized ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[slots.length];
        for (int i = 0; i < slots.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public synchronized ItemStack[] getStorageContents() {
        ItemStack[] contents = new ItemStack[storageSize()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = getItem(i);
        }
        return contents;
    }

    public synchronized int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (getItem(i) == null) {
                return i;
            }
        }
        return -1;
    }

    /** Tops up similar stacks first, then fills empty slots; returns what did not fit by argument index. */
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        // A null item throws NullPointerException here, whereas Paper rejects it with
        // IllegalArgumentException.
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int i = 0; i < storageSize() && left > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                    int put = Math.min(left, max - slot.getAmount());
                    slot.setAmount(slot.getAmount() + put);
                    left -= put;
                }
            }
            for (int i = 0; i < storageSize() && left > 0; i++) {
                if (getItem(i) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    slots[i] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    /** Takes the given amounts of similar items; returns what could not be found by argument index. */
    public synchronized HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int left = item.getAmount();
            for (int i = 0; i < slots.length && left > 0; i++) {
                ItemStack slot = getItem(i);
                if (slot != null && slot.isSimilar(item)) {
                    int take = Math.min(left, slot.getAmount());
                    slot.setAmount(slot.getAmount() - take);
                    left -= take;
                    getItem(i);
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(n, rest);
            }
        }
        return leftover;
    }

    public synchronized boolean containsAtLeast(ItemStack item, int amount) {
        if (item == null) {
            return false;
        }
        int found = 0;
        for (int i = 0; i < slots.length; i++) {
            ItemStack slot = getItem(i);
            if (slot != null && slot.isSimilar(item)) {
                found += slot.getAmount();
            }
        }
        return found >= amount;
    }
}
