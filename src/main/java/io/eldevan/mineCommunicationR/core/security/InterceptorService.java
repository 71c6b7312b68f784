/*
 * Decides by chance whether an interceptor of a given type captures a message, and whether the
 * interceptor itself is noticed. calculateInterceptSuccessRate turns the interceptor type and the
 * message's encryption level into a probability. tryIntercept rolls against that probability and,
 * on success, fires a SecurityEvent and queues a database insert of the captured content.
 * isDetected makes a separate roll against the type's detection risk. Both rolls share one Random
 * instance.
 */
package io.eldevan.mineCommunicationR.core.security;

import io.eldevan.mineCommunicationR.MineCommunicationR;
import io.eldevan.mineCommunicationR.core.communication.Message;
import io.eldevan.mineCommunicationR.core.event.SecurityEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Random;
import java.util.logging.Level;

import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * 拦截器服务
 * 提供消息拦截功能
 */
public class InterceptorService {
    private final MineCommunicationR plugin;
    private final Random random = new Random();
    
    public InterceptorService(MineCommunicationR plugin) {
        this.plugin = plugin;
    }
    
    /**
     * 拦截器类型枚举
     */
    public enum InterceptorType {
        BASIC(0.3, 0.5, 0.3),       // 基础抓包软件，成功率：明文30%/加密50%，暴露风险：30%
        ADVANCED(0.7, 0.9, 0.5),    // 高级抓包软件，成功率：明文70%/加密90%，暴露风险：50%
        PROFESSIONAL(0.9, 0.95, 0.7), // 专业抓包软件，成功率：明文90%/加密95%，暴露风险：70%
        QUANTUM(0.0, 0.0, 1.0);     // 量子抓包软件，成功率：0%，暴露风险：100%
        
        private final double unencryptedSuccessRate;
        private final double encryptedSuccessRate;
        private final double detectionRisk;
        
        InterceptorType(double unencryptedSuccessRate, double encryptedSuccessRate, double detectionRisk) {
            this.unencryptedSuccessRate = unencryptedSuccessRate;
            this.encryptedSuccessRate = encryptedSuccessRate;
            this.detectionRisk = detectionRisk;
        }
        
        public double getUnencryptedSuccessRate() {
            return unencryptedSuccessRate;
        }
        
        public double getEncryptedSuccessRate() {
            return encryptedSuccessRate;
        }
        
        public double getDetectionRisk() {
            return detectionRisk;
        }
    }
    
    /**
     * 计算拦截成功率
     * @param interceptorType 拦截器类型
     * @param encryptionLevel 加密级别
     * @return 拦截成功率 (0.0 - 1.0)
     */
    public double calculateInterceptSuccessRate(InterceptorType interceptorType, EncryptionLevel encryptionLevel) {
        // 量子加密 + 量子拦截器 = 0%成功率
        if (encryptionLevel == EncryptionLevel.QUANTUM && interceptorType == InterceptorType.QUANTUM) {
            return 0.0;
        }
        
        // 无加密 = 拦截器的明文拦截成功率
        if (encryptionLevel == EncryptionLevel.NONE) {
            return interceptorType.getUnencryptedSuccessRate();
        }
        
        // 加密消息 = 拦截器的加密拦截成功率 × (1 - 加密级别的有效性)
        double baseRate = interceptorType.getEncryptedSuccessRate();
        
        // Worked example: ADVANCED against SYMMETRIC gives 0.9 × 0.2 = 0.18, and PROFESSIONAL
        // against BASIC gives 0.95 × 0.3 = 0.285.
        double effectivenessFactor = switch (encryptionLevel) {
            case BASIC -> 0.3;      // 基础加密降低70%的成功率
            case SYMMETRIC -> 0.2;  // 对称加密降低80%的成功率
            case ASYMMETRIC -> 0.1; // 非对称加密降低90%的成功率
            case QUANTUM -> 0.0;    // 量子加密有效时降低100%的成功率
            default -> 1.0;
        };
        
        return baseRate * effectivenessFactor;
    }
    
    /**
     * 尝试拦截消息
     * @param message 消息
     * @param interceptorType 拦截器类型
     * @param interceptorId 拦截器ID
     * @return 是否拦截成功
     */
    public boolean tryIntercept(Message message, InterceptorType interceptorType, String interceptorId) {
        EncryptionLevel encryptionLevel = message.getEncryptionLevel();
        double successRate = calculateInterceptSuccessRate(interceptorType, encryptionLevel);
        
        // 随机判断是否拦截成功
        boolean intercepted = random.nextDouble() < successRate;
        
        if (intercepted) {
            // 触发拦截事件
            SecurityEvent event = new SecurityEvent(SecurityEvent.EventType.MESSAGE_INTERCEPTED, message, interceptorId);
            // The event is fired on the calling thread before the database write is queued, so
            // listeners run before anything is stored.
            plugin.getServer().getPluginManager().callEvent(event);
            
            // 保存拦截的消息
            plugin.getDataManager().executeAsync(() -> {
                try (PreparedStatement stmt = plugin.getDataManager().getConnection().prepareStatement(
                        "INSERT INTO intercepted_messages (interceptor_id, content, timestamp) VALUES (?, ?, ?)")) {
                    stmt.setString(1, interceptorId);
                    // The content is stored as a MiniMessage string, so its formatting survives in
                    // text form.
                    String serializedContent = MiniMessage.miniMessage().serialize(message.getContent());
                    stmt.setString(2, serializedContent);
                    // The timestamp is taken when the async task runs, not when the interception
                    // was rolled.
                    stmt.setLong(3, System.currentTimeMillis());
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "保存拦截消息失败", e);
                }
            });
        }
        
        return intercepted;
    }
    
    /**
     * 判断是否被检测到
     * @param interceptorType 拦截器类型
     * @return 是否被检测到
     */
    public boolean isDetected(InterceptorType interceptorType) {
        // This roll is independent of the interception roll; for QUANTUM the risk is 1.0, so this
        // always returns true because nextDouble never reaches 1.0.
        return random.nextDouble() < interceptorType.getDetectionRisk();
    }
}
