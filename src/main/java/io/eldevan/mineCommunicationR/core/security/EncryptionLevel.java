/*
 * Lists the encryption levels a message can carry, each with a language key for its display name
 * and a performance impact between 0 and 1, where higher means more impact. QUANTUM's impact is
 * set below both SYMMETRIC and ASYMMETRIC.
 */
package io.eldevan.mineCommunicationR.core.security;

/**
 * 加密级别枚举
 * 定义消息的加密强度
 */
public enum EncryptionLevel {
    NONE("encryption.none", 0.0),
    
    BASIC("encryption.basic", 0.01),
    
    SYMMETRIC("encryption.symmetric", 0.05),
    
    ASYMMETRIC("encryption.asymmetric", 0.1),
    
    QUANTUM("encryption.quantum", 0.02);
    
    private final String displayNameKey;
    private final double performanceImpact; // 性能影响，值为0-1之间，越高影响越大
    
    EncryptionLevel(String displayNameKey, double performanceImpact) {
        this.displayNameKey = displayNameKey;
        this.performanceImpact = performanceImpact;
    }
    
    /**
     * 获取显示名称的语言键
     * @return 显示名称的语言键
     */
    public String getDisplayNameKey() {
        return displayNameKey;
    }
    
    /**
     * 获取显示名称（已废弃）
     * @return 显示名称的语言键
     */
    @Deprecated
    public String getDisplayName() {
        // Returns the same language key as getDisplayNameKey, not translated text.
        return displayNameKey;
    }
    
    /**
     * 获取性能影响
     * @return 性能影响值
     */
    public double getPerformanceImpact() {
        return performanceImpact;
    }
}
