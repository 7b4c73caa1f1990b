/*
 * Binds properties under the "features" prefix into two nested groups of boolean switches. Lombok
 * generates the accessors that Spring's binder uses, and the field initializers act as defaults
 * when a property is absent.
 */
package com.sysatix.ai.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 功能开关配置
 * 允许在不修改代码的情况下启用/禁用功能
 */
@Data
@Component
@ConfigurationProperties(prefix = "features")
public class FeatureConfig {

    /**
     * 情绪分析功能开关
     */
    private EmotionAnalysis emotionAnalysis = new EmotionAnalysis();

    /**
     * 聊天功能开关
     */
    private Chat chat = new Chat();

    /**
     * Both switches default to off. autoAnalyze is stored independently of enabled, and nothing
     * here links them.
     */
    @Data
    public static class EmotionAnalysis {
        /**
         * 是否启用情绪分析（默认禁用）
         */
        private boolean enabled = false;

        /**
         * 是否自动分析
         */
        private boolean autoAnalyze = false;
    }

    /**
     * Chat defaults to enabled with non-streaming responses unless properties such as
     * features.chat.stream override them.
     */
    @Data
    public static class Chat {
        /**
         * 是否启用聊天功能
         */
        private boolean enabled = true;

        /**
         * 是否使用流式响应
         */
        private boolean stream = false;
    }
}
