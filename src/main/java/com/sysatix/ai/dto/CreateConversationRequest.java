package com.sysatix.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 创建会话请求DTO
 *
 */
@Data
@Schema(description = "创建会话请求")
public class CreateConversationRequest {

    @Schema(description = "用户ID，以guest_开头为游客", example = "guest_10001")
    private String userId;

    @Schema(description = "会话标题", example = "新会话")
    private String title;

    @Schema(description = "会话类型", example = "chat")
    private String type;

    @Schema(description = "初始消息")
    private String initialMessage;

    @Schema(description = "上下文")
    private String context;
}
