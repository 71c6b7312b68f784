/*
 * Dispatches dialog click values to handlers keyed by string prefix: route passes the first
 * matching handler the rest of the value, and hasHandler runs the same test without calling a
 * handler.
 */
package io.eldevan.mineCommunicationR.core.gui;

import io.papermc.paper.dialog.DialogResponseView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class DialogRouter {
    private final Map<String, DialogActionHandler> handlers = new ConcurrentHashMap<>();
    
    public void register(String prefix, DialogActionHandler handler) {
        handlers.put(prefix, handler);
    }
    
    public boolean route(Player player, String value, DialogResponseView responseView) {
        for (Map.Entry<String, DialogActionHandler> entry : handlers.entrySet()) {
            String prefix = entry.getKey();
            // The map keeps no fixed order, so with overlapping prefixes either handler may be
            // chosen; for example, prefix "dev:" on "dev:open" passes "open".
            if (value.startsWith(prefix)) {
                String action = value.substring(prefix.length());
                entry.getValue().handle(player, action, responseView);
                return true;
            }
        }
        return false;
    }
    
    public boolean hasHandler(String value) {
        return handlers.keySet().stream().anyMatch(value::startsWith);
    }
}
