// Stand-in for the Paper server API: daylight detector block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface DaylightDetector extends BlockData {
    boolean isInverted();

    void setInverted(boolean inverted);
}
