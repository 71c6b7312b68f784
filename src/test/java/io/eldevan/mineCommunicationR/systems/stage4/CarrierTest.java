/*
 * Tests carriers through the phone's carrier menus, with the database read directly to check saved
 * rows. The first test has the owner rename a carrier, tie station B to it and approve Bob's
 * application. It then makes the carrier public and deletes it, and waits each time until the row
 * in the carriers table matches. The second shows that an owner gets only one carrier, and that a
 * rejected applicant stays unreachable. It also shows that a roaming agreement between two
 * carriers lets a subscriber of one reach the other's station.
 */
package io.eldevan.mineCommunicationR.systems.stage4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.standin.StandInPlayer;

import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** J24: carriers (create, rename, public, delete, subscribe, approve, reject, roaming). */
class CarrierTest extends CellularTestBase {

    /**
     * Opens the phone, then its carrier menu, then the given action button.
     */
    private void carrierMenu(StandInPlayer player, String action) {
        openPhone(player);
        click(player, "mobile_phone/manage_carrier");
        click(player, action);
    }

    /**
     * The column name is put into the SQL text and the id bound as a parameter; returns the first
     * row's value as a string, or null when no carrier has that id.
     */
    private String columnInDb(String column, String id) throws Exception {
        try (var stmt = plugin.getDataManager().getConnection().prepareStatement("SELECT " + column + " FROM carriers WHERE id = ?")) {
            stmt.setString(1, id);
            ResultSet rs = stmt.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Test
    void ownerRenamesApprovesOpensAndDeletesCarrier() throws Exception {
        // createCarrier returns the id of the owner's first carrier.
        String id = createCarrier(alice, "Acme");
        assertTrue(dialogText(alice).contains("Carrier Acme created"), dialogText(alice));
        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme");
        click(alice, "carrier/rename/" + id);
        server.click(alice, "Confirm", Map.of("name", "Acme Net"));
        assertTrue(dialogText(alice).contains("Carrier renamed to Acme Net."), dialogText(alice));

        // Once station B belongs to Acme, Bob is not a subscriber, so the message cannot reach
        // him.
        setStationCarrier(alice, stationB, id);
        sendByPhone(alice, bob, "a");
        assertTrue(messages(alice).contains("The receiver cannot be reached"), messages(alice));

        carrierMenu(bob, "carrier/browse");
        click(bob, "Acme Net");
        click(bob, "carrier/subscribe/" + id);
        assertTrue(dialogText(bob).contains("Application to Acme Net sent, waiting for approval."), dialogText(bob));
        // The owner is told of the application by a message naming the applicant.
        assertTrue(messages(alice).contains("Bob"), messages(alice));
        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme Net");
        click(alice, "carrier/pending/" + id);
        click(alice, "Bob");
        // The approve action's path holds the carrier id and the applicant's UUID.
        click(alice, "carrier/approve/" + id + "/" + bob.getUniqueId());
        assertTrue(messages(bob).contains("Your application to Acme Net was approved."), messages(bob));
        assertTrue(sendByPhone(alice, bob, "b").contains("Message sent to Bob."), dialogText(alice));

        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme Net");
        click(alice, "carrier/toggle_public/" + id);
        assertTrue(dialogText(alice).contains("The carrier is now a Public network."), dialogText(alice));
        // The two database workers may run a save and a later delete in either order, so the
        // test lets the save land first, as the time a player takes between clicks does.
        tickUntil(() -> {
            // String.valueOf turns a missing row's null into "null", so the wait keeps going; a
            // database error also counts as not yet saved.
            try {
                return String.valueOf(columnInDb("data", id)).contains("\"publicNetwork\":true");
            } catch (Exception e) {
                return false;
            }
        });
        // Deletion needs a second Confirm click after the delete button.
        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme Net");
        click(alice, "carrier/delete/" + id);
        click(alice, "Confirm");
        assertTrue(dialogText(alice).contains("Carrier deleted."), dialogText(alice));
        tickUntil(() -> {
            try {
                return columnInDb("name", id) == null;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(null, columnInDb("name", id));
        // After deletion the row is gone, and station B's id (its x=11, z=6 position) maps to no
        // carrier.
        assertEquals(null, carriers().getCarrierByBaseStation("world_11_64_6_base_station"));
    }

    @Test
    void rejectedApplicantIsRefusedAndRoamingPartnerIsLetIn() throws Exception {
        String acme = createCarrier(alice, "Acme");
        createCarrier(alice, "Second");
        // Alice already owns Acme, so a second carrier is refused, and get(0) in createCarrier
        // still finds Acme.
        assertTrue(dialogText(alice).contains("The carrier could not be created."), dialogText(alice));
        setStationCarrier(alice, stationB, acme);
        carrierMenu(bob, "carrier/browse");
        click(bob, "Acme");
        click(bob, "carrier/subscribe/" + acme);
        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme");
        click(alice, "carrier/pending/" + acme);
        click(alice, "Bob");
        click(alice, "carrier/reject/" + acme + "/" + bob.getUniqueId());
        assertTrue(messages(bob).contains("Your application to Acme was rejected."), messages(bob));
        sendByPhone(alice, bob, "a");
        assertTrue(messages(alice).contains("The receiver cannot be reached"), messages(alice));

        // Bob joins his own carrier Beta, which Acme then accepts as a roaming partner.
        String beta = createCarrier(bob, "Beta");
        carrierMenu(bob, "carrier/browse");
        click(bob, "Beta");
        click(bob, "carrier/subscribe/" + beta);
        carrierMenu(bob, "carrier/my_carriers");
        click(bob, "Beta");
        click(bob, "carrier/pending/" + beta);
        click(bob, "Bob");
        click(bob, "carrier/approve/" + beta + "/" + bob.getUniqueId());
        carrierMenu(bob, "carrier/my_carriers");
        click(bob, "Beta");
        click(bob, "carrier/roaming/" + beta);
        click(bob, "carrier/add_roaming/" + beta);
        click(bob, "Acme");
        assertTrue(dialogText(bob).contains("Roaming request sent to Acme."), dialogText(bob));
        carrierMenu(alice, "carrier/my_carriers");
        click(alice, "Acme");
        click(alice, "carrier/roaming/" + acme);
        click(alice, "carrier/pending_roaming/" + acme);
        click(alice, "Beta");
        click(alice, "carrier/approve_roaming/" + acme + "/" + beta);
        assertTrue(dialogText(alice).contains("Roaming with Beta approved."), dialogText(alice));
        // Bob is subscribed to Beta, and Acme accepted Beta for roaming, so Acme's station B now
        // delivers to him.
        assertTrue(sendByPhone(alice, bob, "b").contains("Message sent to Bob."), dialogText(alice) + messages(alice));
    }
}
