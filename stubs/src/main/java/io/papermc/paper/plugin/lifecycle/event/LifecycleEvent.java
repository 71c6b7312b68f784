// Stand-in for the Paper server API: base of lifecycle events.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEvent {
}
