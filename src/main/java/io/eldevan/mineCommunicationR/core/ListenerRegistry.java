/*
 * Builds each of the plugin's event listeners and registers it with the server's plugin manager so
 * Bukkit sends events to it. registerAllListeners creates them in groups and passes the plugin's
 * interaction manager to the ones that handle device events. The post office inventory and dialog
 * listeners are also stored on the plugin, so other code reaches the same registered instances.
 * The dialog listener has to exist before the interaction manager's device menu service is set up,
 * because that service receives the listener's dialog context.
 */
package io.eldevan.mineCommunicationR.core;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementListener;
import io.eldevan.mineCommunicationR.listeners.BlockBreakListener;
import io.eldevan.mineCommunicationR.listeners.BlockCookListener;
import io.eldevan.mineCommunicationR.listeners.BlockExplodeListener;
import io.eldevan.mineCommunicationR.listeners.BlockInteractionListener;
import io.eldevan.mineCommunicationR.listeners.BlockPlaceListener;
import io.eldevan.mineCommunicationR.listeners.DialogListener;
import io.eldevan.mineCommunicationR.listeners.EntityAttackListener;
import io.eldevan.mineCommunicationR.listeners.EntityExplodeListener;
import io.eldevan.mineCommunicationR.listeners.EntityInteractionListener;
import io.eldevan.mineCommunicationR.listeners.MessengerListener;
import io.eldevan.mineCommunicationR.listeners.PlayerJoinListener;
import io.eldevan.mineCommunicationR.listeners.PlayerQuitListener;
import io.eldevan.mineCommunicationR.listeners.PostOfficeInventoryListener;
import io.eldevan.mineCommunicationR.listeners.VanillaFunctionBlocker;

import org.bukkit.event.Listener;

public class ListenerRegistry {
    
    /**
     * Owner of every registration, and the source of the interaction manager and configuration the
     * listeners are built with.
     */
    private final MineCommunicationR plugin;
    
    public ListenerRegistry(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * The plugin's interaction manager must already be set when this runs, since several
     * constructors and the device menu service setup read it.
     */
    public void registerAllListeners() {
        // Block listeners with InteractionManager for device events
        register(new BlockPlaceListener(plugin, plugin.getInteractionManager()));
        register(new BlockInteractionListener(plugin, plugin.getInteractionManager()));
        register(new BlockBreakListener(plugin));
        register(new BlockExplodeListener(plugin));
        register(new BlockCookListener(plugin));
        register(new VanillaFunctionBlocker(plugin));
        
        // Entity listeners
        register(new EntityInteractionListener(plugin, plugin.getInteractionManager()));
        register(new EntityExplodeListener(plugin));
        register(new EntityAttackListener(plugin, plugin.getInteractionManager()));
        
        // Player listeners
        register(new PlayerQuitListener(plugin));
        register(new PlayerJoinListener(plugin));
        register(new MessengerListener(plugin));
        
        // Post office inventory listener for GUI
        PostOfficeInventoryListener postOfficeInventoryListener = new PostOfficeInventoryListener(plugin);
        register(postOfficeInventoryListener);
        // The instance stored here is the one registered above, so any state it holds is shared
        // with code that reads it from the plugin.
        plugin.setPostOfficeInventoryListener(postOfficeInventoryListener);
        
        // Dialog listener for device menus
        DialogListener dialogListener = new DialogListener(plugin);
        // Registered and stored before its dialog context is handed to the device menu service
        // below.
        register(dialogListener);
        plugin.setDialogListener(dialogListener);
        
        // Initialize DeviceMenuService with DialogContext
        plugin.getInteractionManager().initDeviceMenuService(dialogListener.getDialogContext());
        
        // Advancement listener
        register(new AdvancementListener(plugin));
    }
    
    /**
     * Every listener is registered with the plugin as owner, so its registrations are tied to this
     * plugin.
     */
    private void register(Listener listener) {
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }
}
