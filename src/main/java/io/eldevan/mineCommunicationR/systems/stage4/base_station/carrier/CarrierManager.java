/*
 * Keeps carriers in memory by id, along with a reverse index from base station id to owning
 * carrier id, and uses both to decide whether a player may use a base station through subscription
 * or roaming. Each change updates the in-memory maps first and then queues an asynchronous upsert
 * or delete through the data manager's executor. Each row stores id, name, owner and a JSON blob
 * built by the nested CarrierData record. Loading is queued from the constructor, so the maps fill
 * only after construction returns. Private subscriptions and roaming requests pass through a
 * pending state that the target owner approves or rejects, and an online owner is messaged when a
 * request arrives.
 */
package io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier;

import com.google.gson.Gson;

import io.eldevan.mineCommunicationR.MineCommunicationR;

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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * 运营商管理器
 */
public class CarrierManager {

    private final MineCommunicationR plugin;
    /**
     * Carrier id to carrier. It is a concurrent map because the asynchronous load task writes to
     * it while other callers may already be reading.
     */
    private final Map<String, Carrier> carriers;
    /**
     * Base station id to carrier id, the inverse of each carrier's base station set. Assign,
     * unassign and delete keep the two in step, and the load task rebuilds this map from the
     * stored station ids.
     */
    private final Map<String, String> baseStationToCarrier;

    /**
     * These three settings are read once in the constructor, so a changed config takes effect only
     * in a new manager.
     */
    private final int maxCarriersPerPlayer;
    private final boolean roamingEnabled;
    private final boolean carrierEnabled;

    private final Gson gson = new Gson();

    public CarrierManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.carriers = new ConcurrentHashMap<>();
        this.baseStationToCarrier = new ConcurrentHashMap<>();

        // The defaults apply when a key is absent: carriers enabled, one carrier per player,
        // roaming enabled.
        var config = plugin.getConfigManager().getConfig();
        this.carrierEnabled = config.getBoolean("systems.base_station.carrier.enabled", true);
        this.maxCarriersPerPlayer = config.getInt("systems.base_station.carrier.max_carriers_per_player", 1);
        this.roamingEnabled = config.getBoolean("systems.base_station.carrier.roaming_enabled", true);

        // Returns before any rows are read, so lookups made right after construction can find no
        // carriers.
        loadFromDatabase();
    }

    public boolean isCarrierEnabled() {
        return carrierEnabled;
    }

    // ==================== 运营商 CRUD ====================

    public Carrier createCarrier(String id, String name, UUID owner) {
        // A duplicate id returns null and leaves the existing carrier untouched.
        if (carriers.containsKey(id)) {
            return null;
        }

        // Counts the owner's carriers by scanning every carrier. With the default limit of 1, a
        // player who already owns one carrier gets null; a limit of 0 makes every creation fail.
        long ownerCarrierCount = carriers.values().stream()
                .filter(c -> c.getOwner().equals(owner))
                .count();
        if (ownerCarrierCount >= maxCarriersPerPlayer) {
            return null;
        }

        Carrier carrier = new Carrier(id, name, owner);
        carriers.put(id, carrier);
        saveCarrier(carrier);

        // The advancement is granted only if the owner is online at creation time; nothing in this
        // path grants it later.
        Player ownerPlayer = Bukkit.getPlayer(owner);
        if (ownerPlayer != null) {
            var advManager = plugin.getAdvancementManager();
            if (advManager != null) {
                advManager.grantAndCheckStage(ownerPlayer, "stage4/create_carrier");
            }
        }

        return carrier;
    }

    public Carrier getCarrier(String id) {
        return carriers.get(id);
    }

    public boolean deleteCarrier(String id, UUID requester) {
        Carrier carrier = carriers.get(id);
        if (carrier == null) {
            return false;
        }

        // Only the owner may delete; any other requester gets false and nothing changes.
        if (!carrier.getOwner().equals(requester)) {
            return false;
        }

        // Drops the reverse-index entries for this carrier's stations, so those stations count as
        // unowned, and open to everyone, once the carrier is gone.
        for (String baseStationId : carrier.getBaseStationIds()) {
            baseStationToCarrier.remove(baseStationId);
        }

        carriers.remove(id);
        deleteCarrierFromDatabase(id);

        return true;
    }

    public Collection<Carrier> getAllCarriers() {
        // A read-only view backed by the live map, so it reflects later additions and removals.
        return Collections.unmodifiableCollection(carriers.values());
    }

    public List<Carrier> getCarriersByOwner(UUID owner) {
        return carriers.values().stream()
                .filter(c -> c.getOwner().equals(owner))
                .toList();
    }

    // ==================== 基站分配 ====================

    public boolean assignBaseStation(String baseStationId, String carrierId) {
        Carrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }

        // Moving a station takes it out of its previous carrier first. For example, moving station
        // S from carrier A to carrier B removes S from A, saves A, points S at B, adds S to B and
        // saves B. Reassigning S to the carrier it already has removes it and adds it back, with
        // two saves.
        String existingCarrierId = baseStationToCarrier.get(baseStationId);
        if (existingCarrierId != null) {
            Carrier existingCarrier = carriers.get(existingCarrierId);
            if (existingCarrier != null) {
                existingCarrier.removeBaseStation(baseStationId);
                saveCarrier(existingCarrier);
            }
        }

        baseStationToCarrier.put(baseStationId, carrierId);
        carrier.addBaseStation(baseStationId);
        saveCarrier(carrier);

        return true;
    }

    public boolean unassignBaseStation(String baseStationId) {
        // Removes the index entry first; a station that was never assigned returns false without
        // any save.
        String carrierId = baseStationToCarrier.remove(baseStationId);
        if (carrierId == null) {
            return false;
        }

        // If the indexed carrier no longer exists, only the index entry is removed and true is
        // still returned.
        Carrier carrier = carriers.get(carrierId);
        if (carrier != null) {
            carrier.removeBaseStation(baseStationId);
            saveCarrier(carrier);
        }

        return true;
    }

    public void onBaseStationRemoved(String baseStationId) {
        // Hook for station removal; it ignores whether the station had a carrier.
        unassignBaseStation(baseStationId);
    }

    public Carrier getCarrierByBaseStation(String baseStationId) {
        String carrierId = baseStationToCarrier.get(baseStationId);
        if (carrierId == null) {
            return null;
        }
        return carriers.get(carrierId);
    }

    public String getBaseStationCarrierId(String baseStationId) {
        return baseStationToCarrier.get(baseStationId);
    }

    // ==================== 访问控制 ====================

    public boolean canPlayerUseBaseStation(UUID playerId, String baseStationId) {
        // Checks run in this order: feature off allows; unowned station allows; direct access on
        // the station's carrier allows; then roaming, if enabled, decides; otherwise deny.
        if (!carrierEnabled) {
            return true;
        }

        Carrier carrier = getCarrierByBaseStation(baseStationId);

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

    private boolean canAccessViaRoaming(UUID playerId, Carrier targetCarrier) {
        // Scans every carrier because a player may subscribe to several. The relationship is
        // accepted if either side lists the other as a roaming partner, so a one-sided record
        // still grants access.
        for (Carrier carrier : carriers.values()) {
            if (carrier.isSubscriber(playerId)) {
                if (carrier.isRoamingPartner(targetCarrier.getId()) ||
                    targetCarrier.isRoamingPartner(carrier.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the same decision as canPlayerUseBaseStation but also reports why access was denied.
     */
    public AccessCheckResult checkBaseStationAccess(UUID playerId, String baseStationId) {
        if (!carrierEnabled) {
            return AccessCheckResult.allowed();
        }

        Carrier stationCarrier = getCarrierByBaseStation(baseStationId);
        if (stationCarrier == null) {
            return AccessCheckResult.allowed();
        }

        if (stationCarrier.canAccess(playerId)) {
            return AccessCheckResult.allowed();
        }

        if (roamingEnabled) {
            // 任一已订阅的运营商与基站运营商有漫游关系即可访问
            Carrier firstSubscribed = null;
            for (Carrier playerCarrier : carriers.values()) {
                if (playerCarrier.isSubscriber(playerId)) {
                    if (playerCarrier.isRoamingPartner(stationCarrier.getId()) ||
                        stationCarrier.isRoamingPartner(playerCarrier.getId())) {
                        return AccessCheckResult.allowed();
                    }
                    // Remembers a subscribed carrier only for the denial message. Iteration order
                    // of the concurrent map is not insertion order, so which of the player's
                    // carriers is named can vary.
                    if (firstSubscribed == null) {
                        firstSubscribed = playerCarrier;
                    }
                }
            }
            if (firstSubscribed != null) {
                return AccessCheckResult.noRoaming(firstSubscribed.getName(), stationCarrier.getName());
            }
        }

        // Reached when roaming is off, or when the player subscribes to no carrier at all.
        return AccessCheckResult.notSubscribed(stationCarrier.getName());
    }

    /**
     * The reason is null when allowed, otherwise a colon-separated code and names;
     * noRoaming("Alpha", "Beta") gives "NO_ROAMING:Alpha:Beta".
     */
    public record AccessCheckResult(boolean isAllowed, String reason) {
        public static AccessCheckResult allowed() {
            return new AccessCheckResult(true, null);
        }
        public static AccessCheckResult notSubscribed(String carrierName) {
            return new AccessCheckResult(false, "NOT_SUBSCRIBED:" + carrierName);
        }
        public static AccessCheckResult noRoaming(String playerCarrier, String stationCarrier) {
            return new AccessCheckResult(false, "NO_ROAMING:" + playerCarrier + ":" + stationCarrier);
        }
    }

    // ==================== 漫游 ====================

    @Deprecated
    public boolean addRoamingPartnership(String carrierId1, String carrierId2) {
        // Links both carriers at once with no pending step, unlike requestRoaming followed by
        // approveRoaming.
        if (!roamingEnabled) {
            return false;
        }
        Carrier carrier1 = carriers.get(carrierId1);
        Carrier carrier2 = carriers.get(carrierId2);

        if (carrier1 == null || carrier2 == null) {
            return false;
        }

        carrier1.addRoamingPartner(carrierId2);
        carrier2.addRoamingPartner(carrierId1);

        saveCarrier(carrier1);
        saveCarrier(carrier2);

        return true;
    }

    /** Result of a roaming request */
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
     * 申请建立漫游关系（需要对方运营商所有者确认）
     */
    public RoamingRequestResult requestRoaming(String requesterId, String targetId) {
        // The order of checks decides which result is reported; for example, a request from a
        // carrier to itself returns SELF_REQUEST even when that id does not exist.
        if (!roamingEnabled) return RoamingRequestResult.ROAMING_DISABLED;
        if (requesterId.equals(targetId)) return RoamingRequestResult.SELF_REQUEST;

        Carrier requester = carriers.get(requesterId);
        Carrier target = carriers.get(targetId);
        if (requester == null || target == null) return RoamingRequestResult.NOT_FOUND;
        // Public carriers cannot take part in roaming in either role.
        if (requester.isPublicNetwork() || target.isPublicNetwork()) return RoamingRequestResult.PUBLIC_NOT_ALLOWED;
        // Looks only at the requester's partner set when detecting an existing partnership.
        if (requester.isRoamingPartner(targetId)) return RoamingRequestResult.ALREADY_PARTNER;
        if (target.isPendingRoamingPartner(requesterId)) return RoamingRequestResult.ALREADY_PENDING;

        // The request is recorded only on the target side; the requester stays unchanged until
        // approval, so only the target is saved.
        target.addPendingRoamingPartner(requesterId);
        saveCarrier(target);
        notifyOwnerNewRoamingRequest(target, requester);
        return RoamingRequestResult.PENDING;
    }

    /**
     * 移除漫游关系
     */
    public boolean removeRoamingPartnership(String carrierId1, String carrierId2) {
        // Unlike requestRoaming, this does not check roamingEnabled; removal works on both sides
        // even while roaming is off.
        Carrier carrier1 = carriers.get(carrierId1);
        Carrier carrier2 = carriers.get(carrierId2);

        if (carrier1 == null || carrier2 == null) {
            return false;
        }

        carrier1.removeRoamingPartner(carrierId2);
        carrier2.removeRoamingPartner(carrierId1);

        saveCarrier(carrier1);
        saveCarrier(carrier2);

        return true;
    }

    /**
     * 同意漫游申请
     * @param targetId 同意方运营商ID（被申请方）
     * @param requesterId 申请方运营商ID
     */
    public boolean approveRoaming(String targetId, String requesterId) {
        Carrier target = carriers.get(targetId);
        Carrier requester = carriers.get(requesterId);
        if (target == null || requester == null) return false;

        // A false result from the target stops the call before the requester changes or anything
        // is saved.
        if (!target.approveRoamingPartner(requesterId)) return false;
        // 申请方也添加对方为漫游伙伴
        requester.addRoamingPartner(targetId);

        saveCarrier(target);
        saveCarrier(requester);
        return true;
    }

    /**
     * 拒绝漫游申请
     */
    public boolean rejectRoaming(String targetId, String requesterId) {
        Carrier target = carriers.get(targetId);
        if (target == null) return false;

        // Saves only when the target reports a change.
        boolean result = target.rejectRoamingPartner(requesterId);
        if (result) saveCarrier(target);
        return result;
    }

    private void notifyOwnerNewRoamingRequest(Carrier target, Carrier requester) {
        org.bukkit.entity.Player owner = plugin.getServer().getPlayer(target.getOwner());
        // Offline owners get no message; the pending entry stays stored on the target for later
        // review.
        if (owner != null && owner.isOnline()) {
            // Built from prefix text, the target carrier's name, suffix text and the requester
            // carrier's name, each in its own colour, with the text parts taken from the language
            // manager.
            owner.sendMessage(
                    net.kyori.adventure.text.Component.text("[MineCommunication] ")
                            .color(net.kyori.adventure.text.format.NamedTextColor.GOLD)
                            .append(net.kyori.adventure.text.Component.text(
                                    plugin.getLanguageManager().getString("gui.carrier.roaming_request_prefix"))
                                    .color(net.kyori.adventure.text.format.NamedTextColor.WHITE))
                            .append(net.kyori.adventure.text.Component.text(target.getName())
                                    .color(net.kyori.adventure.text.format.NamedTextColor.YELLOW))
                            .append(net.kyori.adventure.text.Component.text(
                                    plugin.getLanguageManager().getString("gui.carrier.roaming_request_suffix"))
                                    .color(net.kyori.adventure.text.format.NamedTextColor.WHITE))
                            .append(net.kyori.adventure.text.Component.text(requester.getName())
                                    .color(net.kyori.adventure.text.format.NamedTextColor.AQUA))
            );
            // A second line with the review hint, using the same key as subscription notices.
            owner.sendMessage(
                    net.kyori.adventure.text.Component.text("[MineCommunication] ")
                            .color(net.kyori.adventure.text.format.NamedTextColor.GOLD)
                            .append(net.kyori.adventure.text.Component.text(
                                    plugin.getLanguageManager().getString("gui.carrier.review_hint"))
                                    .color(net.kyori.adventure.text.format.NamedTextColor.GRAY))
            );
        }
    }

    // ==================== 用户订阅 ====================

    /** Result of a subscription request */
    public enum SubscribeResult {
        SUCCESS,
        PENDING,
        ALREADY_SUBSCRIBED,
        ALREADY_PENDING,
        NOT_FOUND
    }

    /**
     * 请求订阅运营商
     * 公共运营商直接成功，私有运营商创建待审批请求
     */
    public SubscribeResult subscribe(UUID playerId, String carrierId) {
        Carrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return SubscribeResult.NOT_FOUND;
        }

        // Existing subscribers are reported before the public check, so resubscribing to a public
        // carrier does not save again.
        if (carrier.isSubscriber(playerId)) {
            return SubscribeResult.ALREADY_SUBSCRIBED;
        }

        // 公共运营商不设门槛，直接订阅
        if (carrier.isPublicNetwork()) {
            carrier.addSubscriber(playerId);
            saveCarrier(carrier);
            return SubscribeResult.SUCCESS;
        }

        // 私有运营商：创建申请，等待运营商所有者审批
        if (carrier.isPendingSubscriber(playerId)) {
            return SubscribeResult.ALREADY_PENDING;
        }

        carrier.addPendingSubscriber(playerId);
        saveCarrier(carrier);

        // 通知运营商所有者
        notifyOwnerNewSubscription(carrier, playerId);

        return SubscribeResult.PENDING;
    }

    private void notifyOwnerNewSubscription(Carrier carrier, UUID applicantId) {
        org.bukkit.entity.Player owner = plugin.getServer().getPlayer(carrier.getOwner());
        if (owner != null && owner.isOnline()) {
            // Resolved only when the owner is online, so an offline owner causes no lookup of the
            // player name.
            String applicantName = getPlayerName(applicantId);
            owner.sendMessage(
                net.kyori.adventure.text.Component.text("[MineCommunication] ")
                    .color(net.kyori.adventure.text.format.NamedTextColor.GOLD)
                    .append(net.kyori.adventure.text.Component.text(
                            plugin.getLanguageManager().getString("gui.carrier.subscription_request_prefix"))
                            .color(net.kyori.adventure.text.format.NamedTextColor.WHITE))
                    .append(net.kyori.adventure.text.Component.text(carrier.getName())
                            .color(net.kyori.adventure.text.format.NamedTextColor.YELLOW))
                    .append(net.kyori.adventure.text.Component.text(
                            plugin.getLanguageManager().getString("gui.carrier.subscription_request_suffix"))
                            .color(net.kyori.adventure.text.format.NamedTextColor.WHITE))
                    .append(net.kyori.adventure.text.Component.text(applicantName)
                            .color(net.kyori.adventure.text.format.NamedTextColor.AQUA))
            );
            owner.sendMessage(
                net.kyori.adventure.text.Component.text("[MineCommunication] ")
                    .color(net.kyori.adventure.text.format.NamedTextColor.GOLD)
                    .append(net.kyori.adventure.text.Component.text(
                            plugin.getLanguageManager().getString("gui.carrier.review_hint"))
                            .color(net.kyori.adventure.text.format.NamedTextColor.GRAY))
            );
        }
    }

    /**
     * Prefers the online player's name, then the offline player's stored name. If neither exists,
     * it falls back to the first eight characters of the UUID string followed by "...".
     */
    private String getPlayerName(UUID playerId) {
        org.bukkit.entity.Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }
        org.bukkit.OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        String name = offlinePlayer.getName();
        return name != null ? name : playerId.toString().substring(0, 8) + "...";
    }

    /**
     * 运营商所有者同意订阅申请
     */
    public boolean approveSubscription(String carrierId, UUID playerId) {
        Carrier carrier = carriers.get(carrierId);
        if (carrier == null) return false;

        // The carrier's boolean decides whether anything changed; a save is queued only when it
        // returns true.
        boolean result = carrier.approveSubscriber(playerId);
        if (result) {
            saveCarrier(carrier);
        }
        return result;
    }

    /**
     * 运营商所有者拒绝订阅申请
     */
    public boolean rejectSubscription(String carrierId, UUID playerId) {
        Carrier carrier = carriers.get(carrierId);
        if (carrier == null) return false;

        boolean result = carrier.rejectSubscriber(playerId);
        if (result) {
            saveCarrier(carrier);
        }
        return result;
    }

    /**
     * Affects only an existing subscription; removal and saving depend on the carrier's boolean
     * result.
     */
    public boolean unsubscribe(UUID playerId, String carrierId) {
        Carrier carrier = carriers.get(carrierId);
        if (carrier == null) {
            return false;
        }

        boolean result = carrier.removeSubscriber(playerId);
        if (result) {
            saveCarrier(carrier);
        }
        return result;
    }

    /**
     * Scans every carrier; the list is empty if the player subscribes to none.
     */
    public List<Carrier> getSubscribedCarriers(UUID playerId) {
        return carriers.values().stream()
                .filter(c -> c.isSubscriber(playerId))
                .toList();
    }

    // ==================== 数据持久化 ====================

    private void loadFromDatabase() {
        // Runs on the data manager's executor, reading every row of the carriers table into the
        // two maps.
        plugin.getDataManager().executeAsync(() -> {
            try {
                var conn = plugin.getDataManager().getConnection();
                var sql = "SELECT id, name, owner_uuid, data FROM carriers";

                try (var stmt = conn.prepareStatement(sql);
                     var rs = stmt.executeQuery()) {

                    while (rs.next()) {
                        String id = rs.getString("id");
                        String name = rs.getString("name");
                        UUID owner = UUID.fromString(rs.getString("owner_uuid"));
                        String dataJson = rs.getString("data");

                        Carrier carrier = new Carrier(id, name, owner);

                        // A row with null or empty data yields a carrier holding only id, name and
                        // owner, with nothing added to the station index.
                        if (dataJson != null && !dataJson.isEmpty()) {
                            CarrierData data = gson.fromJson(dataJson, CarrierData.class);
                            if (data != null) {
                                data.applyTo(carrier);

                                // Rebuilds the reverse index from the station ids just restored
                                // into the carrier.
                                for (String baseStationId : carrier.getBaseStationIds()) {
                                    baseStationToCarrier.put(baseStationId, id);
                                }
                            }
                        }

                        // Puts the carrier into the map only after its stored state has been
                        // applied.
                        carriers.put(id, carrier);
                    }
                }

                // The logged count is the map size after loading, which includes any carriers
                // created before this task ran.
                plugin.getLogger().info("Loaded " + carriers.size() + " carriers from database");
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load carrier data", e);
            }
        });
    }

    /**
     * Public so that callers changing a carrier directly can queue its persistence; each call
     * queues one task.
     */
    public void saveCarrier(Carrier carrier) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                var conn = plugin.getDataManager().getConnection();
                // An upsert keyed on id: it inserts a new row or replaces the row with the same
                // id.
                var sql = "MERGE INTO carriers (id, name, owner_uuid, data) KEY(id) VALUES (?, ?, ?, ?)";
                try (var stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, carrier.getId());
                    stmt.setString(2, carrier.getName());
                    stmt.setString(3, carrier.getOwner().toString());
                    // The JSON is built when the task runs, not when it is queued, so it captures
                    // the carrier's state at that later moment.
                    stmt.setString(4, gson.toJson(CarrierData.from(carrier)));
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save carrier data: " + carrier.getId(), e);
            }
        });
    }

    /**
     * Queued asynchronously after the in-memory removal, so the row can outlive the map entry
     * briefly.
     */
    private void deleteCarrierFromDatabase(String carrierId) {
        plugin.getDataManager().executeAsync(() -> {
            try {
                var conn = plugin.getDataManager().getConnection();
                var sql = "DELETE FROM carriers WHERE id = ?";
                try (var stmt = conn.prepareStatement(sql)) {
                    stmt.setString(1, carrierId);
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete carrier data: " + carrierId, e);
            }
        });
    }

    /**
     * Queues one save per carrier in memory; it does not wait for the writes to finish.
     */
    public void saveAll() {
        for (Carrier carrier : carriers.values()) {
            saveCarrier(carrier);
        }
    }

    /** JSON 序列化用的内部类 */
    private record CarrierData(
            Set<String> baseStationIds,
            Set<String> subscribers,
            Set<String> pendingSubscribers,
            Set<String> roamingPartners,
            Set<String> pendingRoamingPartners,
            boolean publicNetwork
    ) {
        /**
         * Converts subscriber and pending-subscriber UUIDs to strings for JSON. The station and
         * roaming sets are passed as the carrier returns them, already strings.
         */
        static CarrierData from(Carrier carrier) {
            Set<String> subs = new HashSet<>();
            for (UUID uuid : carrier.getSubscribers()) subs.add(uuid.toString());
            Set<String> pending = new HashSet<>();
            for (UUID uuid : carrier.getPendingSubscribers()) pending.add(uuid.toString());
            return new CarrierData(
                    carrier.getBaseStationIds(),
                    subs,
                    pending,
                    carrier.getRoamingPartners(),
                    carrier.getPendingRoamingPartners(),
                    carrier.isPublicNetwork()
            );
        }

        /**
         * Each set is skipped when null, which happens when the JSON lacks that field.
         * UUID.fromString throws on a malformed stored subscriber entry. Restoring goes through
         * the carrier's add methods rather than replacing its sets.
         */
        void applyTo(Carrier carrier) {
            if (baseStationIds != null) {
                for (String id : baseStationIds) carrier.addBaseStation(id);
            }
            if (subscribers != null) {
                for (String uuid : subscribers) carrier.addSubscriber(UUID.fromString(uuid));
            }
            if (pendingSubscribers != null) {
                for (String uuid : pendingSubscribers) carrier.addPendingSubscriber(UUID.fromString(uuid));
            }
            if (roamingPartners != null) {
                for (String id : roamingPartners) carrier.addRoamingPartner(id);
            }
            if (pendingRoamingPartners != null) {
                for (String id : pendingRoamingPartners) carrier.addPendingRoamingPartner(id);
            }
            carrier.setPublicNetwork(publicNetwork);
        }
    }
}
