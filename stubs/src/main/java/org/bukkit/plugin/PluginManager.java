// Stand-in for the Paper server API: plug-in list and event dispatch.
package org.bukkit.plugin;

import io.eldevan.standin.StandInServer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Registration(Plugin plugin, Listener listener, Method method, Class<?> eventType,
                                EventPriority priority, boolean ignoreCancelled) {
    }

    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

    /** Registers every @EventHandler method of the listener, inherited ones included. */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Unlike Paper, this stub registers handlers even for a plug-in that is not enabled, where
        // Paper throws IllegalPluginAccessException. It also skips handlers with a wrong signature
        // without a word, where Paper logs an error.
        Set<String> seen = new HashSet<>();
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler handler = m.getAnnotation(EventHandler.class);
                if (handler == null || m.isBridge() || m.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    continue;
                }
                // An overriding method is found first; the overridden one is then skipped.
                if (!seen.add(m.getName() + "(" + m.getParameterTypes()[0].getName() + ")")) {
                    continue;
                }
                m.setAccessible(true);
                registrations.add(new Registration(plugin, listener, m, m.getParameterTypes()[0],
                        handler.priority(), handler.ignoreCancelled()));
            }
        }
    }

    /** Runs the matching handlers, lowest priority first, in registration order within a priority. */
    public void callEvent(Event event) {
        List<Registration> matching = new ArrayList<>();
        for (Registration r : registrations) {
            if (r.eventType().isInstance(event)) {
                matching.add(r);
            }
        }
        matching.sort(Comparator.comparing(Registration::priority));
        for (Registration r : matching) {
            if (r.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) {
                continue;
            }
            try {
                r.method().invoke(r.listener(), event);
            } catch (InvocationTargetException e) {
                r.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName()
                        + " to " + r.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public Plugin getPlugin(String name) {
        for (Plugin p : plugins) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Adds the plug-in if new and calls onEnable; a throwing onEnable disables it again. */
    public void enablePlugin(Plugin plugin) {
        if (!plugins.contains(plugin)) {
            plugins.add(plugin);
        }
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        // Unlike Paper, no PluginEnableEvent is fired here, and disablePlugin likewise fires no
        // PluginDisableEvent.
        try {
            java.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Calls onDisable, then drops the plug-in's event handlers and scheduled tasks. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin java)) {
            return;
        }
        try {
            java.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        StandInServer.instance.getScheduler().cancelTasks(plugin);
        registrations.removeIf(r -> r.plugin() == plugin);
    }
}
