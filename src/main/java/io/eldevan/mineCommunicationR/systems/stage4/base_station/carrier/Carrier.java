/*
 * Holds one carrier network's state: a fixed id and owner, a mutable name, the base station ids it
 * runs, and two approval workflows, one for player subscribers and one for partner carriers used
 * in roaming. Each workflow keeps a pending set and an approved set; approving moves an entry from
 * pending to approved, and rejecting just drops it. Getters return new copies of the sets, so
 * membership changes only through the mutator methods. Access is open to everyone on a public
 * network and otherwise limited to approved subscribers.
 */
package io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Carrier {

    private final String id;
    private String name;
    private final UUID owner;
    private final Set<String> baseStationIds;
    private final Set<UUID> subscribers;
    private final Set<UUID> pendingSubscribers;
    private final Set<String> roamingPartners;
    private final Set<String> pendingRoamingPartners;
    /**
     * Set to false in the constructor, so a new carrier is subscriber-only until it is switched to
     * public.
     */
    private boolean publicNetwork;

    public Carrier(String id, String name, UUID owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.baseStationIds = new HashSet<>();
        this.subscribers = new HashSet<>();
        this.pendingSubscribers = new HashSet<>();
        this.roamingPartners = new HashSet<>();
        this.pendingRoamingPartners = new HashSet<>();
        this.publicNetwork = false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getOwner() {
        return owner;
    }

    public Set<String> getBaseStationIds() {
        return new HashSet<>(baseStationIds);
    }

    public Set<UUID> getSubscribers() {
        return new HashSet<>(subscribers);
    }

    public Set<String> getRoamingPartners() {
        return new HashSet<>(roamingPartners);
    }

    public boolean isPublicNetwork() {
        return publicNetwork;
    }

    public void setPublicNetwork(boolean publicNetwork) {
        this.publicNetwork = publicNetwork;
    }

    public boolean addBaseStation(String baseStationId) {
        return baseStationIds.add(baseStationId);
    }

    public boolean removeBaseStation(String baseStationId) {
        return baseStationIds.remove(baseStationId);
    }

    public boolean hasBaseStation(String baseStationId) {
        return baseStationIds.contains(baseStationId);
    }

    /**
     * Adds the player straight to the subscribers and skips the pending set, leaving any matching
     * pending entry in place, so a player can end up in both sets.
     */
    public boolean addSubscriber(UUID playerId) {
        return subscribers.add(playerId);
    }

    public boolean removeSubscriber(UUID playerId) {
        return subscribers.remove(playerId);
    }

    public boolean isSubscriber(UUID playerId) {
        return subscribers.contains(playerId);
    }

    public boolean addPendingSubscriber(UUID playerId) {
        // An already approved player cannot be queued again; the method returns false both for
        // that case and for a player who is already pending.
        if (subscribers.contains(playerId)) {
            return false;
        }
        return pendingSubscribers.add(playerId);
    }

    public boolean removePendingSubscriber(UUID playerId) {
        return pendingSubscribers.remove(playerId);
    }

    public boolean isPendingSubscriber(UUID playerId) {
        return pendingSubscribers.contains(playerId);
    }

    public Set<UUID> getPendingSubscribers() {
        return new HashSet<>(pendingSubscribers);
    }

    public int getPendingSubscriberCount() {
        return pendingSubscribers.size();
    }

    public boolean approveSubscriber(UUID playerId) {
        // Only a pending player can be approved, so an unknown UUID returns false and leaves
        // subscribers unchanged; if the player was also added directly, the pending entry is still
        // removed but the result is false because the add finds a duplicate.
        if (pendingSubscribers.remove(playerId)) {
            return subscribers.add(playerId);
        }
        return false;
    }

    public boolean rejectSubscriber(UUID playerId) {
        return pendingSubscribers.remove(playerId);
    }

    /**
     * Like addSubscriber, this skips the pending step; it records the partnership only in this
     * carrier's sets and does not touch the partner carrier.
     */
    public boolean addRoamingPartner(String carrierId) {
        return roamingPartners.add(carrierId);
    }

    public boolean removeRoamingPartner(String carrierId) {
        return roamingPartners.remove(carrierId);
    }

    public boolean isRoamingPartner(String carrierId) {
        return roamingPartners.contains(carrierId);
    }

    public boolean addPendingRoamingPartner(String carrierId) {
        // Mirrors the subscriber rule: a carrier that is already a partner cannot be queued, and
        // one already pending also returns false.
        if (roamingPartners.contains(carrierId)) {
            return false;
        }
        return pendingRoamingPartners.add(carrierId);
    }

    public boolean isPendingRoamingPartner(String carrierId) {
        return pendingRoamingPartners.contains(carrierId);
    }

    public Set<String> getPendingRoamingPartners() {
        return new HashSet<>(pendingRoamingPartners);
    }

    public int getPendingRoamingPartnerCount() {
        return pendingRoamingPartners.size();
    }

    public boolean approveRoamingPartner(String carrierId) {
        // A carrier id that is not pending returns false without being added, so approval only
        // works on a request recorded earlier.
        if (pendingRoamingPartners.remove(carrierId)) {
            return roamingPartners.add(carrierId);
        }
        return false;
    }

    public boolean rejectRoamingPartner(String carrierId) {
        return pendingRoamingPartners.remove(carrierId);
    }

    /**
     * Pending subscribers are not admitted; on a private network only players who were approved or
     * added directly get access.
     */
    public boolean canAccess(UUID playerId) {
        return publicNetwork || isSubscriber(playerId);
    }

    public int getBaseStationCount() {
        return baseStationIds.size();
    }

    public int getSubscriberCount() {
        return subscribers.size();
    }

    public int getRoamingPartnerCount() {
        return roamingPartners.size();
    }
}
