/*
 * Maps each SystemType to at most one CommunicationSystem in a concurrent map, and registering a
 * type again replaces the earlier system. getSystem returns null for a type that is not
 * registered, and getAllSystems returns an immutable snapshot.
 */
package io.eldevan.mineCommunicationR.core.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SystemRegistry {
    private final Map<CommunicationSystem.SystemType, CommunicationSystem> systems = new ConcurrentHashMap<>();

    public void register(CommunicationSystem.SystemType type, CommunicationSystem system) {
        systems.put(type, system);
    }

    public CommunicationSystem getSystem(CommunicationSystem.SystemType type) {
        return systems.get(type);
    }

    public boolean isRegistered(CommunicationSystem.SystemType type) {
        return systems.containsKey(type);
    }

    public Map<CommunicationSystem.SystemType, CommunicationSystem> getAllSystems() {
        return Map.copyOf(systems);
    }
}
