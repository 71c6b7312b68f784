// Stand-in for the Paper server API: block data implementations, one per property set.
package io.eldevan.standin;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.type.DaylightDetector;
import org.bukkit.block.data.type.RedstoneWire;

public class StandInBlockData implements BlockData {
    private final Material material;

    protected StandInBlockData(Material material) {
        this.material = material;
    }

    /** The default block data of a material, as a freshly placed block has it. */
    public static StandInBlockData create(Material material) {
        // Each class holds only the one property it names: lit, level, power or inverted. Paper's
        // block data for these blocks also has facing, waterlogged, wire sides and so on, which
        // never enter equality or toString here. Every other material gets plain data with no
        // properties, so it compares by material alone.
        return switch (material) {
            case CAMPFIRE, SOUL_CAMPFIRE -> new LightableData(material, true);
            case FURNACE, SMOKER, BLAST_FURNACE, REDSTONE_LAMP, REDSTONE_TORCH, COPPER_BULB ->
                    new LightableData(material, false);
            case WATER, LAVA -> new LevelledData(material, 15);
            case REDSTONE_WIRE -> new RedstoneWireData();
            case DAYLIGHT_DETECTOR -> new DaylightDetectorData();
            default -> new StandInBlockData(material);
        };
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    @Override
    public StandInBlockData clone() {
        try {
            return (StandInBlockData) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    protected Object properties() {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlockData d && d.getClass() == getClass() && d.material == material
                && Objects.equals(d.properties(), properties());
    }

    @Override
    public int hashCode() {
        return Objects.hash(material, properties());
    }

    @Override
    public String toString() {
        Object p = properties();
        return "minecraft:" + material.name().toLowerCase() + (p == null ? "" : p);
    }

    static class LightableData extends StandInBlockData implements Lightable {
        private boolean lit;

        LightableData(Material material, boolean lit) {
            super(material);
            this.lit = lit;
        }

        @Override
        public boolean isLit() {
            return lit;
        }

        @Override
        public void setLit(boolean lit) {
            this.lit = lit;
        }

        @Override
        protected Object properties() {
            return "[lit=" + lit + "]";
        }
    }

    static class LevelledData extends StandInBlockData implements Levelled {
        private final int maximum;
        private int level;

        LevelledData(Material material, int maximum) {
            super(material);
            this.maximum = maximum;
        }

        @Override
        public int getLevel() {
            return level;
        }

        @Override
        public void setLevel(int level) {
            if (level < 0 || level > maximum) {
                throw new IllegalArgumentException("Level must be between 0 and " + maximum);
            }
            this.level = level;
        }

        @Override
        protected Object properties() {
            return "[level=" + level + "]";
        }
    }

    static class RedstoneWireData extends StandInBlockData implements RedstoneWire {
        private int power;

        RedstoneWireData() {
            super(Material.REDSTONE_WIRE);
        }

        @Override
        public int getPower() {
            return power;
        }

        @Override
        public void setPower(int power) {
            if (power < 0 || power > 15) {
                throw new IllegalArgumentException("Power must be between 0 and 15");
            }
            this.power = power;
        }

        @Override
        protected Object properties() {
            return "[power=" + power + "]";
        }
    }

    static class DaylightDetectorData extends StandInBlockData implements DaylightDetector {
        private boolean inverted;

        DaylightDetectorData() {
            super(Material.DAYLIGHT_DETECTOR);
        }

        @Override
        public boolean isInverted() {
            return inverted;
        }

        @Override
        public void setInverted(boolean inverted) {
            this.inverted = inverted;
        }

        @Override
        protected Object properties() {
            return "[inverted=" + inverted + "]";
        }
    }
}
