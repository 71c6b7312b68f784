// Stand-in for the Paper server API: what a bootstrapper is given.
package io.papermc.paper.plugin.bootstrap;

import io.eldevan.standin.StandInLogger;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import java.nio.file.Path;

public interface BootstrapContext extends LifecycleEventOwner {
    LifecycleEventManager<BootstrapContext> getLifecycleManager();

    StandInLogger getLogger();

    Path getDataDirectory();
}
