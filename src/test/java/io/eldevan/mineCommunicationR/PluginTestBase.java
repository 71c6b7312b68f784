package io.eldevan.mineCommunicationR;

import io.eldevan.standin.StandInPlayer;
import io.eldevan.standin.StandInServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in on the stand-in server the way the start command does (bootstrapper, onEnable,
 * commands), with its H2 database in a temporary data folder, and stops it after each test.
 */
public abstract class PluginTestBase {

    @TempDir
    protected Path serverDir;
    protected StandInServer server;
    protected MineCommunicationR plugin;
    protected World world;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(Path.of("target/classes"), serverDir);
        plugin = (MineCommunicationR) server.plugin();
        world = Bukkit.getWorld("world");
        server.tick(1);
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Stops the plug-in and starts it again on the same server folder, as a server restart does. */
    protected void restart() {
        server.stop();
        startServer();
    }

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Every chat message the player got, one per line. */
    protected static String messages(StandInPlayer player) {
        return player.messages().stream().map(PluginTestBase::plain).collect(Collectors.joining("\n"));
    }

    /** The shown dialog's title, body lines and button labels, one per line ("" when none is shown). */
    protected static String dialogText(StandInPlayer player) {
        var dialog = player.shownDialog;
        if (dialog == null) {
            return "";
        }
        return Stream.concat(Stream.concat(Stream.of(dialog.base().title()),
                        dialog.base().body().stream().map(b -> b.contents())),
                dialog.type().buttons().stream().map(b -> b.label()))
                .map(PluginTestBase::plain).collect(Collectors.joining("\n"));
    }

    /** Runs a command line as the player, as typed in chat without the slash. */
    protected void command(StandInPlayer player, String line) {
        server.dispatchCommand(player, line);
    }

    /** Gives the device item through /minecomm give and places it at x, y, z as the player. */
    protected Block place(StandInPlayer player, String type, int x, int y, int z) {
        server.dispatchCommand(server.console(), "minecomm give " + player.getName() + " " + type);
        ItemStack item = player.getInventory().getItemInMainHand();
        Block block = world.getBlockAt(x, y, z);
        block.setType(item.getType());
        server.fire(new BlockPlaceEvent(block, item, player));
        // The server uses up the placed item, so the next given item lands in the empty hand.
        item.setAmount(item.getAmount() - 1);
        return block;
    }

    /** Runs ticks (waiting for the plug-in's database threads between them) until done holds, at most 5 s. */
    protected void tickUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            server.tick(1);
            Thread.sleep(10);
        }
    }

    protected void click(StandInPlayer player, String buttonLabelOrKey) {
        server.click(player, buttonLabelOrKey, Map.of());
    }

    /** Right-clicks the block with an empty main hand (opens a device's menu). */
    protected void openMenu(StandInPlayer player, Block block) {
        player.getInventory().setItemInMainHand(null);
        server.fire(new org.bukkit.event.player.PlayerInteractEvent(player,
                org.bukkit.event.block.Action.RIGHT_CLICK_BLOCK, null, block, org.bukkit.inventory.EquipmentSlot.HAND));
    }

    /** Plain text of the messages stored in the database for the receiving device id (world_x_y_z_type). */
    protected java.util.List<String> storedMessages(String receiverDeviceId) {
        java.util.List<String> contents = new java.util.ArrayList<>();
        try (var stmt = plugin.getDataManager().getConnection()
                .prepareStatement("SELECT content FROM messages WHERE receiver_device_id = ? ORDER BY id")) {
            stmt.setString(1, receiverDeviceId);
            try (var rs = stmt.executeQuery()) {
                while (rs.next()) {
                    contents.add(plain(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage()
                            .deserialize(rs.getString(1))));
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
        return contents;
    }

    /** Powers the device: a wire south of it to a thermal station (placed by the player) holding the given power. */
    protected void power(StandInPlayer player, Block device, double stored) {
        Block wire = device.getRelative(0, 0, 1);
        wire.setType(Material.REDSTONE_WIRE);
        Block station = place(player, "power_thermal", wire.getX(), wire.getY(), wire.getZ() + 1);
        server.tick(1);
        plugin.getPowerManager().getStationAt(station.getLocation()).setStoredPower(stored);
    }
}
