/*
 * Stores, lists and removes written books in a block's container inventory, reading the block's
 * state fresh on every call. tryPutBook first asks isFull and then adds the book. getBooks returns
 * copies in storage order. removeBook picks its target by counting written-book slots in slot
 * order, so an index taken from getBooks points at the intended book only while the inventory is
 * unchanged between the two calls.
 */
package io.eldevan.mineCommunicationR.systems.stage1.messenger;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class BarrelContainerService {

    private final MineCommunicationR plugin;

    public BarrelContainerService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    public enum PutResult {
        SUCCESS,
        FULL,
        ERROR
    }

    /**
     * Returns ERROR for a null argument, an item that is not a written book, or a block whose
     * state is not a container. Returns FULL when isFull says so, or when addItem hands back
     * leftovers; any part of the stack that did fit stays in the inventory.
     */
    public PutResult tryPutBook(Block barrelBlock, ItemStack book) {
        if (barrelBlock == null || book == null) {
            return PutResult.ERROR;
        }

        if (book.getType() != Material.WRITTEN_BOOK) {
            return PutResult.ERROR;
        }

        BlockState state = barrelBlock.getState();
        if (!(state instanceof Container container)) {
            return PutResult.ERROR;
        }

        if (isFull(barrelBlock)) {
            return PutResult.FULL;
        }

        Inventory inventory = container.getInventory();
        HashMap<Integer, ItemStack> remaining = inventory.addItem(book);

        if (!remaining.isEmpty()) {
            return PutResult.FULL;
        }

        return PutResult.SUCCESS;
    }

    /**
     * A null block or a non-container counts as full, so tryPutBook reports FULL only after its
     * own ERROR checks have passed. After firstEmpty finds no free slot, the loop checks storage
     * contents a second time and treats null or AIR entries as free.
     */
    public boolean isFull(Block barrelBlock) {
        if (barrelBlock == null) {
            return true;
        }

        BlockState state = barrelBlock.getState();
        if (!(state instanceof Container container)) {
            return true;
        }

        Inventory inventory = container.getInventory();

        if (inventory.firstEmpty() != -1) {
            return false;
        }

        for (ItemStack item : inventory.getStorageContents()) {
            if (item == null || item.getType() == Material.AIR) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns clones, so changing a returned item leaves the live stacks alone; a null block or
     * non-container gives an empty list.
     */
    public List<ItemStack> getBooks(Block barrelBlock) {
        List<ItemStack> books = new ArrayList<>();

        if (barrelBlock == null) {
            return books;
        }

        BlockState state = barrelBlock.getState();
        if (!(state instanceof Container container)) {
            return books;
        }

        Inventory inventory = container.getInventory();
        for (ItemStack item : inventory.getStorageContents()) {
            if (item != null && item.getType() == Material.WRITTEN_BOOK) {
                books.add(item.clone());
            }
        }

        return books;
    }

    /**
     * The index counts only written-book slots: with books in slots 3 and 7, index 1 clears slot
     * 7. A null block, a non-container or an index outside the count returns null.
     */
    public ItemStack removeBook(Block barrelBlock, int index) {
        if (barrelBlock == null) {
            return null;
        }

        BlockState state = barrelBlock.getState();
        if (!(state instanceof Container container)) {
            return null;
        }

        Inventory inventory = container.getInventory();

        List<ItemStack> books = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();

        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && item.getType() == Material.WRITTEN_BOOK) {
                books.add(item);
                slots.add(i);
            }
        }

        if (index < 0 || index >= books.size()) {
            return null;
        }

        int slot = slots.get(index);
        ItemStack book = inventory.getItem(slot);

        if (book == null) {
            return null;
        }

        ItemStack removed = book.clone();
        inventory.setItem(slot, null);
        // The slot is cleared on both the live inventory and the state snapshot, and update then
        // writes that snapshot back to the block.
        container.getSnapshotInventory().setItem(slot, null);
        container.update();

        return removed;
    }
}
