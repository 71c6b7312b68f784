/*
 * Contract each communication channel implements: it reports its SystemType, says whether a player
 * may use it, sends a Message asynchronously with a boolean outcome, and takes delivery of a
 * message for a receiver UUID.
 */
package io.eldevan.mineCommunicationR.core.communication;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

public interface CommunicationSystem {
    enum SystemType {
        PROXIMITY_CHAT,
        MESSENGER,
        GOAT_HORN,
        BEACON,
        TELEGRAPH,
        TELEPHONE,
        RADIO,
        BROADCAST,
        BASE_STATION,
        SATELLITE,
        QUANTUM
    }

    SystemType getSystemType();

    boolean isAvailable(Player player);

    CompletableFuture<Boolean> sendMessage(Message message);

    void receiveMessage(UUID receiverId, Message message);

    boolean canSendTo(Player sender, UUID targetPlayer);
}
