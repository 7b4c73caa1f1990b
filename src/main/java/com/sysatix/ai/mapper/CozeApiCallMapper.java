package com.sysatix.ai.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.sysatix.ai.entity.CozeApiCall;

import java.time.LocalDateTime;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Update;

/**
 * Coze API调用记录Mapper接口
 */
@Mapper
public interface CozeApiCallMapper extends BaseMapper<CozeApiCall> {
    
    /**
     * 根据ID更新API调用信息
     * @param id API调用记录ID
     * @param status API调用状态
     * @param endTime API调用结束时间
     * @param updateTime 更新时间
     * @param responseBody API响应体（可选）
     * @return 更新成功的记录数
     */
    @Update("UPDATE coze_api_call SET status = #{status}, end_time = #{endTime}, update_time = #{updateTime}, response_body = #{responseBody} WHERE id = #{id}")
    int updateStatusById(@Param("id") String id, 
                        @Param("status") String status, 
                        @Param("endTime") LocalDateTime endTime, 
                        @Param("updateTime") LocalDateTime updateTime,
                        @Param("responseBody") String responseBody);
    
    /**
     * 根据ID更新API调用信息（支持错误消息）
     * @param id API调用记录ID
     * @param status API调用状态
     * @param endTime API调用结束时间
     * @param updateTime 更新时间
     * @param errorMessage 错误消息
     * @return 更新成功的记录数
     */
    @Update("UPDATE coze_api_call SET status = #{status}, end_time = #{endTime}, update_time = #{updateTime}, error_message = #{errorMessage} WHERE id = #{id}")
    int updateStatusWithErrorById(@Param("id") String id, 
                                 @Param("status") String status, 
                                 @Param("endTime") LocalDateTime endTime, 
                                 @Param("updateTime") LocalDateTime updateTime,
                                 @Param("errorMessage") String errorMessage);
}
