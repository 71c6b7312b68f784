// Stand-in for the Paper server API: what may register lifecycle handlers (a plug-in or its bootstrap context).
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventOwner {
}
