/*
 * Carries an emotion analysis back to the client: a primary emotion with intensity, polarity and
 * confidence, a per-emotion breakdown in the nested EmotionScore type, keywords, a suggestion and
 * free-form metadata. Lombok @Data generates the accessors, equals, hashCode and toString, and
 * @Schema only documents the fields.
 */
package com.sysatix.ai.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 情绪分析响应DTO
 *
 */
@Data
@Schema(description = "情绪分析响应")
public class EmotionAnalysisResponse {

    @Schema(description = "主要情绪", example = "焦虑")
    private String primaryEmotion;

    /**
     * The example is a fraction, but nothing here enforces a range.
     */
    @Schema(description = "情绪强度", example = "0.75")
    private Double intensity;

    @Schema(description = "情绪极性", example = "negative")
    private String polarity;

    @Schema(description = "置信度", example = "0.85")
    private Double confidence;

    @Schema(description = "情绪分布")
    private List<EmotionScore> emotions;

    @Schema(description = "关键词")
    private List<String> keywords;

    @Schema(description = "建议")
    private String suggestion;

    /**
     * Jackson writes this field in the given pattern instead of its default ISO form.
     */
    @Schema(description = "分析时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime analysisTime;

    /**
     * Holds extra values that have no dedicated field; neither keys nor value types are fixed
     * here.
     */
    @Schema(description = "额外信息")
    private Map<String, Object> metadata;

    /**
     * 情绪得分
     */
    @Data
    @Schema(description = "情绪得分")
    public static class EmotionScore {
        @Schema(description = "情绪名称")
        private String emotion;

        /**
         * Not range-checked, and the scores are not required to sum to any total.
         */
        @Schema(description = "得分")
        private Double score;

        @Schema(description = "描述")
        private String description;
    }
}
