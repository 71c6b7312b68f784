// Stand-in for the Paper server API: an item stack with type, amount and meta.
package org.bukkit.inventory;

import io.eldevan.standin.StandInItemMeta;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;
import java.util.function.Consumer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        // Only these four types are special here. Paper gives 1 for tools, armour and other
        // unstackable items, and 16 for items such as snowballs. All of these get 64 in this stub.
        return switch (type) {
            case WRITABLE_BOOK, GOAT_HORN -> 1;
            case WRITTEN_BOOK, ENDER_PEARL -> 16;
            default -> 64;
        };
    }

    /** True when the stack is air or has no items left. */
    public boolean isEmpty() {
        return type.isAir() || amount <= 0;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy of the meta (null for air); changes apply only after setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta != null ? meta.clone() : StandInItemMeta.forType(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) {
            return false;
        }
        // Meta equal to the type's default counts as no meta, as for a fresh stack.
        meta = itemMeta == null || itemMeta.equals(StandInItemMeta.forType(type))
                ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    public <M extends ItemMeta> boolean editMeta(Class<M> metaClass, Consumer<? super M> consumer) {
        ItemMeta current = getItemMeta();
        if (!metaClass.isInstance(current)) {
            return false;
        }
        consumer.accept(metaClass.cast(current));
        return setItemMeta(current);
    }

    /** Same type and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(other.meta, meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack other && other.amount == amount && isSimilar(other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta != null ? ", " + meta : "") + "}";
    }

    /**
     * The byte format is this stub's own (type name, amount, meta), not Paper's NBT data. Bytes
     * from a real server cannot be read here, and bytes written here cannot be read by a real
     * server.
     */
    public static byte[] serializeItemsAsBytes(ItemStack[] items) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeBoolean(item != null);
                if (item != null) {
                    out.writeUTF(item.type.name());
                    out.writeInt(item.amount);
                    out.writeBoolean(item.meta != null);
                    if (item.meta != null) {
                        item.meta.write(out);
                    }
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                if (in.readBoolean()) {
                    items[i] = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
                    if (in.readBoolean()) {
                        items[i].meta = StandInItemMeta.forType(items[i].type);
                        items[i].meta.read(in);
                    }
                }
            }
            return items;
        } catch (IOException e) {
            throw new IllegalArgumentException("Not serialized items", e);
        }
    }
}
