/*
 * Builds the in-game dialog screens for carriers in the base-station system and carries out the
 * actions those screens trigger: creating, renaming, deleting and opening or closing carriers,
 * subscribing to them, reviewing subscription requests and managing roaming partnerships. Each
 * entry point first resolves the CarrierManager through the plugin's system registry, then loads
 * the carrier by id and, for owner-only screens, compares the carrier's owner UUID with the
 * player's before doing anything. Menus are lists of action buttons whose keys carry the targets
 * as path segments, such as carrier/manage/<carrierId> or carrier/review/<carrierId>/<uuid>, so
 * the next step gets its ids from the clicked button rather than from state held here. Text inputs
 * and confirmations pass callbacks that read the typed field and call the private handlers. The
 * class keeps no fields of its own and re-reads carrier state from the manager on every call;
 * changes made directly on a Carrier are followed by saveCarrier.
 */
package io.eldevan.mineCommunicationR.core.gui.dialog;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.gui.dialog.builder.DialogBuilder;
import io.eldevan.mineCommunicationR.core.gui.dialog.context.DialogContext;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.DialogTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.template.SelectionTemplate;
import io.eldevan.mineCommunicationR.core.gui.dialog.theme.DialogColors;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.Carrier;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.carrier.CarrierManager;
import io.papermc.paper.registry.data.dialog.ActionButton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * 運營商管理對話框處理器
 * <p>
 * 提供運營商的完整管理 GUI，包括：
 * - 創建/刪除/重命名運營商
 * - 設置公開/私有狀態
 * - 查看和審核入網申請
 * - 漫遊協議管理
 */
public class CarrierDialogHandler extends DialogTemplate {

    /**
     * Passes the plugin and the shared dialog context up to DialogTemplate; the plugin field,
     * builder(), dialogs(), actionKey() and the show* helpers used below are all inherited from
     * there.
     */
    public CarrierDialogHandler(MineCommunicationR plugin, DialogContext dialogContext) {
        super(plugin, dialogContext);
    }

    /**
     * 取得運營商管理器
     */
    private CarrierManager getCarrierManager() {
        // The pattern match both checks and casts, so an unregistered system (null fails
        // instanceof) or any system that is not a BaseStationSystem leads to the null return
        // below.
        CommunicationSystem sys = plugin.getSystemRegistry().getSystem(CommunicationSystem.SystemType.BASE_STATION);
        if (sys instanceof BaseStationSystem bss) {
            return bss.getBaseStationManager().getCarrierManager();
        }
        // Callers read null as "carrier feature unavailable": the main menu shows an error for it,
        // while most other entry points simply return without showing anything.
        return null;
    }

    // ==================== 主選單 ====================

    /**
     * 顯示運營商管理主選單
     */
    public void showCarrierMainMenu(Player player) {
        // The manager is resolved fresh on each call, so this menu reflects the registry's state
        // at the moment it is opened.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.system_not_ready"));
            return;
        }

        // Only this entry point checks the enabled flag, and it does so before any option is
        // built, so no action becomes reachable from this menu while the feature is switched off.
        if (!carrierManager.isCarrierEnabled()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.system_disabled"));
            return;
        }

        // dialogs() may be null; with it the SelectionTemplate renderer is used, otherwise the
        // same four entries are rebuilt as plain action buttons. Both branches must emit identical
        // action keys so that a click routes the same way whichever renderer drew the menu.
        if (dialogs() != null) {
            // The create entry uses the primary() factory and takes no explicit color, whereas the
            // fallback branch passes BUTTON_PRIMARY for it; the other three entries name their
            // colors in both branches.
            var options = List.of(
                    SelectionTemplate.MenuOption.primary(
                            plugin.getLanguageManager().getString("gui.carrier.create_carrier"),
                            plugin.getLanguageManager().getString("gui.carrier.create_carrier_desc"),
                            actionKey("carrier/create")
                    ),
                    new SelectionTemplate.MenuOption(
                            plugin.getLanguageManager().getString("gui.carrier.my_carriers"),
                            DialogColors.TITLE_PRIMARY,
                            plugin.getLanguageManager().getString("gui.carrier.my_carriers_desc"),
                            actionKey("carrier/my_carriers")
                    ),
                    new SelectionTemplate.MenuOption(
                            plugin.getLanguageManager().getString("gui.carrier.browse_carriers"),
                            DialogColors.TITLE_INFO,
                            plugin.getLanguageManager().getString("gui.carrier.browse_carriers_desc"),
                            actionKey("carrier/browse")
                    ),
                    new SelectionTemplate.MenuOption(
                            plugin.getLanguageManager().getString("gui.carrier.my_subscriptions"),
                            DialogColors.HIGHLIGHT,
                            plugin.getLanguageManager().getString("gui.carrier.my_subscriptions_desc"),
                            actionKey("carrier/my_subscriptions")
                    )
            );
            // Title and prompt come from the same language keys as the fallback builder, so both
            // renderers read alike to the player.
            dialogs().selection().show(
                    player,
                    plugin.getLanguageManager().getString("gui.carrier.management_title"),
                    plugin.getLanguageManager().getString("gui.carrier.select_action"),
                    options
            );
        } else {
            // The buttons are added in the same order as the options list above, which keeps the
            // menu layout identical between the two branches.
            List<ActionButton> buttons = new ArrayList<>();
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.create_carrier"),
                    DialogColors.BUTTON_PRIMARY,
                    plugin.getLanguageManager().getString("gui.carrier.create_carrier_desc"),
                    actionKey("carrier/create")
            ));
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.my_carriers"),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.carrier.my_carriers_desc"),
                    actionKey("carrier/my_carriers")
            ));
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.browse_carriers"),
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.carrier.browse_carriers_desc"),
                    actionKey("carrier/browse")
            ));
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.my_subscriptions"),
                    DialogColors.HIGHLIGHT,
                    plugin.getLanguageManager().getString("gui.carrier.my_subscriptions_desc"),
                    actionKey("carrier/my_subscriptions")
            ));

            // Assembles a title, one body line and the four buttons into a single multi-action
            // dialog.
            builder()
                    .title(plugin.getLanguageManager().getString("gui.carrier.management_title"), DialogColors.TITLE_PRIMARY)
                    .body(plugin.getLanguageManager().getString("gui.carrier.select_action"), DialogColors.VALUE)
                    .showMultiAction(player, buttons);
        }
    }

    // ==================== 創建運營商 ====================

    /**
     * 顯示創建運營商對話框
     */
    public void showCreateCarrierDialog(Player player) {
        // The text input is registered under the key "name" and the confirm callback reads that
        // same key, so both must be renamed together.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.create_title"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.create_body"), DialogColors.VALUE)
                .body(plugin.getLanguageManager().getString("gui.carrier.create_hint"), DialogColors.LABEL)
                .textInput("name", plugin.getLanguageManager().getString("gui.carrier.name_input"))
                .showConfirmation(player, "carrier/create",
                        (view, p) -> {
                            // The typed text may be null or blank; all validation is deferred to
                            // handleCreateCarrier, which reports it with its own error dialog.
                            String name = view.getText("name");
                            handleCreateCarrier(p, name);
                        }
                );
    }

    /**
     * Runs after the player confirms the create dialog: validates the name, derives a fresh id,
     * asks the manager to create the carrier owned by this player, and plays the subscribe sound
     * only on success.
     */
    private void handleCreateCarrier(Player player, String name) {
        // isBlank rejects whitespace-only input such as "   " as well as the empty string; any
        // other name is passed on exactly as typed, without trimming.
        if (name == null || name.isBlank()) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.name_empty"));
            return;
        }

        CarrierManager carrierManager = getCarrierManager();
        // If the manager has gone away between opening the dialog and confirming it, the request
        // is dropped without a message.
        if (carrierManager == null) return;

        // 生成唯一 ID
        String id = "carrier_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);

        // The id is built from randomUUID's 36-character text: the four dashes are removed,
        // leaving 32 hex digits, and the first 12 are kept, so
        // 123e4567-e89b-12d3-a456-426614174000 becomes carrier_123e4567e89b. A null result is
        // reported as a single generic failure, whatever the manager's reason for refusing.
        Carrier carrier = carrierManager.createCarrier(id, name, player.getUniqueId());
        if (carrier != null) {
            plugin.getSoundManager().playCarrierSubscribeSound(player);
            // create_success is filled with the name first and the generated id second, so the
            // player sees both.
            showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.create_success", name, id));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.create_failed"));
        }
    }

    // ==================== 我的運營商 ====================

    /**
     * 顯示我的運營商列表
     */
    public void showMyCarriers(Player player) {
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // Lists only carriers whose owner is this player; the empty case ends in an info dialog
        // instead of an empty menu.
        List<Carrier> myCarriers = carrierManager.getCarriersByOwner(player.getUniqueId());
        if (myCarriers.isEmpty()) {
            // This showInfo overload takes a title and a Component body, so the two lines can
            // carry different colors and be joined with a newline.
            showInfo(player,
                    plugin.getLanguageManager().getString("gui.carrier.my_carriers"),
                    Component.text(plugin.getLanguageManager().getString("gui.carrier.no_carriers")).color(DialogColors.LABEL)
                            .append(Component.newline())
                            .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.no_carriers_hint")).color(DialogColors.HIGHLIGHT)));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        // One button per owned carrier. The description joins two localized counts with " | ", for
        // example the base-station text filled with "3" followed by the subscriber text filled
        // with "12", and the key carrier/manage/<id> carries the carrier id as its last segment.
        for (Carrier carrier : myCarriers) {
            buttons.add(DialogBuilder.actionButton(
                    carrier.getName(),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.carrier.base_stations_count",
                            String.valueOf(carrier.getBaseStationCount())) + " | " +
                            plugin.getLanguageManager().getString("gui.carrier.subscribers_count",
                                    String.valueOf(carrier.getSubscriberCount())),
                    actionKey("carrier/manage/" + carrier.getId())
            ));
        }

        // The list is shown as a plain multi-action dialog even when dialogs() is available.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.my_carriers"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.select_carrier"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    // ==================== 運營商管理選單 ====================

    /**
     * 顯示運營商管理選單（單個運營商）
     */
    public void showCarrierManageMenu(Player player, String carrierId) {
        // Entered with an id taken from a button key, so every lookup below has to cope with a
        // carrier that has been deleted since that button was drawn.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // A null carrier means the id no longer exists and is reported as carrier_not_found.
        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.carrier_not_found"));
            return;
        }

        // Only the owner gets past this point; any other player gets no_permission before a single
        // button is built.
        if (!carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.no_permission"));
            return;
        }

        // Buttons are added in a fixed order: details, rename, public/private switch, roaming,
        // pending requests (private carriers only) and delete.
        List<ActionButton> buttons = new ArrayList<>();

        // 查看詳情
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.view_details"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.carrier.view_details_desc"),
                actionKey("carrier/info/" + carrierId)
        ));

        // 重命名
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.rename"),
                DialogColors.HIGHLIGHT,
                plugin.getLanguageManager().getString("gui.carrier.rename_desc"),
                actionKey("carrier/rename/" + carrierId)
        ));

        // 公開/私有狀態切換
        String publicStatus = carrier.isPublicNetwork()
                ? plugin.getLanguageManager().getString("gui.carrier.private_network")
                : plugin.getLanguageManager().getString("gui.common.public_network");
        // The label names the opposite of the current state, so a public carrier offers "set to
        // private network" and a private one "set to public network", while the description states
        // the current state using the shorter public/private keys.
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.set_to", publicStatus),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.carrier.current_status",
                        carrier.isPublicNetwork()
                                ? plugin.getLanguageManager().getString("gui.carrier.public")
                                : plugin.getLanguageManager().getString("gui.carrier.private")),
                actionKey("carrier/toggle_public/" + carrierId)
        ));

        // 漫遊管理
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.roaming_management"),
                DialogColors.SYSTEM_SATELLITE,
                plugin.getLanguageManager().getString("gui.carrier.roaming_management_desc",
                        String.valueOf(carrier.getRoamingPartnerCount())),
                actionKey("carrier/roaming/" + carrierId)
        ));

        // 待審核入網申請（僅私有網路）
        if (!carrier.isPublicNetwork()) {
            // The review button is always present for a private carrier but colored TITLE_PRIMARY
            // only when requests are waiting; with zero pending it stays clickable, and
            // showPendingSubscribers then answers with no_pending_requests.
            int pendingCount = carrier.getPendingSubscriberCount();
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.review_subscriptions"),
                    pendingCount > 0 ? DialogColors.TITLE_PRIMARY : DialogColors.BUTTON_NEUTRAL,
                    plugin.getLanguageManager().getString("gui.carrier.pending_count", String.valueOf(pendingCount)),
                    actionKey("carrier/pending/" + carrierId)
            ));
        }

        // 刪除運營商
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.delete_carrier"),
                DialogColors.BUTTON_DANGER,
                plugin.getLanguageManager().getString("gui.carrier.delete_carrier_desc"),
                actionKey("carrier/delete/" + carrierId)
        ));

        // The header repeats the carrier name in the title and shows the base-station and
        // subscriber counts as label/value lines above the buttons.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.manage_title", carrier.getName()),
                        DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.base_station_count_label"),
                        String.valueOf(carrier.getBaseStationCount()))
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.subscriber_count_label"),
                        String.valueOf(carrier.getSubscriberCount()))
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示運營商詳細資訊
     */
    public void showCarrierInfo(Player player, String carrierId) {
        // No owner check is made here; the same carrier/info key is offered from both the owner's
        // manage menu and the subscriber-facing view menu, and this screen only shows name, id,
        // type and counts.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // A stale id is reported with carrier_not_found rather than failing silently.
        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.carrier_not_found"));
            return;
        }

        // The status builder's bool entry chooses between the public and private labels from the
        // flag; the fallback branch reproduces that line by hand, coloring public with STATUS_GOOD
        // and private with HIGHLIGHT.
        if (dialogs() != null) {
            var statusBuilder = dialogs().statusDisplay().statusBuilder()
                    .label(plugin.getLanguageManager().getString("gui.carrier.name_label"), carrier.getName())
                    .label(plugin.getLanguageManager().getString("gui.carrier.id_label"), carrier.getId())
                    .bool(plugin.getLanguageManager().getString("gui.carrier.type_label"),
                            carrier.isPublicNetwork(),
                            plugin.getLanguageManager().getString("gui.common.public_network"),
                            plugin.getLanguageManager().getString("gui.carrier.private_network"))
                    .label(plugin.getLanguageManager().getString("gui.carrier.base_station_count_label"),
                            carrier.getBaseStationCount())
                    .label(plugin.getLanguageManager().getString("gui.carrier.subscriber_count_label"),
                            carrier.getSubscriberCount())
                    .label(plugin.getLanguageManager().getString("gui.carrier.roaming_partner_count_label"),
                            carrier.getRoamingPartnerCount());
            // The carrier's own name is used as the dialog title in both branches.
            dialogs().statusDisplay().show(player, carrier.getName(), statusBuilder);
        } else {
            // Fallback: the builder is kept in a variable because the lines are added one
            // statement at a time rather than in one chain.
            DialogBuilder b = builder().title(carrier.getName(), DialogColors.TITLE_PRIMARY);
            b.labelValue(plugin.getLanguageManager().getString("gui.carrier.name_label"), carrier.getName());
            b.labelValue(plugin.getLanguageManager().getString("gui.carrier.id_label"), carrier.getId());
            // The type line is built as a Component so the label and the value can take different
            // colors, which the two-argument labelValue form does not allow.
            b.body(Component.text(plugin.getLanguageManager().getString("gui.carrier.type_label") + ": ")
                    .color(DialogColors.LABEL)
                    .append(Component.text(carrier.isPublicNetwork()
                            ? plugin.getLanguageManager().getString("gui.common.public_network")
                            : plugin.getLanguageManager().getString("gui.carrier.private_network")).color(
                            carrier.isPublicNetwork() ? DialogColors.STATUS_GOOD : DialogColors.HIGHLIGHT)));
            // The three-argument labelValue colors each count TITLE_INFO.
            b.labelValue(plugin.getLanguageManager().getString("gui.carrier.base_station_count_label"),
                    String.valueOf(carrier.getBaseStationCount()), DialogColors.TITLE_INFO);
            b.labelValue(plugin.getLanguageManager().getString("gui.carrier.subscriber_count_label"),
                    String.valueOf(carrier.getSubscriberCount()), DialogColors.TITLE_INFO);
            b.labelValue(plugin.getLanguageManager().getString("gui.carrier.roaming_partner_count_label"),
                    String.valueOf(carrier.getRoamingPartnerCount()), DialogColors.TITLE_INFO);
            // Shown as a notice, so this screen offers no further actions of its own.
            b.showNotice(player);
        }
    }

    // ==================== 瀏覽運營商（入網） ====================

    /**
     * 顯示瀏覽所有運營商（用於入網申請）
     */
    public void showBrowseCarriers(Player player) {
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // Lists every carrier, public and private alike; choosing a private one and subscribing
        // leads to a pending request rather than direct membership.
        Collection<Carrier> allCarriers = carrierManager.getAllCarriers();
        if (allCarriers.isEmpty()) {
            showInfo(player, plugin.getLanguageManager().getString("gui.carrier.no_available_carriers"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        for (Carrier carrier : allCarriers) {
            // The player's own subscriptions are marked both by color and by a suffix: a carrier
            // named Alpha becomes "Alpha " followed by the subscribed label, shown in STATUS_GOOD,
            // while other carriers keep the plain name in VALUE.
            boolean subscribed = carrier.isSubscriber(player.getUniqueId());
            NamedTextColor color = subscribed ? DialogColors.STATUS_GOOD : DialogColors.VALUE;
            String status = subscribed ? " " + plugin.getLanguageManager().getString("gui.carrier.subscribed_label") : "";

            // Each button leads to carrier/view/<id>, the per-carrier menu where subscribing or
            // leaving actually happens.
            buttons.add(DialogBuilder.actionButton(
                    carrier.getName() + status,
                    color,
                    plugin.getLanguageManager().getString("gui.carrier.base_stations_count",
                            String.valueOf(carrier.getBaseStationCount())) + " | " +
                            plugin.getLanguageManager().getString("gui.carrier.type_label") + ": " +
                            (carrier.isPublicNetwork()
                                    ? plugin.getLanguageManager().getString("gui.carrier.public")
                                    : plugin.getLanguageManager().getString("gui.carrier.private")),
                    actionKey("carrier/view/" + carrier.getId())
            ));
        }

        // The body invites the player to pick a carrier to subscribe to.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.browse_carriers"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.select_to_subscribe"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示運營商詳情與訂閱選項
     */
    public void showCarrierViewMenu(Player player, String carrierId) {
        // This is the subscriber-side view, so it deliberately needs no owner check; only a
        // missing carrier is rejected.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.carrier_not_found"));
            return;
        }

        // The membership flag decides which single action is offered, so subscribe and unsubscribe
        // never appear together.
        boolean subscribed = carrier.isSubscriber(player.getUniqueId());
        List<ActionButton> buttons = new ArrayList<>();

        // The details button reuses the owner menu's carrier/info key, which leads to the
        // read-only info screen.
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.view_details"),
                DialogColors.TITLE_INFO,
                plugin.getLanguageManager().getString("gui.carrier.view_details_desc"),
                actionKey("carrier/info/" + carrierId)
        ));

        // Unsubscribing is colored as a danger action; subscribing uses the primary color.
        if (subscribed) {
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.unsubscribe"),
                    DialogColors.BUTTON_DANGER,
                    plugin.getLanguageManager().getString("gui.carrier.unsubscribe_desc"),
                    actionKey("carrier/unsubscribe/" + carrierId)
            ));
        } else {
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.subscribe"),
                    DialogColors.BUTTON_PRIMARY,
                    plugin.getLanguageManager().getString("gui.carrier.subscribe_desc"),
                    actionKey("carrier/subscribe/" + carrierId)
            ));
        }

        // The status line uses STATUS_GOOD for subscribed and HIGHLIGHT for not subscribed,
        // matching the coloring used in the browse list.
        builder()
                .title(carrier.getName(), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.type_label"),
                        carrier.isPublicNetwork()
                                ? plugin.getLanguageManager().getString("gui.common.public_network")
                                : plugin.getLanguageManager().getString("gui.carrier.private_network"))
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.base_station_count_label"),
                        String.valueOf(carrier.getBaseStationCount()))
                .body(Component.text(plugin.getLanguageManager().getString("gui.carrier.status_label") + ": ")
                                .color(DialogColors.LABEL)
                                .append(Component.text(subscribed
                                                ? plugin.getLanguageManager().getString("gui.carrier.subscribed")
                                                : plugin.getLanguageManager().getString("gui.carrier.not_subscribed"))
                                        .color(subscribed ? DialogColors.STATUS_GOOD : DialogColors.HIGHLIGHT)))
                .showMultiAction(player, buttons);
    }

    // ==================== 我的訂閱 ====================

    /**
     * 顯示我訂閱的運營商
     */
    public void showMySubscriptions(Player player) {
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // An empty list ends in an info dialog with a hint line instead of an empty menu.
        List<Carrier> subscribed = carrierManager.getSubscribedCarriers(player.getUniqueId());
        if (subscribed.isEmpty()) {
            showInfo(player,
                    plugin.getLanguageManager().getString("gui.carrier.my_subscriptions"),
                    Component.text(plugin.getLanguageManager().getString("gui.carrier.no_subscriptions")).color(DialogColors.LABEL)
                            .append(Component.newline())
                            .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.no_subscriptions_hint")).color(DialogColors.HIGHLIGHT)));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        // Each subscription links to the same view menu as browsing, which is where the
        // unsubscribe button appears.
        for (Carrier carrier : subscribed) {
            buttons.add(DialogBuilder.actionButton(
                    carrier.getName(),
                    DialogColors.STATUS_GOOD,
                    plugin.getLanguageManager().getString("gui.carrier.base_stations_count",
                            String.valueOf(carrier.getBaseStationCount())),
                    actionKey("carrier/view/" + carrier.getId())
            ));
        }

        // The body states how many carriers the player is subscribed to, taken from the list size.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.my_subscriptions"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.subscribed_count", String.valueOf(subscribed.size())),
                        DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    // ==================== 訂閱操作 ====================

    /**
     * 處理訂閱操作
     */
    public void handleSubscribe(Player player, String carrierId) {
        // Called with a carrier id taken from the subscribe button's key; the manager alone
        // decides between direct membership and a pending request.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // The carrier is looked up after subscribe only to fill the message; if it has vanished,
        // the raw id stands in for the name.
        CarrierManager.SubscribeResult result = carrierManager.subscribe(player.getUniqueId(), carrierId);
        Carrier carrier = carrierManager.getCarrier(carrierId);
        String name = carrier != null ? carrier.getName() : carrierId;

        // The switch has no default branch, so any result constant not listed here leads to no
        // dialog at all.
        switch (result) {
            // Only direct success plays the subscribe sound.
            case SUCCESS -> {
                plugin.getSoundManager().playCarrierSubscribeSound(player);
                showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.subscribe_success", name));
            }
            // PENDING means the request now waits in the carrier's pending list, which its owner
            // works through via showPendingSubscribers and the approve or reject handlers.
            case PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.subscribe_pending", name));
            case ALREADY_SUBSCRIBED -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.already_subscribed"));
            case ALREADY_PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.already_pending"));
            case NOT_FOUND -> showError(player, plugin.getLanguageManager().getString("gui.carrier.carrier_not_found"));
        }
    }

    /**
     * 處理取消訂閱操作
     */
    public void handleUnsubscribe(Player player, String carrierId) {
        // Works from the player's UUID and the id carried in the unsubscribe button's key; no
        // carrier object is loaded here.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        // The manager returns whether a membership was actually removed; success is deliberately
        // shown as a warning dialog rather than a success dialog.
        if (carrierManager.unsubscribe(player.getUniqueId(), carrierId)) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.unsubscribe_success"));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.unsubscribe_failed"));
        }
    }

    // ==================== 運營商管理操作 ====================

    /**
     * 處理公開/私有狀態切換
     */
    public void handleTogglePublic(Player player, String carrierId) {
        // Flips the carrier between public and private; switching to public also clears the
        // pending queue by approving every applicant in it.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        // Missing carrier and wrong owner share a single message, so a non-owner cannot tell
        // whether the id exists.
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        // The old state is captured before the flip so that the auto-approve step below runs only
        // for the private-to-public direction.
        boolean wasPrivate = !carrier.isPublicNetwork();
        // The change happens on the in-memory carrier and is persisted only by saveCarrier further
        // down.
        carrier.setPublicNetwork(!carrier.isPublicNetwork());

        int approvedCount = 0;

        // 如果從私有切換到公開，自動批准所有待審核申請
        if (wasPrivate && carrier.isPublicNetwork()) {
            // Every pending applicant is offered approval; only those for which approveSubscriber
            // returns true are counted and notified, the rest stay as they are.
            Set<UUID> pending = carrier.getPendingSubscribers();
            for (UUID applicantId : pending) {
                if (carrier.approveSubscriber(applicantId)) {
                    approvedCount++;
                    notifyApplicantApproved(carrier, applicantId);
                }
            }
        }

        // A single save covers both the flipped flag and any approvals made in the loop above.
        carrierManager.saveCarrier(carrier);

        // The status text describes the new state, read after the flip.
        String status = carrier.isPublicNetwork()
                ? plugin.getLanguageManager().getString("gui.common.public_network")
                : plugin.getLanguageManager().getString("gui.carrier.private_network");
        String message = plugin.getLanguageManager().getString("gui.carrier.toggle_success", status);

        // With 3 auto-approvals the message becomes toggle_success, a newline, then auto_approved
        // filled with "3"; when switching to private the count is always 0, so only the first line
        // is shown.
        if (approvedCount > 0) {
            message += "\n" + plugin.getLanguageManager().getString("gui.carrier.auto_approved", String.valueOf(approvedCount));
        }

        showSuccess(player, message);
    }

    /**
     * 通知申請者已被自動批准
     */
    private void notifyApplicantApproved(Carrier carrier, UUID applicantId) {
        // getPlayer returns null for players who are not online; in that case the approval still
        // stands but nothing is sent to the applicant.
        Player applicant = plugin.getServer().getPlayer(applicantId);
        if (applicant != null && applicant.isOnline()) {
            plugin.getSoundManager().playCarrierSubscribeSound(applicant);
            // The notice uses a gold prefix followed by a green body, the same format as the
            // manual approval in handleApproveSubscription.
            applicant.sendMessage(Component.text("[MineCommunication] ").color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.subscription_approved",
                            carrier.getName())).color(NamedTextColor.GREEN)));
        }
    }

    /**
     * 顯示刪除確認對話框
     */
    public void showDeleteConfirm(Player player, String carrierId) {
        // Opens a confirmation step only; the carrier itself is removed in handleDelete once the
        // player confirms.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        // A missing carrier returns without any dialog, unlike most other screens here.
        if (carrier == null) return;

        // With dialogs() the shared delete confirmation is used, fed with the carrier's name; the
        // fallback builds its own dialog with a cancel callback that returns the player to this
        // carrier's manage menu.
        if (dialogs() != null) {
            dialogs().confirmation().showDelete(
                    player,
                    carrier.getName(),
                    (view, p) -> handleDelete(p, carrierId)
            );
        } else {
            // titleError gives the header the error styling; the warning line below is colored
            // STATUS_BAD.
            builder()
                    .titleError(plugin.getLanguageManager().getString("gui.carrier.delete_confirm_title"))
                    .body(plugin.getLanguageManager().getString("gui.carrier.delete_confirm_body",
                            carrier.getName()), DialogColors.VALUE)
                    .body(plugin.getLanguageManager().getString("gui.carrier.delete_warning"), DialogColors.STATUS_BAD)
                    .showConfirmation(
                            player,
                            "carrier/delete",
                            (view, p) -> handleDelete(p, carrierId),
                            (view, p) -> showCarrierManageMenu(p, carrierId)
                    );
        }
    }

    /**
     * Passes the player's UUID to deleteCarrier, so the ownership decision is made by the manager;
     * a false result is reported as either not found or no permission.
     */
    private void handleDelete(Player player, String carrierId) {
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        if (carrierManager.deleteCarrier(carrierId, player.getUniqueId())) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.delete_success"));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
        }
    }

    /**
     * 顯示重命名對話框
     */
    public void showRenameDialog(Player player, String carrierId) {
        // The ownership check runs before the dialog opens and again in handleRename after
        // confirmation.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        // The input uses the key "name", the same key the create dialog uses, and the callback
        // below reads it back.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.rename"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.current_name"), carrier.getName())
                .textInput("name", plugin.getLanguageManager().getString("gui.carrier.new_name"))
                .showConfirmation(
                        player,
                        "carrier/rename",
                        (view, p) -> {
                            // The carrier id is captured by the lambda from this method's
                            // parameter rather than read from the dialog.
                            String newName = view.getText("name");
                            handleRename(p, carrierId, newName);
                        }
                );
    }

    /**
     * Runs after confirmation and checks everything again, because the carrier may have been
     * deleted since the dialog was drawn.
     */
    private void handleRename(Player player, String carrierId, String newName) {
        // Blank or missing input is rejected with the same message used at creation.
        if (newName == null || newName.isBlank()) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.name_empty"));
            return;
        }

        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        // Failing this second check returns silently, with no dialog.
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) return;

        // The new name is applied as typed, without trimming or any uniqueness check here, and
        // then saved.
        carrier.setName(newName);
        carrierManager.saveCarrier(carrier);
        showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.rename_success", newName));
    }

    // ==================== 漫遊管理 ====================

    /**
     * 顯示漫遊管理選單（漫遊夥伴列表）
     */
    public void showRoamingMenu(Player player, String carrierId) {
        // Entry screen for roaming: offers a new request, the review of incoming requests when any
        // exist, and one removal button per current partner.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        // 公開網路不能設置漫遊
        if (carrier.isPublicNetwork()) {
            // Public carriers cannot take part in roaming, so they get a warning and no menu at
            // all.
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.roaming_public_not_allowed"));
            return;
        }

        // The request button always comes first, so the menu is never empty even with no partners
        // and no requests.
        List<ActionButton> buttons = new ArrayList<>();

        // 申請漫遊按鈕
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.request_roaming"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.carrier.request_roaming_desc"),
                actionKey("carrier/add_roaming/" + carrierId)
        ));

        // 審核待處理的漫遊申請
        int pendingCount = carrier.getPendingRoamingPartnerCount();
        // Unlike the subscriber review button in the manage menu, this review button is added only
        // when at least one roaming request is waiting.
        if (pendingCount > 0) {
            buttons.add(DialogBuilder.actionButton(
                    plugin.getLanguageManager().getString("gui.carrier.review_roaming"),
                    DialogColors.TITLE_PRIMARY,
                    plugin.getLanguageManager().getString("gui.carrier.pending_count", String.valueOf(pendingCount)),
                    actionKey("carrier/pending_roaming/" + carrierId)
            ));
        }

        // 現有漫遊夥伴列表
        Set<String> partners = carrier.getRoamingPartners();
        // Partner ids that no longer resolve to a carrier still get a button, labelled with the
        // raw id. Each key carries both ids, as carrier/remove_roaming/<carrierId>/<partnerId>.
        for (String partnerId : partners) {
            Carrier partner = carrierManager.getCarrier(partnerId);
            String partnerName = partner != null ? partner.getName() : partnerId;

            buttons.add(DialogBuilder.actionButton(
                    partnerName,
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.carrier.click_to_remove_roaming"),
                    actionKey("carrier/remove_roaming/" + carrierId + "/" + partnerId)
            ));
        }

        // The partner count shown in the header is the size of the same set the buttons were built
        // from.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.roaming_management_title", carrier.getName()),
                        DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.current_partners"),
                        String.valueOf(partners.size()))
                .body(plugin.getLanguageManager().getString("gui.carrier.roaming_description"), DialogColors.LABEL)
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示添加漫遊夥伴對話框（列出可申請的運營商）
     */
    public void showAddRoamingDialog(Player player, String carrierId) {
        // Lists the carriers this carrier can still send a roaming request to, leaving out
        // everything the loop below filters.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        // The partner set is read once before the loop and compared against each candidate's id.
        Collection<Carrier> allCarriers = carrierManager.getAllCarriers();
        Set<String> currentPartners = carrier.getRoamingPartners();

        List<ActionButton> buttons = new ArrayList<>();
        // With carriers A (this one), B public, C already a partner and D private and unrelated,
        // only D gets a button.
        for (Carrier other : allCarriers) {
            // 排除自己、公開網路、已是夥伴或已申請的
            if (other.getId().equals(carrierId)) continue;
            // Besides skipping itself, the loop drops public carriers, existing partners, and
            // carriers on which this carrier already has a pending request; the last test asks the
            // other carrier, so outgoing requests are looked up on their target.
            if (other.isPublicNetwork()) continue;  // 不能添加公開網路
            if (currentPartners.contains(other.getId())) continue;
            if (other.isPendingRoamingPartner(carrierId)) continue;

            // The key carrier/confirm_roaming/<carrierId>/<otherId> hands both ids to the next
            // step.
            buttons.add(DialogBuilder.actionButton(
                    other.getName(),
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.carrier.base_stations_count",
                            String.valueOf(other.getBaseStationCount())),
                    actionKey("carrier/confirm_roaming/" + carrierId + "/" + other.getId())
            ));
        }

        // If nothing is left after filtering, a warning is shown instead of an empty dialog.
        if (buttons.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.no_carriers_to_request"));
            return;
        }

        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.request_roaming"), DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.select_carrier_for_roaming"), DialogColors.VALUE)
                .body(plugin.getLanguageManager().getString("gui.carrier.roaming_approval_hint"), DialogColors.LABEL)
                .showMultiAction(player, buttons);
    }

    /**
     * 處理發送漫遊申請
     */
    public void handleAddRoaming(Player player, String carrierId, String partnerId) {
        // Sends a roaming request from the player's carrier to the chosen one; only the requesting
        // side's owner is checked.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        // Both carriers are loaded up front: the requester must be owned by the player, while the
        // target only has to exist.
        Carrier partner = carrierManager.getCarrier(partnerId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }
        if (partner == null) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.target_not_found"));
            return;
        }

        // requestRoaming applies its own rules, such as public carriers or roaming being disabled,
        // and reports the outcome as a result constant that is mapped to a message below.
        CarrierManager.RoamingRequestResult result = carrierManager.requestRoaming(carrierId, partnerId);

        switch (result) {
            // PENDING is shown as a warning because the target's owner still has to approve the
            // request.
            case PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.roaming_request_sent", partner.getName()));
            case ALREADY_PARTNER -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.roaming_already_partner"));
            case ALREADY_PENDING -> showWarning(player, plugin.getLanguageManager().getString("gui.carrier.roaming_already_pending"));
            case PUBLIC_NOT_ALLOWED -> showError(player, plugin.getLanguageManager().getString("gui.carrier.roaming_public_not_allowed"));
            case ROAMING_DISABLED -> showError(player, plugin.getLanguageManager().getString("gui.carrier.roaming_disabled"));
            // Any other result constant falls through to the generic request-failed message.
            default -> showError(player, plugin.getLanguageManager().getString("gui.carrier.roaming_request_failed"));
        }
    }

    /**
     * 處理移除漫遊夥伴
     */
    public void handleRemoveRoaming(Player player, String carrierId, String partnerId) {
        // Removes a partnership listed in the roaming menu; the partner carrier is looked up only
        // to name it in the message.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        Carrier partner = carrierManager.getCarrier(partnerId);
        String partnerName = partner != null ? partner.getName() : partnerId;

        // A false result means the two carriers were not partners, for example because the
        // partnership was already removed after the menu was drawn.
        if (carrierManager.removeRoamingPartnership(carrierId, partnerId)) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.roaming_removed", partnerName));
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_roaming_partner"));
        }
    }

    /**
     * 顯示待審核的漫遊申請列表
     */
    public void showPendingRoamingPartners(Player player, String carrierId) {
        // Lists incoming roaming requests, which are stored on this carrier's own pending set.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        Set<String> pending = carrier.getPendingRoamingPartners();
        // An empty set ends in a warning rather than an empty list.
        if (pending.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.no_pending_roaming"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        // Requesters that no longer resolve are shown by raw id; each key carries both ids, as
        // carrier/review_roaming/<carrierId>/<requesterId>.
        for (String requesterId : pending) {
            Carrier requester = carrierManager.getCarrier(requesterId);
            String requesterName = requester != null ? requester.getName() : requesterId;

            buttons.add(DialogBuilder.actionButton(
                    requesterName,
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.carrier.click_to_review"),
                    actionKey("carrier/review_roaming/" + carrierId + "/" + requesterId)
            ));
        }

        // The title is filled with the number of pending requests.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.pending_roaming_title", String.valueOf(pending.size())),
                        DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.select_request"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示漫遊申請審核對話框
     */
    public void showRoamingReviewDialog(Player player, String carrierId, String requesterId) {
        // Shows approve and reject buttons for one roaming request after checking that it is still
        // pending.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        // The button that led here may be stale, so a request that is no longer pending is
        // answered with request_already_processed instead of a review dialog.
        if (!carrier.isPendingRoamingPartner(requesterId)) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
            return;
        }

        Carrier requester = carrierManager.getCarrier(requesterId);
        String requesterName = requester != null ? requester.getName() : requesterId;

        // Approve and reject keys carry the same carrierId/requesterId pair this dialog was opened
        // with.
        List<ActionButton> buttons = new ArrayList<>();

        // 批准
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.approve"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.carrier.approve_roaming_desc"),
                actionKey("carrier/approve_roaming/" + carrierId + "/" + requesterId)
        ));

        // 拒絕
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.reject"),
                DialogColors.BUTTON_DANGER,
                plugin.getLanguageManager().getString("gui.carrier.reject_roaming_desc"),
                actionKey("carrier/reject_roaming/" + carrierId + "/" + requesterId)
        ));

        // Only the requester's name is shown; no further details about the requesting carrier
        // appear here.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.review_roaming_title"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.requester"), requesterName)
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示待審核的入網申請列表
     */
    public void showPendingSubscribers(Player player, String carrierId) {
        // Lists incoming subscription requests for one private carrier, by player name.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        Set<UUID> pending = carrier.getPendingSubscribers();
        // An empty queue gives a warning, which is also what the always-visible review button in
        // the manage menu leads to when its count is zero.
        if (pending.isEmpty()) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.no_pending_requests"));
            return;
        }

        List<ActionButton> buttons = new ArrayList<>();
        // Each button key carries applicantId.toString(), the 36-character form that
        // showReviewDialog parses back with UUID.fromString.
        for (UUID applicantId : pending) {
            String applicantName = getPlayerName(applicantId);

            buttons.add(DialogBuilder.actionButton(
                    applicantName,
                    DialogColors.TITLE_INFO,
                    plugin.getLanguageManager().getString("gui.carrier.click_to_review"),
                    actionKey("carrier/review/" + carrierId + "/" + applicantId.toString())
            ));
        }

        // The title is filled with the number of pending applicants.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.pending_subscriptions_title", String.valueOf(pending.size())),
                        DialogColors.TITLE_PRIMARY)
                .body(plugin.getLanguageManager().getString("gui.carrier.select_request"), DialogColors.VALUE)
                .showMultiAction(player, buttons);
    }

    /**
     * 顯示申請審核對話框
     */
    public void showReviewDialog(Player player, String carrierId, String playerUuidStr) {
        // Checks ownership, parses the applicant UUID from the key, and confirms the request is
        // still pending before offering approve and reject.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        UUID applicantId;
        try {
            // A malformed string makes UUID.fromString throw IllegalArgumentException, which is
            // turned into invalid_player_id below.
            applicantId = UUID.fromString(playerUuidStr);
        } catch (IllegalArgumentException e) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.invalid_player_id"));
            return;
        }

        // The request may have been handled since the list was drawn; in that case the player gets
        // a warning and no buttons.
        if (!carrier.isPendingSubscriber(applicantId)) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
            return;
        }

        String applicantName = getPlayerName(applicantId);

        // The approve and reject keys reuse the incoming playerUuidStr unchanged, not a freshly
        // formatted UUID.
        List<ActionButton> buttons = new ArrayList<>();

        // 批准
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.approve"),
                DialogColors.BUTTON_PRIMARY,
                plugin.getLanguageManager().getString("gui.carrier.approve_subscription_desc"),
                actionKey("carrier/approve/" + carrierId + "/" + playerUuidStr)
        ));

        // 拒絕
        buttons.add(DialogBuilder.actionButton(
                plugin.getLanguageManager().getString("gui.carrier.reject"),
                DialogColors.BUTTON_DANGER,
                plugin.getLanguageManager().getString("gui.carrier.reject_subscription_desc"),
                actionKey("carrier/reject/" + carrierId + "/" + playerUuidStr)
        ));

        // The dialog shows the applicant's name and the carrier being applied to.
        builder()
                .title(plugin.getLanguageManager().getString("gui.carrier.review_subscription_title"), DialogColors.TITLE_PRIMARY)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.player_label"), applicantName)
                .labelValue(plugin.getLanguageManager().getString("gui.carrier.apply_subscribe"), carrier.getName(), DialogColors.TITLE_PRIMARY)
                .showMultiAction(player, buttons);
    }

    /**
     * 處理批准入網申請
     */
    public void handleApproveSubscription(Player player, String carrierId, String playerUuidStr) {
        // Approves one pending subscription through the manager and tells the applicant when they
        // are online.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        UUID applicantId;
        try {
            // Unlike showReviewDialog, a malformed UUID here ends the call without any message.
            applicantId = UUID.fromString(playerUuidStr);
        } catch (IllegalArgumentException e) {
            return;
        }

        // The name is resolved before approval so the owner's message can name the applicant,
        // falling back to a shortened UUID.
        String applicantName = getPlayerName(applicantId);

        // A false result from approveSubscription means the applicant was no longer pending, and
        // it is reported as already processed.
        if (carrierManager.approveSubscription(carrierId, applicantId)) {
            plugin.getSoundManager().playCarrierSubscribeSound(player);
            showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.request_approved", applicantName));

            // 通知申請者
            Player applicant = plugin.getServer().getPlayer(applicantId);
            // The applicant is only told while online; offline applicants get no message from
            // here.
            if (applicant != null && applicant.isOnline()) {
                plugin.getSoundManager().playCarrierSubscribeSound(applicant);
                applicant.sendMessage(Component.text("[MineCommunication] ").color(NamedTextColor.GOLD)
                        .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.subscription_approved",
                                carrier.getName())).color(NamedTextColor.GREEN)));
            }
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
        }
    }

    /**
     * 處理拒絕入網申請
     */
    public void handleRejectSubscription(Player player, String carrierId, String playerUuidStr) {
        // Rejects one pending subscription; the same ownership and UUID checks apply as for
        // approval.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        UUID applicantId;
        try {
            applicantId = UUID.fromString(playerUuidStr);
        } catch (IllegalArgumentException e) {
            return;
        }

        String applicantName = getPlayerName(applicantId);

        // No sound is played on rejection, neither for the owner nor for the applicant.
        if (carrierManager.rejectSubscription(carrierId, applicantId)) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.request_rejected", applicantName));

            // 通知申請者
            Player applicant = plugin.getServer().getPlayer(applicantId);
            // The rejection notice keeps the gold prefix but uses a red body.
            if (applicant != null && applicant.isOnline()) {
                applicant.sendMessage(Component.text("[MineCommunication] ").color(NamedTextColor.GOLD)
                        .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.subscription_rejected",
                                carrier.getName())).color(NamedTextColor.RED)));
            }
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
        }
    }

    /**
     * 處理批准漫遊申請
     */
    public void handleApproveRoaming(Player player, String carrierId, String requesterId) {
        // Approves a roaming request received by this carrier and informs the owner of the
        // requesting carrier.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        Carrier requester = carrierManager.getCarrier(requesterId);
        String requesterName = requester != null ? requester.getName() : requesterId;

        // A false result means the request was no longer pending when the button was clicked.
        if (carrierManager.approveRoaming(carrierId, requesterId)) {
            showSuccess(player, plugin.getLanguageManager().getString("gui.carrier.roaming_approved", requesterName));

            // 通知申請者的擁有者
            if (requester != null) {
                // The message goes to the requesting carrier's owner and names the approving
                // carrier; a requester that no longer exists gets no notice.
                notifyRoamingApproved(requester, carrier);
            }
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
        }
    }

    /**
     * 處理拒絕漫遊申請
     */
    public void handleRejectRoaming(Player player, String carrierId, String requesterId) {
        // Mirror of handleApproveRoaming for rejection, with the same checks and name fallback.
        CarrierManager carrierManager = getCarrierManager();
        if (carrierManager == null) return;

        Carrier carrier = carrierManager.getCarrier(carrierId);
        if (carrier == null || !carrier.getOwner().equals(player.getUniqueId())) {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.not_found_or_no_permission"));
            return;
        }

        Carrier requester = carrierManager.getCarrier(requesterId);
        String requesterName = requester != null ? requester.getName() : requesterId;

        if (carrierManager.rejectRoaming(carrierId, requesterId)) {
            showWarning(player, plugin.getLanguageManager().getString("gui.carrier.roaming_rejected", requesterName));

            // 通知申請者的擁有者
            if (requester != null) {
                // Sent only when the requesting carrier still exists.
                notifyRoamingRejected(requester, carrier);
            }
        } else {
            showError(player, plugin.getLanguageManager().getString("gui.carrier.request_already_processed"));
        }
    }

    /**
     * 通知申請者漫遊已批准
     */
    private void notifyRoamingApproved(Carrier requester, Carrier target) {
        // The message goes to the requesting carrier's owner, not to the player who clicked, and
        // is sent only while that owner is online.
        Player owner = plugin.getServer().getPlayer(requester.getOwner());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(Component.text("[MineCommunication] ").color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.roaming_approved_notify",
                            target.getName())).color(NamedTextColor.GREEN)));
        }
    }

    /**
     * 通知申請者漫遊已被拒絕
     */
    private void notifyRoamingRejected(Carrier requester, Carrier target) {
        // Same lookup as in notifyRoamingApproved, with the rejected text shown in red.
        Player owner = plugin.getServer().getPlayer(requester.getOwner());
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(Component.text("[MineCommunication] ").color(NamedTextColor.GOLD)
                    .append(Component.text(plugin.getLanguageManager().getString("gui.carrier.roaming_rejected_notify",
                            target.getName())).color(NamedTextColor.RED)));
        }
    }

    /**
     * 取得玩家名稱（支援離線玩家）
     */
    private String getPlayerName(UUID playerId) {
        // Online players are resolved first, directly by UUID.
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            return player.getName();
        }
        // For a UUID the server has never seen, getOfflinePlayer still returns an object, but its
        // getName() is null.
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(playerId);
        String name = offlinePlayer.getName();
        // Without a known name, the first 8 characters of the UUID plus "..." are used, so
        // 123e4567-e89b-12d3-a456-426614174000 is shown as 123e4567....
        return name != null ? name : playerId.toString().substring(0, 8) + "...";
    }
}
