package io.eldevan.mineCommunicationR.systems.stage4.satellite.ground;

import java.util.UUID;

import org.bukkit.Location;

/**
 * 地面站类
 * 表示一个地面接收站，可以连接光纤交换机获取卫星服务
 */
public class GroundStation {

    private final String stationId;
    private final UUID ownerId;
    private final Location location;
    /**
     * Null until a fiber switch is found or set. Like a null value, an empty string counts as not
     * connected.
     */
    private String connectedFiberSwitchId;
    private String carrierId;

    /**
     * 构造函数
     *
     * @param stationId 地面站唯一标识
     * @param ownerId   所有者UUID
     * @param location  地面站位置
     */
    public GroundStation(String stationId, UUID ownerId, Location location) {
        this.stationId = stationId;
        this.ownerId = ownerId;
        this.location = location;
    }

    /**
     * 获取地面站ID
     *
     * @return 地面站ID
     */
    public String getStationId() {
        return stationId;
    }

    /**
     * 获取所有者UUID
     *
     * @return 所有者UUID
     */
    public UUID getOwnerId() {
        return ownerId;
    }

    /**
     * 获取地面站位置
     *
     * @return 地面站位置
     */
    public Location getLocation() {
        return location;
    }

    /**
     * 获取连接的光纤交换机ID
     *
     * @return 光纤交换机ID，未连接时返回null
     */
    public String getConnectedFiberSwitchId() {
        return connectedFiberSwitchId;
    }

    /**
     * 设置连接的光纤交换机ID
     *
     * @param connectedFiberSwitchId 光纤交换机ID
     */
    public void setConnectedFiberSwitchId(String connectedFiberSwitchId) {
        this.connectedFiberSwitchId = connectedFiberSwitchId;
    }

    /**
     * 获取绑定的载波机ID
     *
     * @return 载波机ID，未绑定时返回null
     */
    public String getCarrierId() {
        return carrierId;
    }

    /**
     * 设置绑定的载波机ID
     *
     * @param carrierId 载波机ID
     */
    public void setCarrierId(String carrierId) {
        this.carrierId = carrierId;
    }

    /**
     * 检查地面站是否已连接光纤
     *
     * @return true如果已连接光纤交换机
     */
    public boolean hasFiberConnection() {
        // A row loaded from storage with an empty switch ID therefore reads as having no fiber
        // link.
        return connectedFiberSwitchId != null && !connectedFiberSwitchId.isEmpty();
    }

    /**
     * 获取地面站所在世界名称
     *
     * @return 世界名称
     */
    public String getWorldName() {
        // Null when the location or its world is missing, so callers must handle a null name.
        return location != null && location.getWorld() != null ? location.getWorld().getName() : null;
    }
}
