// Stand-in for the Paper server API: a display entity.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

/**
 * Unlike Paper's Display, this stub declares only some methods, lacking brightness, shadow and
 * view-range settings.
 */
public interface Display extends Entity {
    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    int getInterpolationDelay();

    void setInterpolationDelay(int ticks);

    int getInterpolationDuration();

    void setInterpolationDuration(int ticks);

    int getTeleportDuration();

    void setTeleportDuration(int ticks);

    Billboard getBillboard();

    void setBillboard(Billboard billboard);

    enum Billboard {
        FIXED, VERTICAL, HORIZONTAL, CENTER
    }
}
