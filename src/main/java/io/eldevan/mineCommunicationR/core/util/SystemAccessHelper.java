/*
 * Looks up the telephone, telegraph and messenger systems in the plugin's system registry and
 * hands out each one's manager. Each getter asks the registry for one system type and returns the
 * manager only when the registered object is the matching system class; otherwise it returns
 * empty. Each matching with-method runs a callback on that manager, or tells the player in red
 * that the system is not initialized. The only state is the plugin reference, read fresh on every
 * call, so a system registered later is picked up without rebuilding the helper.
 */
package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerManager;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.MessengerSystem;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphManager;
import io.eldevan.mineCommunicationR.systems.stage2.telegraph.TelegraphSystem;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneManager;
import io.eldevan.mineCommunicationR.systems.stage2.telephone.TelephoneSystem;

import java.util.Optional;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;

public class SystemAccessHelper {

    private final MineCommunicationR plugin;

    public SystemAccessHelper(MineCommunicationR plugin) {
        this.plugin = plugin;
    }

    /**
     * The instanceof pattern also rejects a null result from the registry, so an unregistered
     * telephone system yields Optional.empty() rather than an exception.
     */
    public Optional<TelephoneManager> getTelephoneManager() {
        var system = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.TELEPHONE);
        if (system instanceof TelephoneSystem telephoneSystem) {
            return Optional.of(telephoneSystem.getTelephoneManager());
        }
        return Optional.empty();
    }

    /**
     * The action runs at once on the calling thread when the manager exists; otherwise it is never
     * called and the player gets the error instead.
     */
    public void withTelephoneManager(Player player, Consumer<TelephoneManager> action) {
        getTelephoneManager().ifPresentOrElse(
                action,
                () -> sendSystemNotInitializedError(player, plugin.getLanguageManager().getString("system.telephone.name"))
        );
    }

    /**
     * Same lookup as the telephone getter, keyed on TELEGRAPH and unwrapped through
     * TelegraphSystem.
     */
    public Optional<TelegraphManager> getTelegraphManager() {
        var system = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.TELEGRAPH);
        if (system instanceof TelegraphSystem telegraphSystem) {
            return Optional.of(telegraphSystem.getTelegraphManager());
        }
        return Optional.empty();
    }

    public void withTelegraphManager(Player player, Consumer<TelegraphManager> action) {
        getTelegraphManager().ifPresentOrElse(
                action,
                () -> sendSystemNotInitializedError(player, plugin.getLanguageManager().getString("system.telegraph.name"))
        );
    }

    /**
     * Same lookup again, keyed on MESSENGER.
     */
    public Optional<MessengerManager> getMessengerManager() {
        var system = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.MESSENGER);
        if (system instanceof MessengerSystem messengerSystem) {
            return Optional.of(messengerSystem.getMessengerManager());
        }
        return Optional.empty();
    }

    public void withMessengerManager(Player player, Consumer<MessengerManager> action) {
        getMessengerManager().ifPresentOrElse(
                action,
                () -> sendSystemNotInitializedError(player, plugin.getLanguageManager().getString("system.messenger.name"))
        );
    }

    /**
     * The localized system name is passed as an argument to the
     * error.common.system_not_initialized string, so one message template serves all three
     * systems.
     */
    private void sendSystemNotInitializedError(Player player, String systemName) {
        player.sendMessage(
                Component.text(plugin.getLanguageManager().getString("error.common.system_not_initialized", systemName))
                        .color(NamedTextColor.RED)
        );
    }
}
