/*
 * Stores conversations, messages and external API call records through three MyBatis-Plus mappers.
 * Save methods fill null fields with defaults and audit times before inserting. Saving a message
 * also recounts that conversation's messages and writes the count and an active time back to the
 * conversation. Status, link and delete changes are built as lambda update wrappers that also
 * refresh the update time, and deletion only flags rows with is_deleted. API call status updates
 * take one of two mapper paths, depending on whether an error message is given.
 */
package com.sysatix.ai.service.impl;

import cn.hutool.core.util.IdUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.sysatix.ai.entity.Conversation;
import com.sysatix.ai.entity.CozeApiCall;
import com.sysatix.ai.entity.Message;
import com.sysatix.ai.mapper.ConversationMapper;
import com.sysatix.ai.mapper.CozeApiCallMapper;
import com.sysatix.ai.mapper.MessageMapper;
import com.sysatix.ai.service.ConversationDbService;
import com.sysatix.common.dto.PageQuery;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 会话数据库服务实现类
 * 
 * <p>实现会话对话的数据库操作功能</p>
 *
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ConversationDbServiceImpl implements ConversationDbService {

    private final ConversationMapper conversationMapper;
    private final MessageMapper messageMapper;
    private final CozeApiCallMapper cozeApiCallMapper;
    /**
     * Used only in updateCozeApiCallStatus, to turn a response body into JSON text.
     */
    private final ObjectMapper objectMapper;

    @Override
    @Transactional
    public Conversation saveConversation(Conversation conversation) {
        // Each default below applies only when the field is null, so values the caller set are
        // kept. No id is assigned here, unlike in saveMessage and saveCozeApiCall. Each time field
        // calls now() separately, so the three times can differ slightly.
        log.info("保存会话: conversationId={}, userId={}", conversation.getId(), conversation.getUserId());
        
        // 设置默认值
        if (conversation.getStartTime() == null) {
            conversation.setStartTime(LocalDateTime.now());
        }
        if (conversation.getStatus() == null) {
            conversation.setStatus("active");
        }
        if (conversation.getMessageCount() == null) {
            conversation.setMessageCount(0);
        }
        if (conversation.getCreateTime() == null) {
            conversation.setCreateTime(LocalDateTime.now());
        }
        if (conversation.getUpdateTime() == null) {
            conversation.setUpdateTime(LocalDateTime.now());
        }
        
        // The same instance is returned, so the caller sees the filled-in defaults.
        conversationMapper.insert(conversation);
        return conversation;
    }

    @Override
    public Conversation getConversationById(String conversationId) {
        log.debug("查询会话: conversationId={}", conversationId);
        // MyBatis-Plus returns null when no row has this id.
        return conversationMapper.selectById(conversationId);
    }

    @Override
    public List<Conversation> getConversationsByUserId(String userId, PageQuery pageQuery) {
        log.debug("查询用户会话列表: userId={}, pageNum={}, pageSize={}", 
                userId, pageQuery.getPageNum(), pageQuery.getPageSize());
        
        LambdaQueryWrapper<Conversation> queryWrapper = new LambdaQueryWrapper<>();
        // Newest activity comes first, because rows are ordered by updateTime descending.
        queryWrapper.eq(Conversation::getUserId, userId)
                   .orderByDesc(Conversation::getUpdateTime);
        
        // 手动处理分页
        int offset = (pageQuery.getPageNum() - 1) * pageQuery.getPageSize();
        // pageNum is 1-based. For pageNum 3 and pageSize 20, offset is 40, giving LIMIT 20 OFFSET
        // 40. last() appends raw text to the end of the generated SQL, so it must remain the final
        // clause.
        queryWrapper.last("LIMIT " + pageQuery.getPageSize() + " OFFSET " + offset);
        
        return conversationMapper.selectList(queryWrapper);
    }

    @Override
    public List<Conversation> getActiveConversationsByUserId(String userId) {
        log.debug("查询用户活跃会话: userId={}", userId);
        // Which conversations count as active is decided by the mapper query, not here.
        return conversationMapper.selectActiveConversationsByUserId(userId);
    }

    @Override
    @Transactional
    public boolean updateConversationStatus(String conversationId, String status) {
        log.info("更新会话状态: conversationId={}, status={}", conversationId, status);
        
        LambdaUpdateWrapper<Conversation> updateWrapper = new LambdaUpdateWrapper<>();
        // The update time is always refreshed together with the status.
        updateWrapper.eq(Conversation::getId, conversationId)
                    .set(Conversation::getStatus, status)
                    .set(Conversation::getUpdateTime, LocalDateTime.now());
        
        // 只有在会话结束时才设置结束时间
        if ("ended".equals(status)) {
            // Only the exact string "ended" sets endTime. Any other status leaves an earlier
            // endTime in place.
            updateWrapper.set(Conversation::getEndTime, LocalDateTime.now());
        }
        
        // Passing a null entity means only the wrapper's SET clauses are written. The result is
        // true when at least one row matched the id.
        return conversationMapper.update(null, updateWrapper) > 0;
    }

    @Override
    @Transactional
    public boolean updateConversationActiveTime(String conversationId) {
        log.debug("更新会话活跃时间: conversationId={}", conversationId);
        // The count is read back from the messages table, not incremented, so calling this again
        // gives the same count. When saveMessage calls it directly, the call bypasses the Spring
        // proxy and runs inside saveMessage's transaction.
        Integer messageCount = getMessageCount(conversationId);
        return conversationMapper.updateLastActiveTime(conversationId, LocalDateTime.now(), messageCount) > 0;
    }

    @Override
    @Transactional
    public Message saveMessage(Message message) {
        log.info("保存消息: conversationId={}, sender={}, type={}", 
                message.getConversationId(), message.getSender(), message.getType());
        
        // 设置默认值
        if (message.getId() == null) {
            // Hutool's fastSimpleUUID gives a 32-character hex UUID without dashes.
            message.setId(IdUtil.fastSimpleUUID());
        }
        if (message.getTimestamp() == null) {
            message.setTimestamp(LocalDateTime.now());
        }
        if (message.getIsRead() == null) {
            message.setIsRead(0); // 默认未读
        }
        
        // 设置审计时间字段
        LocalDateTime now = LocalDateTime.now();
        if (message.getCreateTime() == null) {
            message.setCreateTime(now);
        }
        if (message.getUpdateTime() == null) {
            message.setUpdateTime(now);
        }
        
        // The insert must come before the recount so the new message is counted. If a conversation
        // had 4 messages, it is stored with 5.
        messageMapper.insert(message);
        
        // 更新会话的最后活跃时间和消息数量
        updateConversationActiveTime(message.getConversationId());
        
        return message;
    }

    @Override
    public List<Message> getMessagesByConversationId(String conversationId, PageQuery pageQuery) {
        log.debug("查询会话消息: conversationId={}, pageNum={}, pageSize={}", 
                conversationId, pageQuery.getPageNum(), pageQuery.getPageSize());
        
        // Same 1-based paging as the conversation list. pageNum 1 gives offset 0.
        int offset = (pageQuery.getPageNum() - 1) * pageQuery.getPageSize();
        return messageMapper.selectMessagesByConversationId(conversationId, pageQuery.getPageSize(), offset);
    }

    @Override
    public List<Message> getLatestMessages(String conversationId, Integer limit) {
        log.debug("查询最新消息: conversationId={}, limit={}", conversationId, limit);
        // The limit is passed straight to the mapper, which decides the ordering.
        return messageMapper.selectLatestMessagesByConversationId(conversationId, limit);
    }

    @Override
    @Transactional
    public boolean markMessageAsRead(String messageId) {
        log.debug("标记消息已读: messageId={}", messageId);
        // Returns false when the statement changes no row, for example an unknown message id.
        return messageMapper.markMessageAsRead(messageId) > 0;
    }

    @Override
    @Transactional
    public boolean markConversationMessagesAsRead(String conversationId) {
        log.info("标记会话消息已读: conversationId={}", conversationId);
        // False whenever no row is affected, so a caller cannot tell a conversation with nothing
        // to mark from a missing one.
        return messageMapper.markConversationMessagesAsRead(conversationId) > 0;
    }

    @Override
    public Integer getMessageCount(String conversationId) {
        return messageMapper.countMessagesByConversationId(conversationId);
    }

    @Override
    public Integer getUnreadMessageCount(String conversationId) {
        return messageMapper.countUnreadMessages(conversationId);
    }

    @Override
    @Transactional
    public boolean deleteConversation(String conversationId) {
        log.info("删除会话: conversationId={}", conversationId);
        
        // 软删除：标记为已删除，而不是物理删除
        LambdaUpdateWrapper<Conversation> updateWrapper = new LambdaUpdateWrapper<>();
        // is_deleted is written as a raw SQL fragment, and the row stays in the table.
        updateWrapper.eq(Conversation::getId, conversationId)
                    .setSql("is_deleted = 1")
                    .set(Conversation::getUpdateTime, LocalDateTime.now());
        
        // 同时删除相关的消息
        LambdaUpdateWrapper<Message> messageUpdateWrapper = new LambdaUpdateWrapper<>();
        // Messages are flagged by conversation id, so every message of the conversation is
        // covered.
        messageUpdateWrapper.eq(Message::getConversationId, conversationId)
                           .setSql("is_deleted = 1")
                           .set(Message::getUpdateTime, LocalDateTime.now());
        
        boolean conversationDeleted = conversationMapper.update(null, updateWrapper) > 0;
        // An affected-row count is never negative, so this is true whenever the statement returns.
        // The overall result then depends on the conversation update.
        boolean messagesDeleted = messageMapper.update(null, messageUpdateWrapper) >= 0; // 消息可能为0条
        
        return conversationDeleted && messagesDeleted;
    }

    @Override
    public Conversation getConversationByCozeId(String cozeConversationId) {
        LambdaQueryWrapper<Conversation> queryWrapper = new LambdaQueryWrapper<>();
        // Soft-deleted conversations are excluded by appending a condition after the generated
        // WHERE clause. MyBatis-Plus selectOne throws if more than one row matches.
        queryWrapper.eq(Conversation::getCozeConversationId, cozeConversationId)
                   .last("AND is_deleted = 0");
        return conversationMapper.selectOne(queryWrapper);
    }

    @Override
    public boolean updateConversationCozeInfo(String conversationId, String cozeConversationId, String botId, String workflowId) {
        LambdaUpdateWrapper<Conversation> updateWrapper = new LambdaUpdateWrapper<>();
        // All three link fields are overwritten. A null argument writes NULL to that column.
        updateWrapper.eq(Conversation::getId, conversationId)
                    .set(Conversation::getCozeConversationId, cozeConversationId)
                    .set(Conversation::getBotId, botId)
                    .set(Conversation::getWorkflowId, workflowId)
                    .set(Conversation::getUpdateTime, LocalDateTime.now());
        return conversationMapper.update(null, updateWrapper) > 0;
    }

    @Override
    public boolean updateMessageCozeInfo(String messageId, String cozeChatId, String cozeMessageId, String status) {
        LambdaUpdateWrapper<Message> updateWrapper = new LambdaUpdateWrapper<>();
        // Sets the chat id, message id and status together. The result is true only if a message
        // with this id exists.
        updateWrapper.eq(Message::getId, messageId)
                    .set(Message::getCozeChatId, cozeChatId)
                    .set(Message::getCozeMessageId, cozeMessageId)
                    .set(Message::getStatus, status)
                    .set(Message::getUpdateTime, LocalDateTime.now());
        return messageMapper.update(null, updateWrapper) > 0;
    }

    @Override
    @Transactional
    public CozeApiCall saveCozeApiCall(CozeApiCall cozeApiCall) {
        // Ids are generated here, as in saveMessage, so callers may leave them null.
        if (cozeApiCall.getId() == null) {
            cozeApiCall.setId(IdUtil.fastSimpleUUID());
        }

        // 设置审计时间字段
        LocalDateTime now = LocalDateTime.now();
        if (cozeApiCall.getCreateTime() == null) {
            cozeApiCall.setCreateTime(now);
        }
        if (cozeApiCall.getUpdateTime() == null) {
            cozeApiCall.setUpdateTime(now);
        }

        // The same object is returned, now carrying its id and audit times.
        cozeApiCallMapper.insert(cozeApiCall);
        return cozeApiCall;
    }

    @Override
    public boolean updateCozeApiCallStatus(String callId, String status, Object responseBody, String errorMessage) {
        LocalDateTime now = LocalDateTime.now();

        // A non-null errorMessage selects the error path, and responseBody is then not stored.
        // Both time arguments get the same instant.
        if (errorMessage != null) {
            // 有错误信息的情况
            return cozeApiCallMapper.updateStatusWithErrorById(callId, status, now, now, errorMessage) > 0;
        } else {
            // 成功响应的情况
            String responseBodyStr = null;
            if (responseBody != null) {
                try {
                    // Jackson turns the object into JSON text for the stored response body.
                    responseBodyStr = objectMapper.writeValueAsString(responseBody);
                } catch (Exception e) {
                    log.error("序列化响应体失败: {}", e.getMessage());
                    // If serialization fails, the toString() form is stored so the call still
                    // records a body.
                    responseBodyStr = responseBody.toString();
                }
            }
            // A null responseBody passes null as the body string.
            return cozeApiCallMapper.updateStatusById(callId, status, now, now, responseBodyStr) > 0;
        }
    }
}
