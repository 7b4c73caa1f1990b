package com.sysatix.ai.dto;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 游客聊天响应DTO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class GuestChatResponse {
    
    /**
     * 游客用户ID
     */
    private String guestUserId;
    
    /**
     * 游客昵称
     */
    private String guestNickname;
    
    /**
     * 对话ID
     */
    private String conversationId;
    
    /**
     * 对话标题
     */
    private String conversationTitle;
    
    /**
     * 用户消息ID
     */
    private String userMessageId;
    
    /**
     * AI回复消息ID
     */
    private String aiMessageId;
    
    /**
     * 用户消息内容
     */
    private String userMessage;
    
    /**
     * AI回复内容
     */
    private String aiReply;
    
    /**
     * 回复时间戳
     */
    private LocalDateTime timestamp;
    
    /**
     * 对话状态
     */
    private String conversationStatus;
    
    /**
     * 是否新创建的对话
     */
    private Boolean isNewConversation;
    
    /**
     * Coze API返回的对话ID
     */
    private String cozeChatId;
    
    /**
     * 情感分析结果
     */
    private EmotionAnalysisResult emotionAnalysis;
    
    /**
     * Token使用情况
     */
    private TokenUsage tokenUsage;
    
    /**
     * 错误信息（如果有）
     */
    private String errorMessage;
    
    /**
     * 情感分析结果
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class EmotionAnalysisResult {
        /**
         * 主要情感
         */
        private String primaryEmotion;
        
        /**
         * 情感分数
         */
        private Double emotionScore;
        
        /**
         * 置信度
         */
        private Double confidence;
        
        /**
         * 情感倾向
         */
        private String emotionTrend;
    }
    
    /**
     * Token使用情况
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TokenUsage {
        /**
         * 输入token数量
         */
        private Integer promptTokens;
        
        /**
         * 输出token数量
         */
        private Integer completionTokens;
        
        /**
         * 总token数量
         */
        private Integer totalTokens;
    }
}
