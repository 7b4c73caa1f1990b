package com.sysatix.ai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sysatix.ai.entity.Conversation;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 对话数据访问层
 */
@Mapper
public interface ConversationMapper extends BaseMapper<Conversation> {
    
    /**
     * 根据用户ID查询对话列表
     */
    List<Conversation> selectByUserId(@Param("userId") String userId, 
                                    @Param("limit") Integer limit, 
                                    @Param("offset") Integer offset);
    
    /**
     * 更新对话摘要和洞察
     */
    int updateSummary(@Param("conversationId") String conversationId,
                     @Param("summary") String summary,
                     @Param("aiInsights") String aiInsights);
    
    /**
     * 更新情绪分析结果
     */
    int updateEmotionAnalysis(@Param("conversationId") String conversationId,
                            @Param("primaryEmotion") String primaryEmotion,
                            @Param("emotionIntensity") Double emotionIntensity,
                            @Param("emotionTrend") String emotionTrend,
                            @Param("confidence") Double confidence);
    
    /**
     * 增加消息计数
     */
    int incrementMessageCount(@Param("conversationId") String conversationId);
    
    /**
     * 根据用户ID查询活跃对话
     */
    @Select("SELECT * FROM conversation WHERE user_id = #{userId} AND status = 'active' AND is_deleted = 0 ORDER BY update_time DESC")
    List<Conversation> selectActiveConversationsByUserId(@Param("userId") String userId);
    
    /**
     * 更新对话最后活跃时间
     */
    @Update("UPDATE conversation SET last_active_time = #{lastActiveTime}, message_count = #{messageCount}, update_time = NOW() WHERE id = #{conversationId}")
    int updateLastActiveTime(@Param("conversationId") String conversationId, 
                            @Param("lastActiveTime") LocalDateTime lastActiveTime,
                            @Param("messageCount") Integer messageCount);
}
