// Stand-in for the Paper server API: block data with a level property (fluids).
package org.bukkit.block.data;

public interface Levelled extends BlockData {
    int getLevel();

    void setLevel(int level);
}
