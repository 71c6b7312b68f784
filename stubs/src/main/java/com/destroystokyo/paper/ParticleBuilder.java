// Stand-in for the Paper server API: fluent particle spawning.
package com.destroystokyo.paper;

import org.bukkit.Location;
import org.bukkit.Particle;

public class ParticleBuilder {
    private final Particle particle;
    private Location location;
    private int count = 1;
    private double offsetX;
    private double offsetY;
    private double offsetZ;
    private Object data;

    public ParticleBuilder(Particle particle) {
        this.particle = particle;
    }

    public ParticleBuilder location(Location location) {
        this.location = location.clone();
        return this;
    }

    public ParticleBuilder offset(double x, double y, double z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        return this;
    }

    public ParticleBuilder count(int count) {
        this.count = count;
        return this;
    }

    public <T> ParticleBuilder data(T data) {
        this.data = data;
        return this;
    }

    /**
     * Ignores both arguments in this stub; Paper's builder uses them to pick the players within
     * the radius as receivers.
     */
    public ParticleBuilder receivers(int radius, boolean byDistance) {
        return this;
    }

    public ParticleBuilder spawn() {
        if (location == null) {
            throw new IllegalStateException("Please specify location for this particle");
        }
        location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, 0, data);
        return this;
    }
}
