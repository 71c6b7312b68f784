// Stand-in for the Paper server API: redstone wire block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RedstoneWire extends BlockData {
    int getPower();

    void setPower(int power);
}
