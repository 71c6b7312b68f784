// Stand-in for the Paper server API: the lifecycle events the stand-in fires.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;
import io.papermc.paper.plugin.lifecycle.event.registrar.RegistrarEvent;

public final class LifecycleEvents {
    private LifecycleEvents() {
    }

    /** Fired once the plug-in is enabled: handlers register brigadier commands. */
    public static final LifecycleEventType<LifecycleEventOwner, RegistrarEvent<Commands>> COMMANDS = new LifecycleEventType<>("commands");

    /** Fired right after bootstrap: handlers add data packs. */
    public static final LifecycleEventType<BootstrapContext, RegistrarEvent<DatapackRegistrar>> DATAPACK_DISCOVERY = new LifecycleEventType<>("datapack_discovery");
}
