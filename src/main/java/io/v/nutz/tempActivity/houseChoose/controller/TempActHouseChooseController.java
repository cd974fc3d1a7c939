/*
 * Runs a house-type selection activity over HTTP. Admin endpoints create, edit and delete
 * activities together with their house types, and export every user's choices to an Excel sheet.
 * Mobile endpoints let a logged-in user on an activity's white list file one selection record and
 * later edit it. House types link to an activity by actId, and selected-type rows link to a user
 * record by userSelId. A type's remaining capacity is its number minus the count of selected-type
 * rows pointing at it. Writes that touch several tables run inside Trans.exec so they commit or
 * roll back together.
 */
package io.v.nutz.tempActivity.houseChoose.controller;

import cn.afterturn.easypoi.excel.ExcelExportUtil;
import cn.afterturn.easypoi.excel.entity.ExportParams;
import cn.afterturn.easypoi.excel.entity.enmus.ExcelType;
import cn.afterturn.easypoi.excel.entity.params.ExcelExportEntity;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.annontation.ViReturn;
import io.v.nutz.base.utils.DateUtil;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.service.ViService;
import io.v.nutz.sickHelp.constant.NutzExcelExportEntity;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouse;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseType;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserSel;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserSelType;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserWhiteList;
import io.v.nutz.util.ShiroUtil;
import io.v.nutz.util.ViTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.sql.Sql;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.Param;
import org.nutz.trans.Trans;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IocBean
@At("/platform/tempActivity/house")
@Ok("json:full")
public class TempActHouseChooseController {

    private static final Logger log = LoggerFactory.getLogger(TempActHouseChooseController.class);

    /**
     * Named bean used for paged and raw-SQL reads of activities.
     */
    @Inject("TempActHouse")
    private ViService<TempActHouse> tempActHouseViService;

    @Inject("TempActHouseUserSel")
    private ViService<TempActHouseUserSel> tempActHouseUserSelViService;

    /**
     * Plain Nutz Dao used for most reads and writes, including the multi-table ones.
     */
    @Inject
    private Dao dao;

    /**
     * 手机版用户填报页面
     */
    @At("/mobileForm")
    @Ok("beetl:/platform/tempActivity/houseChoose/mobile/from.html")
    @RequiresAuthentication
    public void mobileForm() {
    }

    /**
     * 填报记录页面
     */
    @At("/fromRecord")
    @Ok("beetl:/platform/tempActivity/houseChoose/mobile/fromRecord.html")
    @RequiresAuthentication
    public void fromRecord() {
    }


    /***********************************pc版数据异动设置 Start***********************************/

    /**
     * 数据异动设置页面
     */
    @At("/actSetUp")
    @Ok("beetl:/platform/tempActivity/houseChoose/pc/houseSetUp.html")
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    public void actSetUp() {

    }

    /**
     * 获取分页数据
     */
    @At("/actSetUp/pageData")
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm) {
        // Takes all activities (an empty Cnd) one page at a time, and fills each one's
        // houseTypeList sorted by area ascending.
        return tempActHouseViService.listPageLinks(pageForm.getPageNumber(),
                pageForm.getPageSize(), Cnd.NEW(), "houseTypeList", Cnd.NEW().asc("area"));
    }

    /**
     * 根据活动id查询活动信息
     */
    @At("/findOneById/?")
    @ViReturn
    @RequiresAuthentication
    public Object findOneById(String id) {
        if (StrUtil.isBlank(id)) {
            return Result.error("id不能为空");
        }
        TempActHouse tempActHouse = dao.fetch(TempActHouse.class, id);
        // Loads the activity's house types sorted by area, the same order pageData and the mobile
        // list use.
        dao.fetchLinks(tempActHouse, "houseTypeList", Cnd.NEW().asc("area"));
        return tempActHouse;
    }

    /**
     * 新增
     */
    @At("/actSetUp/doAdd")
    @ViReturn
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    public Object doAdd(@Param("tempActHouse") TempActHouse tempActHouse) {
        // Inserts the activity row and then each entry of houseTypeList through the link mapping,
        // in a single call.
        dao.insertWith(tempActHouse, "houseTypeList");
        return null;
    }


    /**
     * 编辑保存
     */
    @At("/actSetUp/doEdit")
    @ViReturn
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    public Object doEdit(@Param("tempActHouse") TempActHouse tempActHouse) {
        // Saving types, removing dropped types and updating the activity form one transaction, so
        // a failure partway leaves the old types in place.
        Trans.exec(() -> {
            List<TempActHouseType> houseTypeList = tempActHouse.getHouseTypeList();
            // 未传户型列表时只修改活动，否则保存列表中的户型并删除列表外的户型
            if (houseTypeList != null) {
                for (TempActHouseType houseType : houseTypeList) {
                    // Types added on the client have no actId, so it is set here before saving so
                    // they attach to this activity.
                    houseType.setActId(tempActHouse.getId());
                    dao.insertOrUpdate(houseType);
                }
                // The ids are read after the save loop. Example: the activity had types a, b and c
                // and the request sends a and b, so the clear below removes only c.
                List<String> keptIds = houseTypeList.stream().map(TempActHouseType::getId).collect(Collectors.toList());
                Cnd removedCnd = Cnd.where("actId", "=", tempActHouse.getId());
                // An empty list would produce an invalid "not in ()" clause, so in that case the
                // condition falls back to removing every type of the activity.
                dao.clear(TempActHouseType.class, keptIds.isEmpty() ? removedCnd : removedCnd.and("id", "not in", keptIds));
            }
            dao.update(tempActHouse);
        });
        return null;
    }

    /**
     * 删除
     */
    @At("/actSetUp/doDelete/?")
    @ViReturn
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    public Object doDelete(String id) {
        Trans.exec(() -> {
            dao.clear(TempActHouse.class, Cnd.where("id", "=", id));
            dao.clear(TempActHouseType.class, Cnd.where("actId", "=", id));
            // Selection records are queried before they are cleared, because clearLinks needs each
            // loaded record to find and delete its selected-type rows.
            for (TempActHouseUserSel userSel : dao.query(TempActHouseUserSel.class, Cnd.where("actId", "=", id))) {
                dao.clearLinks(userSel, "selectHouseIdList");
            }
            dao.clear(TempActHouseUserSel.class, Cnd.where("actId", "=", id));
        });
        return null;
    }

    /**
     * 查询已选择的成员
     */
    @At("/queryHasSelUser/?")
    @ViReturn
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    public Object queryHasSelUser(String actId) {
        // Returns every user record of the activity with its selected-type rows loaded. It is not
        // paged.
        return tempActHouseUserSelViService.query(Cnd.where("actId", "=", actId), "selectHouseIdList");
    }

    /**
     * 此活动的用户填报信息导出
     */
    @At("/tableSelectRowId/?")
    @RequiresPermissions("temp.act.house")
    @RequiresAuthentication
    @Ok("void")
    public void tableSelectRowId(String actId, HttpServletResponse response) {
        // A null actId writes nothing to the response.
        if (actId != null) {
            List<ExcelExportEntity> exportEntities = new ArrayList<>();
            exportEntities.add(new NutzExcelExportEntity("姓名", "userName", 20, true));
            exportEntities.add(new NutzExcelExportEntity("工号", "loginName", 20, true));
            exportEntities.add(new NutzExcelExportEntity("所在单位", "unitName", 20, true));
            exportEntities.add(new NutzExcelExportEntity("出生年月", "birthday", 15, true));
            exportEntities.add(new NutzExcelExportEntity("参加工作时间", "joinWorkTime", 15, true));
            exportEntities.add(new NutzExcelExportEntity("进校时间", "schoolTime", 15, true));
            exportEntities.add(new NutzExcelExportEntity("职称职务", "titlePosition", 20, true));
            exportEntities.add(new NutzExcelExportEntity("职称职务评定时间", "titleAsAssessmentTime", 17, true));
            exportEntities.add(new NutzExcelExportEntity("是否双职工", "isDoubleStaff", 10, true));
            exportEntities.add(new NutzExcelExportEntity("是否服从调配", "whetherToAllocate", 12, true));

            List<TempActHouseType> houseTypeList = dao.query(TempActHouseType.class, Cnd.where("actId", "=", actId).asc("area"));
            // A grouped header whose child columns are filled in below, one per house type.
            ExcelExportEntity houseGroup = new ExcelExportEntity("拟认购户型（可选3种）", "houseGroup", 60);
            // 将户型列表转换为子列
            List<ExcelExportEntity> childrenList = houseTypeList.stream()
                    .map(v -> new ExcelExportEntity(v.getArea() + "m²", v.getId(), 10))
                    .collect(Collectors.toList());
            houseGroup.setList(childrenList);
            exportEntities.add(houseGroup);
            // The two yes/no flags are turned into check and cross marks in SQL, so they reach the
            // sheet ready to print.
            Sql sql = Sqls.create("SELECT\n" +
                    "    us.id,\n" +
                    "\tus.userName,\n" +
                    "\tus.loginName,\n" +
                    "\tus.unitName,\n" +
                    "\tus.birthday,\n" +
                    "\tus.joinWorkTime,\n" +
                    "\tus.schoolTime,\n" +
                    "\tus.titlePosition,\n" +
                    "\tus.titleAsAssessmentTime,\n" +
                    "\tIF( us.isDoubleStaff = 1, '√', '×' ) as isDoubleStaff,\n" +
                    "\tIF( us.whetherToAllocate = 1, '√', '×' ) as whetherToAllocate\n" +
                    "FROM\n" +
                    "\ttemp_act_house_user_sel us\n" +
                    "WHERE us.actId = @actId\n");
            // Binds @actId as a parameter rather than pasting it into the SQL text.
            sql.setParam("actId", actId);
            List<NutMap> list = tempActHouseViService.listMap(sql);
            for (NutMap m : list) {
                // The four date columns are replaced with yyyy-MM-dd strings before export.
                m.put("birthday", DateUtil.format(m.getTime("birthday"), "yyyy-MM-dd"));
                m.put("joinWorkTime", DateUtil.format(m.getTime("joinWorkTime"), "yyyy-MM-dd"));
                m.put("schoolTime", DateUtil.format(m.getTime("schoolTime"), "yyyy-MM-dd"));
                m.put("titleAsAssessmentTime", DateUtil.format(m.getTime("titleAsAssessmentTime"), "yyyy-MM-dd"));
                // 获取每一个用户选择的户型信息,并将其存入未选则的户型列添加标识
                Map<String, String> selectMap = new HashMap<>();
                // Runs one query per exported user to get that user's selected types.
                List<TempActHouseUserSelType> selectList = dao.query(TempActHouseUserSelType.class, Cnd.where("userSelId", "=", m.getString("id")));
                for (TempActHouseUserSelType ts : selectList) {
                    selectMap.put(ts.getHouseTypeId(), "√");
                }
                // Every house type of the activity ends up with a mark. Example: with types A, B
                // and C and user choice B, the map becomes {A: ×, B: √, C: ×}.
                List<TempActHouseType> noSelectHouseList = houseTypeList.stream().filter(v -> !selectMap.containsKey(v.getId())).collect(Collectors.toList());
                for (TempActHouseType ns : noSelectHouseList) {
                    selectMap.put(ns.getId(), "×");
                }
                // The grouped column takes a list of maps. The single map fills this user's one
                // row across the child columns.
                m.put("houseGroup", new ArrayList<Map>() {{
                    add(selectMap);
                }});
            }

            // The activity is fetched only for the file name and the sheet title.
            TempActHouse actInfo = dao.fetch(TempActHouse.class, actId);
            try {
                // Response headers are set before the workbook is written to the output stream.
                ViTool.excelResponse(response, actInfo.getActName() + "用户选择.xlsx");
                ExportParams exportParams = new ExportParams();
                exportParams.setTitle(actInfo.getActName());
                exportParams.setType(ExcelType.XSSF);
                Workbook workbook = ExcelExportUtil.exportExcel(exportParams, exportEntities, list);
                workbook.write(response.getOutputStream());
            } catch (Exception e) {
                // Any failure in building or writing the sheet is logged and the status is set to
                // 500.
                log.error(e.getMessage(), e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

    /***********************************pc版数据异动设置 End***********************************/


    /***********************************手机版页面数据异动设置 Start***********************************/

    /**
     * 根据活动id查询活动信息
     */
    @At("/getActInfo/?")
    @ViReturn
    @RequiresAuthentication
    public Object getActInfo(String id) {
        // A blank id gets an error Result. Otherwise the activity is returned without its house
        // types.
        if (StrUtil.isBlank(id)) {
            return Result.error("参数不合法");
        }
        return dao.fetch(TempActHouse.class, id);
    }

    /**
     * 根据活动id查询所选活动的户型列表
     */
    @At("/getHouseTypeList/?")
    @ViReturn
    @RequiresAuthentication
    public Object getHouseTypeList(String actId) {
        // Uses the same area order as findOneById, so admin and mobile lists match.
        return dao.query(TempActHouseType.class, Cnd.where("actId", "=", actId).asc("area"));
    }

    /**
     * 参加户型选择活动
     */
    @At("/mobileForm/doAdd")
    @ViReturn
    @RequiresAuthentication
    public Object mobileFormDoAdd(@Param("tempActHouseUserSel") TempActHouseUserSel tempActHouseUserSel) {
        // Lang.isEmpty rejects a missing object before any field is read.
        if (Lang.isEmpty(tempActHouseUserSel)) {
            return Result.error("参数不合法");
        }
        // The login name comes from the Shiro principal, not the request body, and is written into
        // the record before insert.
        String loginName = (String) ShiroUtil.getPrincipalProperty("loginname");
        String actId = tempActHouseUserSel.getActId();
        // 计数大于0说明用户在此次调查的白名单内
        int count = dao.count(TempActHouseUserWhiteList.class, Cnd.where("loginName", "=", loginName).and("actId", "=", actId));
        if (count == 0) {
            return Result.error().addMsg("您不在此次调查人员范围内，无法参与！");
        }
        // Only one record is allowed per user per activity. Later changes go through
        // mobileFormDoEdit.
        if (dao.count(TempActHouseUserSel.class, Cnd.where("loginName", "=", loginName).and("actId", "=", actId)) > 0) {
            return Result.error().addMsg("您已参与此次调查，请在填报记录中修改！");
        }
        List<TempActHouseUserSelType> selectList = tempActHouseUserSel.getSelectHouseIdList();
        // One sold-out type rejects the whole submission. A null list skips the check, and the
        // record is inserted with no types.
        if (selectList != null && selectList.stream().anyMatch(v -> forRemainingAmount(v.getHouseTypeId()) <= 0)) {
            return Result.error().addMsg("所选户型已无剩余可选数量！");
        }
        tempActHouseUserSel.setLoginName(loginName);
        // Inserts the record and then its selected-type rows through the link mapping.
        dao.insertWith(tempActHouseUserSel, "selectHouseIdList");
        return null;
    }

    /**
     * 用户修改填报信息
     */
    @At("/mobileForm/doEdit")
    @ViReturn
    @RequiresAuthentication
    public Object mobileFormDoEdit(@Param("tempActHouseUserSel") TempActHouseUserSel tempActHouseUserSel) {
        if (Lang.isEmpty(tempActHouseUserSel)) {
            return Result.error("参数不合法");
        }
        String loginName = (String) ShiroUtil.getPrincipalProperty("loginname");
        String id = tempActHouseUserSel.getId();
        // Matching id and session login name together stops a user from editing another user's
        // record.
        if (dao.count(TempActHouseUserSel.class, Cnd.where("id", "=", id).and("loginName", "=", loginName)) == 0) {
            return Result.error().addMsg("只能修改本人的填报记录！");
        }
        // 本人原已选的户型不占用剩余数量
        List<TempActHouseUserSelType> selectList = tempActHouseUserSel.getSelectHouseIdList();
        // The user's own current row for a type is added back. Example: number 3 with 3 rows, one
        // of them this user's, gives 0 + 1 = 1, so keeping it is allowed.
        if (selectList != null && selectList.stream().anyMatch(v -> forRemainingAmount(v.getHouseTypeId())
                + dao.count(TempActHouseUserSelType.class, Cnd.where("userSelId", "=", id).and("houseTypeId", "=", v.getHouseTypeId())) <= 0)) {
            return Result.error().addMsg("所选户型已无剩余可选数量！");
        }
        tempActHouseUserSel.setLoginName(loginName);
        // The record update, the removal of old type rows and the insert of new ones commit
        // together.
        Trans.exec(() -> {
            dao.update(tempActHouseUserSel);
            // 一对多，删除加保存
            dao.clear(TempActHouseUserSelType.class, Cnd.where("userSelId", "=", tempActHouseUserSel.getId()));
            // Inserts the submitted selectHouseIdList as fresh rows in place of the ones cleared
            // above.
            dao.insertLinks(tempActHouseUserSel, "selectHouseIdList");
        });
        return null;
    }

    /**
     * 查询当前登录用户填报的信息
     */
    @At("/getApplyData")
    @ViReturn
    @RequiresAuthentication
    public Object getApplyData(PageForm pageForm, String actId) {
        String loginName = (String) ShiroUtil.getPrincipalProperty("loginname");
        // Pages the session user's records, each with its selected types and its activity loaded.
        return tempActHouseUserSelViService.listPageLinks(pageForm.getPageNumber(), pageForm.getPageSize(), Cnd.where("loginName", "=", loginName), "selectHouseIdList|tempActHouse");
    }

    /**
     * 校验是否在此次调查用户白名单
     */
    @At("/checkInWhiteList/?/?")
    @ViReturn
    @RequiresAuthentication
    public Object checkInWhiteList(String actId, String loginName) {
        // Blank arguments get the same message as a user who is not on the list.
        if (StrUtil.isBlank(actId) || StrUtil.isBlank(loginName)) {
            return Result.error().addMsg("您不在此次调查人员范围内，无法参与！");
        }
        // 计数大于0说明用户在此次调查的白名单内
        int count = dao.count(TempActHouseUserWhiteList.class, Cnd.where("loginName", "=", loginName).and("actId", "=", actId));
        if (count > 0) {
            return Result.success();
        }
        return Result.error().addMsg("您不在此次调查人员范围内，无法参与！");
    }


    /**
     * 户型剩余可选数量
     */
    private int forRemainingAmount(String houseTypeId) {
        // An unknown type id gives 0, so callers treat it as sold out.
        TempActHouseType houseType = dao.fetch(TempActHouseType.class, houseTypeId);
        if (houseType == null) {
            return 0;
        }
        Integer total = houseType.getNumber();
        // Counts selected-type rows from every user for this type. Example: number 10 with 7 rows
        // gives 3 remaining.
        int hasSel = dao.count(TempActHouseUserSelType.class, Cnd.where("houseTypeId", "=", houseTypeId));
        return total - hasSel;
    }

}
