// Stand-in for the Paper server API: display entities (block and text).
package io.eldevan.standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;
import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class StandInDisplay extends StandInEntity implements Display {
    private volatile Transformation transformation = new Transformation(new Vector3f(), new Quaternionf(),
            new Vector3f(1, 1, 1), new Quaternionf());
    private volatile int interpolationDelay;
    private volatile int interpolationDuration;
    private volatile int teleportDuration;
    private volatile Billboard billboard = Billboard.FIXED;

    public StandInDisplay(EntityType type, Location location) {
        super(type, location);
    }

    @Override
    public Transformation getTransformation() {
        return transformation;
    }

    @Override
    public void setTransformation(Transformation transformation) {
        // A null transformation is stored as given here, whereas Paper rejects null with
        // IllegalArgumentException.
        this.transformation = transformation;
    }

    @Override
    public int getInterpolationDelay() {
        return interpolationDelay;
    }

    @Override
    public void setInterpolationDelay(int ticks) {
        this.interpolationDelay = ticks;
    }

    @Override
    public int getInterpolationDuration() {
        return interpolationDuration;
    }

    @Override
    public void setInterpolationDuration(int ticks) {
        this.interpolationDuration = ticks;
    }

    @Override
    public int getTeleportDuration() {
        return teleportDuration;
    }

    @Override
    public void setTeleportDuration(int ticks) {
        if (ticks < 0 || ticks > 59) {
            throw new IllegalArgumentException("Teleport duration must be between 0 and 59");
        }
        this.teleportDuration = ticks;
    }

    @Override
    public Billboard getBillboard() {
        return billboard;
    }

    @Override
    public void setBillboard(Billboard billboard) {
        // A null billboard is stored as given here, whereas Paper rejects null with
        // IllegalArgumentException.
        this.billboard = billboard;
    }

    public static class Block extends StandInDisplay implements BlockDisplay {
        private volatile BlockData block = Material.AIR.createBlockData();

        public Block(Location location) {
            super(EntityType.BLOCK_DISPLAY, location);
        }

        @Override
        public BlockData getBlock() {
            return block.clone();
        }

        @Override
        public void setBlock(BlockData block) {
            this.block = block.clone();
        }
    }

    public static class Text extends StandInDisplay implements TextDisplay {
        private volatile Component text = Component.empty();
        private volatile boolean seeThrough;
        private volatile boolean defaultBackground;

        public Text(Location location) {
            super(EntityType.TEXT_DISPLAY, location);
        }

        @Override
        public Component text() {
            return text;
        }

        @Override
        public void text(Component text) {
            this.text = text == null ? Component.empty() : text;
        }

        @Override
        public boolean isSeeThrough() {
            return seeThrough;
        }

        @Override
        public void setSeeThrough(boolean seeThrough) {
            this.seeThrough = seeThrough;
        }

        @Override
        public boolean isDefaultBackground() {
            return defaultBackground;
        }

        @Override
        public void setDefaultBackground(boolean defaultBackground) {
            this.defaultBackground = defaultBackground;
        }
    }
}
