/*
 * Reads and writes this plugin's marker flag and typed values in the persistent data containers of
 * blocks, items and entities. All key objects come from one StorageKeys instance built in the
 * constructor and exposed through getKeys. Block methods go through getState and handle only tile
 * states; they catch IllegalStateException, log a warning when its message mentions asynchronous
 * access, and fall back to false, null or an empty Optional, so they are meant for the main
 * thread. Item methods treat a null stack or a stack without meta as having no data, while entity
 * methods read the entity's container directly.
 */
package io.eldevan.mineCommunicationR.core.storage;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.block.TileState;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * PersistentDataContainer管理器
 * 提供高效的PDC访问和管理功能
 *
 *
 */
public class PDCManager {

    private final Plugin plugin;
    /**
     * Each call on StorageKeys builds a new NamespacedKey, but keys with the same namespace and
     * name are equal, so lookups with a fresh key find earlier writes.
     */
    private final StorageKeys keys;

    public PDCManager(Plugin plugin) {
        this.plugin = plugin;
        // Built here so every key shares this plugin's namespace.
        this.keys = new StorageKeys(plugin);
    }

    // ==================== 方块操作 ====================

    /**
     * 检查方块是否为我们的插件方块
     *
     * @param block 要检查的方块
     * @return 如果是我们的方块返回true
     */
    public boolean isMineCommunicationBlock(Block block) {
        try {
            // A block whose state is not a TileState has no container, so it can never count as a
            // plugin block.
            if (!(block.getState() instanceof TileState tileState)) {
                return false;
            }

            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            // The flag must both exist as a boolean and be true; a stored false counts as not a
            // plugin block.
            return pdc.has(keys.mineCommunication(), PersistentDataType.BOOLEAN) &&
                   pdc.getOrDefault(keys.mineCommunication(), PersistentDataType.BOOLEAN, false);
        } catch (IllegalStateException e) {
            // 在异步线程访问时可能出现 "Asynchronous access" 错误
            if (e.getMessage() != null && e.getMessage().contains("asynchronous access")) {
                // 记录警告但不抛出异常,返回默认值
                plugin.getLogger().warning("Async access to block state: " + block.getLocation() +
                                         ", please ensure isMineCommunicationBlock is called on main thread");
            }
            // Any IllegalStateException gives false; only the asynchronous-access case is logged,
            // and other causes pass without a message.
            return false;
        }
    }

    /**
     * 检查物品是否为我们的插件物品
     *
     * @param item 要检查的物品
     * @return 如果是我们的物品返回true
     */
    public boolean isMineCommunicationItem(ItemStack item) {
        // A null stack or one without meta is never a plugin item.
        if (item == null || !item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return false;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Same marker rule as for blocks: the boolean must be present and true.
        return pdc.has(keys.mineCommunication(), PersistentDataType.BOOLEAN) &&
               pdc.getOrDefault(keys.mineCommunication(), PersistentDataType.BOOLEAN, false);
    }

    /**
     * 获取方块的方块类型
     *
     * @param block 目标方块
     * @return 方块类型，如果不存在返回null
     */
    public String getBlockType(Block block) {
        try {
            if (!(block.getState() instanceof TileState tileState)) {
                return null;
            }

            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            // Gives null when the key is missing; non-tile blocks and failed state reads also give
            // null.
            return pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
        } catch (IllegalStateException e) {
            // 在异步线程访问时可能出现 "Asynchronous access" 错误
            if (e.getMessage() != null && e.getMessage().contains("asynchronous access")) {
                plugin.getLogger().warning("Async access to block state: " + block.getLocation() +
                                         ", please ensure getBlockType is called on main thread");
            }
            return null;
        }
    }

    /**
     * 获取物品的方块类型（对于放置物品）
     *
     * @param item 目标物品
     * @return 方块类型，如果不存在返回null
     */
    public String getItemBlockType(ItemStack item) {
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        // Reads the same block-type key as getBlockType, so a placing item and its placed block
        // can be compared by string.
        return pdc.get(keys.mineCommunicationBlock(), PersistentDataType.STRING);
    }

    /**
     * 获取方块的PDC容器（如果方块支持）
     *
     * @param block 目标方块
     * @return PersistentDataContainer或null
     */
    public PersistentDataContainer getBlockPDC(Block block) {
        try {
            if (!(block.getState() instanceof TileState tileState)) {
                return null;
            }
            // The container belongs to the state object fetched above; values written to it reach
            // the block only after that state's update, as setBlockValue does.
            return tileState.getPersistentDataContainer();
        } catch (IllegalStateException e) {
            // 在异步线程访问时可能出现 "Asynchronous access" 错误
            if (e.getMessage() != null && e.getMessage().contains("asynchronous access")) {
                plugin.getLogger().warning("Async access to block state: " + block.getLocation() +
                                         ", please ensure getBlockPDC is called on main thread");
            }
            // The getBlockString, getBlockDouble and getBlockInteger helpers turn this null into
            // an empty Optional.
            return null;
        }
    }

    // ==================== 实体操作 ====================

    /**
     * 获取实体的PDC容器
     *
     * @param entity 目标实体
     * @return PersistentDataContainer
     */
    public PersistentDataContainer getEntityPDC(Entity entity) {
        // No null guard here, so the entity must be non-null; this also holds for every entity
        // method that calls it.
        return entity.getPersistentDataContainer();
    }

    /**
     * 获取物品的PDC容器
     *
     * @param item 目标物品
     * @return PersistentDataContainer或null
     */
    public PersistentDataContainer getItemPDC(ItemStack item) {
        // Gives null rather than an empty container for null stacks and stacks without meta, so
        // callers must null-check.
        if (item == null || !item.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer();
    }

    /**
     * 检查实体是否为我们的插件实体
     *
     * @param entity 要检查的实体
     * @return 如果是我们的实体返回true
     */
    public boolean isMineCommunicationEntity(Entity entity) {
        // Uses the same present-and-true rule as the block and item checks.
        PersistentDataContainer pdc = this.getEntityPDC(entity);
        return pdc.has(keys.mineCommunication(), PersistentDataType.BOOLEAN) &&
               pdc.getOrDefault(keys.mineCommunication(), PersistentDataType.BOOLEAN, false);
    }

    // ==================== 验证操作 ====================

    /**
     * 验证方块PDC与缓存的一致性
     *
     * @param block 目标方块
     * @param cachedType 缓存中的方块类型
     * @return 如果一致返回true
     */
    public boolean validateBlockConsistency(Block block, String cachedType) {
        // A block whose state cannot be read yields null here, so it matches a null cached type.
        String pdcType = this.getBlockType(block);

        // Example: null in both is consistent, a stored type with a null cache is not, and two
        // non-null strings must be equal.
        if (pdcType == null && cachedType == null) {
            return true; // 都为null，一致
        }

        if (pdcType == null || cachedType == null) {
            return false; // 一个为null，一个不为null，不一致
        }

        return pdcType.equals(cachedType);
    }

    /**
     * 验证实体PDC与缓存的一致性
     *
     * @param entity 目标实体
     * @param cachedType 缓存中的实体类型
     * @return 如果一致返回true
     */
    public boolean validateEntityConsistency(Entity entity, String cachedType) {
        // Reads the entity-type key, which is separate from the block-type key.
        String pdcType = this.getEntityType(entity);

        if (pdcType == null && cachedType == null) {
            return true; // 都为null，一致
        }

        if (pdcType == null || cachedType == null) {
            return false; // 一个为null，一个不为null，不一致
        }

        return pdcType.equals(cachedType);
    }

    /**
     * 获取实体类型
     *
     * @param entity 目标实体
     * @return 实体类型，如果不存在返回null
     */
    public String getEntityType(Entity entity) {
        PersistentDataContainer pdc = this.getEntityPDC(entity);
        return pdc.get(keys.mineCommunicationEntity(), PersistentDataType.STRING);
    }

    // ==================== 获取键值对象 ====================

    /**
     * 获取PDC键值管理器
     *
     * @return StorageKeys实例
     */
    public StorageKeys getKeys() {
        return this.keys;
    }

    // ==================== 便捷方法 ====================

    /**
     * 获取方块字符串数据
     *
     * @param block 目标方块
     * @param key 数据键
     * @return 字符串值的Optional
     */
    public Optional<String> getBlockString(Block block, NamespacedKey key) {
        // Non-tile blocks and failed state reads both give an empty Optional, the same as a
        // missing key.
        PersistentDataContainer pdc = getBlockPDC(block);
        if (pdc == null) {
            return Optional.empty();
        }

        return Optional.ofNullable(pdc.get(key, PersistentDataType.STRING));
    }

    /**
     * 获取方块Double数据
     *
     * @param block 目标方块
     * @param key 数据键
     * @return Double值的Optional
     */
    public Optional<Double> getBlockDouble(Block block, NamespacedKey key) {
        PersistentDataContainer pdc = getBlockPDC(block);
        if (pdc == null) {
            return Optional.empty();
        }

        // Follows the same empty-result rules as getBlockString, reading a double instead.
        return Optional.ofNullable(pdc.get(key, PersistentDataType.DOUBLE));
    }

    /**
     * 获取方块Integer数据
     *
     * @param block 目标方块
     * @param key 数据键
     * @return Integer值的Optional
     */
    public Optional<Integer> getBlockInteger(Block block, NamespacedKey key) {
        PersistentDataContainer pdc = getBlockPDC(block);
        if (pdc == null) {
            return Optional.empty();
        }

        // Follows the same empty-result rules as getBlockString, reading an integer instead.
        return Optional.ofNullable(pdc.get(key, PersistentDataType.INTEGER));
    }

    /**
     * 设置方块数据
     *
     * @param block 目标方块
     * @param key 数据键
     * @param type 数据类型
     * @param value 要设置的值
     * @param <T> 类型参数
     * @param <Z> 实际存储类型
     * @return 是否成功
     */
    public <T, Z> boolean setBlockValue(Block block, NamespacedKey key, PersistentDataType<T, Z> type, Z value) {
        // getState returns a snapshot, so update must follow set for the value to reach the block
        // in the world; true is returned once update has been called, and update's own boolean
        // result is not checked.
        try {
            if (!(block.getState() instanceof TileState tileState)) {
                return false;
            }

            PersistentDataContainer pdc = tileState.getPersistentDataContainer();
            pdc.set(key, type, value);

            // 确保方块状态更新
            tileState.update();
            return true;
        } catch (IllegalStateException e) {
            if (e.getMessage() != null && e.getMessage().contains("asynchronous access")) {
                plugin.getLogger().warning("Async access to block state: " + block.getLocation());
            }
            // Non-tile blocks and any IllegalStateException both report false.
            return false;
        }
    }

    /**
     * 获取实体字符串数据
     *
     * @param entity 目标实体
     * @param key 数据键
     * @return 字符串值的Optional
     */
    public Optional<String> getEntityString(Entity entity, NamespacedKey key) {
        PersistentDataContainer pdc = getEntityPDC(entity);
        // Only a missing key gives an empty Optional, since no container lookup can fail here.
        return Optional.ofNullable(pdc.get(key, PersistentDataType.STRING));
    }

    /**
     * 获取实体Double数据
     *
     * @param entity 目标实体
     * @param key 数据键
     * @return Double值的Optional
     */
    public Optional<Double> getEntityDouble(Entity entity, NamespacedKey key) {
        PersistentDataContainer pdc = getEntityPDC(entity);
        return Optional.ofNullable(pdc.get(key, PersistentDataType.DOUBLE));
    }

    /**
     * 获取实体Integer数据
     *
     * @param entity 目标实体
     * @param key 数据键
     * @return Integer值的Optional
     */
    public Optional<Integer> getEntityInteger(Entity entity, NamespacedKey key) {
        PersistentDataContainer pdc = getEntityPDC(entity);
        return Optional.ofNullable(pdc.get(key, PersistentDataType.INTEGER));
    }
}
