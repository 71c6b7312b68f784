/*
 * Keeps the lodestone of each online player's held phone pointed at a base station or satellite,
 * refreshed by a repeating main-thread task. startCompassUpdates schedules updateAllPlayers, which
 * runs updateCompassForPlayer for every online player; that method picks the held phone, asks
 * findTargetLocation for a point and writes it into the compass meta. The phone's communication
 * mode chooses between the nearest base station and a point projected toward the first satellite
 * the phone's satellite carrier may use. The only mutable state is updateTask, which start and
 * stop replace or clear.
 */
package io.eldevan.mineCommunicationR.core.util;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.CommunicationSystem;
import io.eldevan.mineCommunicationR.core.communication.SystemRegistry;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationManager;
import io.eldevan.mineCommunicationR.systems.stage4.base_station.BaseStationSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.SatelliteSystem;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrier;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.carrier.SatelliteCarrierManager;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.OrbitType;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.entity.Satellite;
import io.eldevan.mineCommunicationR.systems.stage4.satellite.orbit.OrbitManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 手机指南针管理器
 * 实时更新玩家手机指南针指向的基站或卫星位置
 */
public class MobilePhoneCompassManager {

  private final MineCommunicationR plugin;
  private final MobilePhoneUtils mobilePhoneUtils;
  /**
   * Holds the running timer; it is null before the first start and after stopCompassUpdates.
   */
  private BukkitTask updateTask;
  /**
   * Period of the timer in ticks, read once from config with a default of 5, so a config change
   * takes effect only for a newly built manager.
   */
  private final int updateInterval;
  /**
   * Horizontal distance in blocks between the player and the projected satellite point.
   */
  private static final double PROJECTION_DISTANCE = 100.0;

  public MobilePhoneCompassManager(@NotNull MineCommunicationR plugin) {
    this.plugin = plugin;
    this.mobilePhoneUtils = new MobilePhoneUtils(plugin);
    this.updateInterval = plugin.getConfigManager().getConfig()
        .getInt("systems.mobile_phone.compass_update_interval", 5);
  }

  /**
   * 启动定时更新任务
   */
  public void startCompassUpdates() {
    // Cancelling first means calling start twice leaves one timer running, not two.
    if (updateTask != null) {
      updateTask.cancel();
    }

    // A delay of 0 runs the first update on the next tick, then every updateInterval ticks.
    updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllPlayers, 0L, updateInterval);
  }

  /**
   * 停止定时更新任务
   */
  public void stopCompassUpdates() {
    if (updateTask != null) {
      updateTask.cancel();
      updateTask = null;
    }
  }

  /**
   * 更新所有在线玩家的手机指南针
   */
  private void updateAllPlayers() {
    for (Player player : Bukkit.getOnlinePlayers()) {
      updateCompassForPlayer(player);
    }
  }

  /**
   * 更新单个玩家的手机指南针
   *
   * @param player 目标玩家
   */
  private void updateCompassForPlayer(@NotNull Player player) {
    ItemStack mainHand = player.getInventory().getItemInMainHand();
    ItemStack offHand = player.getInventory().getItemInOffHand();

    // The main hand is checked first, so when both hands hold phones the main-hand one is updated.
    ItemStack phone = null;
    if (mobilePhoneUtils.isMobilePhone(mainHand)) {
      phone = mainHand;
    } else if (mobilePhoneUtils.isMobilePhone(offHand)) {
      phone = offHand;
    }

    if (phone == null) {
      return;
    }

    Location target = findTargetLocation(player, phone);

    // With a target the lodestone is set untracked, so the compass points there without a
    // lodestone block at that spot; with no target the lodestone is cleared.
    phone.editMeta(CompassMeta.class, compassMeta -> {
      if (target != null) {
        compassMeta.setLodestone(target);
        compassMeta.setLodestoneTracked(false);
      } else {
        compassMeta.setLodestone(null);
        compassMeta.setLodestoneTracked(true);
      }
    });
  }

  /**
   * 查找目标定位位置
   *
   * @param player 玩家
   * @param phone 手机物品
   * @return 目标位置，如果没有则返回 null
   */
  @Nullable
  private Location findTargetLocation(@NotNull Player player, @NotNull ItemStack phone) {
    String mode = mobilePhoneUtils.getPhoneCommunicationMode(phone);

    // Any mode other than "satellite", including the "base_station" default for phones without a
    // mode, uses base stations.
    if ("satellite".equals(mode)) {
      return findNearestSatellite(player, phone);
    } else {
      return findNearestBaseStation(player);
    }
  }

  /**
   * 查找最近的基站
   *
   * @param player 玩家
   * @return 基站位置
   */
  @Nullable
  private Location findNearestBaseStation(@NotNull Player player) {
    SystemRegistry systemRegistry = plugin.getSystemRegistry();
    CommunicationSystem baseStationSystem = systemRegistry.getSystem(CommunicationSystem.SystemType.BASE_STATION);

    if (!(baseStationSystem instanceof BaseStationSystem bs)) {
      return null;
    }

    BaseStationManager manager = bs.getBaseStationManager();
    List<BaseStationManager.NearbyStation> stations = manager.findNearbyStations(player.getLocation());

    if (stations.isEmpty()) {
      return null;
    }

    // Takes the first station in the list findNearbyStations returns.
    return stations.get(0).location();
  }

  /**
   * 查找最近的可用卫星
   *
   * @param player 玩家
   * @param phone 手机物品
   * @return 沿卫星方向投影的虚拟定位位置
   */
  @Nullable
  private Location findNearestSatellite(@NotNull Player player, @NotNull ItemStack phone) {
    SystemRegistry systemRegistry = plugin.getSystemRegistry();
    CommunicationSystem satelliteSystem = systemRegistry.getSystem(CommunicationSystem.SystemType.SATELLITE);

    if (!(satelliteSystem instanceof SatelliteSystem ss)) {
      return null;
    }

    OrbitManager orbitManager = ss.getSatelliteManager().getOrbitManager();

    // Uses the phone's satellite carrier, which is stored apart from its base-station carrier.
    String phoneCarrierId = mobilePhoneUtils.getPhoneSatelliteCarrier(phone);

    List<Satellite> satellites = orbitManager.findServiceableSatellites(player.getLocation());

    // Returns on the first accessible satellite, in the order findServiceableSatellites gives.
    for (Satellite satellite : satellites) {
      if (canPhoneAccessSatellite(phoneCarrierId, satellite, ss)) {
        return calculateSatelliteProjectionLocation(player, satellite);
      }
    }

    return null;
  }

  /**
   * 计算沿卫星水平方向、距玩家固定距离的投影位置
   *
   * @param player 玩家
   * @param satellite 卫星
   * @return 投影后的虚拟定位位置
   */
  @Nullable
  private Location calculateSatelliteProjectionLocation(@NotNull Player player, @NotNull Satellite satellite) {
    Location playerLoc = player.getLocation();
    Location satPos = satellite.getCurrentPosition();

    if (satPos == null) {
      return null;
    }

    double dx = satPos.getX() - playerLoc.getX();
    double dz = satPos.getZ() - playerLoc.getZ();
    double horizontalDist = Math.sqrt(dx * dx + dz * dz);

    OrbitType orbitType = satellite.getOrbitType();

    // When the satellite is within one block horizontally the direction is undefined, so the
    // horizontal part of the player's facing vector is used instead, with a divisor of 1.
    if (horizontalDist < 1.0) {
      dx = player.getLocation().getDirection().getX();
      dz = player.getLocation().getDirection().getZ();
      horizontalDist = 1.0;
    }

    // Example: player at (0, 64, 0) and satellite at x 300, z 400 gives a distance of 500,
    // direction (0.6, 0.8), and a projected x 60, z 80.
    double dirX = dx / horizontalDist;
    double dirZ = dz / horizontalDist;

    double projX = playerLoc.getX() + dirX * PROJECTION_DISTANCE;
    double projZ = playerLoc.getZ() + dirZ * PROJECTION_DISTANCE;

    // Height is eye level plus an offset per orbit, so a standing player at y 64 (eye height 1.62)
    // with a LEO satellite gets y 95.62.
    double baseHeight = playerLoc.getY() + player.getEyeHeight();
    double projY = switch (orbitType) {
      case LEO -> baseHeight + 30.0;
      case MEO -> baseHeight + 50.0;
      case GEO -> baseHeight + 80.0;
    };

    return new Location(player.getWorld(), projX, projY, projZ);
  }

  /**
   * 检查手机是否可以访问卫星
   *
   * @param phoneCarrierId 手机签约运营商ID
   * @param satellite 卫星
   * @param ss 卫星系统
   * @return 如果可以访问返回 true
   */
  private boolean canPhoneAccessSatellite(@Nullable String phoneCarrierId, @NotNull Satellite satellite,
      @NotNull SatelliteSystem ss) {
    String satelliteCarrierId = satellite.getCarrierId();

    // A satellite with no carrier serves every phone, even one without a carrier.
    if (satelliteCarrierId == null) {
      return true;
    }

    if (phoneCarrierId == null) {
      return false;
    }

    if (phoneCarrierId.equals(satelliteCarrierId)) {
      return true;
    }

    SatelliteCarrierManager carrierManager = ss.getCarrierManager();
    SatelliteCarrier phoneCarrier = carrierManager.getCarrier(phoneCarrierId);
    // Roaming is checked both ways: the phone's carrier listing the satellite's carrier, or the
    // satellite's carrier listing the phone's.
    if (phoneCarrier != null && phoneCarrier.isRoamingPartner(satelliteCarrierId)) {
      return true;
    }

    SatelliteCarrier satCarrier = carrierManager.getCarrier(satelliteCarrierId);
    return satCarrier != null && satCarrier.isRoamingPartner(phoneCarrierId);
  }
}
