/*
 * Nutz Dao entity for a join row tying one user selection record, by userSelId, to one chosen
 * house type id; a selection with several choices has several such rows.
 */
package io.v.nutz.tempActivity.houseChoose.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * @className: TempActHouseUserSelType
 * @description: 选房历史
 */
@Table
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class TempActHouseUserSelType {
    /**
     * Generated as a uu32 string before insert when the row is stored.
     */
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @PrevInsert(uu32 = true)
    private String id;

    /**
     * Must equal the id of the owning TempActHouseUserSel so the parent's one-to-many link finds
     * this row.
     */
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("用户选择记录id")
    private String userSelId;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("房型id")
    private String houseTypeId;
}
