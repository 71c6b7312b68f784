// Stand-in for the Paper server API: turns a Component into a brigadier Message.
package io.papermc.paper.command.brigadier;

import com.mojang.brigadier.Message;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class MessageComponentSerializer {
    private static final MessageComponentSerializer INSTANCE = new MessageComponentSerializer();

    private MessageComponentSerializer() {
    }

    public static MessageComponentSerializer message() {
        return INSTANCE;
    }

    public Message serialize(Component component) {
        String text = PlainTextComponentSerializer.plainText().serialize(component);
        return () -> text;
    }
}
