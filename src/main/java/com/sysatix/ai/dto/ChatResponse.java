package com.sysatix.ai.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 聊天响应DTO
 *
 */
@Data
@Schema(description = "聊天响应")
public class ChatResponse {

    @Schema(description = "AI回复消息ID")
    private String messageId;

    @Schema(description = "用户消息ID")
    private String userMessageId;

    @Schema(description = "会话ID")
    private String conversationId;

    @Schema(description = "回复内容")
    private String content;

    @Schema(description = "回复时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime timestamp;

    @Schema(description = "情绪分析结果")
    private EmotionAnalysisResponse emotionAnalysis;
}
