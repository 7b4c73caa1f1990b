package com.sysatix.ai.service;

import com.sysatix.ai.dto.GuestUserInfo;

/**
 * 游客用户服务接口
 */
public interface GuestUserService {
    
    /**
     * 获取或创建游客用户
     * @param ipAddress IP地址
     * @param userAgent 用户代理
     * @return 游客用户信息
     */
    GuestUserInfo getOrCreateGuestUser(String ipAddress, String userAgent);
    
    /**
     * 获取游客用户信息
     * @param guestUserId 游客用户ID
     * @return 游客用户信息
     */
    GuestUserInfo getGuestUserById(String guestUserId);
    
    /**
     * 更新游客用户最后活跃时间
     * @param guestUserId 游客用户ID
     */
    void updateLastActiveTime(String guestUserId);
    
    /**
     * 检查是否为游客用户
     * @param userId 用户ID
     * @return 是否为游客用户
     */
    boolean isGuestUser(String userId);
    
    /**
     * 生成游客用户ID
     * @param ipAddress IP地址
     * @return 游客用户ID
     */
    String generateGuestUserId(String ipAddress);
}
