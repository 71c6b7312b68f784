// Stand-in for the Paper server API: a loaded plug-in.
package org.bukkit.plugin;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin extends LifecycleEventOwner {
    String getName();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    Logger getLogger();

    Server getServer();

    boolean isEnabled();
}
