/*
 * Keeps satellite carriers in memory, keyed by carrier id, with a reverse index from
 * ground-station id to owning carrier id, and stores each carrier as a row in the
 * satellite_carriers table with its collections packed into a JSON data column. Each public
 * operation (creating and deleting carriers, assigning stations, subscriptions and roaming
 * requests) looks up carriers in the map, checks existence, ownership and current state, changes
 * the SatelliteCarrier, then calls saveCarrier and may send a chat message to an online player.
 * canPlayerUseGroundStation combines the reverse index, the carrier's own access check and roaming
 * partnerships into one yes or no. Rows are read once from the constructor, and CarrierData
 * converts between a carrier and its JSON form.
 */
package io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier;

import com.google.gson.Gson;

import io.eldevan.mineCommunicationR.MineCommunicationR;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class SatelliteCarrierManager {

    private final MineCommunicationR plugin;
    /**
     * Primary store keyed by carrier id. Every lookup in this class goes through it, and saveAll
     * and getAllCarriers iterate its values.
     */
    private final Map<String, SatelliteCarrier> carriers = new ConcurrentHashMap<>();
    /**
     * Reverse index from ground-station id to carrier id. It is kept in step with each carrier's
     * ground-station set by assignGroundStation, onGroundStationRemoved, deleteCarrier and
     * loading, so a station's carrier can be found without scanning every carrier.
     */
    private final Map<String, String> groundStationToCarrier = new ConcurrentHashMap<>();

    /**
     * The three settings below are read once in the constructor. A config change is only picked up
     * by a newly built manager.
     */
    private final int maxCarriersPerPlayer;
    private final boolean roamingEnabled;
    private final boolean carrierEnabled;

    private final Gson gson = new Gson();

    public SatelliteCarrierManager(MineCommunicationR plugin) {
        this.plugin = plugin;

        // When the keys are absent, carriers are enabled, each player may own one carrier, and
        // roaming is allowed.
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.carrierEnabled = config.getBoolean("systems.satellite.carrier.enabled", true);
        this.maxCarriersPerPlayer = config.getInt("systems.satellite.carrier.max_carriers_per_player", 1);
        this.roamingEnabled = config.getBoolean("systems.satellite.carrier.roaming_enabled", true);

        // Fills both maps from the table. The loaded entries land in the same maps that the public
        // methods read.
        loadFromDatabase();
    }

    public boolean isCarrierEnabled() {
        return carrierEnabled;
    }

    /**
     * Returns null both for a duplicate id and for an owner at the quota, so callers cannot tell
     * the two apart. For example, with max_carriers_per_player 1 and an owner who already has one
     * carrier, ownerCount is 1, 1 >= 1 holds, and null is returned. A quota of 0 blocks every
     * player.
     */
    public SatelliteCarrier createCarrier(String id, String name, UUID owner) {
        if (carriers.containsKey(id)) {
            return null;
        }

        // Counts by scanning every carrier, because no per-owner index is kept.
        long ownerCount = carriers.values().stream()
                .filter(c -> c.getOwner().equals(owner))
                .count();
        if (ownerCount >= maxCarriersPerPlayer) {
            return null;
        }

        SatelliteCarrier carrier = new SatelliteCarrier(id, name, owner);
        carriers.put(id, carrier);
        // The map is updated before the save is handed off, so the new carrier is visible to
        // lookups at once.
        saveCarrier(carrier);
        return carrier;
    }

    public SatelliteCarrier getCarrier(String id) {
        return carriers.get(id);
    }

    /**
     * Only the owner may delete. The carrier's stations are unmapped first so the reverse index
     * keeps no entries that point at the removed id.
     */
    public boolean deleteCarrier(String id, UUID requester) {
        SatelliteCarrier carrier = carriers.get(id);
        if (carrier == null || !carrier.getOwner().equals(requester)) {
            return false;
        }

        for (String gsId : carrier.getGroundStationIds()) {
            groundStationToCarrier.remove(gsId);
        }

        carriers.remove(id);
        deleteCarrierFromDatabase(id);
        return true;
    }

    public Collection<SatelliteCarrier> getAllCarriers() {
        // A read-only view backed by the live map, so it reflects later creates and deletes.
        return Collections.unmodifiableCollection(carriers.values());
    }

    /**
     * Builds a new list on each call by filtering all carriers by owner.
     */
    public List<SatelliteCarrier> getCarriersByOwner(UUID owner) {
        return carriers.values().stream()
                .filter(c -> c.getOwner().equals(owner))
                .toList();
    }

    /**
     * Moves a station between carriers. If the station is already mapped, it is removed from the
     * old carrier, and that carrier is saved before the new mapping is written. Reassigning to the
     * same carrier removes the station and adds it back, and that carrier is saved twice. Only the
     * target carrier's existence is checked.
     */
    public boolean assignGroundStation(String groundStationId, String carrierId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }

        String existing = groundStationToCarrier.get(groundStationId);
        if (existing != null) {
            SatelliteCarrier existingCarrier = carriers.get(existing);
            if (existingCarrier != null) {
                existingCarrier.removeGroundStation(groundStationId);
                saveCarrier(existingCarrier);
            }
        }

        groundStationToCarrier.put(groundStationId, carrierId);
        carrier.addGroundStation(groundStationId);
        saveCarrier(carrier);
        return true;
    }

    /**
     * Returns null when the station is unmapped, and also when its mapped id is no longer in
     * carriers.
     */
    public SatelliteCarrier getCarrierByGroundStation(String groundStationId) {
        String carrierId = groundStationToCarrier.get(groundStationId);
        return carrierId != null ? carriers.get(carrierId) : null;
    }

    /**
     * Removing the mapping first returns the carrier id in one step. An unmapped station makes
     * this a no-op, with no save.
     */
    public void onGroundStationRemoved(String groundStationId) {
        String carrierId = groundStationToCarrier.remove(groundStationId);
        if (carrierId != null) {
            SatelliteCarrier carrier = carriers.get(carrierId);
            if (carrier != null) {
                carrier.removeGroundStation(groundStationId);
                saveCarrier(carrier);
            }
        }
    }

    /**
     * Scans carriers in map order and updates only the first one whose satellite set contains the
     * id, then stops.
     */
    public void onSatelliteRemoved(UUID satelliteId) {
        for (SatelliteCarrier carrier : carriers.values()) {
            if (carrier.getSatelliteIds().contains(satelliteId)) {
                carrier.removeSatellite(satelliteId);
                saveCarrier(carrier);
                break;
            }
        }
    }

    /**
     * Checks run in order: feature off allows, an unassigned station allows, carrier.canAccess
     * allows, and otherwise roaming decides if it is enabled. For example, with roaming off, a
     * player who fails canAccess on an assigned station is refused.
     */
    public boolean canPlayerUseGroundStation(UUID playerId, String groundStationId) {
        if (!carrierEnabled) {
            return true;
        }

        SatelliteCarrier carrier = getCarrierByGroundStation(groundStationId);
        if (carrier == null) {
            return true;
        }

        if (carrier.canAccess(playerId)) {
            return true;
        }

        if (roamingEnabled) {
            return canAccessViaRoaming(playerId, carrier);
        }

        return false;
    }

    /**
     * A subscriber of carrier A may use a station of carrier B when A lists B or B lists A as a
     * roaming partner. Testing both directions also covers a partnership recorded on only one
     * side. This scans every carrier the player might subscribe to.
     */
    private boolean canAccessViaRoaming(UUID playerId, SatelliteCarrier targetCarrier) {
        for (SatelliteCarrier carrier : carriers.values()) {
            if (carrier.isSubscriber(playerId) &&
                    (carrier.isRoamingPartner(targetCarrier.getId()) ||
                     targetCarrier.isRoamingPartner(carrier.getId()))) {
                return true;
            }
        }
        return false;
    }

    public List<SatelliteCarrier> getSubscribedCarriers(UUID playerId) {
        return carriers.values().stream()
                .filter(c -> c.isSubscriber(playerId))
                .toList();
    }

    /**
     * Outcomes of subscribe. PENDING means the carrier is not public and the owner must approve.
     */
    public enum SubscribeResult {
        SUCCESS,
        PENDING,
        ALREADY_SUBSCRIBED,
        ALREADY_PENDING,
        NOT_FOUND
    }

    /**
     * The subscriber check comes before the pending check, so a player in both sets gets
     * ALREADY_SUBSCRIBED. A public network adds the player at once. Otherwise the request is
     * queued and the owner is told.
     */
    public SubscribeResult subscribe(UUID playerId, String carrierId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return SubscribeResult.NOT_FOUND;
        }

        if (carrier.isSubscriber(playerId)) {
            return SubscribeResult.ALREADY_SUBSCRIBED;
        }

        if (carrier.isPendingSubscriber(playerId)) {
            return SubscribeResult.ALREADY_PENDING;
        }

        if (carrier.isPublicNetwork()) {
            carrier.addSubscriber(playerId);
            saveCarrier(carrier);
            return SubscribeResult.SUCCESS;
        } else {
            carrier.addPendingSubscriber(playerId);
            saveCarrier(carrier);
            notifyOwnerNewSubscription(carrier, playerId);
            return SubscribeResult.PENDING;
        }
    }

    /**
     * Only existing subscribers can leave. A player with just a pending request gets false, and
     * the pending entry stays.
     */
    public boolean unsubscribe(UUID playerId, String carrierId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }
        if (!carrier.isSubscriber(playerId)) {
            return false;
        }
        carrier.removeSubscriber(playerId);
        saveCarrier(carrier);
        return true;
    }

    /**
     * Only the owner may approve, and only a pending player. The move from pending to subscribed
     * is persisted with a single save.
     */
    public boolean approveSubscription(String carrierId, UUID playerId, UUID approverId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }
        if (!carrier.getOwner().equals(approverId)) {
            return false;
        }
        if (!carrier.isPendingSubscriber(playerId)) {
            return false;
        }

        carrier.removePendingSubscriber(playerId);
        carrier.addSubscriber(playerId);
        saveCarrier(carrier);

        notifySubscriptionApproved(playerId, carrier);
        return true;
    }

    /**
     * Same checks as approval. The player is only dropped from the pending set, and the subscriber
     * set is not touched.
     */
    public boolean rejectSubscription(String carrierId, UUID playerId, UUID rejecterId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }
        if (!carrier.getOwner().equals(rejecterId)) {
            return false;
        }
        if (!carrier.isPendingSubscriber(playerId)) {
            return false;
        }

        carrier.removePendingSubscriber(playerId);
        saveCarrier(carrier);

        notifySubscriptionRejected(playerId, carrier);
        return true;
    }

    public enum RoamingRequestResult {
        PENDING,
        ALREADY_PARTNER,
        ALREADY_PENDING,
        NOT_FOUND,
        PUBLIC_NOT_ALLOWED,
        ROAMING_DISABLED,
        SELF_REQUEST
    }

    /**
     * The order of checks decides the result. Roaming disabled wins over everything, and a self
     * request is caught before any lookup. A valid request is recorded only in the target's
     * pending set, and the requester is not changed until approval.
     */
    public RoamingRequestResult requestRoaming(String requesterId, String targetId) {
        if (!roamingEnabled) {
            return RoamingRequestResult.ROAMING_DISABLED;
        }

        if (requesterId.equals(targetId)) {
            return RoamingRequestResult.SELF_REQUEST;
        }

        SatelliteCarrier requester = carriers.get(requesterId);
        SatelliteCarrier target = carriers.get(targetId);

        if (requester == null || target == null) {
            return RoamingRequestResult.NOT_FOUND;
        }

        // Carriers whose isPublicNetwork is true cannot take part in roaming on either side.
        if (requester.isPublicNetwork() || target.isPublicNetwork()) {
            return RoamingRequestResult.PUBLIC_NOT_ALLOWED;
        }

        // Only the requester's partner set is consulted, so a link stored only on the target's
        // side does not stop a new request.
        if (requester.isRoamingPartner(targetId)) {
            return RoamingRequestResult.ALREADY_PARTNER;
        }

        if (target.isPendingRoamingPartner(requesterId)) {
            return RoamingRequestResult.ALREADY_PENDING;
        }

        target.addPendingRoamingPartner(requesterId);
        saveCarrier(target);
        notifyOwnerNewRoamingRequest(target, requester);

        return RoamingRequestResult.PENDING;
    }

    /**
     * carrierId is the carrier that received the request and requesterId the one that sent it.
     * Both carriers change, so both are saved.
     */
    public boolean approveRoaming(String carrierId, String requesterId, UUID approverId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        SatelliteCarrier requester = carriers.get(requesterId);

        if (carrier == null || requester == null) {
            return false;
        }
        if (!carrier.getOwner().equals(approverId)) {
            return false;
        }
        if (!carrier.isPendingRoamingPartner(requesterId)) {
            return false;
        }

        // Drop the pending request, then make the partnership mutual
        carrier.rejectRoamingPartner(requesterId);
        carrier.addRoamingPartner(requesterId);
        requester.addRoamingPartner(carrierId);

        saveCarrier(carrier);
        saveCarrier(requester);

        notifyRoamingApproved(requester, carrier);
        return true;
    }

    /**
     * The requester carrier is looked up only for the notification. If it no longer exists,
     * notifyRoamingRejected receives null and sends nothing.
     */
    public boolean rejectRoaming(String carrierId, String requesterId, UUID rejecterId) {
        SatelliteCarrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }
        if (!carrier.getOwner().equals(rejecterId)) {
            return false;
        }
        if (!carrier.isPendingRoamingPartner(requesterId)) {
            return false;
        }

        carrier.rejectRoamingPartner(requesterId);
        saveCarrier(carrier);

        notifyRoamingRejected(carriers.get(requesterId), carrier);
        return true;
    }

    /**
     * Removes the link from both sides whatever side stored it. Returns false only when either
     * carrier is missing, and neither carrier is changed in that case.
     */
    public boolean removeRoamingPartnership(String carrierId1, String carrierId2) {
        SatelliteCarrier c1 = carriers.get(carrierId1);
        SatelliteCarrier c2 = carriers.get(carrierId2);

        if (c1 == null || c2 == null) {
            return false;
        }

        c1.removeRoamingPartner(carrierId2);
        c2.removeRoamingPartner(carrierId1);

        saveCarrier(c1);
        saveCarrier(c2);
        return true;
    }

    /**
     * Builds prefix, player name, request text and carrier name as coloured components. A null
     * name from the offline-player lookup is replaced by the unknown_player string. An offline
     * owner gets no message, but the request stays pending.
     */
    private void notifyOwnerNewSubscription(SatelliteCarrier carrier, UUID playerId) {
        Player owner = plugin.getServer().getPlayer(carrier.getOwner());
        if (owner != null && owner.isOnline()) {
            String playerName = plugin.getServer().getOfflinePlayer(playerId).getName();
            owner.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(playerName != null ? playerName : plugin.getLanguageManager().getString("gui.common.unknown_player")).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.subscription_request")).color(NamedTextColor.WHITE))
                    .append(Component.text(carrier.getName()).color(NamedTextColor.YELLOW)));
        }
    }

    /**
     * Tells the player, if online, that the named carrier accepted them. The text comes from
     * prefix and suffix language keys around the carrier name.
     */
    private void notifySubscriptionApproved(UUID playerId, SatelliteCarrier carrier) {
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.subscription_approved_prefix")).color(NamedTextColor.GREEN))
                    .append(Component.text(carrier.getName()).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.subscription_approved_suffix")).color(NamedTextColor.GREEN)));
        }
    }

    /**
     * Same layout as the approval message but in red, with the rejection keys.
     */
    private void notifySubscriptionRejected(UUID playerId, SatelliteCarrier carrier) {
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null && player.isOnline()) {
            player.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.subscription_rejected_prefix")).color(NamedTextColor.RED))
                    .append(Component.text(carrier.getName()).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.subscription_rejected_suffix")).color(NamedTextColor.RED)));
        }
    }

    /**
     * Tells the target's owner, if online, which carrier asked for roaming.
     */
    private void notifyOwnerNewRoamingRequest(SatelliteCarrier target, SatelliteCarrier requester) {
        Player owner = plugin.getServer().getPlayer(target.getOwner());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(requester.getName()).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.roaming_request")).color(NamedTextColor.WHITE)));
        }
    }

    /**
     * Messages the requester's owner, not the approver, with the target carrier's name.
     */
    private void notifyRoamingApproved(SatelliteCarrier requester, SatelliteCarrier target) {
        Player owner = plugin.getServer().getPlayer(requester.getOwner());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.roaming_approved_prefix")).color(NamedTextColor.GREEN))
                    .append(Component.text(target.getName()).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.roaming_approved_suffix")).color(NamedTextColor.GREEN)));
        }
    }

    /**
     * The null guard covers a requester carrier deleted after it sent the request.
     */
    private void notifyRoamingRejected(SatelliteCarrier requester, SatelliteCarrier target) {
        if (requester == null) {
            return;
        }
        Player owner = plugin.getServer().getPlayer(requester.getOwner());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.prefix")).color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.roaming_rejected_prefix")).color(NamedTextColor.RED))
                    .append(Component.text(target.getName()).color(NamedTextColor.YELLOW))
                    .append(Component.text(plugin.getLanguageManager().getString("gui.satellite_carrier.roaming_rejected_suffix")).color(NamedTextColor.RED)));
        }
    }

    /**
     * Each row becomes a fresh carrier built from its id, name and owner. Its JSON is then
     * applied, and its stations are registered in the reverse index before the carrier itself is
     * put in the map.
     */
    private void loadFromDatabase() {
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = "SELECT carrier_id, name, owner_uuid, data FROM satellite_carriers";
                try (PreparedStatement stmt = conn.prepareStatement(sql);
                     ResultSet rs = stmt.executeQuery()) {

                    while (rs.next()) {
                        String id = rs.getString("carrier_id");
                        String name = rs.getString("name");
                        // The owner column holds the UUID's string form, as written by
                        // saveCarrier.
                        UUID owner = UUID.fromString(rs.getString("owner_uuid"));
                        String dataJson = rs.getString("data");

                        SatelliteCarrier carrier = new SatelliteCarrier(id, name, owner);

                        // A null or empty data column leaves the carrier as the constructor made
                        // it, and it has no stations to index.
                        if (dataJson != null && !dataJson.isEmpty()) {
                            CarrierData data = gson.fromJson(dataJson, CarrierData.class);
                            if (data != null) {
                                data.applyTo(carrier);
                                for (String gsId : carrier.getGroundStationIds()) {
                                    groundStationToCarrier.put(gsId, id);
                                }
                            }
                        }

                        carriers.put(id, carrier);
                    }
                }
                // The count is the map size after the loop, which includes any carriers already
                // present.
                plugin.getLogger().info("Loaded " + carriers.size() + " satellite carriers from database");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load satellite carrier data", e);
            }
        });
    }

    /**
     * Called after each change in this class. Because CarrierData.from runs inside the task, the
     * JSON reflects the carrier's state when the task runs. MERGE with KEY(carrier_id) updates the
     * existing row or inserts one, so repeated saves keep a single row per carrier.
     */
    public void saveCarrier(SatelliteCarrier carrier) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = "MERGE INTO satellite_carriers (carrier_id, name, owner_uuid, data) KEY(carrier_id) VALUES (?, ?, ?, ?)";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, carrier.getId());
                    stmt.setString(2, carrier.getName());
                    stmt.setString(3, carrier.getOwner().toString());
                    stmt.setString(4, gson.toJson(CarrierData.from(carrier)));
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                // Failures are only logged, so the in-memory carrier stays changed even when the
                // row is not.
                plugin.getLogger().log(Level.SEVERE, "Failed to save satellite carrier data: " + carrier.getId(), e);
            }
        });
    }

    /**
     * Removes the carrier's row. It runs through the same executeAsync path as the saves.
     */
    private void deleteCarrierFromDatabase(String carrierId) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                Connection conn = plugin.getDataManager().getConnection();
                String sql = "DELETE FROM satellite_carriers WHERE carrier_id = ?";
                try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, carrierId);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete satellite carrier data: " + carrierId, e);
            }
        });
    }

    /**
     * Hands one save task per carrier to executeAsync.
     */
    public void saveAll() {
        for (SatelliteCarrier carrier : carriers.values()) {
            saveCarrier(carrier);
        }
    }

    /**
     * The JSON shape of the data column. Gson uses these component names as keys, and UUID sets
     * are held as string sets.
     */
    private record CarrierData(
            Set<String> groundStationIds,
            Set<String> satelliteIds,
            Set<String> subscribers,
            Set<String> pendingSubscribers,
            Set<String> roamingPartners,
            Set<String> pendingRoamingPartners,
            boolean publicNetwork,
            String linkedBaseStationCarrierId,
            boolean sharingEnabled
    ) {
        /**
         * Converts the UUID sets to their string form. The string sets from the carrier are passed
         * through as they are.
         */
        static CarrierData from(SatelliteCarrier carrier) {
            Set<String> subs = new HashSet<>();
            for (UUID uuid : carrier.getSubscribers()) {
                subs.add(uuid.toString());
            }
            Set<String> pending = new HashSet<>();
            for (UUID uuid : carrier.getPendingSubscribers()) {
                pending.add(uuid.toString());
            }
            Set<String> satIds = new HashSet<>();
            for (UUID uuid : carrier.getSatelliteIds()) {
                satIds.add(uuid.toString());
            }
            return new CarrierData(
                    carrier.getGroundStationIds(),
                    satIds,
                    subs,
                    pending,
                    carrier.getRoamingPartners(),
                    carrier.getPendingRoamingPartners(),
                    carrier.isPublicNetwork(),
                    carrier.getLinkedBaseStationCarrierId(),
                    carrier.isSharingEnabled()
            );
        }

        /**
         * The null checks accept JSON that omits a set, which Gson leaves null. Each entry is
         * added through the carrier's own add methods, and UUID strings are parsed back with
         * UUID.fromString.
         */
        void applyTo(SatelliteCarrier carrier) {
            if (groundStationIds != null) {
                for (String id : groundStationIds) {
                    carrier.addGroundStation(id);
                }
            }
            if (satelliteIds != null) {
                for (String id : satelliteIds) {
                    carrier.addSatellite(UUID.fromString(id));
                }
            }
            if (subscribers != null) {
                for (String uuid : subscribers) {
                    carrier.addSubscriber(UUID.fromString(uuid));
                }
            }
            if (pendingSubscribers != null) {
                for (String uuid : pendingSubscribers) {
                    carrier.addPendingSubscriber(UUID.fromString(uuid));
                }
            }
            if (roamingPartners != null) {
                for (String id : roamingPartners) {
                    carrier.addRoamingPartner(id);
                }
            }
            if (pendingRoamingPartners != null) {
                for (String id : pendingRoamingPartners) {
                    carrier.addPendingRoamingPartner(id);
                }
            }
            // Scalars are always overwritten. A missing boolean key reads as false, and a missing
            // linked id is passed on as null.
            carrier.setPublicNetwork(publicNetwork);
            carrier.setLinkedBaseStationCarrierId(linkedBaseStationCarrierId);
            carrier.setSharingEnabled(sharingEnabled);
        }
    }
}
