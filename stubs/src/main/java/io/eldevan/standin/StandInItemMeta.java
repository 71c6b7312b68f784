// Stand-in for the Paper server API: item meta holding display name, lore and persistent data.
package io.eldevan.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private StandInPersistentDataContainer pdc = new StandInPersistentDataContainer();

    public static StandInItemMeta forType(Material type) {
        // Every other material, AIR included, gets plain meta here, whereas Paper returns null for
        // air and gives type-specific meta, such as SkullMeta or PotionMeta, for many more
        // materials.
        return switch (type) {
            case WRITTEN_BOOK, WRITABLE_BOOK -> new StandInBookMeta();
            case COMPASS -> new StandInCompassMeta();
            default -> new StandInItemMeta();
        };
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.pdc = pdc.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the meta for ItemStack.serializeItemsAsBytes; subclasses append their own fields. */
    public void write(DataOutputStream out) throws IOException {
        writeComponent(out, displayName);
        writeComponents(out, lore);
        pdc.write(out);
    }

    public void read(DataInputStream in) throws IOException {
        displayName = readComponent(in);
        lore = readComponents(in);
        pdc.read(in);
    }

    static void writeComponent(DataOutputStream out, Component c) throws IOException {
        out.writeBoolean(c != null);
        if (c != null) {
            out.writeUTF(GsonComponentSerializer.gson().serialize(c));
        }
    }

    static Component readComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? GsonComponentSerializer.gson().deserialize(in.readUTF()) : null;
    }

    static void writeComponents(DataOutputStream out, List<Component> list) throws IOException {
        out.writeInt(list == null ? -1 : list.size());
        if (list != null) {
            for (Component c : list) {
                writeComponent(out, c);
            }
        }
    }

    static List<Component> readComponents(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        List<Component> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(readComponent(in));
        }
        return list;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && o instanceof StandInItemMeta m
                && Objects.equals(m.displayName, displayName) && Objects.equals(m.lore, lore) && m.pdc.equals(pdc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, pdc);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + displayName + ", lore=" + lore + ", pdc=" + pdc.raw() + "}";
    }
}
