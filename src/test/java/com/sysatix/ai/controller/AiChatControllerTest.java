package com.sysatix.ai.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.nullValue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * AiChatController 接口测试：真实的服务、Mapper 与 MariaDB，Coze 由本测试控制的回环 HTTP 服务应答
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/emotion_museum_test?createDatabaseIfNotExist=true",
        "spring.datasource.username=root",
        "spring.datasource.password=",
        "coze.token=test-token",
        "coze.bot-id=test-bot"})
@AutoConfigureMockMvc
class AiChatControllerTest {

    private static final String BASE = "/api/ai/chat";

    /** Coze 路径 -> 按请求体给出的应答 */
    private static final Map<String, Function<String, Reply>> COZE_ROUTES = new ConcurrentHashMap<>();

    /** Coze 收到的请求：地址与请求体 */
    private static final List<String> COZE_REQUESTS = new CopyOnWriteArrayList<>();

    private static final HttpServer COZE = startCoze();

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    private final String userId = "guest_" + UUID.randomUUID();

    private record Reply(int status, String body) {
    }

    private static Reply ok(String data) {
        return new Reply(200, "{\"code\":0,\"msg\":\"\",\"data\":" + data + "}");
    }

    private static HttpServer startCoze() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                COZE_REQUESTS.add(exchange.getRequestURI() + " " + body);
                Reply reply = COZE_ROUTES.getOrDefault(exchange.getRequestURI().getPath(), b -> new Reply(404, "{}")).apply(body);
                byte[] bytes = reply.body().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
                exchange.sendResponseHeaders(reply.status(), bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void cozeBaseUrl(DynamicPropertyRegistry registry) {
        registry.add("coze.base-url", () -> "http://127.0.0.1:" + COZE.getAddress().getPort());
    }

    @BeforeEach
    void answerLikeCoze() {
        COZE_REQUESTS.clear();
        COZE_ROUTES.clear();
        COZE_ROUTES.put("/v1/conversation/create", body -> ok("{\"id\":\"coze-conv\"}"));
        COZE_ROUTES.put("/v3/chat", body -> body.contains("\"stream\":true")
                ? new Reply(200, "event:conversation.message.delta\ndata:{\"content\":\"你好\"}\n\n"
                        + "event:conversation.message.delta\ndata:{\"content\":\"，世界\"}\n\ndata:{\"content\":\"\"}\n")
                : ok("{\"id\":\"chat-1\",\"conversation_id\":\"coze-conv\",\"status\":\"in_progress\"}"));
        COZE_ROUTES.put("/v3/chat/retrieve", body -> ok("{\"status\":\"completed\"}"));
        COZE_ROUTES.put("/v3/chat/message/list", body -> ok("[{\"role\":\"user\",\"type\":\"question\",\"content\":\"问题\"},"
                + "{\"role\":\"assistant\",\"type\":\"verbose\",\"content\":\"过程\"},"
                + "{\"role\":\"assistant\",\"type\":\"answer\",\"content\":\"AI回复\"}]"));
        COZE_ROUTES.put("/v1/bot/get_online_info", body -> ok("{}"));
    }

    private void botAnswers(String answer) throws Exception {
        String message = objectMapper.writeValueAsString(Map.of("role", "assistant", "type", "answer", "content", answer));
        COZE_ROUTES.put("/v3/chat", body -> ok("{\"id\":\"chat-2\",\"conversation_id\":\"coze-conv\",\"status\":\"completed\",\"messages\":[" + message + "]}"));
    }

    private ResultActions postJson(String path, String json) throws Exception {
        return mockMvc.perform(post(BASE + path).contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private String createConversation() throws Exception {
        String json = postJson("/conversation/create", "{\"userId\":\"" + userId + "\",\"title\":\"测试会话\"}")
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JsonPath.read(json, "$.data.conversationId");
    }

    private ResultActions send(String conversationId, String message) throws Exception {
        return postJson("/send", "{\"userId\":\"" + userId + "\",\"conversationId\":\"" + conversationId + "\",\"message\":\"" + message + "\"}");
    }

    private String assistantMessageId(String conversationId) throws Exception {
        String json = send(conversationId, "你好").andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JsonPath.read(json, "$.data.messageId");
    }

    private List<Map<String, Object>> rows(String sql, Object... args) {
        return jdbcTemplate.queryForList(sql, args);
    }

    // ==================== 每个接口一个测试 ====================

    @Test
    void createConversationStoresCozeIdAndGuestType() throws Exception {
        String id = createConversation();

        Map<String, Object> row = rows("SELECT * FROM conversation WHERE id = ?", id).get(0);
        assertThat(row).containsEntry("user_type", "guest").containsEntry("coze_conversation_id", "coze-conv")
                .containsEntry("status", "active").containsEntry("title", "测试会话");
    }

    @Test
    void sendStoresBothMessagesAndSuccessfulCall() throws Exception {
        String id = createConversation();

        String reply = send(id, "今天有点累").andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data.content").value("AI回复"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);

        assertThat(rows("SELECT sender, content, is_read FROM message WHERE conversation_id = ? ORDER BY timestamp", id))
                .containsExactly(Map.of("sender", "user", "content", "今天有点累", "is_read", 1),
                        Map.of("sender", "assistant", "content", "AI回复", "is_read", 0));
        assertThat(rows("SELECT status, request_body FROM coze_api_call WHERE conversation_id = ?", id).get(0))
                .containsEntry("status", "success")
                .hasEntrySatisfying("request_body", body -> assertThat(body.toString()).contains("今天有点累", "test-bot"));
        assertThat(COZE_REQUESTS).anyMatch(r -> r.startsWith("/v3/chat/retrieve?chat_id=chat-1&conversation_id=coze-conv"));
        assertThat(rows("SELECT message_count FROM conversation WHERE id = ?", id).get(0)).containsEntry("message_count", 2);
        assertThat(objectMapper.readTree(reply).at("/data/userMessageId").asText())
                .isEqualTo(rows("SELECT id FROM message WHERE conversation_id = ? AND sender = 'user'", id).get(0).get("id"));
    }

    @Test
    void analyzeEmotionReadsTheBotsJson() throws Exception {
        botAnswers("分析如下：\n```json\n{\"primaryEmotion\":\"焦虑\",\"intensity\":0.8,\"polarity\":\"negative\",\"confidence\":0.9,"
                + "\"emotions\":[{\"emotion\":\"焦虑\",\"score\":0.8,\"description\":\"担心考试\"}],"
                + "\"keywords\":[\"考试\",\"担心\"],\"suggestion\":\"深呼吸\"}\n```");

        postJson("/emotion/analyze", "{\"text\":\"我很担心明天的考试\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.primaryEmotion").value("焦虑"))
                .andExpect(jsonPath("$.data.intensity").value(0.8))
                .andExpect(jsonPath("$.data.polarity").value("negative"))
                .andExpect(jsonPath("$.data.emotions[0].description").value("担心考试"))
                .andExpect(jsonPath("$.data.keywords[0]").value("考试"))
                .andExpect(jsonPath("$.data.analysisTime").isNotEmpty());
        assertThat(COZE_REQUESTS).anyMatch(r -> r.contains("我很担心明天的考试") && r.contains("emotion-museum-user"));
    }

    @Test
    void streamJoinsThePieces() throws Exception {
        postJson("/stream", "{\"message\":\"你好\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data").value("你好，世界"));
    }

    @Test
    void healthIsTrueWhenCozeAnswers() throws Exception {
        mockMvc.perform(get(BASE + "/health")).andExpect(jsonPath("$.data").value(true));
        assertThat(COZE_REQUESTS).anyMatch(r -> r.startsWith("/v1/bot/get_online_info?bot_id=test-bot"));
    }

    @Test
    void infoAnswersTheServiceText() throws Exception {
        mockMvc.perform(get(BASE + "/info"))
                .andExpect(jsonPath("$.code").value(200))
                .andExpect(jsonPath("$.data").value(containsString("Emotion Museum AI Service")));
    }

    @Test
    void userConversationsArePaged() throws Exception {
        createConversation();
        createConversation();
        createConversation();

        mockMvc.perform(get(BASE + "/conversations/" + userId).param("pageSize", "2"))
                .andExpect(jsonPath("$.data", hasSize(2)));
        mockMvc.perform(get(BASE + "/conversations/" + userId).param("pageNum", "2").param("pageSize", "2"))
                .andExpect(jsonPath("$.data", hasSize(1)))
                .andExpect(jsonPath("$.data[0].userId").value(userId));
    }

    @Test
    void conversationDetail() throws Exception {
        String id = createConversation();

        mockMvc.perform(get(BASE + "/conversation/" + id))
                .andExpect(jsonPath("$.data.id").value(id))
                .andExpect(jsonPath("$.data.title").value("测试会话"));
    }

    @Test
    void conversationMessagesArePagedInTimeOrder() throws Exception {
        String id = createConversation();
        send(id, "第一条").andExpect(status().isOk());

        mockMvc.perform(get(BASE + "/conversation/" + id + "/messages").param("pageSize", "1"))
                .andExpect(jsonPath("$.data", hasSize(1)))
                .andExpect(jsonPath("$.data[0].sender").value("user"));
        mockMvc.perform(get(BASE + "/conversation/" + id + "/messages").param("pageNum", "2").param("pageSize", "1"))
                .andExpect(jsonPath("$.data[0].sender").value("assistant"));
    }

    @Test
    void endConversationSetsStatusAndEndTime() throws Exception {
        String id = createConversation();

        mockMvc.perform(put(BASE + "/conversation/" + id + "/end")).andExpect(jsonPath("$.code").value(200));

        Map<String, Object> row = rows("SELECT status, end_time FROM conversation WHERE id = ?", id).get(0);
        assertThat(row).containsEntry("status", "ended");
        assertThat(row.get("end_time")).isNotNull();
    }

    @Test
    void deletedConversationIsGoneAndItsMessagesFlagged() throws Exception {
        String id = createConversation();
        send(id, "你好").andExpect(status().isOk());

        mockMvc.perform(delete(BASE + "/conversation/" + id)).andExpect(jsonPath("$.code").value(200));

        mockMvc.perform(get(BASE + "/conversation/" + id)).andExpect(jsonPath("$.data").value(nullValue()));
        mockMvc.perform(get(BASE + "/conversations/" + userId)).andExpect(jsonPath("$.data", hasSize(0)));
        mockMvc.perform(get(BASE + "/conversation/" + id + "/messages")).andExpect(jsonPath("$.data", hasSize(0)));
        assertThat(rows("SELECT is_deleted FROM message WHERE conversation_id = ?", id))
                .hasSize(2).allMatch(r -> Integer.valueOf(1).equals(r.get("is_deleted")));
    }

    @Test
    void markOneMessageRead() throws Exception {
        String messageId = assistantMessageId(createConversation());

        mockMvc.perform(put(BASE + "/message/" + messageId + "/read")).andExpect(jsonPath("$.code").value(200));

        assertThat(rows("SELECT is_read FROM message WHERE id = ?", messageId).get(0)).containsEntry("is_read", 1);
    }

    @Test
    void markConversationMessagesRead() throws Exception {
        String id = createConversation();
        send(id, "你好").andExpect(status().isOk());

        mockMvc.perform(put(BASE + "/conversation/" + id + "/read")).andExpect(jsonPath("$.code").value(200));

        assertThat(rows("SELECT id FROM message WHERE conversation_id = ? AND is_read = 0", id)).isEmpty();
    }

    // ==================== 分支与错误路径 ====================

    @Test
    void cozeAnswerWithoutDataStoresApologyAndFailedCall() throws Exception {
        String id = createConversation();
        COZE_ROUTES.put("/v3/chat", body -> new Reply(200, "{\"code\":4000,\"msg\":\"invalid bot\"}"));

        send(id, "你好").andExpect(jsonPath("$.data.content").value("抱歉，我现在无法理解您的消息。"));

        assertThat(rows("SELECT content FROM message WHERE conversation_id = ? AND sender = 'assistant'", id).get(0))
                .containsEntry("content", "抱歉，我现在无法理解您的消息。");
        assertThat(rows("SELECT status, error_message FROM coze_api_call WHERE conversation_id = ?", id).get(0))
                .containsEntry("status", "failed").containsEntry("error_message", "No valid response from Coze API");
    }

    @Test
    void failedChatStatusGivesApology() throws Exception {
        String id = createConversation();
        COZE_ROUTES.put("/v3/chat/retrieve", body -> ok("{\"status\":\"failed\"}"));

        send(id, "你好").andExpect(jsonPath("$.data.content").value("抱歉，AI服务暂时不可用，请稍后再试。"));
        assertThat(COZE_REQUESTS).noneMatch(r -> r.startsWith("/v3/chat/message/list"));
    }

    @Test
    void failingStreamFallsBackToWholeChat() throws Exception {
        String id = createConversation();
        Function<String, Reply> chat = COZE_ROUTES.get("/v3/chat");
        COZE_ROUTES.put("/v3/chat", body -> body.contains("\"stream\":true") ? new Reply(500, "{}") : chat.apply(body));

        postJson("/stream", "{\"conversationId\":\"" + id + "\",\"message\":\"你好\"}")
                .andExpect(jsonPath("$.data").value("AI回复"));
        assertThat(rows("SELECT id FROM message WHERE conversation_id = ?", id)).hasSize(2);
    }

    @Test
    void replyWithoutJsonGivesNeutralAnalysis() throws Exception {
        botAnswers("抱歉，我无法分析这段文字。");

        postJson("/emotion/analyze", "{\"text\":\"今天很开心\"}")
                .andExpect(jsonPath("$.data.primaryEmotion").value("中性"))
                .andExpect(jsonPath("$.data.polarity").value("neutral"))
                .andExpect(jsonPath("$.data.keywords[0]").value("情绪"));
    }

    @Test
    void healthIsFalseWhenCozeFails() throws Exception {
        COZE_ROUTES.put("/v1/bot/get_online_info", body -> new Reply(503, "{}"));

        mockMvc.perform(get(BASE + "/health")).andExpect(jsonPath("$.data").value(false));
    }

    @Test
    void unknownIdsGiveErrorResults() throws Exception {
        String unknown = UUID.randomUUID().toString();

        mockMvc.perform(put(BASE + "/conversation/" + unknown + "/end"))
                .andExpect(jsonPath("$.code").value(500)).andExpect(jsonPath("$.message").value("结束会话失败"));
        mockMvc.perform(delete(BASE + "/conversation/" + unknown))
                .andExpect(jsonPath("$.message").value("删除会话失败"));
        mockMvc.perform(put(BASE + "/message/" + unknown + "/read"))
                .andExpect(jsonPath("$.message").value("标记消息已读失败"));
        mockMvc.perform(put(BASE + "/conversation/" + unknown + "/read"))
                .andExpect(jsonPath("$.message").value("标记会话消息已读失败"));
    }

    @Test
    void blankMessageOrTextIsRefused() throws Exception {
        postJson("/send", "{\"message\":\" \"}").andExpect(status().isBadRequest());
        postJson("/stream", "{}").andExpect(status().isBadRequest());
        postJson("/emotion/analyze", "{\"text\":\"\"}").andExpect(status().isBadRequest());
        assertThat(COZE_REQUESTS).isEmpty();
    }
}
