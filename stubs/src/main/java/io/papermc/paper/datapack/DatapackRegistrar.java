// Stand-in for the Paper server API: adds data packs; their advancements become the server's advancements.
package io.papermc.paper.datapack;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import io.eldevan.standin.StandInServer;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.advancement.Advancement;

public class DatapackRegistrar {
    /** Reads data/<namespace>/advancement/**.json of the pack folder and registers each advancement (criteria, title). */
    public void discoverPack(URI uri, String id) throws IOException {
        Path data = Path.of(uri).resolve("data");
        if (!Files.isDirectory(data)) {
            throw new IOException("Pack " + id + " has no data folder: " + uri);
        }
        List<Path> namespaces;
        try (Stream<Path> list = Files.list(data)) {
            namespaces = list.filter(Files::isDirectory).sorted().toList();
        }
        for (Path namespace : namespaces) {
            Path folder = namespace.resolve("advancement");
            if (!Files.isDirectory(folder)) {
                continue;
            }
            List<Path> files;
            try (Stream<Path> walk = Files.walk(folder)) {
                files = walk.filter(p -> p.toString().endsWith(".json")).sorted().toList();
            }
            for (Path file : files) {
                String path = folder.relativize(file).toString().replace('\\', '/');
                NamespacedKey key = new NamespacedKey(namespace.getFileName().toString(), path.substring(0, path.length() - 5));
                try {
                    JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    StandInServer.instance.registerAdvancement(read(key, json));
                    List<String> tick = new ArrayList<>();
                    if (json.has("criteria")) {
                        json.getAsJsonObject("criteria").entrySet().forEach(c -> {
                            JsonElement trigger = c.getValue().getAsJsonObject().get("trigger");
                            if (trigger != null && trigger.getAsString().replace("minecraft:", "").equals("tick")) {
                                tick.add(c.getKey());
                            }
                        });
                    }
                    if (!tick.isEmpty()) {
                        StandInServer.instance.tickCriteria.put(key, tick);
                    }
                } catch (JsonParseException | IllegalStateException e) {
                    Logger.getLogger("Server").warning("Couldn't parse advancement " + key + " in pack " + id + ": " + e.getMessage());
                }
            }
        }
    }

    private static Advancement read(NamespacedKey key, JsonObject json) {
        List<String> criteria = json.has("criteria") ? new ArrayList<>(json.getAsJsonObject("criteria").keySet()) : List.of();
        Component title = null;
        JsonObject display = json.has("display") ? json.getAsJsonObject("display") : null;
        if (display != null && display.has("title")) {
            JsonElement titleJson = display.get("title");
            title = GsonComponentSerializer.gson().deserializeFromTree(titleJson);
        }
        return new Advancement(key, criteria, title);
    }
}
