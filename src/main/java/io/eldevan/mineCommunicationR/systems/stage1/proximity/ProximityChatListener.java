/*
 * Intercepts player chat that no earlier handler cancelled and cancels it, so the normal chat
 * broadcast never happens. It then passes the text to the proximity chat system as an unencrypted
 * broadcast message, and that system decides who hears it.
 */
package io.eldevan.mineCommunicationR.systems.stage1.proximity;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.security.EncryptionLevel;
import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

/**
 * 近距離聊天事件監聽器.
 * 使用 AsyncChatEvent 攔截所有聊天訊息，並轉發到 ProximityChatSystem 處理。
 */
public class ProximityChatListener implements Listener {

    private final MineCommunicationR plugin;
    private final ProximityChatSystem system;

    public ProximityChatListener(MineCommunicationR plugin, ProximityChatSystem system) {
        this.plugin = plugin;
        this.system = system;
    }

    /**
     * HIGH priority with ignoreCancelled means a chat already cancelled by a handler that ran
     * earlier never reaches proximity chat. The future returned by sendMessage is not awaited, so
     * this handler returns at once.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerChat(AsyncChatEvent event) {
        // 取消事件，防止訊息被廣播到聊天欄
        event.setCancelled(true);

        Component messageContent = event.message();

        // 創建廣播訊息，交給 ProximityChatSystem 處理範圍和發送
        Message message = Message.createBroadcastMessage(
            event.getPlayer().getUniqueId(),
            messageContent,
            CommunicationSystem.SystemType.PROXIMITY_CHAT,
            EncryptionLevel.NONE, // 近距離聊天沒有加密
            null,
            null
        );

        system.sendMessage(message);
    }
}
