/*
 * Keeps a two-column table in a concurrent in-memory map and writes it back with MERGE statements
 * that insert or replace the row matching the key column. loadAll fills the map, get reads from
 * it, and update changes a value and adds its key to dirtyKeys. Dirty keys are written either one
 * at a time through saveImmediately, which hands the write to dataManager.executeAsync, or all
 * together by flushDirty on the calling thread. saveAllSync rewrites every cached entry whether
 * dirty or not. Subclasses supply the table and column names, key reading and binding, and log
 * messages.
 */
package io.eldevan.mineCommunicationR.core.storage.cache;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.storage.DataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * 缓存管理器抽象基类
 * 
 * 提供通用的缓存管理功能，供 DeviceCacheManager 和 PlayerCacheManager 复用。
 * 
 * 支持的功能：
 * - 批量加载所有数据到缓存
 * - 缓存读取
 * - 标记为脏数据
 * - 立即保存单个键
 * - 批量刷新脏数据
 * - 同步保存所有数据
 * - 移除缓存
 * 
 * 子类只需实现以下抽象方法即可复用所有通用逻辑：
 * - 表名和字段名
 * - 键的解析逻辑
 * - SQL参数设置
 * - 错误消息
 * 
 * @param <K> 缓存键类型
 * @param <V> 缓存值类型
 */
public abstract class AbstractCacheManager<K, V> {

    protected final MineCommunicationR plugin;
    protected final DataManager dataManager;
    protected final Map<K, V> cache = new ConcurrentHashMap<>();
    protected final Set<K> dirtyKeys = ConcurrentHashMap.newKeySet();

    protected AbstractCacheManager(MineCommunicationR plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    // ==================== 抽象方法 - 子类必须实现 ====================

    /**
     * 获取表名
     */
    protected abstract String getTableName();

    /**
     * 获取键列名
     */
    protected abstract String getKeyColumnName();

    /**
     * 获取值列名
     */
    protected abstract String getValueColumnName();

    /**
     * 从ResultSet中解析键
     * 
     * @param rs ResultSet
     * @return 解析后的键
     * @throws SQLException 解析错误
     */
    protected abstract K parseKey(ResultSet rs) throws SQLException;

    /**
     * 设置键的SQL参数
     * 
     * @param stmt PreparedStatement
     * @param index 参数索引
     * @param key 键值
     * @throws SQLException SQL错误
     */
    protected abstract void setKeyParameter(PreparedStatement stmt, int index, K key) throws SQLException;

    /**
     * 获取加载数据错误消息
     */
    protected abstract String getLoadErrorMessage();

    /**
     * 获取保存数据错误消息
     */
    protected abstract String getSaveErrorMessage();

    // ==================== 通用实现 ====================

    /**
     * 从数据库批量加载数据到缓存
     */
    public void loadAll() {
        // The table and column names are formatted into the SQL text because identifiers cannot be
        // bound as parameters, so they must come from the subclasses' fixed strings.
        String sql = String.format("SELECT %s, %s FROM %s", 
                getKeyColumnName(), getValueColumnName(), getTableName());
        
        try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            
            while (rs.next()) {
                K key = parseKey(rs);
                // The cast is unchecked because V is erased, so the map receives whatever
                // getString returns; both subclasses use String values.
                @SuppressWarnings("unchecked")
                V value = (V) rs.getString(getValueColumnName());
                // Loaded rows replace any entry already cached under the same key and are not
                // marked dirty.
                cache.put(key, value);
            }
        } catch (SQLException e) {
            // The exception is logged and not rethrown, so rows read before the failure stay in
            // the cache.
            plugin.getLogger().log(Level.SEVERE, getLoadErrorMessage(), e);
        }
    }

    /**
     * 获取缓存的值
     */
    public V get(K key) {
        return cache.get(key);
    }

    /**
     * 更新缓存值并标记为脏
     */
    public void update(K key, V value) {
        cache.put(key, value);
        dirtyKeys.add(key);
    }

    /**
     * 立即保存单个键到数据库
     */
    public void saveImmediately(K key) {
        V value = cache.get(key);
        // A null value means the key was removed or never set, and then nothing is queued.
        if (value != null) {
            // The value captured here is the one written, not whatever is cached when the task
            // runs.
            dataManager.executeAsync(() -> saveOne(key, value));
        }
    }

    /**
     * 保存单个键值对
     */
    private void saveOne(K key, V value) {
        String sql = String.format("MERGE INTO %s (%s, %s) KEY (%s) VALUES (?, ?)", 
                getTableName(), getKeyColumnName(), getValueColumnName(), getKeyColumnName());
        
        try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(sql)) {
            setKeyParameter(stmt, 1, key);
            stmt.setString(2, value.toString());
            stmt.executeUpdate();
            
            // The dirty flag is cleared only after a successful write, so a failed key stays dirty
            // for flushDirty. A key whose cached value changed meanwhile is marked dirty again.
            dirtyKeys.remove(key);
            if (cache.get(key) != value) {
                dirtyKeys.add(key);
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, getSaveErrorMessage(), e);
        }
    }

    /**
     * 批量保存脏数据到数据库
     * 
     * @return 保存的数量
     */
    public int flushDirty() throws SQLException {
        int saved = 0;
        String sql = String.format("MERGE INTO %s (%s, %s) KEY (%s) VALUES (?, ?)", 
                getTableName(), getKeyColumnName(), getValueColumnName(), getKeyColumnName());
        
        // Iterating a copy leaves keys marked dirty during the flush for the next call and lets
        // the loop remove keys safely.
        for (K key : new HashSet<>(dirtyKeys)) {
            V value = cache.get(key);
            // A key removed from the cache is skipped but its dirty flag is still cleared below.
            if (value != null) {
                // An SQLException leaves this loop, so keys already written stay clean while the
                // failed key and later ones stay dirty.
                try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(sql)) {
                    setKeyParameter(stmt, 1, key);
                    stmt.setString(2, value.toString());
                    stmt.executeUpdate();
                    saved++;
                }
            }
            dirtyKeys.remove(key);
            // Reference comparison, so a replacement value that is equal but a different object
            // still counts as a change.
            if (cache.get(key) != value) {
                dirtyKeys.add(key);
            }
        }
        
        // Only executed writes are counted: with three dirty keys of which one was removed, this
        // returns 2.
        return saved;
    }

    /**
     * 强制同步保存所有数据（包括未修改的数据）
     */
    public void saveAllSync() throws SQLException {
        String sql = String.format("MERGE INTO %s (%s, %s) KEY (%s) VALUES (?, ?)", 
                getTableName(), getKeyColumnName(), getValueColumnName(), getKeyColumnName());
        
        // 保存所有缓存数据，不仅仅是脏数据
        for (Map.Entry<K, V> entry : cache.entrySet()) {
            // dirtyKeys is not touched here, so hasDirtyData can stay true after this returns; the
            // first SQLException stops the loop.
            try (PreparedStatement stmt = dataManager.getConnection().prepareStatement(sql)) {
                setKeyParameter(stmt, 1, entry.getKey());
                stmt.setString(2, entry.getValue().toString());
                stmt.executeUpdate();
            }
        }
    }

    /**
     * 移除缓存中的键
     */
    public void remove(K key) {
        // Only memory is cleared; no statement deletes the database row.
        cache.remove(key);
        dirtyKeys.remove(key);
    }

    /**
     * 检查是否有脏数据
     */
    public boolean hasDirtyData() {
        return !dirtyKeys.isEmpty();
    }
}
