package com.sysatix.ai.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.extension.handlers.JacksonTypeHandler;

import java.time.LocalDateTime;
import java.util.Map;

import lombok.Data;

/**
 * Coze API调用记录实体
 */
@Data
@TableName(value = "coze_api_call", autoResultMap = true)
public class CozeApiCall {

    /**
     * 调用记录ID
     */
    @TableId
    private String id;

    /**
     * 会话ID
     */
    private String conversationId;

    /**
     * 消息ID
     */
    private String messageId;

    /**
     * Coze机器人ID
     */
    private String botId;

    /**
     * Coze工作流ID
     */
    private String workflowId;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 请求类型
     */
    private String requestType;

    /**
     * 请求地址
     */
    private String requestUrl;

    /**
     * 请求体（以JSON文本存储）
     */
    @TableField(typeHandler = JacksonTypeHandler.class)
    private Map<String, Object> requestBody;

    /**
     * 调用状态：pending / success / failed
     */
    private String status;

    /**
     * 开始时间
     */
    private LocalDateTime startTime;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;
}
