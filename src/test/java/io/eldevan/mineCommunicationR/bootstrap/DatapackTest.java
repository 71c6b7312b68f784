/*
 * Checks that the pack's advancements are registered with titles already turned into plain text
 * from the language files, not left as translation keys. It also checks that setting another
 * language in the data folder's config.yml and restarting gives the pack that language's titles.
 */
package io.eldevan.mineCommunicationR.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import io.eldevan.mineCommunicationR.PluginTestBase;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.TranslatableComponent;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;
import org.junit.jupiter.api.Test;

/** J2: datapack. */
class DatapackTest extends PluginTestBase {

    @Test
    void packAdvancementsAreRegisteredWithTranslatedTitles() {
        // 44 advancement files in resources/pack.
        assertEquals(44, server.advancements().size());
        // Each title must exist, must not be a translatable component and must not be blank; the
        // advancement key is the failure message.
        for (Advancement advancement : server.advancements()) {
            assertNotNull(advancement.title(), advancement.getKey().toString());
            assertFalse(advancement.title() instanceof TranslatableComponent, advancement.getKey().toString());
            assertFalse(plain(advancement.title()).isBlank(), advancement.getKey().toString());
        }
        Advancement beacon = server.getAdvancement(new NamespacedKey("minecommunication", "stage2/build_beacon"));
        assertEquals("Signal Fire", plain(beacon.title()));
        assertEquals(List.of("granted"), beacon.getCriteria());
    }

    @Test
    void theLanguageSetInTheDataFolderConfigTitlesThePack() throws IOException {
        // lang/test_XX.yml is in the test resources.
        Path config = serverDir.resolve("plugins/MineCommunicationR/config.yml");
        // Works only if the written config holds exactly "language: en_US"; otherwise nothing
        // changes and the English title stays.
        Files.writeString(config, Files.readString(config).replace("language: en_US", "language: test_XX"));
        // The titles are read at start, so the new setting takes effect only after a restart.
        restart();

        Advancement beacon = server.getAdvancement(new NamespacedKey("minecommunication", "stage2/build_beacon"));
        assertEquals("Test Signal", plain(beacon.title()));
    }
}
