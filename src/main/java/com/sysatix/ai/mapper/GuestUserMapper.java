package com.sysatix.ai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sysatix.ai.entity.GuestUser;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 游客用户数据访问接口
 */
@Mapper
public interface GuestUserMapper extends BaseMapper<GuestUser> {
    
    /**
     * 根据IP地址查询游客用户
     * 
     * @param ipAddress IP地址
     * @return 游客用户信息
     */
    @Select("SELECT * FROM guest_user WHERE ip_address = #{ipAddress} AND is_deleted = 0 " +
            "ORDER BY create_time DESC LIMIT 1")
    GuestUser findByIpAddress(@Param("ipAddress") String ipAddress);
    
    /**
     * 根据游客用户ID查询
     * 
     * @param guestUserId 游客用户ID
     * @return 游客用户信息
     */
    @Select("SELECT * FROM guest_user WHERE guest_user_id = #{guestUserId} AND is_deleted = 0")
    GuestUser findByGuestUserId(@Param("guestUserId") String guestUserId);
    
    /**
     * 更新最后活跃时间
     * 
     * @param guestUserId 游客用户ID
     * @return 影响行数
     */
    @Update("UPDATE guest_user SET last_active_time = NOW(), update_time = NOW() " +
            "WHERE guest_user_id = #{guestUserId}")
    int updateLastActiveTime(@Param("guestUserId") String guestUserId);
    
    /**
     * 增加对话计数
     * 
     * @param guestUserId 游客用户ID
     * @return 影响行数
     */
    @Update("UPDATE guest_user SET conversation_count = conversation_count + 1, " +
            "update_time = NOW() WHERE guest_user_id = #{guestUserId}")
    int incrementConversationCount(@Param("guestUserId") String guestUserId);
    
    /**
     * 增加消息计数
     * 
     * @param guestUserId 游客用户ID
     * @param count 增加的消息数量
     * @return 影响行数
     */
    @Update("UPDATE guest_user SET message_count = message_count + #{count}, " +
            "update_time = NOW() WHERE guest_user_id = #{guestUserId}")
    int incrementMessageCount(@Param("guestUserId") String guestUserId, 
                             @Param("count") int count);
}
