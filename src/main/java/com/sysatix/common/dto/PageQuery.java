package com.sysatix.common.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Data;

/**
 * 分页查询参数
 */
@Data
@Schema(description = "分页查询参数")
public class PageQuery {

    @Schema(description = "页码", example = "1")
    private Integer pageNum;

    @Schema(description = "页大小", example = "20")
    private Integer pageSize;
}
