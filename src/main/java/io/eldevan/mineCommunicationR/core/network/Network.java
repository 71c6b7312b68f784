package io.eldevan.mineCommunicationR.core.network;

import java.util.List;

import org.bukkit.Location;

/**
 * 网络接口
 * 定义所有网络类型的通用操作
 */
public interface Network {

    /**
     * 添加节点到网络
     *
     * @param node 要添加的节点
     */
    void addNode(NetworkNode node);

    /**
     * 从网络移除节点
     *
     * @param nodeId 节点ID
     */
    void removeNode(String nodeId);

    /**
     * 连接两个节点
     *
     * @param nodeId1 第一个节点ID
     * @param nodeId2 第二个节点ID
     * @param connectionMedium 连接媒介（缆线的连接节点位置列表）
     */
    void connectNodes(String nodeId1, String nodeId2, List<Location> connectionMedium);

    /**
     * 断开两个节点的连接
     *
     * @param nodeId1 第一个节点ID
     * @param nodeId2 第二个节点ID
     */
    void disconnectNodes(String nodeId1, String nodeId2);

    /**
     * 查找两个节点之间的最短路径
     *
     * @param sourceId 源节点ID
     * @param targetId 目标节点ID
     * @return 路径经过的节点ID列表
     */
    List<String> findShortestPath(String sourceId, String targetId);

    /**
     * 检查两个节点是否连接
     *
     * @param nodeId1 第一个节点ID
     * @param nodeId2 第二个节点ID
     * @return 如果两个节点连接则返回true
     */
    boolean isConnected(String nodeId1, String nodeId2);

    /**
     * 检查节点是否在网络中
     *
     * @param nodeId 节点ID
     * @return 如果节点在网络中则返回true
     */
    boolean hasNode(String nodeId);

    /**
     * 获取网络中的节点
     *
     * @param nodeId 节点ID
     * @return 指定ID的节点
     */
    NetworkNode getNode(String nodeId);

    /**
     * 获取网络类型
     *
     * @return 网络类型字符串
     */
    String getNetworkType();
}
