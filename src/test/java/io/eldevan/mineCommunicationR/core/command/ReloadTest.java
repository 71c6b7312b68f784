/*
 * Tests that a reload re-reads config.yml from the plug-in's data folder, and that the console
 * command re-reads recipes.yml as well. Each test rewrites the files on disk first, then triggers
 * the reload and checks the live config and the registered recipes. The admin menu's reload button
 * is exercised too. A config with broken YAML must be reported as a failed reload and must keep
 * the values loaded before it.
 */
package io.eldevan.mineCommunicationR.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.standin.StandInPlayer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.NamespacedKey;
import org.junit.jupiter.api.Test;

/** J4: reload. */
class ReloadTest extends PluginTestBase {

    @Test
    void reloadCommandReadsConfigAndRecipesAgain() throws Exception {
        Path folder = plugin.getDataFolder().toPath();
        // The config is replaced by a minimal one that sets beacon min_height to 3, a value read
        // back after the reload.
        Files.writeString(folder.resolve("config.yml"), "language: en_US\nsystems:\n  beacon:\n    min_height: 3\n");
        Path recipes = folder.resolve("recipes.yml");
        // Only the first "enabled: true" is flipped. The later assertions show that this is the
        // messenger recipe, while the beacon recipe stays on.
        Files.writeString(recipes, Files.readString(recipes).replaceFirst("enabled: true", "enabled: false"));
        // Before the reload the messenger recipe is still registered, so the file edit alone
        // changes nothing.
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "recipe_messenger")));

        server.dispatchCommand(server.console(), "minecomm reload");

        assertEquals("Configuration, language and recipes reloaded.", server.console().messages().getLast());
        // The integer 3 in the YAML is read as a double, so it compares as 3.0.
        assertEquals(3.0, plugin.getConfigManager().getConfig().getDouble("systems.beacon.min_height"));
        assertNull(server.getRecipe(new NamespacedKey(plugin, "recipe_messenger")));
        assertNotNull(server.getRecipe(new NamespacedKey(plugin, "recipe_beacon")));
    }

    @Test
    void adminMenuReloadsTheConfigAndABrokenFileIsReported() throws Exception {
        StandInPlayer admin = server.addPlayer("Admin", true);
        Path config = plugin.getDataFolder().toPath().resolve("config.yml");
        Files.writeString(config, "language: en_US\nsystems:\n  beacon:\n    min_height: 4\n");
        command(admin, "minecomm menu");
        click(admin, "menu/reload");
        // The menu's reload dialog names configuration and language only, while the command's
        // message also names recipes.
        assertEquals("Reloaded\nConfiguration and language reloaded.\ngui.ok", dialogText(admin));
        assertEquals(4.0, plugin.getConfigManager().getConfig().getDouble("systems.beacon.min_height"));

        // The flow sequence is never closed, so the YAML cannot be parsed.
        Files.writeString(config, "language: [en_US\n");
        command(admin, "minecomm reload");
        assertTrue(plain(admin.messages().getLast()).startsWith("Reload failed: "), messages(admin));
        // The value is still 4.0, so the failed reload kept the config that was loaded before it.
        assertEquals(4.0, plugin.getConfigManager().getConfig().getDouble("systems.beacon.min_height"));
    }
}
