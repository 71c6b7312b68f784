// Stand-in for the Paper server API: a kind of lifecycle event, for owners of type O.
package io.papermc.paper.plugin.lifecycle.event.types;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEvent;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner;

public final class LifecycleEventType<O extends LifecycleEventOwner, E extends LifecycleEvent> {
    private final String name;

    LifecycleEventType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }
}
