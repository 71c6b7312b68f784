// Stand-in for the Paper server API: the base of every entity.
package io.eldevan.standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Horse;
import org.bukkit.entity.Parrot;
import org.bukkit.entity.TextDisplay;
import org.bukkit.persistence.PersistentDataContainer;

public class StandInEntity implements Entity {
    private final UUID uuid;
    private final EntityType type;
    protected volatile Location location;
    private volatile boolean removed;
    private final StandInPersistentDataContainer pdc = new StandInPersistentDataContainer();
    private volatile boolean glowing;
    private volatile boolean persistent = true;
    private volatile boolean visibleByDefault = true;

    public StandInEntity(UUID uuid, EntityType type, Location location) {
        this.uuid = uuid;
        this.type = type;
        this.location = location.clone();
    }

    public StandInEntity(EntityType type, Location location) {
        this(UUID.randomUUID(), type, location);
    }

    /** A new entity of the type, not yet in the world. */
    public static StandInEntity create(EntityType type, Location location) {
        return switch (type) {
            case BLOCK_DISPLAY -> new StandInDisplay.Block(location);
            case TEXT_DISPLAY -> new StandInDisplay.Text(location);
            case PARROT -> new StandInMob.ParrotImpl(location);
            case HORSE -> new StandInMob.HorseImpl(location);
            case DONKEY, MULE, LLAMA, WOLF, CAT -> new StandInMob.TameableImpl(type, location);
            case PLAYER, ITEM -> throw new IllegalArgumentException("Cannot spawn " + type + " this way");
            // Every type not listed becomes a plain mob, so a non-living type such as ARROW also
            // gets a Pathfinder here, unlike World.spawnEntity, which builds the matching entity
            // class.
            default -> new StandInMob(type, location);
        };
    }

    @SuppressWarnings("unchecked")
    public static <T extends Entity> T create(Class<T> kind, Location location) {
        EntityType type;
        if (kind == TextDisplay.class) {
            type = EntityType.TEXT_DISPLAY;
        } else if (kind == BlockDisplay.class) {
            type = EntityType.BLOCK_DISPLAY;
        } else if (kind == Parrot.class) {
            type = EntityType.PARROT;
        } else if (kind == Horse.class) {
            type = EntityType.HORSE;
        } else {
            // Only these four interfaces are accepted, while World.spawn also takes any other
            // spawnable entity class.
            throw new IllegalArgumentException("Cannot spawn " + kind.getSimpleName());
        }
        return (T) create(type, location);
    }

    /** Called once per server tick while the entity is in the world. */
    protected void tick() {
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean isValid() {
        return !removed && StandInServer.instance.entities().contains(this);
    }

    @Override
    public void remove() {
        removed = true;
        StandInServer.instance.removeEntity(this);
    }

    @Override
    public boolean teleport(Location location) {
        if (removed || location.getWorld() == null) {
            return false;
        }
        this.location = location.clone();
        return true;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    @Override
    public void setGlowing(boolean glowing) {
        this.glowing = glowing;
    }

    @Override
    public boolean isGlowing() {
        return glowing;
    }

    @Override
    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isPersistent() {
        return persistent;
    }

    @Override
    public void setVisibleByDefault(boolean visible) {
        this.visibleByDefault = visible;
    }

    @Override
    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + type + "," + uuid + "}";
    }
}
