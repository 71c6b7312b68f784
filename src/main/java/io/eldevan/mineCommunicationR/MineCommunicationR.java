package io.eldevan.mineCommunicationR;

import io.eldevan.libs.bstats.bukkit.Metrics;
import io.eldevan.mineCommunicationR.core.ListenerRegistry;
import io.eldevan.mineCommunicationR.core.advancement.AdvancementManager;
import io.eldevan.mineCommunicationR.core.command.CommandManager;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.SystemRegistry;
import io.eldevan.mineCommunicationR.core.config.ConfigManager;
import io.eldevan.mineCommunicationR.core.config.LanguageManager;
import io.eldevan.mineCommunicationR.core.device.DeviceRegistryService;
import io.eldevan.mineCommunicationR.core.display.DeviceSummaryDisplayService;
import io.eldevan.mineCommunicationR.core.effect.EffectConfig;
import io.eldevan.mineCommunicationR.core.effect.ParticleManager;
import io.eldevan.mineCommunicationR.core.effect.SoundManager;
import io.eldevan.mineCommunicationR.core.gui.AdminMenuManager;
import io.eldevan.mineCommunicationR.core.gui.GUIManager;
import io.eldevan.mineCommunicationR.core.gui.dialog.MobilePhoneDialogHandler;
import io.eldevan.mineCommunicationR.core.guide.GuideManager;
import io.eldevan.mineCommunicationR.core.interaction.InteractionManager;
import io.eldevan.mineCommunicationR.core.license.LicenseVerifier;
import io.eldevan.mineCommunicationR.core.network.NetworkManager;
import io.eldevan.mineCommunicationR.core.power.PowerManager;
import io.eldevan.mineCommunicationR.core.power.PowerService;
import io.eldevan.mineCommunicationR.core.power.PowerServiceImpl;
import io.eldevan.mineCommunicationR.core.power.gui.PowerStationGUI;
import io.eldevan.mineCommunicationR.core.power.listener.PowerStationListener;
import io.eldevan.mineCommunicationR.core.recipe.RecipeManager;
import io.eldevan.mineCommunicationR.core.storage.CacheManager;
import io.eldevan.mineCommunicationR.core.storage.DataManager;
import io.eldevan.mineCommunicationR.core.storage.MessageStorageService;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.system.SystemInitializer;
import io.eldevan.mineCommunicationR.core.system.SystemListenerRegistry;
import io.eldevan.mineCommunicationR.core.util.MobilePhoneCompassManager;
import io.eldevan.mineCommunicationR.listeners.DialogListener;
import io.eldevan.mineCommunicationR.listeners.PostOfficeInventoryListener;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * MineCommunication Plugin Main Class
 */
public final class MineCommunicationR extends JavaPlugin {

    /**
     * Every manager field stays null if onEnable stops at the license check. That is why onDisable
     * null-checks each one before use.
     */
    private ConfigManager configManager;
    private LanguageManager languageManager;
    private DataManager dataManager;
    private CacheManager cacheManager;
    private PDCManager pdcManager;
    private MessageStorageService messageStorageService;
    private InteractionManager interactionManager;
    private SystemRegistry systemRegistry;
    private NetworkManager networkManager;
    private io.eldevan.mineCommunicationR.core.security.SecurityManager securityManager;
    private SoundManager soundManager;
    private ParticleManager particleManager;
    private EffectConfig effectConfig;
    private CommandManager commandManager;
    private GUIManager guiManager;
    private GuideManager guideManager;
    private AdminMenuManager adminMenuManager;
    private DeviceSummaryDisplayService deviceSummaryDisplayService;
    private DialogListener dialogListener;
    private PostOfficeInventoryListener postOfficeInventoryListener;
    private DeviceRegistryService deviceRegistryService;
    private PowerManager powerManager;
    private PowerService powerService;
    private PowerStationGUI powerStationGUI;
    private MobilePhoneCompassManager mobilePhoneCompassManager;
    private RecipeManager recipeManager;
    private AdvancementManager advancementManager;

    @Override
    public void onEnable() {
        // The license check runs before any manager is created, so a failed check leaves the
        // plugin with nothing to tear down.
        LicenseVerifier.Result licenseResult = LicenseVerifier.verify(getLogger());
        // Both SERVICE_UNAVAILABLE and INVALID_LICENSE disable the plugin and stop startup. Any
        // other result lets startup continue.
        if (licenseResult == LicenseVerifier.Result.SERVICE_UNAVAILABLE) {
            getServer().getPluginManager().disablePlugin(this);
            // The return is required because disablePlugin does not end this method. Without it,
            // the managers below would be built for a plugin that is already disabled.
            return;
        }
        if (licenseResult == LicenseVerifier.Result.INVALID_LICENSE) {
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Initialize configuration system
        configManager = new ConfigManager(this);
        // Config and language managers are created before anything else that takes this plugin
        // instance. Their getters are therefore non-null for the rest of startup.
        languageManager = new LanguageManager(this);

        // Initialize data storage systems
        dataManager = new DataManager(this);
        pdcManager = new PDCManager(this);
        // CacheManager is handed the DataManager built just above, so dataManager must be created
        // first.
        cacheManager = new CacheManager(this, dataManager);
        messageStorageService = new MessageStorageService(this);

        // Load all cached data synchronously for startup
        cacheManager.loadAllDataSync();

        // Initialize interaction system
        interactionManager = new InteractionManager(this, pdcManager);

        // Initialize device registry service
        deviceRegistryService = new DeviceRegistryService(this);

        // Initialize GUI system
        guiManager = new GUIManager(this);

        // Initialize guide system
        guideManager = new GuideManager(this);

        // Initialize admin menu system
        adminMenuManager = new AdminMenuManager(this);

        // Initialize device summary display service
        deviceSummaryDisplayService = new DeviceSummaryDisplayService(this);
        // The display service starts right after construction. It is stopped again in onDisable.
        deviceSummaryDisplayService.start();

        // Initialize communication systems
        systemRegistry = new SystemRegistry();
        // The NetworkManager must exist before startFiberPowerTask is called further down.
        // onDisable stops that task.
        networkManager = new NetworkManager(this);

        // Initialize all communication systems
        SystemInitializer systemInitializer = new SystemInitializer(this, systemRegistry);
        // Systems are registered into systemRegistry here. onDisable looks up the satellite system
        // in the same registry to shut it down.
        systemInitializer.initializeAllSystems();

        // Initialize security system
        securityManager = new io.eldevan.mineCommunicationR.core.security.SecurityManager(this);

        // Initialize sound and particle systems
        soundManager = new SoundManager(this);
        // Sound, particle and effect objects are created after the communication systems are
        // initialized. Their getters return null while initializeAllSystems runs.
        particleManager = new ParticleManager(this);
        effectConfig = new EffectConfig(this);

        // Initialize command system
        commandManager = new CommandManager(this);
        // Commands are registered after every manager above exists.
        commandManager.registerCommands();

        // Register all event listeners
        ListenerRegistry listenerRegistry = new ListenerRegistry(this);
        // Neither dialogListener nor postOfficeInventoryListener is assigned in this method. They
        // are filled only through their setters.
        listenerRegistry.registerAllListeners();

        // Register system-specific listeners
        SystemListenerRegistry systemListenerRegistry = new SystemListenerRegistry(this);
        systemListenerRegistry.registerAllListeners();

        // Initialize power management system
        powerManager = new PowerManager(this);
        // The power service wraps the PowerManager created on the line above.
        powerService = new PowerServiceImpl(this, powerManager);
        powerStationGUI = new PowerStationGUI(this);
        // initialize runs only after the power service and the power station GUI exist.
        powerManager.initialize();

        // Register power station listener
        getServer().getPluginManager().registerEvents(
                new PowerStationListener(this, powerManager),
                this
        );

        // Start fiber power network task
        networkManager.startFiberPowerTask();

        // Initialize mobile phone compass manager
        mobilePhoneCompassManager = new MobilePhoneCompassManager(this);
        // Compass updates start here. They are the first thing stopped in onDisable.
        mobilePhoneCompassManager.startCompassUpdates();

        // Initialize recipe manager
        recipeManager = new RecipeManager(this);
        // Recipes are initialized here and shut down in onDisable.
        recipeManager.initialize();

        // Initialize Advancement manager
        advancementManager = new AdvancementManager(this);

        // Initialize bStats Metrics
        int bstatsPluginId = 29497;
        // The Metrics reference is never read. Only constructing the object matters, hence the
        // suppression.
        @SuppressWarnings("unused")
        Metrics metrics = new Metrics(this, bstatsPluginId);

        // This is reached only when the license check passed and every step above returned without
        // throwing.
        getLogger().info("MineCommunication plugin enabled");
    }

    /**
     * This also runs after an early return from onEnable, when no manager was created, so every
     * step is null-guarded. Timed tasks and systems are stopped first; saving and data shutdown
     * come last.
     */
    @Override
    public void onDisable() {
        // Shutdown mobile phone compass manager
        if (mobilePhoneCompassManager != null) {
            mobilePhoneCompassManager.stopCompassUpdates();
        }

        // Shutdown recipe manager
        if (recipeManager != null) {
            recipeManager.shutdown();
        }

        // Shutdown device summary display service
        if (deviceSummaryDisplayService != null) {
            deviceSummaryDisplayService.stop();
        }

        // Shutdown satellite system
        if (systemRegistry != null) {
            CommunicationSystem satelliteSystemObj = systemRegistry.getSystem(CommunicationSystem.SystemType.SATELLITE);
            // instanceof is false for null, so this also covers a registry with no satellite
            // system.
            if (satelliteSystemObj instanceof SatelliteSystem) {
                SatelliteSystem system = (SatelliteSystem) satelliteSystemObj;
                system.shutdown();
            }
        }

        // Stop fiber power network task
        if (networkManager != null) {
            networkManager.stopFiberPowerTask();
        }

        // Shutdown power manager
        if (powerManager != null) {
            powerManager.shutdown();
        }

        // Carriers are written once more with their last state; earlier saves run on two
        // database threads and may finish out of order.
        if (systemRegistry != null && systemRegistry.getSystem(CommunicationSystem.SystemType.BASE_STATION)
                instanceof BaseStationSystem baseStationSystem) {
            baseStationSystem.getBaseStationManager().getCarrierManager().saveAll();
        }

        // Save all cached data before disabling
        if (cacheManager != null) {
            // Cached data is written synchronously before dataManager.shutdown, because
            // CacheManager was built on top of DataManager.
            cacheManager.saveAllSync();
        }
        if (dataManager != null) {
            dataManager.shutdown();
        }
        getLogger().info("MineCommunication plugin disabled");
    }

    /**
     * Get the configuration manager
     * @return Configuration manager instance
     */
    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Get the language manager
     * @return Language manager instance
     */
    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    /**
     * Get the data manager
     * @return Data manager instance
     */
    public DataManager getDataManager() {
        return dataManager;
    }

    /**
     * Get the cache manager
     * @return Cache manager instance
     */
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    /**
     * Get the PDC manager
     * @return PDC manager instance
     */
    public PDCManager getPdcManager() {
        return pdcManager;
    }

    /**
     * Get the message storage service
     * @return Message storage service instance
     */
    public MessageStorageService getMessageStorageService() {
        return messageStorageService;
    }

    /**
     * Get the interaction manager
     * @return Interaction manager instance
     */
    public InteractionManager getInteractionManager() {
        return interactionManager;
    }

    /**
     * Get the system registry
     * @return System registry instance
     */
    public SystemRegistry getSystemRegistry() {
        return systemRegistry;
    }

    /**
     * Get the network manager
     * @return Network manager instance
     */
    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    /**
     * Get the security manager
     * @return Security manager instance
     */
    public io.eldevan.mineCommunicationR.core.security.SecurityManager getSecurityManager() {
        return securityManager;
    }

    /**
     * Get the sound manager
     * @return Sound manager instance
     */
    public SoundManager getSoundManager() {
        return soundManager;
    }

    /**
     * Get the particle manager
     * @return Particle manager instance
     */
    public ParticleManager getParticleManager() {
        return particleManager;
    }

    /**
     * Get the effect configuration
     * @return Effect configuration instance
     */
    public EffectConfig getEffectConfig() {
        return effectConfig;
    }

    /**
     * Get the command manager
     * @return Command manager instance
     */
    public CommandManager getCommandManager() {
        return commandManager;
    }

    /**
     * Get the GUI manager
     * @return GUI manager instance
     */
    public GUIManager getGuiManager() {
        return guiManager;
    }

    /**
     * Get the dialog listener
     * @return Dialog listener instance
     */
    public DialogListener getDialogListener() {
        // Null until setDialogListener is called. Nothing in onEnable sets it.
        return dialogListener;
    }

    /**
     * Set the dialog listener
     * @param dialogListener Dialog listener instance
     */
    public void setDialogListener(DialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    /**
     * Get the post office inventory listener
     * @return Post office inventory listener instance
     */
    public PostOfficeInventoryListener getPostOfficeInventoryListener() {
        return postOfficeInventoryListener;
    }

    /**
     * Set the post office inventory listener
     * @param listener Post office inventory listener instance
     */
    public void setPostOfficeInventoryListener(PostOfficeInventoryListener listener) {
        this.postOfficeInventoryListener = listener;
    }

    /**
     * Get the guide manager
     * @return Guide manager instance
     */
    public GuideManager getGuideManager() {
        return guideManager;
    }

    /**
     * Get the admin menu manager
     * @return Admin menu manager instance
     */
    public AdminMenuManager getAdminMenuManager() {
        return adminMenuManager;
    }

    /**
     * Get the device summary display service
     * @return Device summary display service instance
     */
    public DeviceSummaryDisplayService getDeviceSummaryDisplayService() {
        return deviceSummaryDisplayService;
    }

    /**
     * Get the power manager
     * @return Power manager instance
     */
    public PowerManager getPowerManager() {
        return powerManager;
    }

    /**
     * Get the power service
     * @return Power service instance
     */
    public PowerService getPowerService() {
        return powerService;
    }

    /**
     * Get the power station GUI
     * @return Power station GUI instance
     */
    public PowerStationGUI getPowerStationGUI() {
        return powerStationGUI;
    }

    /**
     * Get the mobile phone compass manager
     * @return Mobile phone compass manager instance
     */
    public MobilePhoneCompassManager getMobilePhoneCompassManager() {
        return mobilePhoneCompassManager;
    }

    /**
     * Get the recipe manager
     * @return Recipe manager instance
     */
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /**
     * Set during onEnable. It is null before that, or when the license check stopped startup.
     */
    public DeviceRegistryService getDeviceRegistryService() {
        return deviceRegistryService;
    }

    /**
     * Set near the end of onEnable. It is null before that, or when the license check stopped
     * startup.
     */
    public AdvancementManager getAdvancementManager() {
        return advancementManager;
    }

    /**
     * Get the mobile phone dialog handler through the dialog listener
     * @return Mobile phone dialog handler instance or null if not available
     */
    public MobilePhoneDialogHandler getMobilePhoneDialogHandler() {
        // Returns null whenever no DialogListener has been set.
        if (dialogListener != null) {
            return dialogListener.getMobilePhoneDialogHandler();
        }
        return null;
    }

}
