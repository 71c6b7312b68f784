/*
 * Result of a route computation: the ordered locations a message passes, its delay and
 * attenuation, and whether the route is valid. The path is copied into an unmodifiable list, and
 * null becomes an empty list, so later changes to the caller's list do not show through.
 */
package io.eldevan.mineCommunicationR.core.communication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;

public class MessageRoute {
    private final List<Location> path;
    private final double delay;
    private final double attenuation;
    private final boolean valid;

    public MessageRoute(List<Location> path, double delay, double attenuation, boolean valid) {
        this.path = path != null ? Collections.unmodifiableList(new ArrayList<>(path)) : Collections.emptyList();
        this.delay = delay;
        this.attenuation = attenuation;
        this.valid = valid;
    }

    public List<Location> getPath() {
        return path;
    }

    public double getDelay() {
        return delay;
    }

    public double getAttenuation() {
        return attenuation;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * Full attenuation here gives an empty component rather than masked text. Corruption writes
     * '?' at positions drawn with replacement, so repeated draws can leave fewer than length times
     * attenuation characters changed.
     */
    public Component applyAttenuation(Component originalContent) {
        if (attenuation >= 1.0) {
            return Component.empty();
        }
        if (attenuation <= 0.0) {
            return originalContent;
        }
        
        String plainText = PlainTextComponentSerializer.plainText().serialize(originalContent);
        char[] chars = plainText.toCharArray();
        int charsToCorrupt = (int) (chars.length * attenuation);
        
        for (int i = 0; i < charsToCorrupt && i < chars.length; i++) {
            int index = (int) (Math.random() * chars.length);
            chars[index] = '?';
        }
        
        String corruptedText = new String(chars);
        return Component.text(corruptedText).color(NamedTextColor.GRAY);
    }
}
