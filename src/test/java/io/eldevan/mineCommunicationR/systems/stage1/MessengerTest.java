/*
 * Tests parrot messengers. trainParrotPastOffice sets up Bob's post office and Alice's tamed
 * parrot, starts training from the parrot's menu and ticks long enough for level 1. Each test then
 * works with that parrot: opening its menu with an empty hand, or hitting it with a written book
 * to start a delivery. The tests cover delivery into the office barrel, recall, listing offices
 * from another world, refusing non-owners and busy messengers, and the book dropped when the
 * parrot dies. The last test restarts the plugin and rebuilds the parrot from its saved persistent
 * data.
 */
package io.eldevan.mineCommunicationR.systems.stage1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eldevan.mineCommunicationR.PluginTestBase;
import io.eldevan.mineCommunicationR.core.storage.StorageKeys;
import io.eldevan.standin.StandInItem;
import io.eldevan.standin.StandInMob;
import io.eldevan.standin.StandInPlayer;

import java.util.List;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Container;
import org.bukkit.entity.Parrot;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

/** J15: messenger. */
class MessengerTest extends PluginTestBase {

    /**
     * Set by trainParrotPastOffice, so every test calls that helper before it uses alice or bob.
     */
    private StandInPlayer alice;
    private StandInPlayer bob;

    private static ItemStack letter(String title) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta = (BookMeta) book.getItemMeta();
        meta.title(Component.text(title));
        meta.pages(List.of(Component.text("hi bob")));
        book.setItemMeta(meta);
        return book;
    }

    private void openEntityMenu(StandInPlayer player, Parrot parrot) {
        // The hand is emptied so the interaction opens the messenger menu rather than acting on a
        // held item.
        player.getInventory().setItemInMainHand(null);
        server.fire(new PlayerInteractEntityEvent(player, parrot));
    }

    private void hitWithBook(StandInPlayer player, Parrot parrot, ItemStack book) {
        player.getInventory().setItemInMainHand(book);
        // Hitting the parrot while holding a book is what starts a delivery; the damage event
        // carries the attacker and the held book.
        server.fire(new EntityDamageByEntityEvent(player, parrot));
    }

    /** Bob's post office at x, Alice's tamed parrot trained by walking 55 blocks to her past it. */
    private Parrot trainParrotPastOffice(int officeX) {
        alice = server.addPlayer("Alice", true);
        bob = server.addPlayer("Bob", true);
        alice.teleport(new Location(world, 55.5, 64, 0.5));
        place(bob, "messenger", officeX, 64, 3);
        server.tick(1);
        // The parrot starts at x 0.5 with Alice as owner, while Alice stands 55 blocks away at x
        // 55.5.
        Parrot parrot = world.spawn(new Location(world, 0.5, 65, 0.5), Parrot.class, p -> p.setOwner(alice));
        openEntityMenu(alice, parrot);
        click(alice, "entity/messenger/train");
        // 230 ticks for the training walk. The first test expects the level-up message to have
        // arrived within this time.
        server.tick(230);
        return parrot;
    }

    @Test
    void trainedMessengerDeliversABookToADiscoveredOfficeAndIsRecalled() {
        Parrot parrot = trainParrotPastOffice(60);
        assertEquals("Training started. Walk with your messenger.\nYour messenger reached level 1!", messages(alice));

        openEntityMenu(alice, parrot);
        click(alice, "entity/messenger/known_offices");
        // "1 post offices known" is the exact wording expected, without a singular form.
        assertTrue(dialogText(alice).contains("1 post offices known\n  • Post Office-"), dialogText(alice));
        assertTrue(dialogText(alice).contains("(Bob, "), dialogText(alice));

        hitWithBook(alice, parrot, letter("Note"));
        // Level 1 gives a delivery range of 50 blocks, shown in the confirmation dialog.
        assertTrue(dialogText(alice).contains("Level 1\nDelivery range: 50 blocks"), dialogText(alice));
        click(alice, "Confirm");
        assertTrue(dialogText(alice).startsWith("Delivery Started"), dialogText(alice));
        // Confirming takes the book out of Alice's hand.
        assertEquals(Material.AIR, alice.getInventory().getItemInMainHand().getType());
        server.tick(60);

        assertTrue(messages(alice).contains("Letter delivered to Post Office-"), messages(alice));
        // The delivered book goes into the first slot of the office barrel at 60, 64, 3.
        ItemStack delivered = ((Container) world.getBlockAt(60, 64, 3).getState()).getInventory().getItem(0);
        assertEquals(Material.WRITTEN_BOOK, delivered.getType());
        assertEquals("Note", plain(((BookMeta) delivered.getItemMeta()).title()));

        // The parrot is moved 30 blocks from the office so the recall has distance to cover. After
        // 100 ticks it must be within 3 blocks of the spot above the office.
        parrot.teleport(new Location(world, 30.5, 65, 0.5));
        openEntityMenu(alice, parrot);
        click(alice, "entity/messenger/recall");
        assertTrue(messages(alice).endsWith("Your messenger is returning to the post office."), messages(alice));
        server.tick(100);
        assertTrue(messages(alice).endsWith("Your messenger arrived."), messages(alice));
        assertTrue(parrot.getLocation().distance(new Location(world, 60.5, 65, 3.5)) < 3);

        // Taken to the nether, the messenger still lists the office, with no distance.
        alice.teleport(new Location(server.getWorld("world_nether"), 0.5, 64, 0.5));
        parrot.teleport(new Location(server.getWorld("world_nether"), 1.5, 65, 0.5));
        openEntityMenu(alice, parrot);
        click(alice, "entity/messenger/known_offices");
        // In another world the office is still listed, but its distance is shown as "Unknown".
        assertTrue(dialogText(alice).contains("(Bob, Unknown)"), dialogText(alice));
    }

    @Test
    void onlyTheOwnerSendsAnIdleMessengerAndItsDeathDropsTheBook() {
        Parrot parrot = trainParrotPastOffice(35);
        // The training messages are cleared so the busy check below matches a single line exactly.
        alice.messages().clear();

        // Bob is not the owner, so his book is refused.
        hitWithBook(bob, parrot, letter("Stolen"));
        assertEquals("This is not your messenger.", messages(bob));

        hitWithBook(alice, parrot, letter("Secret"));
        click(alice, "Confirm");
        // Ten ticks into the first delivery the parrot is still busy, so the second book is
        // refused.
        server.tick(10);
        hitWithBook(alice, parrot, letter("Second"));
        assertEquals("This messenger is busy.", messages(alice));

        ((StandInMob) parrot).killer = bob;
        // The death event is fired by hand, with the killer already set to Bob, and then the
        // parrot is removed.
        server.fire(new EntityDeathEvent(parrot));
        parrot.remove();

        assertTrue(messages(alice).contains("Your messenger was intercepted!"), messages(alice));
        StandInItem dropped = server.entities().stream().filter(e -> e instanceof StandInItem)
                .map(e -> (StandInItem) e).findFirst().orElseThrow();
        // The dropped item is the book being carried, "Secret", not a later one.
        assertEquals("Secret", plain(((BookMeta) dropped.getItemStack().getItemMeta()).title()));
        assertTrue(dropped.getLocation().distance(parrot.getLocation()) < 1);
        server.tick(60);
        // After 60 ticks the office barrel is still empty, because the intercepted letter never
        // arrives.
        assertNull(((Container) world.getBlockAt(35, 64, 3).getState()).getInventory().getItem(0));
    }

    @Test
    void afterARestartTheKnownOfficeIsStillOfferedForDelivery() {
        Parrot trained = trainParrotPastOffice(60);
        StorageKeys keys = plugin.getPdcManager().getKeys();
        // Level and known offices are read from the parrot's persistent data before the restart,
        // so they can be written onto a new parrot afterwards.
        int level = trained.getPersistentDataContainer().get(keys.messengerLevel(), PersistentDataType.INTEGER);
        String known = trained.getPersistentDataContainer().get(keys.messengerKnownPostOffices(), PersistentDataType.STRING);

        restart();
        alice = server.addPlayer("Alice", true);
        alice.teleport(new Location(world, 55.5, 64, 0.5));
        // A real server keeps the messenger with its data; the stand-in keeps no entities.
        Parrot parrot = world.spawn(new Location(world, 54.5, 65, 0.5), Parrot.class, p -> {
            p.setOwner(alice);
            // Writing both keys back makes the new parrot carry the same data a kept entity would.
            p.getPersistentDataContainer().set(keys.messengerLevel(), PersistentDataType.INTEGER, level);
            p.getPersistentDataContainer().set(keys.messengerKnownPostOffices(), PersistentDataType.STRING, known);
        });

        hitWithBook(alice, parrot, letter("Note"));
        // The office at 60, 64, 3 is about 6 blocks from the new parrot, well within the 50-block
        // range, so it is offered as in reach.
        assertTrue(dialogText(alice).contains("1 post offices in reach"), dialogText(alice));
    }
}
