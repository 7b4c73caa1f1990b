package com.sysatix.ai.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 创建会话响应DTO
 *
 */
@Data
@Schema(description = "创建会话响应")
public class CreateConversationResponse {

    @Schema(description = "会话ID")
    private String conversationId;

    @Schema(description = "用户ID")
    private String userId;

    @Schema(description = "会话标题")
    private String title;

    @Schema(description = "会话类型")
    private String type;

    @Schema(description = "会话状态", example = "active")
    private String status;

    @Schema(description = "Coze会话ID")
    private String cozeConversationId;

    @Schema(description = "创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createTime;

    @Schema(description = "更新时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime updateTime;
}
