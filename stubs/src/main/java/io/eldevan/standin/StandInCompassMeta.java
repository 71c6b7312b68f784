// Stand-in for the Paper server API: compass meta with a lodestone target.
package io.eldevan.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Objects;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.inventory.meta.CompassMeta;

public class StandInCompassMeta extends StandInItemMeta implements CompassMeta {
    private Location lodestone;
    private boolean lodestoneTracked = true;

    @Override
    public Location getLodestone() {
        return lodestone == null ? null : lodestone.clone();
    }

    @Override
    public void setLodestone(Location lodestone) {
        // A location without a world is accepted and stored here, whereas Bukkit's compass meta
        // rejects it with IllegalArgumentException.
        this.lodestone = lodestone == null ? null : lodestone.clone();
    }

    @Override
    public boolean isLodestoneTracked() {
        return lodestoneTracked;
    }

    @Override
    public void setLodestoneTracked(boolean tracked) {
        this.lodestoneTracked = tracked;
    }

    @Override
    public void write(DataOutputStream out) throws IOException {
        super.write(out);
        out.writeBoolean(lodestoneTracked);
        out.writeBoolean(lodestone != null);
        if (lodestone != null) {
            out.writeUTF(lodestone.getWorld().getName());
            out.writeDouble(lodestone.getX());
            out.writeDouble(lodestone.getY());
            out.writeDouble(lodestone.getZ());
        }
    }

    @Override
    public void read(DataInputStream in) throws IOException {
        super.read(in);
        lodestoneTracked = in.readBoolean();
        lodestone = in.readBoolean()
                ? new Location(Bukkit.getWorld(in.readUTF()), in.readDouble(), in.readDouble(), in.readDouble()) : null;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && o instanceof StandInCompassMeta m
                && Objects.equals(m.lodestone, lodestone) && m.lodestoneTracked == lodestoneTracked;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), lodestone, lodestoneTracked);
    }
}
