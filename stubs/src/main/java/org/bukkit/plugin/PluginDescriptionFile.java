// Stand-in for the Paper server API: the plug-in's paper-plugin.yml.
package org.bukkit.plugin;

import java.util.Map;

public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return (String) yaml.get("main");
    }

    /** The bootstrapper class name, or null. */
    public String getBootstrapper() {
        return (String) yaml.get("bootstrapper");
    }

    /** Permission name to its "default" value (true, false, op, not op). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object perms = yaml.get("permissions");
        return perms instanceof Map ? (Map<String, Map<String, Object>>) perms : Map.of();
    }
}
