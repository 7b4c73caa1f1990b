package com.sysatix.ai.service;

import com.sysatix.ai.dto.ChatRequest;
import com.sysatix.ai.dto.ChatResponse;
import com.sysatix.ai.dto.CreateConversationRequest;
import com.sysatix.ai.dto.CreateConversationResponse;
import com.sysatix.ai.dto.EmotionAnalysisRequest;
import com.sysatix.ai.dto.EmotionAnalysisResponse;

/**
 * AI对话服务接口
 */
public interface AiChatService {
    
    /**
     * 创建对话
     * @param request 创建对话请求
     * @return 创建结果
     */
    CreateConversationResponse createConversation(CreateConversationRequest request);

    /**
     * AI对话
     * @param request 对话请求
     * @return 对话响应
     */
    ChatResponse chat(ChatRequest request);
    
    /**
     * 情绪分析
     * @param request 情绪分析请求
     * @return 情绪分析结果
     */
    EmotionAnalysisResponse analyzeEmotion(EmotionAnalysisRequest request);
    
    /**
     * 流式对话
     * @param request 对话请求
     * @return 流式对话结果
     */
    String streamChat(ChatRequest request);
    
    /**
     * 健康检查
     * @return 健康状态
     */
    boolean healthCheck();
}
