package com.sysatix.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.List;

import lombok.Data;

/**
 * 聊天请求DTO
 *
 */
@Data
@Schema(description = "聊天请求")
public class ChatRequest {

    @Schema(description = "用户ID", example = "guest_10001")
    private String userId;

    @Schema(description = "会话ID")
    private String conversationId;

    @NotBlank(message = "消息内容不能为空")
    @Schema(description = "消息内容", example = "我最近有点焦虑")
    private String message;

    @Schema(description = "消息类型", example = "text")
    private String type;

    @Schema(description = "上下文")
    private String context;

    @Schema(description = "是否需要情绪分析", example = "false")
    private Boolean needEmotionAnalysis;

    @Schema(description = "历史消息")
    private List<ChatMessage> history;

    /**
     * 历史消息
     */
    @Data
    @Schema(description = "历史消息")
    public static class ChatMessage {
        @Schema(description = "角色", example = "user")
        private String role;

        @Schema(description = "内容")
        private String content;
    }
}
