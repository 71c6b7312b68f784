// Stand-in for the Paper server API: particle kinds.
package org.bukkit;

import com.destroystokyo.paper.ParticleBuilder;

/**
 * Only these few particle kinds exist in this stub, while Paper's Particle enum has many more.
 */
public enum Particle {
    DUST(DustOptions.class), END_ROD, FLAME, SMOKE, NOTE, ELECTRIC_SPARK, VIBRATION(Vibration.class),
    ENTITY_EFFECT(Color.class), PORTAL, DRAGON_BREATH(Float.class), EXPLOSION;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public ParticleBuilder builder() {
        return new ParticleBuilder(this);
    }

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }
}
