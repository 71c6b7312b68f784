/*
 * Tests quantum nodes shared by players Alice and Bob. Each test starts from two nodes that setup
 * has already entangled. It then uses the node menus for status, encrypted sending, viewing,
 * maintenance and disconnecting, or it lets the link decay. menu right-clicks a node block and
 * presses a dialog button, while manager reaches the quantum manager directly to force a health
 * value. Establishing the link, delivering messages and some dialogs only finish after ticks, so
 * the code waits with tickUntil before it asserts.
 */
package io.eldevan.mineCommunicationR.systems.stage4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumManager;
import io.eldevan.mineCommunicationR.systems.stage4.quantum.QuantumSystem;
import io.eldevan.standin.StandInPlayer;

import java.sql.ResultSet;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J27: quantum (entangle, status, maintain, send encrypted, list decrypted, disconnect, decay). */
class QuantumTest extends PluginTestBase {

    /**
     * These are the ids that the menus and the messages table use for the nodes placed at (30, 64,
     * 0) and (40, 64, 0).
     */
    private static final String NODE_A = "world_30_64_0_quantum";
    private static final String NODE_B = "world_40_64_0_quantum";
    private StandInPlayer alice;
    private StandInPlayer bob;
    private Block nodeA;
    private Block nodeB;

    @BeforeEach
    void entangle() throws Exception {
        alice = server.addPlayer("Alice", true);
        bob = server.addPlayer("Bob", true);
        nodeA = place(alice, "quantum", 30, 64, 0);
        nodeB = place(bob, "quantum", 40, 64, 0);
        server.tick(1);
        menu(alice, nodeA, "device/quantum/establish");
        server.click(alice, "Confirm", Map.of("target", NODE_B));
        // Entanglement completes on later ticks, so setup waits for the confirmation message
        // instead of asserting at once.
        tickUntil(() -> messages(alice).contains("Entanglement established."));
    }

    private void menu(StandInPlayer player, Block node, String action) {
        // Each menu opening first selects hotbar slot 8. It then fires a main-hand right-click on
        // the block with a null item and presses the named button in the dialog that opens.
        player.getInventory().setHeldItemSlot(8);
        server.fire(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, null, node, EquipmentSlot.HAND));
        click(player, action);
    }

    private QuantumManager manager() {
        // Casts the registry's QUANTUM entry to QuantumSystem; any other type there throws
        // ClassCastException.
        return ((QuantumSystem) plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.QUANTUM)).getQuantumManager();
    }

    @Test
    void entangledNodesCarryEncryptedMessagesAndAreMaintainedAndDisconnected() throws Exception {
        assertTrue(messages(alice).contains("Entanglement established."), messages(alice));
        menu(alice, nodeA, "device/quantum/status");
        assertTrue(dialogText(alice).contains(NODE_B + " [100.0%]"), dialogText(alice));

        menu(alice, nodeA, "device/quantum/send");
        server.click(alice, "Confirm", Map.of("target", NODE_B));
        server.click(alice, "Confirm", Map.of("content", "secret plan"));
        tickUntil(() -> messages(bob).contains("You received a quantum message."));
        assertTrue(messages(bob).contains("You received a quantum message."), messages(bob));
        // Reads the stored row straight from the database. The saved content must not contain the
        // plain text, yet Bob's view below still shows "secret plan", so the message is stored
        // encrypted and decrypted for display.
        try (ResultSet rs = plugin.getDataManager().getConnection().createStatement()
                .executeQuery("SELECT content FROM messages WHERE receiver_device_id = '" + NODE_B + "'")) {
            assertTrue(rs.next());
            assertFalse(rs.getString(1).contains("secret"), rs.getString(1));
        }
        menu(bob, nodeB, "device/quantum/view_messages");
        tickUntil(() -> bob.shownDialog != null);
        assertTrue(dialogText(bob).contains(": secret plan"), dialogText(bob));

        // Worked numbers: health is forced to 50.0, one maintenance run uses an ender pearl and a
        // diamond, and status then reads 75.0%, a gain of 25 points.
        manager().setEntanglementHealth(NODE_A, NODE_B, 50.0);
        alice.getInventory().addItem(new ItemStack(Material.ENDER_PEARL), new ItemStack(Material.DIAMOND));
        menu(alice, nodeA, "device/quantum/maintain");
        server.click(alice, "Confirm", Map.of("target", NODE_B));
        menu(alice, nodeA, "device/quantum/status");
        assertTrue(dialogText(alice).contains(NODE_B + " [75.0%]"), dialogText(alice));
        // The diamond must be used up by maintenance; whether the ender pearl is removed is not
        // checked.
        assertFalse(java.util.Arrays.stream(alice.getInventory().getContents())
                .anyMatch(i -> i != null && i.getType() == Material.DIAMOND));

        menu(alice, nodeA, "device/quantum/disconnect");
        server.click(alice, "Confirm", Map.of("target", NODE_B));
        assertTrue(dialogText(alice).contains("Entanglement disconnected."), dialogText(alice));
        menu(alice, nodeA, "device/quantum/send");
        assertTrue(dialogText(alice).contains("Entangle this node before sending."), dialogText(alice));
    }

    @Test
    void unmaintainedEntanglementDecaysAndStopsSending() throws Exception {
        // Health crossing the warning threshold warns once, not on every tick below it.
        manager().setEntanglementHealth(NODE_A, NODE_B, 20.0005);
        // The count is taken after five ticks, so the warning must both arrive within them and not
        // repeat.
        server.tick(5);
        assertEquals(1, alice.messages().stream().filter(m -> plain(m).contains("health is low")).count(), messages(alice));
        // A value just above zero runs out within a few ticks, and then both players of the pair
        // are told the link decohered.
        manager().setEntanglementHealth(NODE_A, NODE_B, 0.0005);
        tickUntil(() -> messages(alice).contains("The entanglement has decohered."));
        assertTrue(messages(alice).contains("The entanglement has decohered."), messages(alice));
        assertTrue(messages(bob).contains("The entanglement has decohered."), messages(bob));
        menu(alice, nodeA, "device/quantum/send");
        assertTrue(dialogText(alice).contains("Entangle this node before sending."), dialogText(alice));
    }
}
