package com.sysatix.ai.service;

import com.sysatix.ai.dto.ConversationListResponse;
import com.sysatix.ai.dto.EmotionAnalysisRequest;
import com.sysatix.ai.dto.EmotionAnalysisResponse;
import com.sysatix.ai.dto.GuestChatRequest;
import com.sysatix.ai.dto.GuestChatResponse;
import com.sysatix.ai.dto.GuestUserInfo;
import com.sysatix.ai.dto.MessageListResponse;
import com.sysatix.common.result.Result;

import java.util.List;

/**
 * 游客对话服务接口
 */
public interface GuestChatService {
    
    /**
     * 游客对话
     * 
     * @param request 游客对话请求
     * @return 游客对话响应
     */
    Result<GuestChatResponse> guestChat(GuestChatRequest request);
    
    /**
     * 获取游客对话列表
     * 
     * @param clientIp 客户端IP
     * @param page 页码
     * @param size 每页大小
     * @return 对话列表
     */
    Result<List<ConversationListResponse>> getGuestConversations(String clientIp, Integer page, Integer size);
    
    /**
     * 获取游客对话消息列表
     * 
     * @param conversationId 对话ID
     * @param clientIp 客户端IP
     * @param page 页码
     * @param size 每页大小
     * @return 消息列表
     */
    Result<List<MessageListResponse>> getGuestConversationMessages(String conversationId, String clientIp, Integer page, Integer size);
    
    /**
     * 结束游客对话
     * 
     * @param conversationId 对话ID
     * @param clientIp 客户端IP
     * @return 操作结果
     */
    Result<Void> endGuestConversation(String conversationId, String clientIp);
    
    /**
     * 获取或创建游客用户
     * 
     * @param ipAddress IP地址
     * @param userAgent User-Agent
     * @return 游客用户信息
     */
    Result<GuestUserInfo> getOrCreateGuestUser(String ipAddress, String userAgent);
    
    /**
     * 游客情绪分析
     * 
     * @param request 情绪分析请求
     * @param clientIp 客户端IP
     * @return 情绪分析响应
     */
    Result<EmotionAnalysisResponse> analyzeGuestEmotion(EmotionAnalysisRequest request, String clientIp);
}
