// Stand-in for the Paper server API: the persistent data container kept on tile states, items and entities.
package io.eldevan.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInPersistentDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new ConcurrentHashMap<>();

    /** A copy holding the same values (used for state snapshots and item clones). */
    public StandInPersistentDataContainer copy() {
        StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    /** Raw view of the stored values (String, Integer, Long, Double or Boolean). */
    public Map<NamespacedKey, Object> raw() {
        return values;
    }

    /** Writes the values for item serialization: key, a type letter and the value. */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<NamespacedKey, Object> e : values.entrySet()) {
            out.writeUTF(e.getKey().getNamespace());
            out.writeUTF(e.getKey().getKey());
            switch (e.getValue()) {
                case String v -> { out.writeByte('S'); out.writeUTF(v); }
                case Integer v -> { out.writeByte('I'); out.writeInt(v); }
                case Long v -> { out.writeByte('L'); out.writeLong(v); }
                case Double v -> { out.writeByte('D'); out.writeDouble(v); }
                case Boolean v -> { out.writeByte('B'); out.writeBoolean(v); }
                default -> throw new IOException("Cannot write " + e.getValue().getClass());
            }
        }
    }

    public void read(DataInputStream in) throws IOException {
        values.clear();
        for (int n = in.readInt(); n > 0; n--) {
            NamespacedKey key = new NamespacedKey(in.readUTF(), in.readUTF());
            Object value = switch (in.readByte()) {
                case 'S' -> in.readUTF();
                case 'I' -> in.readInt();
                case 'L' -> in.readLong();
                case 'D' -> in.readDouble();
                case 'B' -> in.readBoolean();
                default -> throw new IOException("Bad value type");
            };
            values.put(key, value);
        }
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (value == null) {
            throw new IllegalArgumentException("value must not be null");
        }
        // The complex value is stored as it is, not turned into its primitive form as Paper does,
        // so has and get match on the complex type: a value set with BYTE is not found with
        // BOOLEAN here, though in Paper both share the Byte primitive.
        values.put(key, type.getComplexType().cast(value));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getComplexType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag for " + key + " is a " + value.getClass().getSimpleName()
                    + ", not a " + type.getComplexType().getSimpleName());
        }
        return type.getComplexType().cast(value);
    }

    @Override
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value != null ? value : defaultValue;
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
