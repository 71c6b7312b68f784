package io.eldevan.mineCommunicationR.bootstrap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.Yaml;

/**
 * Datapack preprocessor that replaces translatable components with text components.
 */
public class DatapackPreprocessor {

    private final Logger logger;
    /**
     * The plug-in's data folder, whose config.yml is the one the server owner edits.
     */
    private final Path dataDirectory;
    /**
     * Maps dotted keys to text and is filled by flattenYaml. It stays empty when no language file
     * is found, and then no translate component is replaced.
     */
    private final Map<String, String> translations = new HashMap<>();
    /**
     * Pretty printing only changes the layout of rewritten JSON files, not their content.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public DatapackPreprocessor(Logger logger, Path dataDirectory) {
        this.logger = logger;
        this.dataDirectory = dataDirectory;
    }

    /**
     * Processes the datapack and returns a URI to the processed version.
     *
     * @return URI to the processed datapack
     * @throws IOException if processing fails
     * @throws URISyntaxException if URI creation fails
     */
    public URI process() throws IOException, URISyntaxException {
        // Load translations
        loadTranslations();

        // Create temporary directory for processed datapack
        Path tempDir = Files.createTempDirectory("minecommunication_pack");
        tempDir.toFile().deleteOnExit();

        // Copy and process the datapack
        copyAndProcessPack(tempDir);

        logger.info("Datapack preprocessed to: " + tempDir);
        // The returned URI points at the temporary copy, not at the bundled pack.
        return tempDir.toUri();
    }

    /**
     * Loads translations from the configured language file.
     */
    private void loadTranslations() throws IOException {
        // Get configured language from config.yml
        String language = getConfiguredLanguage();

        // Load the language file
        URL langUrl = getClass().getResource("/lang/" + language + ".yml");
        // The lookup order is the configured language, then en_US, then no translations at all.
        if (langUrl == null) {
            logger.warning("Language file not found: /lang/" + language + ".yml, falling back to en_US");
            langUrl = getClass().getResource("/lang/en_US.yml");
        }

        if (langUrl == null) {
            logger.warning("Fallback language file not found: /lang/en_US.yml");
            return;
        }

        try (InputStream is = langUrl.openStream();
             InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

            Yaml yaml = new Yaml();
            @SuppressWarnings("unchecked")
            Map<String, Object> data = yaml.load(reader);

            // Flatten the YAML into translation.key format
            flattenYaml("", data);
        }

        logger.info("Loaded " + translations.size() + " translations for language: " + language);
    }

    /**
     * Gets the configured language from config.yml.
     */
    private String getConfiguredLanguage() throws IOException {
        // The data folder's config.yml is read, or the bundled one before the plug-in has first
        // saved it. A missing file, a missing key or a non-string language value yields en_US.
        Path configFile = dataDirectory.resolve("config.yml");
        URL configUrl = Files.exists(configFile) ? configFile.toUri().toURL() : getClass().getResource("/config.yml");
        if (configUrl == null) {
            return "en_US"; // Default fallback
        }

        try (InputStream is = configUrl.openStream();
             InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {

            Yaml yaml = new Yaml();
            @SuppressWarnings("unchecked")
            Map<String, Object> config = yaml.load(reader);

            // An empty file loads as null.
            Object language = config != null ? config.get("language") : null;
            if (language instanceof String) {
                return (String) language;
            }
        } catch (IOException e) {
            logger.warning("Failed to read config.yml: " + e.getMessage());
        }

        return "en_US"; // Default fallback
    }

    /**
     * Flattens YAML nested structure into translation.key format.
     */
    @SuppressWarnings("unchecked")
    private void flattenYaml(String prefix, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // For example, {menu: {title: "Phone"}} becomes the key "menu.title" mapped to
            // "Phone". Numbers, lists and other non-string leaves are skipped.
            String key = prefix.isEmpty() ? entry.getKey() : prefix + "." + entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map) {
                flattenYaml(key, (Map<String, Object>) value);
            } else if (value instanceof String) {
                translations.put(key, (String) value);
            }
        }
    }

    /**
     * Copies the datapack and processes JSON files to replace translatable components.
     */
    private void copyAndProcessPack(Path targetDir) throws IOException, URISyntaxException {
        // Get the pack resource
        URL packUrl = getClass().getResource("/pack");
        if (packUrl == null) {
            throw new IOException("Pack resource not found");
        }

        URI packUri = packUrl.toURI();
        Path packPath;

        // A pack inside a jar cannot be opened through Paths.get, so a zip file system is mounted
        // for it instead.
        if (packUri.getScheme().equals("jar")) {
            // Running from JAR - need to create a filesystem to access it
            processJarPack(packUri, targetDir);
        } else {
            // Running from filesystem
            packPath = Paths.get(packUri);
            processFilePack(packPath, targetDir);
        }
    }

    /**
     * Processes pack files from within a JAR.
     */
    private void processJarPack(URI jarUri, Path targetDir) throws IOException {
        // Create a FileSystem for the JAR
        String jarPath = jarUri.toString();
        // For example, "jar:file:/p/x.jar!/pack" gives jarFile "file:/p/x.jar" and packPath
        // "pack". The +2 skips the "!/".
        int separator = jarPath.indexOf("!");
        String jarFile = jarPath.substring(4, separator); // Remove "jar:" prefix
        String packPath = jarPath.substring(separator + 2); // Get path after "!/"

        // The jar file system closes when this block ends, after all copying has finished.
        try (FileSystem fs = FileSystems.newFileSystem(URI.create("jar:" + jarFile), Map.of())) {
            Path packRoot = fs.getPath(packPath);
            copyAndProcessDirectory(packRoot, targetDir);
        }
    }

    /**
     * Processes pack files from the filesystem.
     */
    private void processFilePack(Path packRoot, Path targetDir) throws IOException {
        copyAndProcessDirectory(packRoot, targetDir);
    }

    /**
     * Recursively copies directory and processes JSON files.
     */
    private void copyAndProcessDirectory(Path source, Path target) throws IOException {
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Converting to a string before resolving lets a zip-file-system path map onto the
                // default file system. Resolving a Path from another provider throws.
                Path targetPath = target.resolve(source.relativize(dir).toString());
                Files.createDirectories(targetPath);
                targetPath.toFile().deleteOnExit();
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Path targetPath = target.resolve(source.relativize(file).toString());
                String fileName = file.getFileName().toString();

                // Only names ending in ".json" are parsed. Every other file is copied unchanged.
                if (fileName.endsWith(".json")) {
                    processJsonFile(file, targetPath);
                } else {
                    // Copy non-JSON files as-is
                    Files.copy(file, targetPath, StandardCopyOption.REPLACE_EXISTING);
                }
                targetPath.toFile().deleteOnExit();

                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Processes a JSON file, replacing translatable components with text.
     */
    private void processJsonFile(Path source, Path target) throws IOException {
        String content = Files.readString(source, StandardCharsets.UTF_8);

        try {
            // Unparseable JSON is copied unchanged instead of failing the whole pack. Rewritten
            // files lose their original formatting.
            JsonElement element = JsonParser.parseString(content);
            JsonElement processed = processJsonElement(element);

            String result = gson.toJson(processed);
            Files.writeString(target, result, StandardCharsets.UTF_8);

        } catch (JsonSyntaxException e) {
            // If JSON parsing fails, copy as-is
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Recursively processes a JSON element, replacing translatable components.
     */
    private JsonElement processJsonElement(JsonElement element) {
        // Primitives and JSON null are returned unchanged.
        if (element.isJsonObject()) {
            return processJsonObject(element.getAsJsonObject());
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            JsonArray result = new JsonArray();
            for (JsonElement item : array) {
                result.add(processJsonElement(item));
            }
            return result;
        }

        return element;
    }

    /**
     * Processes a JSON object, replacing translatable components with text.
     */
    private JsonObject processJsonObject(JsonObject obj) {
        // Check if this is a translatable component
        if (obj.has("translate") && obj.size() == 1) {
            // Only an object whose sole key is "translate" is replaced. For example,
            // {"translate":"a.b"} with a.b mapped to "Hi" becomes {"text":"Hi"}. An object with
            // extra keys, or one whose key has no translation, is kept and only its children are
            // processed.
            String key = obj.get("translate").getAsString();
            String translation = translations.get(key);

            if (translation != null) {
                JsonObject result = new JsonObject();
                result.addProperty("text", translation);
                return result;
            }
        }

        // Process all properties recursively
        JsonObject result = new JsonObject();
        // This builds a new object instead of editing obj, keeping the original key order.
        for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
            result.add(entry.getKey(), processJsonElement(entry.getValue()));
        }

        return result;
    }
}
