// Stand-in for the Paper server API: a section of a YAML configuration, addressed by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String fullPath;

    /** The root section, which is the FileConfiguration itself. */
    protected ConfigurationSection() {
        this.root = null;
        this.fullPath = "";
    }

    private ConfigurationSection(FileConfiguration root, String fullPath) {
        this.root = root;
        this.fullPath = fullPath;
    }

    private FileConfiguration root() {
        return root != null ? root : (FileConfiguration) this;
    }

    /** Keys of this section; with deep, the dotted keys of all nested sections too. */
    public Set<String> getKeys(boolean deep) {
        // Default keys are never added here, while Bukkit also adds the keys of the default
        // section when copyDefaults is on.
        Set<String> keys = new LinkedHashSet<>();
        collectKeys(keys, "", deep);
        return keys;
    }

    private void collectKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                s.collectKeys(keys, prefix + e.getKey() + ".", true);
            }
        }
    }

    /** The values of this section: nested sections as maps, defaults merged in when copyDefaults is on. */
    public Map<String, Object> getValues(boolean deep) {
        // With deep, nested sections come back as nested maps under their plain keys here, while
        // Bukkit returns flat dotted keys and keeps the sections themselves as values.
        Map<String, Object> out = new LinkedHashMap<>();
        FileConfiguration r = root();
        if (r.options().copyDefaults() && r.getDefaults() != null
                && r.getDefaults().get(fullPath.isEmpty() ? "" : fullPath) instanceof ConfigurationSection d && d != this) {
            out.putAll(d.getValues(deep));
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            Object v = e.getValue();
            if (deep && v instanceof ConfigurationSection s) {
                Object old = out.get(e.getKey());
                Map<String, Object> merged = old instanceof Map<?, ?> m ? new LinkedHashMap<>(castMap(m)) : new LinkedHashMap<>();
                merged.putAll(s.getValues(true));
                v = merged;
            }
            out.put(e.getKey(), v);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Map<?, ?> m) {
        return (Map<String, Object>) m;
    }

    /** Set here; defaults count only while copyDefaults is on. */
    public boolean isSet(String path) {
        return root().options().copyDefaults() ? contains(path) : getOwn(path) != null;
    }

    /** Set here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    private Object getOwn(String path) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        // The separator is always a dot here, while Bukkit reads it from the configuration
        // options.
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection next)) {
                return null;
            }
            section = next;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root().getDefaults();
        if (defaults == null || defaults == this) {
            return null;
        }
        return defaults.get(fullPath.isEmpty() ? path : fullPath + "." + path);
    }

    public Object get(String path) {
        Object v = getOwn(path);
        return v != null ? v : getDefault(path);
    }

    public Object get(String path, Object def) {
        Object v = getOwn(path);
        return v != null ? v : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                next = section.newChild(parts[i]);
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String last = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(last);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection child = section.newChild(last);
            for (Map.Entry<?, ?> e : m.entrySet()) {
                child.set(String.valueOf(e.getKey()), e.getValue());
            }
            section.map.put(last, child);
        } else {
            section.map.put(last, value);
        }
    }

    private ConfigurationSection newChild(String key) {
        return new ConfigurationSection(root(), fullPath.isEmpty() ? key : fullPath + "." + key);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        Object v = get(path);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : null;
    }

    public String getString(String path, String def) {
        Object v = get(path, def);
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, get(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) {
        return getLong(path, get(path) instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) {
        return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped, as the server does
                    }
                }
            }
        }
        return out;
    }

    public void addDefault(String path, Object value) {
        root().addDefault(fullPath.isEmpty() ? path : fullPath + "." + path, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
