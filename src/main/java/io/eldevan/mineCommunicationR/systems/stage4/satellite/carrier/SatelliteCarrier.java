/*
 * Holds one satellite carrier in memory: a fixed id and owner, a mutable name and flags, and sets
 * of ground station ids, satellite UUIDs, subscribers and roaming partners. Subscribers and
 * roaming partners each have a pending set. A request lands there and becomes active only through
 * approve, which moves the id across, while reject just drops it. Every set getter returns a copy,
 * so callers change state only through the add and remove methods.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SatelliteCarrier {

    private final String id;
    private String name;
    private final UUID owner;
    private final Set<String> groundStationIds;
    private final Set<UUID> satelliteIds;
    private final Set<UUID> subscribers;
    private final Set<UUID> pendingSubscribers;
    private final Set<String> roamingPartners;
    private final Set<String> pendingRoamingPartners;
    private boolean publicNetwork;
    /**
     * Null until a link is made; CarrierDataSharing sets it and sharingEnabled together.
     */
    private String linkedBaseStationCarrierId;
    private boolean sharingEnabled;

    public SatelliteCarrier(String id, String name, UUID owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
        this.groundStationIds = new HashSet<>();
        this.satelliteIds = new HashSet<>();
        this.subscribers = new HashSet<>();
        this.pendingSubscribers = new HashSet<>();
        this.roamingPartners = new HashSet<>();
        this.pendingRoamingPartners = new HashSet<>();
        this.publicNetwork = false;
        this.sharingEnabled = false;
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

    public boolean isPublicNetwork() {
        return publicNetwork;
    }

    public void setPublicNetwork(boolean publicNetwork) {
        this.publicNetwork = publicNetwork;
    }

    public String getLinkedBaseStationCarrierId() {
        return linkedBaseStationCarrierId;
    }

    public void setLinkedBaseStationCarrierId(String id) {
        this.linkedBaseStationCarrierId = id;
    }

    public boolean isSharingEnabled() {
        return sharingEnabled;
    }

    public void setSharingEnabled(boolean enabled) {
        this.sharingEnabled = enabled;
    }

    public Set<String> getGroundStationIds() {
        // A fresh HashSet, so changes to the result never reach this carrier.
        return new HashSet<>(groundStationIds);
    }

    public boolean addGroundStation(String id) {
        return groundStationIds.add(id);
    }

    public boolean removeGroundStation(String id) {
        return groundStationIds.remove(id);
    }

    public boolean hasGroundStation(String id) {
        return groundStationIds.contains(id);
    }

    public Set<UUID> getSatelliteIds() {
        return new HashSet<>(satelliteIds);
    }

    public boolean addSatellite(UUID id) {
        return satelliteIds.add(id);
    }

    public boolean removeSatellite(UUID id) {
        return satelliteIds.remove(id);
    }

    public boolean hasSatellite(UUID id) {
        return satelliteIds.contains(id);
    }

    public Set<UUID> getSubscribers() {
        return new HashSet<>(subscribers);
    }

    /**
     * Adds directly without approval and leaves any pending entry for the same id in place.
     */
    public boolean addSubscriber(UUID id) {
        return subscribers.add(id);
    }

    public boolean removeSubscriber(UUID id) {
        return subscribers.remove(id);
    }

    public boolean isSubscriber(UUID id) {
        return subscribers.contains(id);
    }

    public Set<UUID> getPendingSubscribers() {
        return new HashSet<>(pendingSubscribers);
    }

    /**
     * Refuses ids that are already subscribers; a repeated request also returns false because
     * Set.add rejects duplicates.
     */
    public boolean addPendingSubscriber(UUID id) {
        if (subscribers.contains(id)) {
            return false;
        }
        return pendingSubscribers.add(id);
    }

    public boolean removePendingSubscriber(UUID id) {
        return pendingSubscribers.remove(id);
    }

    public boolean isPendingSubscriber(UUID id) {
        return pendingSubscribers.contains(id);
    }

    /**
     * Returns false and adds nothing when the id was not pending. If the id was pending and
     * already a subscriber, the pending entry is still removed, but the call returns false.
     */
    public boolean approveSubscriber(UUID id) {
        if (pendingSubscribers.remove(id)) {
            return subscribers.add(id);
        }
        return false;
    }

    public boolean rejectSubscriber(UUID id) {
        return pendingSubscribers.remove(id);
    }

    public Set<String> getRoamingPartners() {
        return new HashSet<>(roamingPartners);
    }

    /**
     * Bypasses the pending step, like addSubscriber.
     */
    public boolean addRoamingPartner(String id) {
        return roamingPartners.add(id);
    }

    public boolean removeRoamingPartner(String id) {
        return roamingPartners.remove(id);
    }

    public boolean isRoamingPartner(String id) {
        return roamingPartners.contains(id);
    }

    public Set<String> getPendingRoamingPartners() {
        return new HashSet<>(pendingRoamingPartners);
    }

    /**
     * Refuses ids that are already partners; this and isRoamingPartner feed the roaming test in
     * hybrid backhaul compatibility.
     */
    public boolean addPendingRoamingPartner(String id) {
        if (roamingPartners.contains(id)) {
            return false;
        }
        return pendingRoamingPartners.add(id);
    }

    public boolean isPendingRoamingPartner(String id) {
        return pendingRoamingPartners.contains(id);
    }

    public boolean approveRoamingPartner(String id) {
        if (pendingRoamingPartners.remove(id)) {
            return roamingPartners.add(id);
        }
        return false;
    }

    /**
     * Also serves as the only way to drop a pending roaming request, since there is no separate
     * remove method for it.
     */
    public boolean rejectRoamingPartner(String id) {
        return pendingRoamingPartners.remove(id);
    }

    /**
     * Pending entries, roaming partners and the owner gain nothing here. Without the public flag,
     * only approved or directly added subscribers pass.
     */
    public boolean canAccess(UUID playerId) {
        return publicNetwork || isSubscriber(playerId);
    }

    public int getGroundStationCount() {
        return groundStationIds.size();
    }

    public int getSatelliteCount() {
        return satelliteIds.size();
    }

    public int getSubscriberCount() {
        return subscribers.size();
    }

    public int getRoamingPartnerCount() {
        return roamingPartners.size();
    }
}
