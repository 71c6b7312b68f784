// Stand-in for the Paper server API: keeps lifecycle handlers; the server fires them.
package io.papermc.paper.plugin.lifecycle.event;

import io.papermc.paper.plugin.lifecycle.event.handler.LifecycleEventHandler;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleEventManager<O extends LifecycleEventOwner> {
    private final Map<LifecycleEventType<?, ?>, List<LifecycleEventHandler<?>>> handlers = new ConcurrentHashMap<>();

    public <E extends LifecycleEvent> void registerEventHandler(LifecycleEventType<? super O, ? extends E> eventType,
                                                                LifecycleEventHandler<? super E> eventHandler) {
        handlers.computeIfAbsent(eventType, k -> new CopyOnWriteArrayList<>()).add(eventHandler);
    }

    /** Runs every handler registered for the type (called by the stand-in server). */
    @SuppressWarnings("unchecked")
    public <E extends LifecycleEvent> void fire(LifecycleEventType<?, E> eventType, E event) {
        for (LifecycleEventHandler<?> handler : handlers.getOrDefault(eventType, List.of())) {
            ((LifecycleEventHandler<E>) handler).run(event);
        }
    }
}
