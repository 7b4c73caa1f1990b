/*
 * Connects the application's chat features to the Coze HTTP API and records each exchange through
 * ConversationDbService. createConversation opens a remote conversation and stores a local record.
 * chat saves the user's message and a pending API-call row, posts to /v3/chat, then polls the
 * chat's status and fetches the assistant's answer before saving it as a second message.
 * analyzeEmotion sends a prompt that asks for JSON through the same endpoint and maps the reply
 * onto EmotionAnalysisResponse with Jackson, falling back to a fixed neutral result; streamChat
 * reads a streamed reply as raw text and falls back to chat on any error. Every remote call blocks
 * on the reactive WebClient, so each method holds its calling thread until Coze answers or polling
 * ends.
 */
package com.sysatix.ai.service.impl;

import com.sysatix.ai.dto.ChatRequest;
import com.sysatix.ai.dto.ChatResponse;
import com.sysatix.ai.dto.CreateConversationRequest;
import com.sysatix.ai.dto.CreateConversationResponse;
import com.sysatix.ai.dto.EmotionAnalysisRequest;
import com.sysatix.ai.dto.EmotionAnalysisResponse;
import com.sysatix.ai.entity.Conversation;
import com.sysatix.ai.entity.CozeApiCall;
import com.sysatix.ai.entity.Message;
import com.sysatix.ai.service.AiChatService;
import com.sysatix.ai.service.ConversationDbService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * AI聊天服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AiChatServiceImpl implements AiChatService {

    /**
     * Every request below passes only a relative path such as /v3/chat, so this client must
     * already carry the Coze base address and any headers the API needs.
     */
    private final WebClient cozeWebClient;

    private final ConversationDbService conversationDbService;

    private final ObjectMapper objectMapper;

    /**
     * Has no default in the placeholder, so Spring cannot build this bean unless coze.bot-id is
     * configured.
     */
    @Value("${coze.bot-id}")
    private String botId;

    /**
     * Defaults to an empty string. buildCozeRequest adds it to a request only when it is
     * non-blank, but it is stored verbatim on conversation and API-call records.
     */
    @Value("${coze.workflow-id:}")
    private String workflowId;

    /**
     * Used only inside outgoing Coze requests when the caller gave no userId; database records
     * keep the request's own userId, even if null.
     */
    @Value("${coze.user-id:emotion-museum-user}")
    private String defaultUserId;

    @Override
    public CreateConversationResponse createConversation(CreateConversationRequest request) {
        // Any exception in the body, including a failed remote call, is logged and rethrown
        // wrapped in a RuntimeException.
        log.info("创建会话请求: userId={}, title={}", request.getUserId(), request.getTitle());

        try {
            // 确定用户类型
            String userId = request.getUserId();
            // For example, "guest_42" gives "guest", while null or "u42" gives "registered".
            String userType = userId != null && userId.startsWith("guest_") ? "guest" : "registered";

            // 调用Coze API创建会话
            Map<String, Object> cozeResponse = cozeWebClient.post()
                    .uri("/v1/conversation/create")
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            // 创建本地会话记录
            Conversation conversation = new Conversation();
            conversation.setUserId(userId);
            conversation.setUserType(userType);
            // A null title becomes the default title; a blank title is kept as given.
            conversation.setTitle(request.getTitle() != null ? request.getTitle() : "新会话");
            conversation.setType(request.getType());
            conversation.setStatus("active");
            conversation.setInitialMessage(request.getInitialMessage());
            conversation.setContext(request.getContext());
            conversation.setStartTime(LocalDateTime.now());
            conversation.setLastActiveTime(LocalDateTime.now());
            // Starts at zero for a new conversation; chat does not change this counter here.
            conversation.setMessageCount(0);
            conversation.setBotId(botId);
            conversation.setWorkflowId(workflowId);

            // 从Coze响应中提取conversation_id
            if (cozeResponse != null && cozeResponse.get("data") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) cozeResponse.get("data");
                // If Coze returns no data.id, the conversation is still saved, just without a
                // remote conversation id; chat later fills it in through
                // updateConversationCozeInfo.
                if (data.get("id") != null) {
                    conversation.setCozeConversationId(data.get("id").toString());
                }
            }

            // 保存到数据库
            Conversation savedConversation = conversationDbService.saveConversation(conversation);

            CreateConversationResponse response = new CreateConversationResponse();
            response.setConversationId(savedConversation.getId());
            response.setUserId(savedConversation.getUserId());
            response.setTitle(savedConversation.getTitle());
            response.setType(savedConversation.getType());
            response.setStatus(savedConversation.getStatus());
            response.setCozeConversationId(savedConversation.getCozeConversationId());
            // Both timestamps come from the entity returned by saveConversation, since this method
            // never sets them.
            response.setCreateTime(savedConversation.getCreateTime());
            response.setUpdateTime(savedConversation.getUpdateTime());

            log.info("会话创建成功: conversationId={}, cozeConversationId={}",
                    response.getConversationId(), response.getCozeConversationId());

            return response;

        } catch (Exception e) {
            log.error("创建会话失败: userId={}, error={}", request.getUserId(), e.getMessage(), e);
            throw new RuntimeException("创建会话失败: " + e.getMessage(), e);
        }
    }

    @Override
    public ChatResponse chat(ChatRequest request) {
        // The full user message text is written to the info log.
        log.info("处理聊天请求: userId={}, message={}", request.getUserId(), request.getMessage());

        try {
            // 构建Coze API请求
            Map<String, Object> cozeRequest = buildCozeRequest(request);

            // 1. 先将用户消息保存到数据库
            Message userMessage = new Message();
            // The user's message is stored before Coze is called, so it stays in the database even
            // if the remote call later throws.
            userMessage.setConversationId(request.getConversationId());
            userMessage.setContent(request.getMessage());
            userMessage.setType(request.getType() != null ? request.getType() : "text");
            userMessage.setSender("user");
            userMessage.setTimestamp(LocalDateTime.now());
            userMessage.setStatus("sent");
            // The user's own message is stored as read (1), while the assistant reply below is
            // stored as unread (0).
            userMessage.setIsRead(1);
            Message savedUserMessage = conversationDbService.saveMessage(userMessage);

            // 2. 记录Coze API调用
            CozeApiCall apiCall = new CozeApiCall();
            apiCall.setConversationId(request.getConversationId());
            apiCall.setMessageId(savedUserMessage.getId());
            apiCall.setBotId(botId);
            apiCall.setWorkflowId(workflowId);
            apiCall.setUserId(request.getUserId());
            apiCall.setRequestType("chat");
            apiCall.setRequestUrl("/v3/chat");
            // The request map is built before saving the user message, so the logged body matches
            // exactly what is posted below.
            apiCall.setRequestBody(cozeRequest);
            apiCall.setStatus("pending");
            apiCall.setStartTime(LocalDateTime.now());
            // The call is recorded as pending first, then moved to success or failed once the
            // first response arrives.
            CozeApiCall savedApiCall = conversationDbService.saveCozeApiCall(apiCall);

            log.debug("发送Coze请求: {}", cozeRequest);

            // 调用Coze API
            Map<String, Object> cozeResponse = cozeWebClient.post()
                    .uri("/v3/chat")
                    .bodyValue(cozeRequest)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            log.debug("收到Coze初始响应: {}", cozeResponse);

            // Stays as the reply whenever Coze returns no data or omits the chat or conversation
            // id, so the method still saves an assistant message and returns normally.
            String aiContent = "抱歉，我现在无法理解您的消息。";
            String cozeChatId = null;
            String cozeConversationId = null;

            // 提取聊天ID和会话ID
            if (cozeResponse != null && cozeResponse.get("data") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) cozeResponse.get("data");

                // Both ids are cast to String; a non-string value throws ClassCastException, which
                // the outer catch wraps and rethrows.
                cozeChatId = (String) data.get("id");
                cozeConversationId = (String) data.get("conversation_id");

                // 更新Coze API调用记录状态为成功
                conversationDbService.updateCozeApiCallStatus(savedApiCall.getId(), "success", cozeResponse, null);

                // 如果chat还在进行中，需要轮询获取回复
                if (cozeChatId != null && cozeConversationId != null) {
                    // 更新会话的Coze信息
                    conversationDbService.updateConversationCozeInfo(request.getConversationId(), cozeConversationId, botId, workflowId);

                    // The first /v3/chat response only acknowledges the chat, so the answer text
                    // comes from polling; this call can block for about 30 seconds.
                    aiContent = waitForChatCompletion(cozeChatId, cozeConversationId);
                }
            } else {
                // 更新Coze API调用记录状态为失败
                conversationDbService.updateCozeApiCallStatus(savedApiCall.getId(), "failed", null, "No valid response from Coze API");
            }

            // 3. 保存AI回复消息到数据库
            Message aiMessage = new Message();
            aiMessage.setConversationId(request.getConversationId());
            aiMessage.setContent(aiContent);
            aiMessage.setType("text");
            aiMessage.setSender("assistant");
            aiMessage.setTimestamp(LocalDateTime.now());
            aiMessage.setStatus("sent");
            // Null when Coze returned no data, which links the reply to no remote chat.
            aiMessage.setCozeChatId(cozeChatId);
            aiMessage.setIsRead(0);
            Message savedAiMessage = conversationDbService.saveMessage(aiMessage);

            // 构建响应
            ChatResponse response = new ChatResponse();
            response.setMessageId(savedAiMessage.getId());
            response.setUserMessageId(savedUserMessage.getId());
            response.setConversationId(request.getConversationId());
            response.setContent(aiContent);
            // The response carries the saved assistant message's own timestamp, not the user
            // message's.
            response.setTimestamp(savedAiMessage.getTimestamp());

            // 如果需要情绪分析，进行情绪分析
            if (Boolean.TRUE.equals(request.getNeedEmotionAnalysis())) {
                EmotionAnalysisRequest emotionRequest = new EmotionAnalysisRequest();
                emotionRequest.setUserId(request.getUserId());
                // Sends the raw user message, without the context prefix that buildCozeRequest
                // adds, and costs a second Coze call.
                emotionRequest.setText(request.getMessage());
                // If analysis throws, the whole chat call fails even though both messages are
                // already saved.
                response.setEmotionAnalysis(analyzeEmotion(emotionRequest));
            }

            log.info("聊天响应生成成功: messageId={}", response.getMessageId());
            return response;

        } catch (Exception e) {
            log.error("聊天处理失败: userId={}, error={}", request.getUserId(), e.getMessage(), e);
            throw new RuntimeException("聊天处理失败: " + e.getMessage(), e);
        }
    }

    @Override
    public EmotionAnalysisResponse analyzeEmotion(EmotionAnalysisRequest request) {
        // The text being analysed is written to the info log in full.
        log.info("处理情绪分析请求: userId={}, text={}", request.getUserId(), request.getText());

        try {
            // 构建情绪分析的Coze请求
            Map<String, Object> cozeRequest = new HashMap<>();
            cozeRequest.put("bot_id", botId);
            // Only bot_id, user_id, stream and one message are sent; unlike chat requests, no
            // workflow_id, history or parameters are included.
            cozeRequest.put("user_id", request.getUserId() != null ? request.getUserId() : defaultUserId);
            cozeRequest.put("stream", false);

            // 构建情绪分析提示词
            String prompt = buildEmotionAnalysisPrompt(request.getText());

            List<Map<String, Object>> messages = new ArrayList<>();
            Map<String, Object> message = new HashMap<>();
            message.put("role", "user");
            message.put("content", prompt);
            message.put("content_type", "text");
            messages.add(message);

            cozeRequest.put("additional_messages", messages);

            // 调用Coze API
            Map<String, Object> cozeResponse = cozeWebClient.post()
                    .uri("/v3/chat")
                    .bodyValue(cozeRequest)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            // 解析情绪分析结果
            String result = "";
            // Unlike chat, no status polling follows: the content is read straight from this first
            // response's data.messages.
            if (cozeResponse != null && cozeResponse.get("data") != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> data = (Map<String, Object>) cozeResponse.get("data");
                // When no assistant answer is present, this returns an apology string with no
                // braces, so the parser below falls back to the neutral result.
                result = extractContentFromCozeResponse(data);
            }

            // 解析结果为EmotionAnalysisResponse
            return parseEmotionAnalysisResult(result);

        } catch (Exception e) {
            log.error("情绪分析失败: userId={}, error={}", request.getUserId(), e.getMessage(), e);
            throw new RuntimeException("情绪分析失败: " + e.getMessage(), e);
        }
    }

    @Override
    public String streamChat(ChatRequest request) {
        log.info("处理流式聊天请求: userId={}", request.getUserId());

        try {
            Map<String, Object> cozeRequest = buildCozeRequest(request);
            // Overrides the non-streaming default set by buildCozeRequest.
            cozeRequest.put("stream", true);

            log.debug("发送流式Coze请求: {}", cozeRequest);

            // 调用Coze流式API
            String streamResponse = cozeWebClient.post()
                    .uri("/v3/chat")
                    .bodyValue(cozeRequest)
                    .retrieve()
                    .bodyToMono(String.class)
                    .block();

            // The whole stream is collected into one String before parsing, so nothing reaches the
            // caller until the stream ends.
            log.debug("收到流式Coze响应: {}", streamResponse);

            // 解析流式响应，提取最终消息内容
            String finalContent = parseStreamResponse(streamResponse);

            // 如果无法解析，返回默认响应
            return finalContent != null ? finalContent : "抱歉，流式聊天暂时无法处理您的请求。";

        } catch (Exception e) {
            log.error("流式聊天失败: userId={}, error={}", request.getUserId(), e.getMessage(), e);

            // 尝试降级到普通聊天
            try {
                // The fallback goes through chat, so it saves both messages and an API-call
                // record, which the streaming path itself never does.
                ChatResponse response = chat(request);
                return response.getContent();
            } catch (Exception fallbackError) {
                log.error("降级聊天也失败: {}", fallbackError.getMessage());
                // streamChat never throws from its own handling: a failing fallback also ends in a
                // fixed apology string.
                return "抱歉，聊天服务暂时不可用，请稍后再试。";
            }
        }
    }

    @Override
    public boolean healthCheck() {
        try {
            // The bot id is appended to the query string as is, without URI-template expansion.
            Map<String, Object> response = cozeWebClient.get()
                    .uri("/v1/bot/get_online_info?bot_id=" + botId)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();
            // Only a reply with code 0 counts as healthy.
            return response != null && Integer.valueOf(0).equals(response.get("code"));
        } catch (Exception e) {
            log.error("健康检查失败: {}", e.getMessage());
            // Network errors, error status codes and decoding failures all report the service as
            // down rather than propagate.
            return false;
        }
    }

    /**
     * 构建Coze API请求
     */
    private Map<String, Object> buildCozeRequest(ChatRequest request) {
        // Shared by chat and streamChat; streamChat changes the stream flag afterwards.
        Map<String, Object> cozeRequest = new HashMap<>();
        cozeRequest.put("bot_id", botId);

        // 如果配置了workflow_id，一并加入请求
        if (workflowId != null && !workflowId.trim().isEmpty()) {
            cozeRequest.put("workflow_id", workflowId);
        }

        cozeRequest.put("user_id", request.getUserId() != null ? request.getUserId() : defaultUserId);
        cozeRequest.put("stream", false);

        // 构建消息内容
        String message = request.getMessage();

        // 如果有上下文，添加上下文信息
        if (request.getContext() != null && !request.getContext().trim().isEmpty()) {
            // For example, context "C" and message "M" give "上下文: C\n\n用户消息: M"; a blank context
            // is ignored.
            message = "上下文: " + request.getContext() + "\n\n用户消息: " + message;
        }

        // 构建消息列表
        List<Map<String, Object>> messages = new ArrayList<>();

        // 添加历史消息（如果有）
        if (request.getHistory() != null && !request.getHistory().isEmpty()) {
            // History entries come first and keep their given order, so the current message is
            // always the last item.
            for (ChatRequest.ChatMessage historyMsg : request.getHistory()) {
                Map<String, Object> msg = new HashMap<>();
                // The role is passed through unchanged; only exactly "user" counts as a question,
                // and any other role, including null, is tagged as an answer.
                msg.put("role", historyMsg.getRole());
                msg.put("content", historyMsg.getContent());
                msg.put("content_type", "text");
                msg.put("type", "user".equals(historyMsg.getRole()) ? "question" : "answer");
                messages.add(msg);
            }
        }

        // 添加当前用户消息
        Map<String, Object> currentMsg = new HashMap<>();
        currentMsg.put("role", "user");
        currentMsg.put("content", message);
        currentMsg.put("content_type", "text");
        currentMsg.put("type", "question");
        messages.add(currentMsg);

        cozeRequest.put("additional_messages", messages);

        // 添加参数
        Map<String, Object> parameters = new HashMap<>();
        // Always sent as an empty object.
        cozeRequest.put("parameters", parameters);

        return cozeRequest;
    }

    /**
     * 等待聊天完成并获取回复
     */
    private String waitForChatCompletion(String chatId, String conversationId) {
        try {
            // 最多等待30秒
            int maxAttempts = 15;
            // Polls at most 15 times with a 2 s sleep after each unfinished check, including the
            // last, so waiting can reach about 30 s plus request time.
            for (int i = 0; i < maxAttempts; i++) {
                // 查询聊天状态
                Map<String, Object> statusResponse = cozeWebClient.get()
                        .uri("/v3/chat/retrieve?chat_id={chatId}&conversation_id={conversationId}", chatId, conversationId)
                        .retrieve()
                        .bodyToMono(Map.class)
                        .block();

                if (statusResponse != null && statusResponse.get("data") != null) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> data = (Map<String, Object>) statusResponse.get("data");
                    // Any status other than completed or failed, including null or a missing data
                    // object, just leads to another poll.
                    String status = (String) data.get("status");

                    if ("completed".equals(status)) {
                        // 获取聊天消息列表
                        return getChatMessages(chatId, conversationId);
                    } else if ("failed".equals(status)) {
                        log.error("Coze聊天失败: chatId={}, conversationId={}", chatId, conversationId);
                        // The failure becomes reply text, not an exception, so chat still saves it
                        // as the assistant message.
                        return "抱歉，AI服务暂时不可用，请稍后再试。";
                    }
                }

                // 等待2秒后再次检查
                Thread.sleep(2000);
            }

            log.warn("Coze聊天超时: chatId={}, conversationId={}", chatId, conversationId);
            // Reached only after all 15 checks saw neither completed nor failed.
            return "抱歉，AI响应超时，请稍后再试。";

        } catch (Exception e) {
            log.error("等待Coze聊天完成失败: chatId={}, conversationId={}, error={}", chatId, conversationId, e.getMessage(), e);
            // Also catches InterruptedException from the sleep, returning an apology without
            // restoring the thread's interrupt flag.
            return "抱歉，AI服务出现错误，请稍后再试。";
        }
    }

    /**
     * 获取聊天消息
     */
    private String getChatMessages(String chatId, String conversationId) {
        try {
            Map<String, Object> messagesResponse = cozeWebClient.get()
                    .uri("/v3/chat/message/list?chat_id={chatId}&conversation_id={conversationId}", chatId, conversationId)
                    .retrieve()
                    .bodyToMono(Map.class)
                    .block();

            if (messagesResponse != null && messagesResponse.get("data") != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> messages = (List<Map<String, Object>>) messagesResponse.get("data");

                // 找到第一条助手回复消息
                for (Map<String, Object> message : messages) {
                    String role = (String) message.get("role");
                    String type = (String) message.get("type");

                    // Only the first message that is both from the assistant and of type answer is
                    // used; later answers and other message types are ignored.
                    if ("assistant".equals(role) && "answer".equals(type)) {
                        // A matching message with no content returns null, and chat then saves
                        // that null as the reply.
                        return (String) message.get("content");
                    }
                }
            }

            return "抱歉，未能获取到AI回复。";

        } catch (Exception e) {
            log.error("获取Coze聊天消息失败: chatId={}, conversationId={}, error={}", chatId, conversationId, e.getMessage(), e);
            return "抱歉，获取AI回复失败。";
        }
    }

    /**
     * 解析流式响应
     */
    private String parseStreamResponse(String streamResponse) {
        if (streamResponse == null || streamResponse.trim().isEmpty()) {
            // Null, not an empty string, tells streamChat to use its default reply.
            return null;
        }

        try {
            // Coze流式响应通常包含多行数据
            String[] lines = streamResponse.split("\n");
            StringBuilder finalContent = new StringBuilder();

            for (String line : lines) {
                line = line.trim();
                // A "data:" prefix is removed first; then only lines beginning with "{" are read,
                // and other stream lines, such as event names, are skipped.
                if (line.startsWith("data:")) {
                    // For example, "data: {\"content\":\"Hi\"}" becomes "{\"content\":\"Hi\"}"
                    // after the prefix and spaces are removed.
                    line = line.substring(5).trim();
                }
                if (line.isEmpty() || !line.startsWith("{")) {
                    continue;
                }

                try {
                    // 简单的JSON解析（实际项目中建议使用Jackson或Gson）
                    if (line.contains("\"content\"")) {
                        // The search pattern is 11 characters long. For "{\"content\":\"Hi\"}" it
                        // starts at index 1, so contentStart is 12; with no match indexOf gives -1
                        // and contentStart becomes 10.
                        int contentStart = line.indexOf("\"content\":\"") + 11;
                        // The value ends at the next double quote, so an escaped quote inside the
                        // content cuts the fragment short, and escape sequences are copied as is.
                        int contentEnd = line.indexOf("\"", contentStart);
                        // contentStart > 10 rejects the no-match case of 10; in the example
                        // contentEnd is 14, so the fragment read is "Hi".
                        if (contentStart > 10 && contentEnd > contentStart) {
                            String content = line.substring(contentStart, contentEnd);
                            // Fragments from every matching line are joined in stream order with
                            // no separator.
                            finalContent.append(content);
                        }
                    }
                } catch (Exception e) {
                    // A failing line is skipped at debug level, so one bad line does not drop
                    // fragments from the others.
                    log.debug("解析流式响应行失败: {}", line, e);
                }
            }

            return finalContent.length() > 0 ? finalContent.toString() : null;

        } catch (Exception e) {
            log.error("解析流式响应失败: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 从Coze响应中提取内容
     */
    private String extractContentFromCozeResponse(Map<String, Object> data) {
        try {
            // Expects data.messages to be a list of maps; any other shape throws inside the try
            // and returns the parse-error apology.
            if (data.get("messages") != null) {
                @SuppressWarnings("unchecked")
                List<Map<String, Object>> messages = (List<Map<String, Object>>) data.get("messages");

                for (Map<String, Object> message : messages) {
                    if ("assistant".equals(message.get("role")) && "answer".equals(message.get("type"))) {
                        return (String) message.get("content");
                    }
                }
            }
            // Returned both when messages is absent and when no assistant answer is found.
            return "抱歉，我现在无法理解您的消息。";
        } catch (Exception e) {
            log.error("解析Coze响应失败: {}", e.getMessage());
            return "抱歉，响应解析出现问题。";
        }
    }

    /**
     * 构建情绪分析提示词
     */
    private String buildEmotionAnalysisPrompt(String text) {
        // The text is inserted inside quotes without escaping; a null text prints as "null", and a
        // text containing quotes can break the example layout.
        return String.format(
            "请对以下文本进行情绪分析，并以JSON格式返回结果：\n\n" +
            "文本: \"%s\"\n\n" +
            "请返回以下格式的JSON：\n" +
            "{\n" +
            "  \"primaryEmotion\": \"主要情绪\",\n" +
            "  \"intensity\": 0.0-1.0的强度值,\n" +
            "  \"polarity\": \"positive/negative/neutral\",\n" +
            "  \"confidence\": 0.0-1.0的置信度,\n" +
            "  \"emotions\": [\n" +
            "    {\"emotion\": \"情绪名称\", \"score\": 得分, \"description\": \"描述\"}\n" +
            "  ],\n" +
            "  \"keywords\": [\"关键词1\", \"关键词2\"],\n" +
            "  \"suggestion\": \"建议\"\n" +
            "}\n", text);
    }

    /**
     * 解析情绪分析结果
     */
    private EmotionAnalysisResponse parseEmotionAnalysisResult(String result) {
        // 回复中的JSON对象可能夹在其他文本（如代码块）中
        int start = result != null ? result.indexOf('{') : -1;
        int end = result != null ? result.lastIndexOf('}') : -1;
        // For example, "```json\n{\"a\":1}\n```" yields just the object from its first '{' to its
        // last '}'; null, empty or brace-free text skips straight to the neutral default.
        if (start >= 0 && end > start) {
            try {
                // The model's JSON field names must match EmotionAnalysisResponse's properties for
                // Jackson to fill them.
                EmotionAnalysisResponse parsed = objectMapper.readValue(result.substring(start, end + 1), EmotionAnalysisResponse.class);
                // The time is set here, replacing any analysisTime the model returned.
                parsed.setAnalysisTime(LocalDateTime.now());
                return parsed;
            } catch (Exception e) {
                // A malformed object is only logged at warn level and then replaced by the neutral
                // result, so callers never see this parse error.
                log.warn("情绪分析结果解析失败，使用中性结果: {}", e.getMessage());
            }
        }

        // 无法解析时返回中性结果
        EmotionAnalysisResponse response = new EmotionAnalysisResponse();
        // Fixed neutral defaults: intensity 0.5, polarity neutral and confidence 0.8, with a
        // single emotion score of 0.5.
        response.setPrimaryEmotion("中性");
        response.setIntensity(0.5);
        response.setPolarity("neutral");
        response.setConfidence(0.8);
        response.setAnalysisTime(LocalDateTime.now());

        List<EmotionAnalysisResponse.EmotionScore> emotions = new ArrayList<>();
        EmotionAnalysisResponse.EmotionScore score = new EmotionAnalysisResponse.EmotionScore();
        score.setEmotion("中性");
        score.setScore(0.5);
        score.setDescription("情绪相对平稳");
        emotions.add(score);
        response.setEmotions(emotions);

        // List.of gives an immutable list, so callers cannot add keywords to this default
        // response.
        response.setKeywords(List.of("情绪", "分析"));
        response.setSuggestion("保持当前的情绪状态");

        return response;
    }
}
