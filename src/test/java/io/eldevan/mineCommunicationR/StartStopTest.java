/*
 * Starts the plugin, checks its startup lines caught from the plugin's logger, then places a radio
 * and waits until its device row is in the database. The row's data is then cleared by hand, so
 * after stop, opening the database file again on a new connection shows whether the stop wrote the
 * cached device data back, with the radio type and its placer's UUID.
 */
package io.eldevan.mineCommunicationR;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.core.license.LicenseVerifier;
import io.eldevan.standin.StandInPlayer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J1: start and stop. */
class StartStopTest extends PluginTestBase {

    private static final Logger PLUGIN_LOGGER = Logger.getLogger("MineCommunicationR");
    /**
     * A list that any thread may append to, because log records can be published away from the
     * test thread.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Keeps only the raw message text, without level or parameters, so the checks below match the
     * exact logged strings.
     */
    private static final Handler CAPTURE = new Handler() {
        @Override
        public void publish(LogRecord record) {
            LOG.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /**
     * Runs before the first startServer, so the lines logged while the plugin starts are already
     * caught.
     */
    @BeforeAll
    static void capturePluginLog() {
        PLUGIN_LOGGER.addHandler(CAPTURE);
    }

    /**
     * Detached so later test classes do not keep filling LOG through the shared static logger.
     */
    @AfterAll
    static void releasePluginLog() {
        PLUGIN_LOGGER.removeHandler(CAPTURE);
    }

    @Test
    void startsPastTheLicenceCheckAndStopSavesTheCacheAndClosesTheDatabase() throws Exception {
        assertEquals(LicenseVerifier.Result.SKIP, LicenseVerifier.verify(PLUGIN_LOGGER));
        assertTrue(plugin.isEnabled());
        // LOG.toString() is the failure message, showing every line caught so far.
        assertTrue(LOG.contains("Registered 11 communication systems"), LOG.toString());
        assertTrue(LOG.contains("MineCommunication plugin enabled"), LOG.toString());

        StandInPlayer alice = server.addPlayer("Alice", true);
        // The device id is the world name, the coordinates and the type joined by underscores.
        String id = place(alice, "radio", 2, 64, 2).getWorld().getName() + "_2_64_2_radio";
        server.tick(1);
        Connection live = plugin.getDataManager().getConnection();
        // Waits at most 100 × 20 ms = 2 s for the row to be written; if it never appears, the
        // update below changes 0 rows and fails.
        for (int i = 0; i < 100 && dataOf(live, id) == null; i++) {
            Thread.sleep(20);
        }
        // The row loses its data; only the save on stop can write the cached data back.
        try (PreparedStatement stmt = live.prepareStatement("UPDATE devices SET data = NULL WHERE id = ?")) {
            stmt.setString(1, id);
            // Exactly one changed row proves the row existed before its data was cleared.
            assertEquals(1, stmt.executeUpdate());
        }

        server.stop();
        assertFalse(plugin.isEnabled());
        // Stop closes the same connection object used above.
        assertTrue(live.isClosed());
        // Opens the database file with the same mode options, so the check reads what reached the
        // disk.
        String url = "jdbc:h2:" + plugin.getDataFolder().toPath().resolve("database").toAbsolutePath()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE";
        try (Connection reopened = DriverManager.getConnection(url)) {
            String data = dataOf(reopened, id);
            assertTrue(data != null && data.contains("\"type\":\"radio\"")
                    && data.contains(alice.getUniqueId().toString()), String.valueOf(data));
        }
    }

    /**
     * Gives null both when there is no row and when data is SQL NULL, so the wait above ends only
     * once data is filled.
     */
    private static String dataOf(Connection connection, String id) throws Exception {
        try (PreparedStatement stmt = connection.prepareStatement("SELECT data FROM devices WHERE id = ?")) {
            stmt.setString(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
