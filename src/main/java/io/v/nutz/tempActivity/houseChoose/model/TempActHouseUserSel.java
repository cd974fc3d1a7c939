/*
 * Nutz Dao entity for one person's house-selection record within an activity, holding their
 * personnel details and their flags for dual-employee status and acceptance of reassignment. The
 * record links downward to its chosen house types through TempActHouseUserSelType rows and upward
 * to the activity through actId.
 */
package io.v.nutz.tempActivity.houseChoose.model;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Many;
import org.nutz.dao.entity.annotation.Name;
import org.nutz.dao.entity.annotation.One;
import org.nutz.dao.entity.annotation.Table;
import org.nutz.dao.interceptor.annotation.PrevInsert;

/**
 * 人员选房
 */
@Table
@Data
@Accessors(chain = true)
@ToString
@EqualsAndHashCode
public class TempActHouseUserSel {

    /**
     * Filled with a uu32 string before insert, which fits the 32-character column; child
     * TempActHouseUserSelType rows reference this value through userSelId.
     */
    @Name
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @PrevInsert(uu32 = true)
    private String id;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 32)
    @Comment("活动id")
    private String actId;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 20)
    @Comment("工号")
    private String loginName;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 20)
    @Comment("姓名")
    private String userName;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 50)
    @Comment("单位")
    private String unitName;

    /**
     * DATE columns keep only the calendar day, so any time of day on these Date values is not
     * kept.
     */
    @Column
    @ColDefine(type = ColType.DATE)
    @Comment("出生年月")
    private Date birthday;

    @Column
    @ColDefine(type = ColType.DATE)
    @Comment("参加工作时间")
    private Date joinWorkTime;

    @Column
    @ColDefine(type = ColType.DATE)
    @Comment("进校时间")
    private Date schoolTime;

    @Column
    @ColDefine(type = ColType.VARCHAR, width = 20)
    @Comment("职称职务")
    private String titlePosition;

    @Column
    @ColDefine(type = ColType.DATE)
    @Comment("职称职务评定时间")
    private Date titleAsAssessmentTime;

    /**
     * Boxed Boolean, so null means unanswered, distinct from false.
     */
    @Column
    @ColDefine(type = ColType.BOOLEAN)
    @Comment("是否双职工")
    private Boolean isDoubleStaff;

    @Column
    @ColDefine(type = ColType.BOOLEAN)
    @Comment("是否服从调配")
    private Boolean whetherToAllocate;

    /**
     * Holds TempActHouseUserSelType entities whose userSelId equals this record's id, not bare
     * ids; Nutz fills it only when links are fetched, so it stays null after a plain fetch.
     */
    @Many(field = "userSelId")
    private List<TempActHouseUserSelType> selectHouseIdList;

    /**
     * Resolved by matching this record's actId against the primary key of TempActHouse, loaded
     * only through a link fetch.
     */
    @One(field = "actId")
    private TempActHouse tempActHouse;

}
