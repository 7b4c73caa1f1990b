package com.sysatix.ai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sysatix.ai.entity.Message;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 消息数据访问层
 */
@Mapper
public interface MessageMapper extends BaseMapper<Message> {
    
    /**
     * 根据对话ID查询消息列表
     */
    List<Message> selectByConversationId(@Param("conversationId") String conversationId,
                                       @Param("limit") Integer limit,
                                       @Param("offset") Integer offset);
    
    /**
     * 标记消息为已读
     */
    int markAsRead(@Param("messageId") String messageId);
    
    /**
     * 批量标记消息为已读
     */
    int markAllAsRead(@Param("conversationId") String conversationId);
    
    /**
     * 获取对话的最新消息
     */
    List<Message> selectLatestMessages(@Param("conversationId") String conversationId,
                                     @Param("limit") Integer limit);
    
    /**
     * 根据对话ID查询消息列表
     */
    @Select("SELECT * FROM message WHERE conversation_id = #{conversationId} AND is_deleted = 0 ORDER BY timestamp ASC LIMIT #{limit} OFFSET #{offset}")
    List<Message> selectMessagesByConversationId(@Param("conversationId") String conversationId,
                                               @Param("limit") Integer limit,
                                               @Param("offset") Integer offset);
    
    /**
     * 获取对话的最新消息（按时间降序）
     */
    @Select("SELECT * FROM message WHERE conversation_id = #{conversationId} AND is_deleted = 0 ORDER BY timestamp DESC LIMIT #{limit}")
    List<Message> selectLatestMessagesByConversationId(@Param("conversationId") String conversationId,
                                                      @Param("limit") Integer limit);
    
    /**
     * 统计对话消息数量
     */
    @Select("SELECT COUNT(*) FROM message WHERE conversation_id = #{conversationId} AND is_deleted = 0")
    Integer countMessagesByConversationId(@Param("conversationId") String conversationId);
    
    /**
     * 标记消息为已读
     */
    @Update("UPDATE message SET is_read = 1, update_time = NOW() WHERE id = #{messageId}")
    int markMessageAsRead(@Param("messageId") String messageId);
    
    /**
     * 标记对话的所有消息为已读
     */
    @Update("UPDATE message SET is_read = 1, update_time = NOW() WHERE conversation_id = #{conversationId} AND is_read = 0")
    int markConversationMessagesAsRead(@Param("conversationId") String conversationId);
    
    /**
     * 获取对话的未读消息数量
     */
    @Select("SELECT COUNT(*) FROM message WHERE conversation_id = #{conversationId} AND is_read = 0 AND is_deleted = 0")
    Integer countUnreadMessages(@Param("conversationId") String conversationId);
}
