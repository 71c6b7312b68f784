// Stand-in for the Paper server API: block data with a lit property.
package org.bukkit.block.data;

public interface Lightable extends BlockData {
    boolean isLit();

    void setLit(boolean lit);
}
