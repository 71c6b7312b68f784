// Stand-in for the Paper server API: whoever runs a command.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();

    boolean isOp();

    void setOp(boolean op);

    boolean hasPermission(String permission);
}
