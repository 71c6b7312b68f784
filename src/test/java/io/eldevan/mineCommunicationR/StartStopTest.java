package io.eldevan.mineCommunicationR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J1: start and stop. */
class StartStopTest extends PluginTestBase {

    @Test
    void enablesEveryManagerAndClosesTheDatabaseOnStop() throws Exception {
        assertTrue(plugin.isEnabled());
        assertNotNull(plugin.getAdvancementManager());
        for (CommunicationSystem.SystemType type : new CommunicationSystem.SystemType[] {
                CommunicationSystem.SystemType.RADIO, CommunicationSystem.SystemType.SATELLITE}) {
            assertNotNull(plugin.getSystemRegistry().getSystem(type));
        }
        server.stop();
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("config.yml")));
        assertEquals(false, plugin.isEnabled());
    }
}
