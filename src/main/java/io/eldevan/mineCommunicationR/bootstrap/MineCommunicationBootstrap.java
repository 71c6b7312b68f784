/*
 * Registers the plug-in's bundled datapack with the server during Paper's datapack discovery
 * event, after DatapackPreprocessor has rewritten its single-key translate components into plain
 * text in the configured language. If preprocessing throws, the error is logged and no pack is
 * registered.
 */
package io.eldevan.mineCommunicationR.bootstrap;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Bootstrap class for MineCommunication plugin.
 * This handles registering pack with the server.
 */
@SuppressWarnings("UnstableApiUsage")
public class MineCommunicationBootstrap implements PluginBootstrap {

    @Override
    public void bootstrap(@NotNull BootstrapContext context) {

        // Get lifecycle manager and register datapack discovery
        LifecycleEventManager<BootstrapContext> lifecycleManager = context.getLifecycleManager();

        lifecycleManager.registerEventHandler(LifecycleEvents.DATAPACK_DISCOVERY, (handlerEvent) -> {

            try {
                // Process the datapack
                Logger logger = Logger.getLogger("MineCommunication");
                // The data directory is passed so the language comes from the server owner's
                // config.yml, falling back to the bundled one before it exists.
                DatapackPreprocessor preprocessor = new DatapackPreprocessor(logger, context.getDataDirectory());
                // Each call creates a new temporary directory, marked for deletion when the JVM
                // exits.
                URI processedPackUri = preprocessor.process();

                // Register the processed pack
                handlerEvent.registrar().discoverPack(
                    processedPackUri,
                    "minecommunication"
                );
                context.getLogger().info("MineCommunication datapack registered successfully");

            } catch (URISyntaxException | IOException e) {
                // Only I/O and URI failures are caught here.
                context.getLogger().error("Failed to register MineCommunication datapack", e);
            }
        });
    }

}
