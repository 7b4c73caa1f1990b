/*
 * Exposes REST endpoints under /api/ai/chat that either pass a validated request body to
 * AiChatService (conversation creation, chat, emotion analysis, string chat, health) or read and
 * update stored conversations and messages through ConversationDbService. Every handler logs the
 * call and wraps its outcome in Result, and all but the info endpoint delegate in a single service
 * call. Paged listings build a PageQuery from the page number and size query parameters before
 * delegating. Status-changing endpoints turn the service's boolean into Result.success() or an
 * error Result with a fixed message.
 */
package com.sysatix.ai.controller;

import com.sysatix.ai.dto.ChatRequest;
import com.sysatix.ai.dto.ChatResponse;
import com.sysatix.ai.dto.CreateConversationRequest;
import com.sysatix.ai.dto.CreateConversationResponse;
import com.sysatix.ai.dto.EmotionAnalysisRequest;
import com.sysatix.ai.dto.EmotionAnalysisResponse;
import com.sysatix.ai.entity.Conversation;
import com.sysatix.ai.entity.Message;
import com.sysatix.ai.service.AiChatService;
import com.sysatix.ai.service.ConversationDbService;
import com.sysatix.common.dto.PageQuery;
import com.sysatix.common.result.Result;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * AI聊天控制器
 *
 */
@Slf4j
@RestController
@RequestMapping("/api/ai/chat")
@Validated
@RequiredArgsConstructor
@Tag(name = "AI聊天", description = "AI聊天相关接口")
public class AiChatController {

    /**
     * Serves the AI-facing endpoints: conversation creation, chat, emotion analysis, the stream
     * endpoint and the health check.
     */
    private final AiChatService aiChatService;

    /**
     * Serves the stored-record endpoints: conversation and message listings, conversation detail,
     * ending, deleting and read-marking.
     */
    private final ConversationDbService conversationDbService;

    /**
     * 创建会话
     */
    @Operation(summary = "创建会话")
    @PostMapping("/conversation/create")
    public Result<CreateConversationResponse> createConversation(@Valid @RequestBody CreateConversationRequest request) {
        // Because of @Valid, Spring rejects a body that breaks its constraints before this method
        // runs, so only validated requests reach the service.
        log.info("收到创建会话请求: userId={}, title={}", request.getUserId(), request.getTitle());
        CreateConversationResponse response = aiChatService.createConversation(request);
        return Result.success(response);
    }

    /**
     * 发送聊天消息
     */
    @Operation(summary = "发送聊天消息")
    @PostMapping("/send")
    public Result<ChatResponse> sendMessage(@Valid @RequestBody ChatRequest request) {
        // The whole message text is written to the log here, whereas the stream endpoint logs only
        // the user id.
        log.info("收到聊天请求: userId={}, message={}", request.getUserId(), request.getMessage());
        ChatResponse response = aiChatService.chat(request);
        return Result.success(response);
    }

    /**
     * 情绪分析
     */
    @Operation(summary = "情绪分析")
    @PostMapping("/emotion/analyze")
    public Result<EmotionAnalysisResponse> analyzeEmotion(@Valid @RequestBody EmotionAnalysisRequest request) {
        log.info("收到情绪分析请求: userId={}, text={}", request.getUserId(), request.getText());
        EmotionAnalysisResponse response = aiChatService.analyzeEmotion(request);
        return Result.success(response);
    }

    /**
     * 流式聊天
     */
    @Operation(summary = "流式聊天")
    @PostMapping("/stream")
    public Result<String> streamChat(@Valid @RequestBody ChatRequest request) {
        // Takes the same ChatRequest as /send, but the reply comes back as one String inside a
        // normal Result body, not as a streamed response.
        log.info("收到流式聊天请求: userId={}", request.getUserId());
        String response = aiChatService.streamChat(request);
        return Result.success(response);
    }

    /**
     * 健康检查
     */
    @Operation(summary = "健康检查")
    @GetMapping("/health")
    public Result<Boolean> healthCheck() {
        log.info("AI服务健康检查");
        // The boolean is passed through as the payload, so an unhealthy service still yields a
        // success Result that carries false.
        boolean isHealthy = aiChatService.healthCheck();
        return Result.success(isHealthy);
    }

    /**
     * 获取AI服务信息
     */
    @Operation(summary = "获取AI服务信息")
    @GetMapping("/info")
    public Result<Object> getServiceInfo() {
        log.info("获取AI服务信息");
        // Returns a constant description without consulting any service.
        return Result.success("Emotion Museum AI Service - Powered by Spring AI & Coze");
    }

    // 会话管理相关接口

    /**
     * 获取用户会话列表
     */
    @Operation(summary = "获取用户会话列表")
    @GetMapping("/conversations/{userId}")
    public Result<List<Conversation>> getUserConversations(
            @Parameter(description = "用户ID") @PathVariable String userId,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "页大小") @RequestParam(defaultValue = "20") Integer pageSize) {
        
        log.info("获取用户会话列表: userId={}, pageNum={}, pageSize={}", userId, pageNum, pageSize);
        
        // Missing query parameters default to page 1 with 20 items, so GET /conversations/u1 gives
        // pageNum=1 and pageSize=20.
        PageQuery pageQuery = new PageQuery();
        pageQuery.setPageNum(pageNum);
        pageQuery.setPageSize(pageSize);
        
        // No range check is made here, so zero or negative page values reach the service
        // unchanged.
        List<Conversation> conversations = conversationDbService.getConversationsByUserId(userId, pageQuery);
        return Result.success(conversations);
    }

    /**
     * 获取会话详情
     */
    @Operation(summary = "获取会话详情")
    @GetMapping("/conversation/{conversationId}")
    public Result<Conversation> getConversation(
            @Parameter(description = "会话ID") @PathVariable String conversationId) {
        
        log.info("获取会话详情: conversationId={}", conversationId);
        
        // The service's result is wrapped as it is, so if it returns null for an unknown id the
        // client still gets a success Result with a null payload.
        Conversation conversation = conversationDbService.getConversationById(conversationId);
        return Result.success(conversation);
    }

    /**
     * 获取会话消息列表
     */
    @Operation(summary = "获取会话消息列表")
    @GetMapping("/conversation/{conversationId}/messages")
    public Result<List<Message>> getConversationMessages(
            @Parameter(description = "会话ID") @PathVariable String conversationId,
            @Parameter(description = "页码") @RequestParam(defaultValue = "1") Integer pageNum,
            @Parameter(description = "页大小") @RequestParam(defaultValue = "50") Integer pageSize) {
        
        log.info("获取会话消息列表: conversationId={}, pageNum={}, pageSize={}", 
                conversationId, pageNum, pageSize);
        
        // Same paging as the conversation list but with a default page size of 50, so a request
        // with no parameters asks for page 1 with 50 messages.
        PageQuery pageQuery = new PageQuery();
        pageQuery.setPageNum(pageNum);
        pageQuery.setPageSize(pageSize);
        
        List<Message> messages = 
                conversationDbService.getMessagesByConversationId(conversationId, pageQuery);
        return Result.success(messages);
    }

    /**
     * 结束会话
     */
    @Operation(summary = "结束会话")
    @PutMapping("/conversation/{conversationId}/end")
    public Result<Void> endConversation(
            @Parameter(description = "会话ID") @PathVariable String conversationId) {
        
        log.info("结束会话: conversationId={}", conversationId);
        
        // Ending a conversation sets its status to the literal "ended"; removing it is the
        // separate DELETE endpoint below.
        boolean success = conversationDbService.updateConversationStatus(conversationId, "ended");
        // The boolean is the only signal used: false becomes an error Result with a fixed message,
        // and no detail from the service is passed on.
        return success ? Result.success() : Result.error("结束会话失败");
    }

    /**
     * 删除会话
     */
    @Operation(summary = "删除会话")
    @DeleteMapping("/conversation/{conversationId}")
    public Result<Void> deleteConversation(
            @Parameter(description = "会话ID") @PathVariable String conversationId) {
        
        log.info("删除会话: conversationId={}", conversationId);
        
        boolean success = conversationDbService.deleteConversation(conversationId);
        // Follows the same success/error mapping as ending a conversation.
        return success ? Result.success() : Result.error("删除会话失败");
    }

    /**
     * 标记消息已读
     */
    @Operation(summary = "标记消息已读")
    @PutMapping("/message/{messageId}/read")
    public Result<Void> markMessageAsRead(
            @Parameter(description = "消息ID") @PathVariable String messageId) {
        
        log.info("标记消息已读: messageId={}", messageId);
        
        // Marks one message by its id; the conversation-wide endpoint below marks all of a
        // conversation's messages in one service call.
        boolean success = conversationDbService.markMessageAsRead(messageId);
        return success ? Result.success() : Result.error("标记消息已读失败");
    }

    /**
     * 标记会话所有消息已读
     */
    @Operation(summary = "标记会话所有消息已读")
    @PutMapping("/conversation/{conversationId}/read")
    public Result<Void> markConversationMessagesAsRead(
            @Parameter(description = "会话ID") @PathVariable String conversationId) {
        
        log.info("标记会话消息已读: conversationId={}", conversationId);
        
        // A false result is reported as a single error for the whole conversation; it does not say
        // which messages, if any, were marked.
        boolean success = conversationDbService.markConversationMessagesAsRead(conversationId);
        return success ? Result.success() : Result.error("标记会话消息已读失败");
    }
}
