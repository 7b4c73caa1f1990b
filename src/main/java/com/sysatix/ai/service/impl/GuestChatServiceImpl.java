/*
 * Handles chat for anonymous visitors who are identified by client IP. Each chat request resolves
 * a guest user through GuestUserService. It then either opens a new conversation through
 * AiChatService or checks that an existing one in ConversationDbService belongs to that guest,
 * forwards the message, and reshapes the AI reply into a GuestChatResponse. Listing conversations,
 * reading messages, ending a conversation and emotion analysis each first do a guest lookup or an
 * ownership check, then delegate. Every public method catches exceptions and returns Result.error
 * with the exception message instead of throwing.
 */
package com.sysatix.ai.service.impl;

import com.sysatix.ai.dto.ChatRequest;
import com.sysatix.ai.dto.ChatResponse;
import com.sysatix.ai.dto.ConversationListResponse;
import com.sysatix.ai.dto.CreateConversationRequest;
import com.sysatix.ai.dto.CreateConversationResponse;
import com.sysatix.ai.dto.EmotionAnalysisRequest;
import com.sysatix.ai.dto.EmotionAnalysisResponse;
import com.sysatix.ai.dto.GuestChatRequest;
import com.sysatix.ai.dto.GuestChatResponse;
import com.sysatix.ai.dto.GuestUserInfo;
import com.sysatix.ai.dto.MessageListResponse;
import com.sysatix.ai.entity.Conversation;
import com.sysatix.ai.entity.Message;
import com.sysatix.ai.service.AiChatService;
import com.sysatix.ai.service.ConversationDbService;
import com.sysatix.ai.service.GuestChatService;
import com.sysatix.ai.service.GuestUserService;
import com.sysatix.common.dto.PageQuery;
import com.sysatix.common.result.Result;

import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 访客聊天服务实现类
 * 
 */
@Service
public class GuestChatServiceImpl implements GuestChatService {
    
    private static final Logger log = LoggerFactory.getLogger(GuestChatServiceImpl.class);
    
    /**
     * The collaborators are injected through the constructor at the end of the class and are never
     * reassigned.
     */
    private final GuestUserService guestUserService;
    private final AiChatService aiChatService;
    private final ConversationDbService conversationDbService;
    
    @Override
    public Result<GuestChatResponse> guestChat(GuestChatRequest request) {
        log.info("处理访客聊天请求: IP={}, Message={}", request.getClientIp(), request.getMessage());
        
        try {
            // 1. 获取或创建访客用户
            GuestUserInfo guestUser = guestUserService.getOrCreateGuestUser(
                request.getClientIp(), request.getUserAgent());
            
            // 2. 处理会话ID
            String conversationId = request.getConversationId();
            // This flag is returned to the caller so a client can tell that the conversation id in
            // the response was just created.
            boolean isNewConversation = false;
            
            // A null, empty or whitespace-only conversation id starts a new conversation, so a
            // client omits the id on its first message and sends it back afterwards.
            if (!StringUtils.hasText(conversationId)) {
                // 创建新会话
                CreateConversationRequest createRequest = new CreateConversationRequest();
                createRequest.setUserId(guestUser.getGuestUserId());
                // A missing title falls back to a fixed default, but the response below still
                // echoes the request title, which may be null.
                createRequest.setTitle(request.getTitle() != null ? request.getTitle() : "访客会话");
                createRequest.setType("guest_chat");
                
                CreateConversationResponse createResponse = aiChatService.createConversation(createRequest);
                conversationId = createResponse.getConversationId();
                isNewConversation = true;
                
                log.info("为访客用户创建新会话: guestUserId={}, conversationId={}", 
                        guestUser.getGuestUserId(), conversationId);
            } else {
                // 验证会话是否属于当前访客
                Conversation conversation = conversationDbService.getConversationById(conversationId);
                // An unknown id is rejected before any AI call, so no message is sent for a
                // conversation that does not exist.
                if (conversation == null) {
                    return Result.error("会话不存在");
                }
                
                // Ownership here compares user ids, and the guest id comes from the lookup by
                // client IP. A request from another IP resolves to a different guest and is
                // refused.
                if (!guestUser.getGuestUserId().equals(conversation.getUserId())) {
                    log.warn("访客会话不匹配: guestUserId={}, conversationId={}", 
                            guestUser.getGuestUserId(), conversationId);
                    return Result.error("无权访问该会话");
                }
            }
            
            // 3. 构建聊天请求
            ChatRequest chatRequest = new ChatRequest();
            chatRequest.setUserId(guestUser.getGuestUserId());
            chatRequest.setConversationId(conversationId);
            chatRequest.setMessage(request.getMessage());
            chatRequest.setType(request.getMessageType());
            // Emotion analysis is always requested, but the emotion block of the response is only
            // filled when the AI service actually returns a result.
            chatRequest.setNeedEmotionAnalysis(true); // 默认开启情绪分析
            
            // 4. 调用AI聊天服务
            ChatResponse chatResponse = aiChatService.chat(chatRequest);
            
            // 5. 更新访客用户统计信息
            try {
                ((GuestUserServiceImpl) guestUserService).incrementMessageCount(guestUser.getGuestUserId(), 2);
                // For an existing guest, getOrCreateGuestUser has already touched the last-active
                // time, so this refreshes it a second time after the reply.
                guestUserService.updateLastActiveTime(guestUser.getGuestUserId());
            } catch (Exception e) {
                // A failure while updating statistics is only logged, so the chat reply is still
                // returned. This includes a ClassCastException if the injected GuestUserService is
                // not a GuestUserServiceImpl, since the message count of 2 (the user message plus
                // the AI reply) goes through that class.
                log.warn("更新访客用户统计失败: {}", e.getMessage());
            }
            
            // 6. 构建响应
            GuestChatResponse response = GuestChatResponse.builder()
                    .guestUserId(guestUser.getGuestUserId())
                    .guestNickname(guestUser.getNickname())
                    .conversationId(conversationId)
                    .conversationTitle(request.getTitle())
                    .userMessageId(chatResponse.getUserMessageId())
                    .aiMessageId(chatResponse.getMessageId())
                    .userMessage(request.getMessage())
                    .aiReply(chatResponse.getContent())
                    .timestamp(chatResponse.getTimestamp())
                    .conversationStatus("active")
                    .isNewConversation(isNewConversation)
                    .build();
            
            // 7. 处理情绪分析结果
            if (chatResponse.getEmotionAnalysis() != null) {
                // The AI intensity value is mapped onto emotionScore, and the trend is always the
                // fixed value "stable" rather than computed from history.
                response.setEmotionAnalysis(GuestChatResponse.EmotionAnalysisResult.builder()
                        .primaryEmotion(chatResponse.getEmotionAnalysis().getPrimaryEmotion())
                        .emotionScore(chatResponse.getEmotionAnalysis().getIntensity())
                        .confidence(chatResponse.getEmotionAnalysis().getConfidence())
                        .emotionTrend("stable") // 简化实现
                        .build());
            }
            
            // 8. 处理Token使用情况
            if (chatResponse.getUsage() != null) {
                // Token usage is copied only when the AI response carries it; otherwise the field
                // is left unset.
                response.setTokenUsage(GuestChatResponse.TokenUsage.builder()
                        .promptTokens(chatResponse.getUsage().getPromptTokens())
                        .completionTokens(chatResponse.getUsage().getCompletionTokens())
                        .totalTokens(chatResponse.getUsage().getTotalTokens())
                        .build());
            }
            
            log.info("访客聊天处理成功: guestUserId={}, conversationId={}", 
                    guestUser.getGuestUserId(), conversationId);
            
            return Result.success(response);
            
        } catch (Exception e) {
            log.error("访客聊天处理失败", e);
            // Any failure from the steps above, including guest creation or the AI call, ends up
            // here, and its message text is passed to the client.
            return Result.error("聊天处理失败: " + e.getMessage());
        }
    }
    
    @Override
    public Result<java.util.List<ConversationListResponse>> getGuestConversations(
            String clientIp, Integer pageNum, Integer pageSize) {
        
        try {
            // 1. 获取或创建访客用户
            GuestUserInfo guestUser = guestUserService.getOrCreateGuestUser(clientIp, null);
            
            // 2. 构建分页查询
            PageQuery pageQuery = new PageQuery();
            // Paging values are passed on as given, and no defaults or bounds are applied in this
            // method.
            pageQuery.setPageNum(pageNum);
            pageQuery.setPageSize(pageSize);
            
            // 3. 查询访客会话列表
            java.util.List<Conversation> conversations = 
                conversationDbService.getConversationsByUserId(guestUser.getGuestUserId(), pageQuery);
            
            // 4. 转换响应格式
            java.util.List<ConversationListResponse> responseList = conversations.stream()
                    .map(this::convertToConversationListResponse)
                    .collect(Collectors.toList());
            
            return Result.success(responseList);
            
        } catch (Exception e) {
            log.error("获取访客会话列表失败", e);
            return Result.error("获取会话列表失败: " + e.getMessage());
        }
    }
    
    @Override
    public Result<java.util.List<MessageListResponse>> getGuestConversationMessages(
            String conversationId, String clientIp, Integer pageNum, Integer pageSize) {
        
        try {
            // 1. 验证会话是否属于当前访客
            Conversation conversation = conversationDbService.getConversationById(conversationId);
            if (conversation == null) {
                return Result.error("会话不存在");
            }
            
            // Ownership is checked against the IP saved on the conversation, not the guest id. A
            // null clientIp throws a NullPointerException here, which the catch turns into an
            // error result.
            if (!clientIp.equals(conversation.getClientIp())) {
                log.warn("访客IP不匹配: 请求IP={}, 会话IP={}", clientIp, conversation.getClientIp());
                return Result.error("无权访问该会话");
            }
            
            // 2. 构建分页查询
            PageQuery pageQuery = new PageQuery();
            pageQuery.setPageNum(pageNum);
            pageQuery.setPageSize(pageSize);
            
            // 3. 查询会话消息
            java.util.List<Message> messages = conversationDbService.getMessagesByConversationId(conversationId, pageQuery);
            
            // 4. 转换响应格式
            java.util.List<MessageListResponse> responseList = messages.stream()
                    .map(this::convertToMessageListResponse)
                    .collect(Collectors.toList());
            
            // An empty message page produces a successful empty list, not an error.
            return Result.success(responseList);
            
        } catch (Exception e) {
            log.error("获取访客会话消息失败", e);
            return Result.error("获取会话消息失败: " + e.getMessage());
        }
    }
    
    @Override
    public Result<Void> endGuestConversation(String conversationId, String clientIp) {
        try {
            // 1. 验证会话是否属于当前访客
            Conversation conversation = conversationDbService.getConversationById(conversationId);
            if (conversation == null) {
                return Result.error("会话不存在");
            }
            
            // This is the same IP ownership rule as in getGuestConversationMessages, but a
            // mismatch is not logged here.
            if (!clientIp.equals(conversation.getClientIp())) {
                return Result.error("无权操作该会话");
            }
            
            // 2. 结束会话
            conversationDbService.updateConversationStatus(conversationId, "ended");
            
            return Result.success();
            
        } catch (Exception e) {
            log.error("结束访客会话失败", e);
            return Result.error("结束会话失败: " + e.getMessage());
        }
    }
    
    @Override
    public Result<GuestUserInfo> getOrCreateGuestUser(String clientIp, String userAgent) {
        try {
            // This wraps the guest service so that its RuntimeException on a failed insert becomes
            // an error Result for the caller.
            GuestUserInfo guestUser = guestUserService.getOrCreateGuestUser(clientIp, userAgent);
            return Result.success(guestUser);
        } catch (Exception e) {
            log.error("获取访客用户信息失败", e);
            return Result.error("获取用户信息失败: " + e.getMessage());
        }
    }
    
    @Override
    public Result<EmotionAnalysisResponse> analyzeGuestEmotion(EmotionAnalysisRequest request, String clientIp) {
        try {
            // 1. 获取访客用户信息
            GuestUserInfo guestUser = guestUserService.getOrCreateGuestUser(clientIp, null);
            
            // 2. 设置用户ID
            request.setUserId(guestUser.getGuestUserId());
            
            // 3. 调用AI服务进行情绪分析
            EmotionAnalysisResponse response = aiChatService.analyzeEmotion(request);
            
            return Result.success(response);
        } catch (Exception e) {
            log.error("访客情绪分析失败", e);
            return Result.error("情绪分析失败: " + e.getMessage());
        }
    }
    
    // ==================== 转换方法 ====================
    
    private ConversationListResponse convertToConversationListResponse(Conversation conversation) {
        // Copies the fields one by one. emotionIntensity is converted with doubleValue only when
        // present, so a missing intensity stays null instead of causing an unboxing failure.
        return ConversationListResponse.builder()
                .conversationId(conversation.getId())
                .title(conversation.getTitle())
                .type(conversation.getType())
                .status(conversation.getStatus())
                .userId(conversation.getUserId())
                .userType(conversation.getUserType())
                .messageCount(conversation.getMessageCount())
                .lastActiveTime(conversation.getLastActiveTime())
                .createTime(conversation.getCreateTime())
                .primaryEmotion(conversation.getPrimaryEmotion())
                .emotionIntensity(conversation.getEmotionIntensity() != null ? conversation.getEmotionIntensity().doubleValue() : null)
                .cozeConversationId(conversation.getCozeConversationId())
                .build();
    }
    
    private MessageListResponse convertToMessageListResponse(Message message) {
        // This is a straight field copy, with no conversion or defaulting of any message field.
        return MessageListResponse.builder()
                .messageId(message.getId())
                .conversationId(message.getConversationId())
                .content(message.getContent())
                .type(message.getType())
                .sender(message.getSender())
                .timestamp(message.getTimestamp())
                .status(message.getStatus())
                .emotionType(message.getEmotionType())
                .emotionScore(message.getEmotionScore())
                .emotionConfidence(message.getEmotionConfidence())
                .isRead(message.getIsRead())
                .cozeChatId(message.getCozeChatId())
                .cozeMessageId(message.getCozeMessageId())
                .userId(message.getUserId())
                .userType(message.getUserType())
                .build();
    }
    
    /**
     * Constructor injection lets Spring supply all three dependencies and keeps the fields final.
     */
    public GuestChatServiceImpl(GuestUserService guestUserService, AiChatService aiChatService,
            ConversationDbService conversationDbService) {
        this.guestUserService = guestUserService;
        this.aiChatService = aiChatService;
        this.conversationDbService = conversationDbService;
    }
}
