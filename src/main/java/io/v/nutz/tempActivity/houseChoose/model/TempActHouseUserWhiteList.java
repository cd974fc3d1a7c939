/*
 * Nutz Dao entity listing which login names may take part in a given temporary house-selection
 * activity, one row per login and activity pair. It also carries the fields inherited from
 * BaseModel.
 */
package io.v.nutz.tempActivity.houseChoose.model;

import cn.wizzer.framework.base.model.BaseModel;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Index;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.entity.annotation.TableIndexes;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * @className: TempActHouseUserWhiteList
 * @description: 选房用户白名单
 */
@Table
@Data
@Accessors(chain=true)
@ToString
@TableIndexes({
        // Non-unique index on loginName, so the same login can appear for several activities and
        // lookups by login stay indexed.
        @Index(
                name = "INDEX_TEMP_ACT_HOUSE_USERWHITELIST_LOGINNAMAE",
                fields = {"loginName"},
                unique = false
        )
})
@EqualsAndHashCode(callSuper=true)
public class TempActHouseUserWhiteList extends BaseModel {

    // Primary key, assigned a uu32 string before insert.
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @PrevInsert(uu32 = true)
    private String id;

    // Width 20 matches loginName in TempActHouseUserSel, so the two can be compared when checking
    // whether a user is whitelisted.
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 20)
    @Comment("工号")
    private String loginName;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("临时活动id")
    private String actId;


}
