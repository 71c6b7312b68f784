package io.eldevan.mineCommunicationR.core.security;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.Message;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * 安全管理器
 * 提供统一的安全服务，整合加密和拦截功能
 */
public class SecurityManager {
    private final MineCommunicationR plugin;
    private final EncryptionService encryptionService;
    private final InterceptorService interceptorService;
    
    public SecurityManager(MineCommunicationR plugin) {
        this.plugin = plugin;
        // Each manager owns its own encryption and interceptor service. The interceptor's Random
        // is therefore not shared with other managers.
        this.encryptionService = new EncryptionService();
        this.interceptorService = new InterceptorService(plugin);
    }
    
    /**
     * 加密组件消息
     * @param message 消息
     * @param level 加密级别
     * @param key 加密密钥
     * @return 加密后的组件
     */
    public Component encryptMessage(Component message, EncryptionLevel level, String key) {
        // 将组件转换为JSON字符串
        String json = GsonComponentSerializer.gson().serialize(message);
        // 加密JSON字符串
        String encrypted = encryptionService.encrypt(json, level, key);
        // 将加密后的字符串转换回文本组件
        return Component.text(encrypted);
    }
    
    /**
     * 解密组件消息
     * @param encryptedMessage 加密的组件
     * @param level 加密级别
     * @param key 加密密钥
     * @return 解密后的组件
     */
    public Component decryptMessage(Component encryptedMessage, EncryptionLevel level, String key) {
        // 提取加密的JSON字符串
        String encryptedText = PlainTextComponentSerializer.plainText().serialize(encryptedMessage);
        // 解密JSON字符串
        String decrypted = encryptionService.decrypt(encryptedText, level, key);
        // 将解密后的JSON字符串转换回组件
        try {
            // The component's plain text is decrypted and parsed as the Gson JSON that
            // encryptMessage produced. Output that does not parse is shown as plain text instead
            // of failing.
            return GsonComponentSerializer.gson().deserialize(decrypted);
        } catch (Exception e) {
            // 如果解密后不是有效的JSON，则视为普通文本
            return Component.text(decrypted);
        }
    }
    
    /**
     * 尝试拦截消息
     * @param message 消息
     * @param interceptorType 拦截器类型
     * @param interceptorId 拦截器ID
     * @return 是否拦截成功
     */
    public boolean tryIntercept(Message message, InterceptorService.InterceptorType interceptorType, String interceptorId) {
        return interceptorService.tryIntercept(message, interceptorType, interceptorId);
    }
    
    /**
     * 检查拦截是否被发现
     * @param interceptorType 拦截器类型
     * @return 是否被发现
     */
    public boolean isInterceptionDetected(InterceptorService.InterceptorType interceptorType) {
        // This makes a separate random roll on each call and does not depend on any earlier
        // tryIntercept result.
        return interceptorService.isDetected(interceptorType);
    }
    
    /**
     * 根据当前安全状况，建议使用的加密级别
     * @param currentLevel 当前加密级别
     * @param isImportant 消息是否重要
     * @return 建议的加密级别
     */
    public EncryptionLevel suggestEncryptionLevel(EncryptionLevel currentLevel, boolean isImportant) {
        // 如果消息重要，建议使用量子加密
        if (isImportant && currentLevel != EncryptionLevel.QUANTUM) {
            // Important messages always get QUANTUM. Otherwise the current level is returned
            // unchanged, so a suggestion never lowers the level.
            return EncryptionLevel.QUANTUM;
        }
        
        // 否则建议使用当前加密级别
        return currentLevel;
    }
    
    /**
     * 获取加密服务
     * @return 加密服务
     */
    public EncryptionService getEncryptionService() {
        return encryptionService;
    }
    
    /**
     * 获取拦截服务
     * @return 拦截服务
     */
    public InterceptorService getInterceptorService() {
        return interceptorService;
    }
}
