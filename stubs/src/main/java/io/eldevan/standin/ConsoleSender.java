// Stand-in for the Paper server API: the server console as a command sender (prints plain text, keeps it).
package io.eldevan.standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.CommandSender;

public final class ConsoleSender implements CommandSender {
    private final List<String> messages = new CopyOnWriteArrayList<>();

    /** Every message sent to the console, as plain text. */
    public List<String> messages() {
        return messages;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println(message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public void setOp(boolean op) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
