package com.sysatix.ai.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 消息实体
 */
@Data
@TableName("message")
public class Message {

    /**
     * 消息ID
     */
    @TableId
    private String id;

    /**
     * 会话ID
     */
    private String conversationId;

    /**
     * 消息内容
     */
    private String content;

    /**
     * 消息类型
     */
    private String type;

    /**
     * 发送方：user / assistant
     */
    private String sender;

    /**
     * 消息时间
     */
    private LocalDateTime timestamp;

    /**
     * 消息状态
     */
    private String status;

    /**
     * 是否已读：0 未读，1 已读
     */
    private Integer isRead;

    /**
     * Coze聊天ID
     */
    private String cozeChatId;

    /**
     * Coze消息ID
     */
    private String cozeMessageId;

    /**
     * 创建时间
     */
    private LocalDateTime createTime;

    /**
     * 更新时间
     */
    private LocalDateTime updateTime;
}
