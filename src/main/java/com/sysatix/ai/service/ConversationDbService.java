package com.sysatix.ai.service;

import com.sysatix.ai.entity.Conversation;
import com.sysatix.ai.entity.CozeApiCall;
import com.sysatix.ai.entity.Message;
import com.sysatix.common.dto.PageQuery;

import java.util.List;

/**
 * 对话数据库服务接口
 */
public interface ConversationDbService {
    
    // ==================== 对话管理 ====================
    
    /**
     * 保存对话
     */
    Conversation saveConversation(Conversation conversation);
    
    /**
     * 根据ID查询对话
     */
    Conversation getConversationById(String conversationId);
    
    /**
     * 查询用户的对话列表
     */
    List<Conversation> getConversationsByUserId(String userId, PageQuery pageQuery);
    
    /**
     * 查询用户的活跃对话
     */
    List<Conversation> getActiveConversationsByUserId(String userId);
    
    /**
     * 更新对话状态
     */
    boolean updateConversationStatus(String conversationId, String status);
    
    /**
     * 更新对话最后活跃时间
     */
    boolean updateConversationActiveTime(String conversationId);
    
    // ==================== 消息管理 ====================
    
    /**
     * 保存消息
     */
    Message saveMessage(Message message);
    
    /**
     * 查询对话的消息列表
     */
    List<Message> getMessagesByConversationId(String conversationId, PageQuery pageQuery);
    
    /**
     * 查询对话的最新消息
     */
    List<Message> getLatestMessages(String conversationId, Integer limit);
    
    /**
     * 标记消息为已读
     */
    boolean markMessageAsRead(String messageId);
    
    /**
     * 标记对话的所有消息为已读
     */
    boolean markConversationMessagesAsRead(String conversationId);
    
    /**
     * 统计对话消息数量
     */
    Integer getMessageCount(String conversationId);
    
    /**
     * 获取对话的未读消息数量
     */
    Integer getUnreadMessageCount(String conversationId);
    
    /**
     * 删除对话
     */
    boolean deleteConversation(String conversationId);
    
    // ==================== Coze API 集成管理 ====================
    
    /**
     * 根据Coze对话ID查询对话
     */
    Conversation getConversationByCozeId(String cozeConversationId);
    
    /**
     * 更新对话的Coze信息
     */
    boolean updateConversationCozeInfo(String conversationId, String cozeConversationId, String botId, String workflowId);
    
    /**
     * 更新消息的Coze信息
     */
    boolean updateMessageCozeInfo(String messageId, String cozeChatId, String cozeMessageId, String status);
    
    /**
     * 保存Coze API调用记录
     */
    CozeApiCall saveCozeApiCall(CozeApiCall apiCall);
    
    /**
     * 更新API调用记录状态
     */
    boolean updateCozeApiCallStatus(String callId, String status, Object responseBody, String errorMessage);
}
