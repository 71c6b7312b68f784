/*
 * Receives custom click events from Paper dialogs, keeps only those whose key namespace is
 * "minecommunication", and dispatches each one by the key's value. Three fixed confirm, cancel and
 * input-confirm values go straight to the GUI manager. Prefixes registered with the router go to
 * the menu, guide, messenger, carrier, mobile-phone and satellite-system handlers. "device/" and
 * "entity/" values are resolved here against per-player context. The constructor builds one shared
 * DialogContext and DialogSystem, hands them to every sub-handler, and only then registers the
 * routes. Three per-player maps remember the device location, entity UUID and item a player is
 * working with, so a later click can find its target without the key having to carry it.
 */
package io.eldevan.mineCommunicationR.core.gui;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.gui.dialog.CarrierDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.DeviceDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.MessengerDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.MobilePhoneDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.SatelliteDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.SatelliteEntityDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.TelegraphDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.TelephoneDialogHandler;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.storage.PDCManager;
import io.eldevan.mineCommunicationR.core.util.DeviceFinder;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;
import io.eldevan.mineCommunicationR.systems.stage1.messenger.PostOffice;
import io.papermc.paper.connection.PlayerGameConnection;
import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.dialog.DialogResponseView;
import io.papermc.paper.event.player.PlayerCustomClickEvent;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * 对话框事件处理器。
 * <p>
 * 监听 Paper PlayerCustomClickEvent，根据 namespace 和 value 分发到对应的处理逻辑。
 * <p>
 * Value 命名空间：
 * <ul>
 *   <li>{@code menu/<action>} - 主菜单功能</li>
 *   <li>{@code guide/<action>} - 新手指南</li>
 *   <li>{@code messenger/<action>} - 信使操作</li>
 *   <li>{@code carrier/<action>} - 运营商操作</li>
 *   <li>{@code entity/<action>} - 实体操作（卫星、信使火车等）</li>
 *   <li>{@code device/<action>} - 设备操作</li>
 * </ul>
 *
 * @see DialogSystem
 * @see DialogRouter
 */
public class BaseDialogHandler implements Listener {

    private final MineCommunicationR plugin;
    private final PDCManager pdcManager;
    private final DeviceFinder deviceFinder;
    /**
     * Maps value prefixes to DialogActionHandler callbacks; filled once by registerRoutes at the
     * end of the constructor and consulted on every click before the device and entity fallbacks.
     */
    private final DialogRouter router;
    /**
     * One instance is shared by the DialogSystem and every sub-handler below, so state kept in it
     * is visible across all dialog kinds.
     */
    private final DialogContext dialogContext;
    private final DialogSystem dialogSystem;
    private final MessengerDialogHandler messengerDialogHandler;
    private final DeviceDialogHandler deviceDialogHandler;
    private final TelegraphDialogHandler telegraphDialogHandler;
    private final TelephoneDialogHandler telephoneDialogHandler;
    private final SatelliteEntityDialogHandler satelliteEntityDialogHandler;
    private final SatelliteDialogHandler satelliteDialogHandler;
    private final CarrierDialogHandler carrierDialogHandler;
    private final MobilePhoneDialogHandler mobilePhoneDialogHandler;

    public DialogContext getDialogContext() {
        return dialogContext;
    }

    public MessengerDialogHandler getMessengerDialogHandler() {
        return messengerDialogHandler;
    }

    public CarrierDialogHandler getCarrierDialogHandler() {
        return carrierDialogHandler;
    }

    public SatelliteDialogHandler getSatelliteDialogHandler() {
        return satelliteDialogHandler;
    }

    public MobilePhoneDialogHandler getMobilePhoneDialogHandler() {
        return mobilePhoneDialogHandler;
    }

    /**
     * Keyed by player UUID. Holds the device block location that device actions and satellite
     * launch or set_carrier clicks act on. An entry stays until it is cleared or overwritten.
     */
    private final Map<UUID, Location> playerDeviceContext = new ConcurrentHashMap<>();
    /**
     * Stores the entity's UUID rather than the Entity object, so each click looks the entity up
     * again and can tell when it has despawned or become invalid.
     */
    private final Map<UUID, UUID> playerEntityContext = new ConcurrentHashMap<>();
    /**
     * Item handed to the mobile phone handler on each "mobile_phone/" click; the map returns null
     * for a player with no item set.
     */
    private final Map<UUID, ItemStack> playerItemContext = new ConcurrentHashMap<>();

    /**
     * The DialogContext must exist before the DialogSystem and the sub-handlers, since each one is
     * constructed with it.
     */
    public BaseDialogHandler(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.pdcManager = plugin.getPdcManager();
        this.deviceFinder = new DeviceFinder(plugin);
        this.router = new DialogRouter();

        this.dialogContext = new DialogContext(plugin);
        this.dialogSystem = new DialogSystem(plugin, dialogContext);
        this.messengerDialogHandler = new MessengerDialogHandler(plugin, dialogContext);
        this.deviceDialogHandler = new DeviceDialogHandler(plugin, dialogContext);
        this.telegraphDialogHandler = new TelegraphDialogHandler(plugin, dialogContext);
        this.telephoneDialogHandler = new TelephoneDialogHandler(plugin, dialogContext);
        this.satelliteEntityDialogHandler = new SatelliteEntityDialogHandler(plugin, dialogContext);
        this.satelliteDialogHandler = new SatelliteDialogHandler(plugin, dialogContext);
        this.carrierDialogHandler = new CarrierDialogHandler(plugin, dialogContext);
        this.mobilePhoneDialogHandler = new MobilePhoneDialogHandler(plugin, dialogContext);

        // The DialogSystem is injected through setters after every handler is built. A handler
        // that misses this call would lack it when a routed click reaches it.
        messengerDialogHandler.setDialogSystem(dialogSystem);
        deviceDialogHandler.setDialogSystem(dialogSystem);
        telegraphDialogHandler.setDialogSystem(dialogSystem);
        telephoneDialogHandler.setDialogSystem(dialogSystem);
        satelliteEntityDialogHandler.setDialogSystem(dialogSystem);
        satelliteDialogHandler.setDialogSystem(dialogSystem);
        carrierDialogHandler.setDialogSystem(dialogSystem);
        mobilePhoneDialogHandler.setDialogSystem(dialogSystem);
        
        // Routes are registered last, so every handler they point to is already constructed and
        // wired.
        registerRoutes();
    }
    
    /**
     * Each prefix keeps its trailing slash, and the handlers below match only on the text after
     * it: for example, "carrier/info/abc" reaches handleCarrierAction as "info/abc". "device/" and
     * "entity/" are deliberately left out here and are handled by the fallback in onDialogClick.
     */
    private void registerRoutes() {
        router.register("menu/", this::handleMenuAction);
        
        router.register("guide/", (player, action, rv) -> 
            plugin.getGuideManager().handleGuideAction(player, action));

        router.register("messenger/", (player, action, rv) -> 
            messengerDialogHandler.handleMessengerAction(player, action, rv));
        
        router.register("carrier/", this::handleCarrierAction);
        router.register("mobile_phone/", this::handleMobilePhoneAction);
        router.register("satellite_system/", this::handleSatelliteSystemAction);
    }

    /**
     * The location must not be null, because ConcurrentHashMap rejects null values; use
     * clearPlayerDeviceContext to drop it instead.
     */
    public void setPlayerDeviceContext(Player player, Location deviceLocation) {
        playerDeviceContext.put(player.getUniqueId(), deviceLocation);
    }

    public void clearPlayerDeviceContext(Player player) {
        playerDeviceContext.remove(player.getUniqueId());
    }

    /**
     * A null entity removes the entry rather than storing it, which also avoids
     * ConcurrentHashMap's null restriction.
     */
    public void setPlayerEntityContext(Player player, Entity entity) {
        if (entity != null) {
            playerEntityContext.put(player.getUniqueId(), entity.getUniqueId());
        } else {
            playerEntityContext.remove(player.getUniqueId());
        }
    }

    public void clearPlayerEntityContext(Player player) {
        playerEntityContext.remove(player.getUniqueId());
    }

    /**
     * A null item clears the context, in the same way as setPlayerEntityContext.
     */
    public void setPlayerItemContext(Player player, ItemStack item) {
        if (item != null) {
            playerItemContext.put(player.getUniqueId(), item);
        } else {
            playerItemContext.remove(player.getUniqueId());
        }
    }

    public ItemStack getPlayerItemContext(Player player) {
        return playerItemContext.get(player.getUniqueId());
    }

    public void clearPlayerItemContext(Player player) {
        playerItemContext.remove(player.getUniqueId());
    }

    /**
     * Post office lists are kept by the messenger handler, not in this class's maps; these methods
     * only forward to it.
     */
    public void setMessengerOfficesContext(Player player, List<PostOffice> offices) {
        messengerDialogHandler.setMessengerOfficesContext(player, offices);
    }

    public void clearMessengerOfficesContext(Player player) {
        messengerDialogHandler.clearMessengerOfficesContext(player);
    }

    public UUID getPlayerEntityContext(Player player) {
        return playerEntityContext.get(player.getUniqueId());
    }

    public List<PostOffice> getMessengerOfficesContext(Player player) {
        return messengerDialogHandler.getMessengerOfficesContext(player);
    }

    @EventHandler
    public void onDialogClick(PlayerCustomClickEvent event) {
        Key identifier = event.getIdentifier();
        DialogResponseView responseView = event.getDialogResponseView();

        // Only clicks arriving over an in-game player connection are handled; any other connection
        // type is ignored.
        if (!(event.getCommonConnection() instanceof PlayerGameConnection gameConnection)) {
            return;
        }

        Player player = gameConnection.getPlayer();
        if (player == null) return;

        // Keys from any other namespace belong to other dialogs and are left alone.
        if (!identifier.namespace().equals("minecommunication")) {
            return;
        }

        String value = identifier.value();

        // The exact action values are matched before the router, so they are never handed to a
        // prefix route.
        if ("action/confirm".equals(value)) {
            plugin.getGuiManager().handleConfirm(player);
            return;
        } else if ("action/cancel".equals(value)) {
            plugin.getGuiManager().handleCancel(player);
            return;
        } else if ("action/input_confirm".equals(value)) {
            plugin.getGuiManager().handleInputConfirm(player, responseView);
            return;
        }

        // The router reports true when one of its registered prefixes matched and ran; the click
        // is then finished.
        if (router.route(player, value, responseView)) {
            return;
        }

        // substring(7) is the length of both "device/" and "entity/": "device/telegraph/send"
        // becomes "telegraph/send". Values that match nothing fall through silently.
        if (value.startsWith("device/")) {
            String action = value.substring(7);
            handleDeviceAction(player, action, responseView);
        } else if (value.startsWith("entity/")) {
            String action = value.substring(7);
            handleEntityAction(player, action, responseView);
        }
    }

    /**
     * The action is the text after "menu/". Exact names open admin or guide screens, and
     * "give/<type>" passes the remainder as the item type: "give/telegraph" becomes "telegraph".
     * Unknown actions do nothing.
     */
    private void handleMenuAction(Player player, String action, DialogResponseView responseView) {
        if ("guide".equals(action)) {
            plugin.getGuideManager().showGuideIndex(player);
        } else if ("view_devices".equals(action)) {
            plugin.getAdminMenuManager().showAllDevices(player);
        } else if ("give_item".equals(action)) {
            plugin.getAdminMenuManager().showGiveItemMenu(player);
        } else if (action.startsWith("give/")) {
            String deviceType = action.substring(5);
            plugin.getAdminMenuManager().giveItemToPlayer(player, deviceType);
        } else if ("base_station_admin".equals(action)) {
            plugin.getAdminMenuManager().showBaseStationAdminMenu(player);
        } else if ("base_station_list".equals(action)) {
            plugin.getAdminMenuManager().showAllBaseStations(player);
        } else if ("reload".equals(action)) {
            plugin.getAdminMenuManager().reloadConfig(player);
        } else if ("info".equals(action)) {
            plugin.getAdminMenuManager().showPluginInfo(player);
        } else if ("carrier_admin".equals(action)) {
            plugin.getAdminMenuManager().showCarrierAdminMenu(player);
        } else if ("satellite_admin".equals(action)) {
            plugin.getAdminMenuManager().showSatelliteAdminMenu(player);
        }
    }
    
    /**
     * Each substring index equals the length of its prefix including the slash, for example 14 for
     * "toggle_public/", so renaming a prefix means changing its number too. Prefixes such as
     * "pending/" and "pending_roaming/" cannot shadow each other, because the character after
     * "pending" differs ('/' versus '_'). Unknown actions are ignored.
     */
    private void handleCarrierAction(Player player, String action, DialogResponseView responseView) {
        if ("create".equals(action)) {
            carrierDialogHandler.showCreateCarrierDialog(player);
        } else if ("my_carriers".equals(action)) {
            carrierDialogHandler.showMyCarriers(player);
        } else if ("browse".equals(action)) {
            carrierDialogHandler.showBrowseCarriers(player);
        } else if ("my_subscriptions".equals(action)) {
            carrierDialogHandler.showMySubscriptions(player);
        } else if (action.startsWith("manage/")) {
            String carrierId = action.substring(7);
            carrierDialogHandler.showCarrierManageMenu(player, carrierId);
        } else if (action.startsWith("info/")) {
            String carrierId = action.substring(5);
            carrierDialogHandler.showCarrierInfo(player, carrierId);
        } else if (action.startsWith("view/")) {
            String carrierId = action.substring(5);
            carrierDialogHandler.showCarrierViewMenu(player, carrierId);
        } else if (action.startsWith("subscribe/")) {
            String carrierId = action.substring(10);
            carrierDialogHandler.handleSubscribe(player, carrierId);
        } else if (action.startsWith("unsubscribe/")) {
            String carrierId = action.substring(12);
            carrierDialogHandler.handleUnsubscribe(player, carrierId);
        } else if (action.startsWith("toggle_public/")) {
            String carrierId = action.substring(14);
            carrierDialogHandler.handleTogglePublic(player, carrierId);
        } else if (action.startsWith("delete/")) {
            String carrierId = action.substring(7);
            carrierDialogHandler.showDeleteConfirm(player, carrierId);
        } else if (action.startsWith("rename/")) {
            String carrierId = action.substring(7);
            carrierDialogHandler.showRenameDialog(player, carrierId);
        } else if (action.startsWith("roaming/")) {
            String carrierId = action.substring(8);
            carrierDialogHandler.showRoamingMenu(player, carrierId);
        } else if (action.startsWith("add_roaming/")) {
            String carrierId = action.substring(12);
            carrierDialogHandler.showAddRoamingDialog(player, carrierId);
        } else if (action.startsWith("remove_roaming/")) {
            // Two-part actions are split at the first slash only. With remove_roaming/c1/c2, rest
            // is "c1/c2" and slashIndex is 2, giving carrierId "c1" and partnerId "c2". A second
            // id containing more slashes keeps them.
            String rest = action.substring(15);
            int slashIndex = rest.indexOf('/');
            // slashIndex > 0 needs both a slash and a non-empty first id. "remove_roaming/c1" or
            // "remove_roaming//c2" is dropped without any notice.
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String partnerId = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleRemoveRoaming(player, carrierId, partnerId);
            }
        } else if (action.startsWith("confirm_roaming/")) {
            String rest = action.substring(16);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String partnerId = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleAddRoaming(player, carrierId, partnerId);
            }
        } else if (action.startsWith("pending/")) {
            String carrierId = action.substring(8);
            carrierDialogHandler.showPendingSubscribers(player, carrierId);
        } else if (action.startsWith("review/")) {
            // Same split as above, but the second part is a player UUID kept as a string:
            // "review/c1/<uuid>" gives carrierId "c1".
            String rest = action.substring(7);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String playerUuid = rest.substring(slashIndex + 1);
                carrierDialogHandler.showReviewDialog(player, carrierId, playerUuid);
            }
        } else if (action.startsWith("approve/")) {
            String rest = action.substring(8);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String playerUuid = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleApproveSubscription(player, carrierId, playerUuid);
            }
        } else if (action.startsWith("reject/")) {
            String rest = action.substring(7);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String playerUuid = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleRejectSubscription(player, carrierId, playerUuid);
            }
        } else if (action.startsWith("pending_roaming/")) {
            String carrierId = action.substring(16);
            carrierDialogHandler.showPendingRoamingPartners(player, carrierId);
        } else if (action.startsWith("review_roaming/")) {
            String rest = action.substring(15);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String requesterId = rest.substring(slashIndex + 1);
                carrierDialogHandler.showRoamingReviewDialog(player, carrierId, requesterId);
            }
        } else if (action.startsWith("approve_roaming/")) {
            String rest = action.substring(16);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String requesterId = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleApproveRoaming(player, carrierId, requesterId);
            }
        } else if (action.startsWith("reject_roaming/")) {
            String rest = action.substring(15);
            int slashIndex = rest.indexOf('/');
            if (slashIndex > 0) {
                String carrierId = rest.substring(0, slashIndex);
                String requesterId = rest.substring(slashIndex + 1);
                carrierDialogHandler.handleRejectRoaming(player, carrierId, requesterId);
            }
        }
    }

    /**
     * The stored phone is passed as-is and may be null when no item context was set for this
     * player.
     */
    private void handleMobilePhoneAction(Player player, String action, DialogResponseView responseView) {
        ItemStack phone = playerItemContext.get(player.getUniqueId());
        mobilePhoneDialogHandler.handleMobilePhoneAction(player, action, phone);
    }

    private void handleSatelliteSystemAction(Player player, String action, DialogResponseView responseView) {
        // Only launch and set_carrier use a stored station location. With no location stored, or
        // for any other action, the plain satellite handler is called instead.
        if ("launch".equals(action) || "set_carrier".equals(action)) {
            Location deviceLocation = playerDeviceContext.get(player.getUniqueId());
            if (deviceLocation != null) {
                satelliteDialogHandler.handleSatelliteActionWithStation(player, action, deviceLocation);
                return;
            }
        }
        satelliteDialogHandler.handleSatelliteAction(player, action);
    }

    /**
     * The action is the text after "entity/", for example "satellite/info". The target entity
     * comes only from playerEntityContext, never from the key.
     */
    private void handleEntityAction(Player player, String action, DialogResponseView responseView) {
        UUID entityUuid = playerEntityContext.get(player.getUniqueId());
        // With no context there is nothing to clear; the player just sees an error notice.
        if (entityUuid == null) {
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("dialog.entity_not_found")).color(NamedTextColor.GRAY));
            return;
        }
        
        Entity entity = plugin.getServer().getEntity(entityUuid);
        // A stale UUID whose entity is gone or invalid is removed, so repeated clicks report
        // "entity not found" instead of looking it up again.
        if (entity == null || !entity.isValid()) {
            clearPlayerEntityContext(player);
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("dialog.entity_gone")).color(NamedTextColor.GRAY));
            return;
        }
        
        // The && short-circuit ensures substring(10) only runs once the 10-character "messenger/"
        // prefix is known to be present. Only the exact action "messenger/train" skips the
        // plugin-entity check below; every other action needs an entity the PDC manager
        // recognises.
        boolean isMessengerTrainAction = action.startsWith("messenger/") && "train".equals(action.substring(10));
        if (!isMessengerTrainAction && !pdcManager.isMineCommunicationEntity(entity)) {
            clearPlayerEntityContext(player);
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("dialog.invalid_entity")).color(NamedTextColor.GRAY));
            return;
        }
        
        // The 10-character prefix is removed before delegating: "messenger/train" arrives as
        // "train". Prefixes other than messenger/ and satellite/ do nothing.
        if (action.startsWith("messenger/")) {
            messengerDialogHandler.handleMessengerEntityAction(player, entity, action.substring(10));
        } else if (action.startsWith("satellite/")) {
            satelliteEntityDialogHandler.handleSatelliteEntityAction(player, entity, action.substring(10));
        }
    }

    private void handleDeviceAction(Player player, String action, DialogResponseView responseView) {
        Location deviceLocation = playerDeviceContext.get(player.getUniqueId());
        // Without a stored location, the block the player is looking at is used instead, up to 10
        // blocks away. A null transparent set means only air is looked through.
        if (deviceLocation == null) {
            Block nearestBlock = player.getTargetBlock(null, 10);
            if (nearestBlock == null || !pdcManager.isMineCommunicationBlock(nearestBlock)) {
                plugin.getGuiManager().showNotice(player,
                        Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                        Component.text(plugin.getLanguageManager().getString("dialog.device_not_found")).color(NamedTextColor.GRAY));
                return;
            }
            deviceLocation = nearestBlock.getLocation();
        }
        
        // The location is checked again because a stored context may point to a block that has
        // since been broken or replaced.
        Block deviceBlock = deviceLocation.getBlock();
        if (!pdcManager.isMineCommunicationBlock(deviceBlock)) {
            plugin.getGuiManager().showNotice(player,
                    Component.text(plugin.getLanguageManager().getString("gui.common.error")).color(NamedTextColor.RED),
                    Component.text(plugin.getLanguageManager().getString("dialog.invalid_device")).color(NamedTextColor.GRAY));
            return;
        }
        
        // Read once here but used only by the "info" action.
        String deviceType = pdcManager.getBlockType(deviceBlock);
        
        if ("edit_name".equals(action)) {
            deviceDialogHandler.handleEditName(player, deviceBlock);
        } else if ("info".equals(action)) {
            handleDeviceInfo(player, deviceBlock, deviceType);
        } else if (action.startsWith("messenger/")) {
            messengerDialogHandler.handleMessengerDeviceAction(player, deviceBlock, action.substring(10));
        } else if (action.startsWith("beacon/")) {
            deviceDialogHandler.handleBeaconAction(player, deviceBlock, action.substring(7));
        } else if (action.startsWith("telegraph/")) {
            telegraphDialogHandler.handleTelegraphAction(player, deviceBlock, action.substring(10));
        } else if (action.startsWith("telephone/")) {
            telephoneDialogHandler.handleTelephoneAction(player, deviceBlock, action.substring(10));
        } else if (action.startsWith("telephone_exchange/")) {
            telephoneDialogHandler.handleTelephoneExchangeAction(player, deviceBlock, action.substring(19));
        } else if (action.startsWith("broadcast/")) {
            deviceDialogHandler.handleBroadcastAction(player, deviceBlock, action.substring(10));
        } else if (action.startsWith("radio/")) {
            deviceDialogHandler.handleRadioAction(player, deviceBlock, action.substring(6));
        } else if (action.startsWith("fiber/")) {
            deviceDialogHandler.handleFiberAction(player, deviceBlock, action.substring(6));
        } else if (action.startsWith("base_station/")) {
            deviceDialogHandler.handleBaseStationAction(player, deviceBlock, action.substring(13));
        } else if (action.startsWith("satellite/")) {
            deviceDialogHandler.handleSatelliteDeviceAction(player, deviceBlock, action.substring(10));
        } else if (action.startsWith("quantum/")) {
            deviceDialogHandler.handleQuantumAction(player, deviceBlock, action.substring(8));
        }
    }

    /**
     * Builds a notice dialog with three lines: the stored or placeholder name, the localized type
     * name alongside the raw type, and the id DeviceFinder derives from the block. Escape closes
     * it.
     */
    private void handleDeviceInfo(Player player, Block deviceBlock, String deviceType) {
        String deviceName = getDeviceName(deviceBlock);
        String deviceId = deviceFinder.generateDeviceId(deviceBlock);
        
        List<io.papermc.paper.registry.data.dialog.body.DialogBody> bodies = new ArrayList<>();
        bodies.add(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("device_info.device_name", deviceName)).color(NamedTextColor.WHITE)));
        String displayName = plugin.getLanguageManager().getString(DeviceTypeUtils.getDisplayNameKey(deviceType));
        bodies.add(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("device_info.device_type", displayName, deviceType)).color(NamedTextColor.GRAY)));
        bodies.add(DialogBody.plainMessage(Component.text(plugin.getLanguageManager().getString("device_info.device_id", deviceId)).color(NamedTextColor.GRAY)));
        
        DialogBase base = DialogBase.builder(Component.text(plugin.getLanguageManager().getString("dialog.device_info_title")).color(NamedTextColor.GOLD))
                .body(bodies)
                .canCloseWithEscape(true)
                .build();
                
        DialogType type = DialogType.notice();
        Dialog dialog = Dialog.create(builder -> builder.empty().base(base).type(type));
        player.showDialog(dialog);
    }
    
    /**
     * Only tile-entity blocks can carry the stored name. A tile state with no name key gets the
     * "unnamed" text, and any other block gets the "unknown" text.
     */
    private String getDeviceName(Block block) {
        if (block.getState() instanceof TileState tileState) {
            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            String name = pdc.get(pdcManager.getKeys().deviceName(), PersistentDataType.STRING);
            return name != null ? name : plugin.getLanguageManager().getString("device_menu.unnamed_device");
        }
        return plugin.getLanguageManager().getString("device_menu.unknown_device");
    }
}
