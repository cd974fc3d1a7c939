/*
 * Nutz Dao entity for one house-selection activity; its house types hang below it through
 * TempActHouseType rows whose actId equals this id.
 */
package io.v.nutz.tempActivity.houseChoose.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 选房活动
 */
@Table
@Data
@Accessors(chain = true)
public class TempActHouse {

    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @PrevInsert(uu32 = true)
    private String id;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 100)
    @Comment("活动名称")
    private String actName;

    @Many(field = "actId")
    private List<TempActHouseType> houseTypeList;
}
