/*
 * Nutz Dao entity for one house type offered in an activity, tied to it by actId.
 */
package io.v.nutz.tempActivity.houseChoose.model;

import lombok.Data;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 活动户型
 */
@Table
@Data
@Accessors(chain = true)
public class TempActHouseType {

    /**
     * Primary key, filled by Nutz with a 32-character UU id just before insert, so callers leave
     * it null.
     */
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @PrevInsert(uu32 = true)
    private String id;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("活动id")
    private String actId;

    /**
     * Stored as FLOAT with two decimals and read back as Double, so a stored area of 105 comes
     * back as 105.0.
     */
    @Column
    @ColDefine(type = ColType.FLOAT, width = 10, precision = 2)
    @Comment("面积")
    private Double area;

    /**
     * Units available for this type; the tests lower it to 1 to reach the no-remaining-quota
     * message.
     */
    @Column
    @Comment("套数")
    private Integer number;
}
