package com.sysatix.ai.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/**
 * 情绪分析请求DTO
 *
 */
@Data
@Schema(description = "情绪分析请求")
public class EmotionAnalysisRequest {

    @Schema(description = "用户ID")
    private String userId;

    @NotBlank(message = "分析文本不能为空")
    @Schema(description = "待分析文本", example = "今天考试通过了，我很开心")
    private String text;
}
