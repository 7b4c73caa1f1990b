/*
 * Maps anonymous visitors to stored guest records keyed by IP address through GuestUserMapper.
 * Looking up an IP returns the existing record and touches its last-active time, or else inserts a
 * new record with a generated "guest_" id, a random nickname and a random avatar. A guest id is
 * recognised only by its "guest_" prefix, and the update and increment methods do nothing for ids
 * without it. One shared Random feeds the id, nickname and avatar generation.
 */
package com.sysatix.ai.service.impl;

import com.sysatix.ai.dto.GuestUserInfo;
import com.sysatix.ai.entity.GuestUser;
import com.sysatix.ai.mapper.GuestUserMapper;
import com.sysatix.ai.service.GuestUserService;

import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 访客用户服务实现类
 * 
 */
@Service
public class GuestUserServiceImpl implements GuestUserService {
    
    private static final Logger log = LoggerFactory.getLogger(GuestUserServiceImpl.class);
    
    private final GuestUserMapper guestUserMapper;
    /**
     * This single instance serves all three random generators in the class.
     */
    private final Random random = new Random();
    
    @Override
    public GuestUserInfo getOrCreateGuestUser(String ipAddress, String userAgent) {
        log.info("获取或创建访客用户, IP: {}, UserAgent: {}", ipAddress, userAgent);
        
        // 首先尝试根据IP查找现有访客
        GuestUser existingUser = guestUserMapper.findByIpAddress(ipAddress);
        
        // The returned DTO is built from the entity read before the mapper update, so its
        // lastActiveTime is the previous value, not the one just written.
        if (existingUser != null) {
            // 更新最后活跃时间
            updateLastActiveTime(existingUser.getGuestUserId());
            log.info("找到现有访客用户: {}", existingUser.getGuestUserId());
            return convertToDto(existingUser);
        }
        
        // 创建新的访客用户
        String guestUserId = generateGuestUserId(ipAddress);
        GuestUser newUser = new GuestUser();
        newUser.setGuestUserId(guestUserId);
        newUser.setIpAddress(ipAddress);
        newUser.setUserAgent(userAgent);
        newUser.setNickname(generateGuestNickname());
        newUser.setAvatar(generateGuestAvatar());
        // New records start active now with both counters at zero, and the counters are later
        // raised only through the mapper increment methods.
        newUser.setLastActiveTime(LocalDateTime.now());
        newUser.setConversationCount(0);
        newUser.setMessageCount(0);
        newUser.setCreateBy("system");
        newUser.setUpdateBy("system");
        
        try {
            guestUserMapper.insert(newUser);
            log.info("创建新访客用户成功: {}", guestUserId);
            return convertToDto(newUser);
        } catch (Exception e) {
            log.error("创建访客用户失败", e);
            // The original exception is not chained, so only its message travels up to
            // GuestChatServiceImpl, which turns it into an error Result.
            throw new RuntimeException("创建访客用户失败: " + e.getMessage());
        }
    }
    
    @Override
    public GuestUserInfo getGuestUserById(String guestUserId) {
        // An id without the guest prefix returns null without querying the database.
        if (!isGuestUser(guestUserId)) {
            return null;
        }
        
        GuestUser guestUser = guestUserMapper.findByGuestUserId(guestUserId);
        return guestUser != null ? convertToDto(guestUser) : null;
    }
    
    @Override
    public void updateLastActiveTime(String guestUserId) {
        if (isGuestUser(guestUserId)) {
            guestUserMapper.updateLastActiveTime(guestUserId);
        }
    }
    
    @Override
    public boolean isGuestUser(String userId) {
        // For example, "guest_1a2b" is true, while "user_1", "" and null are all false.
        return StringUtils.hasText(userId) && userId.startsWith("guest_");
    }
    
    @Override
    public String generateGuestUserId(String ipAddress) {
        try {
            // 使用IP地址、时间戳和随机数生成唯一ID
            String input = ipAddress + "_" + System.currentTimeMillis() + "_" + random.nextInt(10000);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Each of the 16 MD5 bytes becomes two lowercase hex digits, giving 32 characters.
                sb.append(String.format("%02x", b));
            }
            
            // Keeping 16 hex characters makes every normal id 22 characters long, "guest_" plus
            // 16.
            return "guest_" + sb.toString().substring(0, 16);
        } catch (Exception e) {
            log.error("生成访客用户ID失败", e);
            // The fallback id keeps the "guest_" prefix, so isGuestUser still accepts it even
            // though its shape differs.
            return "guest_" + System.currentTimeMillis() + "_" + random.nextInt(10000);
        }
    }
    
    /**
     * 生成随机的访客昵称
     */
    private String generateGuestNickname() {
        String[] adjectives = {"神秘的", "友善的", "智慧的", "温暖的", "勇敢的", "优雅的", "活泼的", "宁静的"};
        String[] nouns = {"访客", "旅行者", "探索者", "朋友", "伙伴", "客人", "用户", "来访者"};
        
        // This allows 8 adjectives times 8 nouns times 9999 numbers, and uniqueness of nicknames
        // is not checked.
        String adjective = adjectives[random.nextInt(adjectives.length)];
        String noun = nouns[random.nextInt(nouns.length)];
        // nextInt(9999) yields 0 to 9998, and adding 1 gives suffixes from 1 to 9999.
        int number = random.nextInt(9999) + 1;
        
        return adjective + noun + number;
    }
    
    /**
     * 生成访客头像
     */
    private String generateGuestAvatar() {
        // 使用默认头像列表
        String[] avatars = {
            "/images/avatars/guest1.png",
            "/images/avatars/guest2.png", 
            "/images/avatars/guest3.png",
            "/images/avatars/guest4.png",
            "/images/avatars/guest5.png"
        };
        
        // Picks one of the five fixed paths with equal chance.
        return avatars[random.nextInt(avatars.length)];
    }
    
    /**
     * 转换实体为DTO
     */
    private GuestUserInfo convertToDto(GuestUser guestUser) {
        // isGuest is always true because every record handled here comes from the guest table.
        return GuestUserInfo.builder()
                .guestUserId(guestUser.getGuestUserId())
                .ipAddress(guestUser.getIpAddress())
                .userAgent(guestUser.getUserAgent())
                .nickname(guestUser.getNickname())
                .avatar(guestUser.getAvatar())
                .createTime(guestUser.getCreateTime())
                .lastActiveTime(guestUser.getLastActiveTime())
                .isGuest(true)
                .conversationCount(guestUser.getConversationCount())
                .messageCount(guestUser.getMessageCount())
                .build();
    }
    
    /**
     * 增加访客用户的会话计数
     */
    public void incrementConversationCount(String guestUserId) {
        // Ids without the guest prefix are ignored silently rather than rejected.
        if (isGuestUser(guestUserId)) {
            guestUserMapper.incrementConversationCount(guestUserId);
        }
    }
    
    /**
     * 增加访客用户的消息计数
     */
    public void incrementMessageCount(String guestUserId, int count) {
        if (isGuestUser(guestUserId)) {
            // The count is added in one mapper call, so GuestChatServiceImpl passes 2 to record
            // both sides of a chat turn at once.
            guestUserMapper.incrementMessageCount(guestUserId, count);
        }
    }
    
    public GuestUserServiceImpl(GuestUserMapper guestUserMapper) {
        this.guestUserMapper = guestUserMapper;
    }
}
