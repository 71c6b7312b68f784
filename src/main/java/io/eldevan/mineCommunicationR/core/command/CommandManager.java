/*
 * Registers the minecomm command tree through Paper's lifecycle COMMANDS event; each time the
 * event fires, the handler builds a new tree from AdminCommands and passes it to the event's
 * registrar.
 */
package io.eldevan.mineCommunicationR.core.command;

import com.mojang.brigadier.tree.LiteralCommandNode;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

public class CommandManager {

    private final MineCommunicationR plugin;

    public CommandManager(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * 注册所有命令
     */
    public void registerCommands() {
        this.plugin.getLifecycleManager().registerEventHandler(
                LifecycleEvents.COMMANDS,
                event -> {
                    LiteralCommandNode<CommandSourceStack> mainCommand = AdminCommands.createMainCommand(this.plugin);
                    event.registrar().register(mainCommand);
                }
        );
    }
}
