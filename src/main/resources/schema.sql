-- 会话表
CREATE TABLE IF NOT EXISTS conversation (
    id                   VARCHAR(64)  NOT NULL PRIMARY KEY,
    user_id              VARCHAR(64),
    user_type            VARCHAR(20),
    title                VARCHAR(255),
    type                 VARCHAR(50),
    status               VARCHAR(20),
    initial_message      TEXT,
    context              TEXT,
    start_time           DATETIME(3),
    end_time             DATETIME(3),
    last_active_time     DATETIME(3),
    message_count        INT          NOT NULL DEFAULT 0,
    bot_id               VARCHAR(64),
    workflow_id          VARCHAR(64),
    coze_conversation_id VARCHAR(64),
    create_time          DATETIME(3),
    update_time          DATETIME(3),
    is_deleted           TINYINT      NOT NULL DEFAULT 0,
    INDEX idx_conversation_user (user_id)
) DEFAULT CHARSET = utf8mb4;

-- 消息表
CREATE TABLE IF NOT EXISTS message (
    id              VARCHAR(64) NOT NULL PRIMARY KEY,
    conversation_id VARCHAR(64),
    content         TEXT,
    type            VARCHAR(20),
    sender          VARCHAR(20),
    timestamp       DATETIME(3),
    status          VARCHAR(20),
    is_read         TINYINT     NOT NULL DEFAULT 0,
    coze_chat_id    VARCHAR(64),
    coze_message_id VARCHAR(64),
    create_time     DATETIME(3),
    update_time     DATETIME(3),
    is_deleted      TINYINT     NOT NULL DEFAULT 0,
    INDEX idx_message_conversation (conversation_id)
) DEFAULT CHARSET = utf8mb4;

-- Coze API调用记录表
CREATE TABLE IF NOT EXISTS coze_api_call (
    id              VARCHAR(64) NOT NULL PRIMARY KEY,
    conversation_id VARCHAR(64),
    message_id      VARCHAR(64),
    bot_id          VARCHAR(64),
    workflow_id     VARCHAR(64),
    user_id         VARCHAR(64),
    request_type    VARCHAR(20),
    request_url     VARCHAR(255),
    request_body    TEXT,
    response_body   MEDIUMTEXT,
    status          VARCHAR(20),
    start_time      DATETIME(3),
    end_time        DATETIME(3),
    error_message   TEXT,
    create_time     DATETIME(3),
    update_time     DATETIME(3)
) DEFAULT CHARSET = utf8mb4;
