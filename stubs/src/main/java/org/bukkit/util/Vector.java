// Stand-in for the Paper server API: a 3D vector.
package org.bukkit.util;

public class Vector implements Cloneable {
    private double x;
    private double y;
    private double z;

    public Vector() {
    }

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public double length() {
        return Math.sqrt(x * x + y * y + z * z);
    }

    public Vector normalize() {
        double len = length();
        // A zero-length vector is left unchanged here, while Bukkit divides anyway and gets NaN
        // components.
        if (len > 0) {
            x /= len;
            y /= len;
            z /= len;
        }
        return this;
    }

    public double dot(Vector o) {
        return x * o.x + y * o.y + z * o.z;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
