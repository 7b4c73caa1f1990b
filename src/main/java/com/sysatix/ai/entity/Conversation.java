package com.sysatix.ai.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 会话实体
 */
@Data
@TableName("conversation")
public class Conversation {

    /**
     * 会话ID（插入时自动生成）
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;

    /**
     * 用户ID
     */
    private String userId;

    /**
     * 用户类型：guest / registered
     */
    private String userType;

    /**
     * 会话标题
     */
    private String title;

    /**
     * 会话类型
     */
    private String type;

    /**
     * 会话状态：active / ended
     */
    private String status;

    /**
     * 初始消息
     */
    private String initialMessage;

    /**
     * 上下文
     */
    private String context;

    /**
     * 开始时间
     */
    private LocalDateTime startTime;

    /**
     * 结束时间
     */
    private LocalDateTime endTime;

    /**
     * 最后活跃时间
     */
    private LocalDateTime lastActiveTime;

    /**
     * 消息数量
     */
    private Integer messageCount;

    /**
     * Coze机器人ID
     */
    private String botId;

    /**
     * Coze工作流ID
     */
    private String workflowId;

    /**
     * Coze会话ID
     */
    private String cozeConversationId;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;

    /**
     * 是否删除（逻辑删除）
     */
    @TableLogic
    private Integer isDeleted;
}
