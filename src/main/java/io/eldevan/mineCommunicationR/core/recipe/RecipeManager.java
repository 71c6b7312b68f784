/*
 * Loads crafting recipes for device items from recipes.yml and registers them with the server,
 * keeping each registered recipe's key so it can be removed later or unlocked for players. Loading
 * walks every device entry under recipes and skips disabled ones. It builds each result through
 * RecipeItemFactory and registers it as a shaped or shapeless recipe, counting successes and
 * failures for one summary log line. initialize registers and shutdown removes. reload removes and
 * then registers, in that order, so the reused recipe_<type> keys are freed before they are added
 * again.
 */
package io.eldevan.mineCommunicationR.core.recipe;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.util.DeviceTypeUtils;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.RecipeChoice;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.inventory.ShapelessRecipe;

/**
 * 配方管理器
 * 负责加载、注册和管理所有配方
 */
public class RecipeManager {
    private final MineCommunicationR plugin;
    private final RecipeItemFactory itemFactory;
    /**
     * A key is added only after the server accepted its recipe; this list drives removal and
     * player discovery, so a recipe not recorded here is never removed by this class.
     */
    private final List<NamespacedKey> registeredRecipes;
    /**
     * Starts true and is overwritten on each load only when a settings section exists; without one
     * the previous value stays.
     */
    private boolean autoDiscoverOnJoin = true;
    
    public RecipeManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        this.registeredRecipes = new ArrayList<>();
        this.itemFactory = new RecipeItemFactory(plugin);
    }
    
    /**
     * 初始化配方管理器
     */
    public void initialize() {
        loadAndRegisterRecipes();
    }
    
    /**
     * 关闭配方管理器
     */
    public void shutdown() {
        unregisterAllRecipes();
    }
    
    /**
     * 重新加载所有配方
     */
    public void reload() {
        unregisterAllRecipes();
        loadAndRegisterRecipes();
    }
    
    /**
     * 从配置文件加载并注册所有配方
     */
    private void loadAndRegisterRecipes() {
        YamlConfiguration config = loadRecipeConfig();
        
        // 读取设置
        ConfigurationSection settings = config.getConfigurationSection("settings");
        if (settings != null) {
            autoDiscoverOnJoin = settings.getBoolean("auto_discover_on_join", true);
        }
        
        // 加载配方
        ConfigurationSection recipes = config.getConfigurationSection("recipes");
        // Without a recipes section nothing is registered, but the auto-discover setting read
        // above has still been applied.
        if (recipes == null) {
            plugin.getLogger().warning("No recipes section found in recipes.yml");
            return;
        }
        
        int successCount = 0;
        int failCount = 0;
        
        // getKeys(false) gives only the direct children, and each child key is taken as a device
        // type ID.
        for (String deviceType : recipes.getKeys(false)) {
            ConfigurationSection recipeSection = recipes.getConfigurationSection(deviceType);
            // A key whose value is not a section is skipped without counting as either success or
            // failure.
            if (recipeSection == null) {
                continue;
            }
            
            // 检查是否启用
            if (!recipeSection.getBoolean("enabled", true)) {
                plugin.getLogger().info("Recipe " + deviceType + " is disabled, skipping registration");
                continue;
            }
            
            try {
                if (registerRecipe(deviceType, recipeSection)) {
                    successCount++;
                } else {
                    failCount++;
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "注册配方 " + deviceType + " 时发生错误", e);
                failCount++;
            }
        }
        
        plugin.getLogger().info("Recipe registration complete: " + successCount + " succeeded, " + failCount + " failed");
    }
    
    /**
     * 注册单个配方
     * @param deviceType 设备类别ID
     * @param config 配方配置
     * @return 是否注册成功
     */
    private boolean registerRecipe(String deviceType, ConfigurationSection config) {
        // 验证设备类别
        if (!DeviceTypeUtils.isValidDeviceType(deviceType)) {
            plugin.getLogger().warning("Invalid device type: " + deviceType);
            return false;
        }
        
        // 创建结果物品
        ItemStack result = itemFactory.createDeviceItem(deviceType);
        if (result == null) {
            plugin.getLogger().warning("Cannot create device item: " + deviceType);
            return false;
        }
        
        // 获取配方类型
        String type = config.getString("type", "shaped");
        // The key is in the plugin's namespace and derived from the type alone, so each device
        // type gets at most one recipe and the same key is reused across reloads.
        NamespacedKey key = new NamespacedKey(plugin, "recipe_" + deviceType);
        
        // 注册配方
        boolean success;
        // Only "shapeless" in any letter case selects the shapeless path; a missing type or any
        // other value builds a shaped recipe.
        if ("shapeless".equalsIgnoreCase(type)) {
            success = registerShapelessRecipe(key, result, config);
        } else {
            success = registerShapedRecipe(key, result, config);
        }
        
        // Only accepted recipes are recorded, so failed ones are neither removed on reload nor
        // offered for discovery.
        if (success) {
            registeredRecipes.add(key);
            plugin.getLogger().info("Registered recipe: " + deviceType);
        }
        
        return success;
    }
    
    /**
     * 注册有序配方
     */
    private boolean registerShapedRecipe(NamespacedKey key, ItemStack result, ConfigurationSection config) {
        List<String> shape = config.getStringList("shape");
        // A crafting grid has at most three rows, so an empty list or more than three rows is
        // rejected before any ingredient is read.
        if (shape.isEmpty() || shape.size() > 3) {
            plugin.getLogger().warning("Recipe " + key.getKey() + " has invalid shape config");
            return false;
        }
        
        // 获取材料映射
        ConfigurationSection ingredientsSection = config.getConfigurationSection("ingredients");
        if (ingredientsSection == null) {
            plugin.getLogger().warning("Recipe " + key.getKey() + " missing ingredients config");
            return false;
        }
        
        // 收集所有需要的材料
        Map<Character, Material> ingredients = new HashMap<>();
        for (String charKey : ingredientsSection.getKeys(false)) {
            // A multi-character key is only warned about and skipped, unlike a missing or unknown
            // material below, which rejects the whole recipe.
            if (charKey.length() != 1) {
                plugin.getLogger().warning("Recipe " + key.getKey() + " ingredient key " + charKey + " is invalid (must be single character)");
                continue;
            }
            
            String materialName = ingredientsSection.getString(charKey);
            if (materialName == null) {
                plugin.getLogger().warning("Recipe " + key.getKey() + " missing ingredient definition: " + charKey);
                return false;
            }
            
            // matchMaterial resolves the configured name to a Material; an unknown name returns
            // null and aborts this recipe.
            Material material = Material.matchMaterial(materialName);
            if (material == null) {
                plugin.getLogger().warning("Recipe " + key.getKey() + " invalid material: " + materialName);
                return false;
            }
            
            ingredients.put(charKey.charAt(0), material);
        }
        
        // 创建配方
        ShapedRecipe recipe = new ShapedRecipe(key, result);
        // Rows keep their configuration order; each character in them is bound to a material by
        // the loop below.
        recipe.shape(shape.toArray(new String[0]));
        
        for (Map.Entry<Character, Material> entry : ingredients.entrySet()) {
            // MaterialChoice accepts any stack of that material, so no item data is compared.
            recipe.setIngredient(entry.getKey(), new RecipeChoice.MaterialChoice(entry.getValue()));
        }
        
        // An exception thrown by the server while adding is logged and reported as a failed
        // registration instead of propagating.
        try {
            Bukkit.addRecipe(recipe);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register recipe " + key.getKey() + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 注册无序配方
     */
    private boolean registerShapelessRecipe(NamespacedKey key, ItemStack result, ConfigurationSection config) {
        ConfigurationSection ingredientsSection = config.getConfigurationSection("ingredients");
        if (ingredientsSection == null) {
            plugin.getLogger().warning("Recipe " + key.getKey() + " missing ingredients config");
            return false;
        }
        
        ShapelessRecipe recipe = new ShapelessRecipe(key, result);
        
        // 从shape中提取需要的字符和数量
        List<String> shape = config.getStringList("shape");
        Map<Character, Integer> charCounts = new HashMap<>();
        
        // Example: rows "AB" and "A B" give A:2 and B:2, because spaces are skipped, so the recipe
        // needs four items.
        for (String row : shape) {
            for (char c : row.toCharArray()) {
                if (c != ' ') {
                    charCounts.merge(c, 1, Integer::sum);
                }
            }
        }
        
        // 添加材料
        for (Map.Entry<Character, Integer> entry : charCounts.entrySet()) {
            // Only characters that occur in the shape are looked up, so extra ingredient entries
            // are ignored; a character with no entry fails the recipe.
            String materialName = ingredientsSection.getString(String.valueOf(entry.getKey()));
            if (materialName == null) {
                plugin.getLogger().warning("配方 " + key.getKey() + " 缺少材料定义: " + entry.getKey());
                return false;
            }
            
            Material material = Material.matchMaterial(materialName);
            if (material == null) {
                plugin.getLogger().warning("Recipe " + key.getKey() + " invalid material: " + materialName);
                return false;
            }
            
            // One choice is added per occurrence, so the count from the shape becomes the required
            // number of that item.
            for (int i = 0; i < entry.getValue(); i++) {
                recipe.addIngredient(new RecipeChoice.MaterialChoice(material));
            }
        }
        
        try {
            Bukkit.addRecipe(recipe);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to register recipe " + key.getKey() + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * 卸载所有已注册的配方
     */
    private void unregisterAllRecipes() {
        // Removes only recipes this class registered; clearing afterwards keeps the count at zero
        // until the next load.
        for (NamespacedKey key : registeredRecipes) {
            Bukkit.removeRecipe(key);
        }
        registeredRecipes.clear();
    }
    
    /**
     * 加载配方配置文件
     * @return 配方配置
     */
    private YamlConfiguration loadRecipeConfig() {
        File configFile = new File(plugin.getDataFolder(), "recipes.yml");
        // The bundled recipes.yml is copied out only when no file exists, so an existing server
        // file is not replaced.
        if (!configFile.exists()) {
            plugin.saveResource("recipes.yml", false);
        }
        
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        
        // 加载默认配置作为fallback
        InputStream defaultStream = plugin.getResource("recipes.yml");
        if (defaultStream != null) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            config.setDefaults(defaultConfig);
        }
        
        return config;
    }
    
    /**
     * 使玩家发现所有配方
     * @param player 玩家
     */
    public void discoverRecipesForPlayer(Player player) {
        // When auto discovery is off this does nothing; the flag reflects the latest load.
        if (!autoDiscoverOnJoin) {
            return;
        }
        
        for (NamespacedKey key : registeredRecipes) {
            player.discoverRecipe(key);
        }
    }
    
    /**
     * 获取是否自动发现配方
     * @return 是否自动发现
     */
    public boolean isAutoDiscoverOnJoin() {
        return autoDiscoverOnJoin;
    }
    
    /**
     * 获取已注册配方数量
     * @return 配方数量
     */
    public int getRegisteredRecipeCount() {
        return registeredRecipes.size();
    }
    
    /**
     * 获取已注册的配方键列表
     * @return 配方键列表
     */
    public List<NamespacedKey> getRegisteredRecipes() {
        // Returns a copy, so callers cannot change the list used for removal and discovery.
        return new ArrayList<>(registeredRecipes);
    }
    
    /**
     * 获取配方物品工厂
     * @return 物品工厂
     */
    public RecipeItemFactory getItemFactory() {
        return itemFactory;
    }
}
