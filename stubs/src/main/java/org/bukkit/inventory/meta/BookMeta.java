// Stand-in for the Paper server API: a written book's meta.
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public interface BookMeta extends ItemMeta {

    Component title();

    BookMeta title(Component title);

    Component author();

    BookMeta author(Component author);

    List<Component> pages();

    BookMeta pages(List<? extends Component> pages);
}
