/*
 * Builds a single WebClient bean aimed at the Coze API that sends the bearer token and a JSON
 * content type as default headers on every request made through it.
 */
package com.sysatix.ai.config;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * AI服务配置类
 *
 */
@Configuration
public class AiConfig {

    /**
     * Falls back to the built-in default host when coze.base-url is not set.
     */
    @Value("${coze.base-url:https://api.coze.cn}")
    private String baseUrl;

    /**
     * Has no default, so the context fails to start if coze.token is not configured.
     */
    @Value("${coze.token}")
    private String token;

    @Bean
    public WebClient cozeWebClient() {
        // Both values are read once, when this bean is created.
        return WebClient.builder()
                .baseUrl(baseUrl)
                .defaultHeader("Authorization", "Bearer " + token)
                .defaultHeader("Content-Type", "application/json")
                .build();
    }
}
