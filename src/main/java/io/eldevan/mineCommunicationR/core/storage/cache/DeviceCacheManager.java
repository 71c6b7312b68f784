/*
 * Binds the generic cache to the devices table, keyed by the string id column with the data column
 * as a string value, so keys are read and bound as plain strings with no conversion.
 */
package io.eldevan.mineCommunicationR.core.storage.cache;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.DataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 设备缓存管理器
 * 
 * 基于 AbstractCacheManager 的设备数据缓存实现。
 * 管理设备数据（设备ID -> 设备数据字符串）。
 * 
 * 使用抽象基类消除样板代码，只需实现：
 * - 数据库配置（表名、列名）
 * - 键解析和设置
 * - 错误消息
 */
public class DeviceCacheManager extends AbstractCacheManager<String, String> {
    
    public DeviceCacheManager(MineCommunicationR plugin, DataManager dataManager) {
        super(plugin, dataManager);
    }
    
    // ==================== 抽象方法实现 ====================
    
    @Override
    protected String getTableName() {
        // The same devices table also holds the location columns that DeviceLocationCache reads
        // and writes.
        return "devices";
    }
    
    @Override
    protected String getKeyColumnName() {
        return "id";
    }
    
    @Override
    protected String getValueColumnName() {
        return "data";
    }
    
    @Override
    protected String parseKey(ResultSet rs) throws SQLException {
        // The column name is repeated here rather than taken from getKeyColumnName, so the two
        // must be changed together.
        return rs.getString("id");
    }
    
    @Override
    protected void setKeyParameter(PreparedStatement stmt, int index, String key) throws SQLException {
        // The index is 1 for every caller in AbstractCacheManager, where the value is bound at 2.
        stmt.setString(index, key);
    }
    
    @Override
    protected String getLoadErrorMessage() {
        return "加载设备数据失败";
    }
    
    @Override
    protected String getSaveErrorMessage() {
        return "保存设备数据失败";
    }
}
