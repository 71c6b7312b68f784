/*
 * Binds the generic cache to the players table, keyed by player UUID with the data column as a
 * string value; UUIDs go into the database in their string form and are parsed back from it when
 * loaded.
 */
package io.eldevan.mineCommunicationR.core.storage.cache;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.DataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

/**
 * 玩家缓存管理器
 * 
 * 基于 AbstractCacheManager 的玩家数据缓存实现。
 * 管理玩家的数据（UUID -> 玩家数据字符串）。
 * 
 * 使用抽象基类消除样板代码，只需实现：
 * - 数据库配置（表名、列名）
 * - 键解析和设置
 * - 错误消息
 */
public class PlayerCacheManager extends AbstractCacheManager<UUID, String> {
    
    public PlayerCacheManager(MineCommunicationR plugin, DataManager dataManager) {
        super(plugin, dataManager);
    }
    
    // ==================== 抽象方法实现 ====================
    
    @Override
    protected String getTableName() {
        return "players";
    }
    
    @Override
    protected String getKeyColumnName() {
        return "uuid";
    }
    
    @Override
    protected String getValueColumnName() {
        return "data";
    }
    
    @Override
    protected UUID parseKey(ResultSet rs) throws SQLException {
        // The stored text must be in the form UUID.toString produces, which is what
        // setKeyParameter writes.
        return UUID.fromString(rs.getString("uuid"));
    }
    
    @Override
    protected void setKeyParameter(PreparedStatement stmt, int index, UUID key) throws SQLException {
        // The key must be non-null; it is stored as the 36-character hyphenated string.
        stmt.setString(index, key.toString());
    }
    
    @Override
    protected String getLoadErrorMessage() {
        return "加载玩家数据失败";
    }
    
    @Override
    protected String getSaveErrorMessage() {
        return "保存玩家数据失败";
    }
}
