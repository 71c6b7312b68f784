package io.eldevan.mineCommunicationR;

import io.eldevan.standin.StandInPlayer;
import io.eldevan.standin.StandInServer;

import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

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

    protected static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** Every chat message the player got, one per line. */
    protected static String messages(StandInPlayer player) {
        return player.messages().stream().map(PluginTestBase::plain).collect(Collectors.joining("\n"));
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
        return block;
    }

    protected void click(StandInPlayer player, String buttonLabelOrKey) {
        server.click(player, buttonLabelOrKey, Map.of());
    }
}
