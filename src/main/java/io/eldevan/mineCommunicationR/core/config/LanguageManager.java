package io.eldevan.mineCommunicationR.core.config;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;

/**
 * Serves the messages of the bundled lang/&lt;language&gt;.yml, where language is the "language"
 * setting (en_US by default). Nested keys are flattened to dotted keys, as DatapackPreprocessor
 * does. {0}, {1}, {2} in a message are replaced by the arguments.
 */
public class LanguageManager {

    private static final String DEFAULT_LANGUAGE = "en_US";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})}");

    private final MineCommunicationR plugin;
    /**
     * Replaced as a whole on reload, so threads reading messages never see a half-filled map.
     */
    private volatile Map<String, String> messages;

    public LanguageManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        reloadLanguage();
    }

    /**
     * en_US is loaded first and the configured language over it, so a key the configured file
     * lacks, or a missing file, falls back to en_US.
     */
    public void reloadLanguage() {
        String language = plugin.getConfigManager().getConfig().getString("language", DEFAULT_LANGUAGE);
        Map<String, String> loaded = new HashMap<>();
        load(DEFAULT_LANGUAGE, loaded);
        if (!DEFAULT_LANGUAGE.equals(language) && !load(language, loaded)) {
            plugin.getLogger().warning("Language file not found: lang/" + language + ".yml, falling back to " + DEFAULT_LANGUAGE);
        }
        messages = loaded;
    }

    /**
     * A key with no message gives "Missing message: " and the key, never null.
     */
    public String getString(String key) {
        return getString(key, new String[0]);
    }

    /**
     * Replaces {0}, {1}, ... with the arguments in order. A null argument is written as "null". A
     * placeholder with no argument is left out, so "{0} blocks" also reads right after a number.
     */
    public String getString(String key, String... args) {
        String message = messages.get(key);
        if (message == null) {
            return "Missing message: " + key;
        }
        String[] values = args != null ? args : new String[0];
        return PLACEHOLDER.matcher(message).replaceAll(match -> {
            int index = Integer.parseInt(match.group(1));
            if (index < values.length) {
                return Matcher.quoteReplacement(String.valueOf(values[index]));
            }
            return match.group(1).length() == 1 ? "" : Matcher.quoteReplacement(match.group());
        });
    }

    /**
     * Returns false only when the jar has no such language file.
     */
    private boolean load(String language, Map<String, String> target) {
        InputStream stream = plugin.getResource("lang/" + language + ".yml");
        if (stream == null) {
            return false;
        }
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            Object data = new Yaml().load(reader);
            if (data instanceof Map<?, ?> map) {
                flatten("", map, target);
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to read lang/" + language + ".yml: " + e.getMessage());
        }
        return true;
    }

    /**
     * For example, {menu: {title: "Phone"}} becomes "menu.title" mapped to "Phone". Non-string
     * leaves are skipped.
     */
    private void flatten(String prefix, Map<?, ?> map, Map<String, String> target) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            String key = prefix.isEmpty() ? String.valueOf(entry.getKey()) : prefix + "." + entry.getKey();
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                flatten(key, child, target);
            } else if (value instanceof String text) {
                target.put(key, text);
            }
        }
    }
}
