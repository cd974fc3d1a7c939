/*
 * Starts the program on a test port and database, and drives every action over HTTP.
 */
package io.v.nutz.tempActivity.houseChoose.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.v.nutz.MainLauncher;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouse;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseType;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserSel;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserSelType;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserWhiteList;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.boot.NbApp;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.json.Json;
import org.nutz.lang.util.NutMap;
import org.nutz.mapl.Mapl;

/**
 * All tests share one running application and one database, and rows left by other tests in the
 * class stay in place, so assertions filter by unique activity names or ids instead of assuming
 * empty tables.
 */
public class TempActHouseChooseControllerTest {

    /**
     * Each constant is user:password for HTTP Basic auth; admin holds the setup permission and the
     * staff users do not, as the 302 answers below show.
     */
    private static final String ADMIN = "admin:admin123", STAFF1 = "staff1:staff123", STAFF2 = "staff2:staff123";

    /**
     * Message returned when a login is not on the activity's whitelist.
     */
    private static final String NOT_LISTED = "您不在此次调查人员范围内，无法参与！";

    /**
     * Taken from the application's own Ioc, so test setup writes go through the same Dao bean the
     * actions use.
     */
    private static Dao dao;

    @BeforeClass
    public static void start() {
        // Allowing command-line properties lets these args override the port and JDBC url of the
        // regular configuration.
        NbApp app = new NbApp(MainLauncher.class).setAllowCommandLineProperties(true).setArgs(new String[]{
                "--server.port=18080", "--jdbc.url=jdbc:mariadb://127.0.0.1:3306/house_test?useMysqlMetadata=true"});
        app.execute();
        dao = app.getAppContext().getIoc().get(Dao.class);
        // Passing true drops and recreates every table, so each run starts empty;
        // MainLauncher.init passes false and keeps existing tables.
        Daos.createTablesInPackage(dao, "io.v.nutz", true);
    }

    /**
     * Sends a GET, or a JSON POST when json is given, and returns raw bytes so callers can decode
     * either JSON or an xlsx body.
     */
    private static HttpResponse<byte[]> send(String user, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/platform/tempActivity/house" + path));
        if (user != null) {
            // getBytes uses the platform charset, which is enough for the ASCII credentials above.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        }
        if (json != null) {
            // Bodies are written with single quotes to avoid escaping, and every single quote
            // becomes a JSON double quote here, so no value may itself contain one.
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Parses the body as JSON and reads one path with Mapl, such as code, msg or data.list.
     */
    private static Object call(String user, String path, String json, String cell) throws Exception {
        return Mapl.cell(Json.fromJson(NutMap.class, new String(send(user, path, json).body(), StandardCharsets.UTF_8)), cell);
    }

    /**
     * Inserts an activity with one type per area and five units each; insertWith also inserts the
     * types, whose ids are then present on the returned objects in the given order.
     */
    private static TempActHouse activity(String name, double... areas) {
        TempActHouse act = new TempActHouse().setActName(name).setHouseTypeList(Arrays.stream(areas)
                .mapToObj(a -> new TempActHouseType().setArea(a).setNumber(5)).collect(Collectors.toList()));
        return dao.insertWith(act, "houseTypeList");
    }

    /**
     * Inserts a selection with double staff true and allocation false, linking each given type by
     * id; with no types the list is empty.
     */
    private static TempActHouseUserSel selection(TempActHouse act, String login, TempActHouseType... types) {
        TempActHouseUserSel sel = new TempActHouseUserSel().setActId(act.getId()).setLoginName(login).setUserName(login)
                .setIsDoubleStaff(true).setWhetherToAllocate(false).setSelectHouseIdList(Arrays.stream(types)
                        .map(t -> new TempActHouseUserSelType().setHouseTypeId(t.getId())).collect(Collectors.toList()));
        return dao.insertWith(sel, "selectHouseIdList");
    }

    /**
     * Collects each type's area from parsed JSON, where the numbers arrive as doubles, hence 60.0
     * in the expected lists.
     */
    private static List<Object> areas(Object types) {
        return ((List<?>) types).stream().map(t -> ((NutMap) t).get("area")).collect(Collectors.toList());
    }

    @Test
    public void unsignedOrWrongPasswordIsRefused() throws Exception {
        // Missing credentials and a wrong password both get 401 instead of a redirect.
        assertEquals(401, send(null, "/actSetUp/pageData", null).statusCode());
        assertEquals(401, send("admin:wrong", "/actSetUp/pageData", null).statusCode());
    }

    @Test
    public void doAddStoresActivityWithTypes() throws Exception {
        // Code 0 means success, and the nested houseTypeList must be saved as linked rows, which
        // the reload with fetchLinks checks.
        assertEquals(0, call(ADMIN, "/actSetUp/doAdd", "{'tempActHouse':{'actName':'新增活动','houseTypeList':[{'area':90,'number':3},{'area':60,'number':2}]}}", "code"));
        TempActHouse act = dao.fetchLinks(dao.fetch(TempActHouse.class, Cnd.where("actName", "=", "新增活动")), "houseTypeList");
        assertEquals(2, act.getHouseTypeList().size());
    }

    @Test
    public void pageDataListsTypesSortedByArea() throws Exception {
        // Areas are given out of order so that the sorting by area in the response is actually
        // exercised.
        activity("分页活动", 120, 60);
        // totalCount is only checked as at least 1 because other tests' activities remain; a page
        // size of 1 must still return exactly one row.
        assertTrue((Integer) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=1", null, "data.totalCount") >= 1);
        assertEquals(1, ((List<?>) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=1", null, "data.list")).size());
        // A page size of 100 is large enough to find this activity by name among the others.
        List<?> list = (List<?>) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=100", null, "data.list");
        Object types = list.stream().filter(a -> "分页活动".equals(((NutMap) a).get("actName"))).findFirst().get();
        assertEquals(Arrays.asList(60.0, 120.0), areas(((NutMap) types).get("houseTypeList")));
    }

    @Test
    public void findOneByIdGivesTypesSortedOrBlankIdMessage() throws Exception {
        TempActHouse act = activity("查询活动", 100, 50);
        assertEquals(Arrays.asList(50.0, 100.0), areas(call(ADMIN, "/findOneById/" + act.getId(), null, "data.houseTypeList")));
        // A percent-encoded non-breaking space as the id must be treated as blank and answered
        // with the empty-id message.
        assertEquals("id不能为空", call(ADMIN, "/findOneById/%C2%A0", null, "msg"));
    }

    @Test
    public void getActInfoGivesActivityOrBlankIdMessage() throws Exception {
        TempActHouse act = activity("信息活动", 70);
        // Staff, not only admin, may read activity info.
        assertEquals("信息活动", call(STAFF1, "/getActInfo/" + act.getId(), null, "data.actName"));
        // The same blank id gets a different message here than in findOneById.
        assertEquals("参数不合法", call(STAFF1, "/getActInfo/%C2%A0", null, "msg"));
    }

    @Test
    public void getHouseTypeListSortedByArea() throws Exception {
        TempActHouse act = activity("户型活动", 110, 80, 95);
        // Areas inserted as 110, 80 and 95 must come back as 80, 95 and 110.
        assertEquals(Arrays.asList(80.0, 95.0, 110.0), areas(call(STAFF1, "/getHouseTypeList/" + act.getId(), null, "data")));
    }

    @Test
    public void doEditChangesActivityAddsUpdatesAndRemovesTypes() throws Exception {
        TempActHouse act = activity("编辑活动", 100, 70);
        // This is the type with area 100, because insertWith keeps the given order.
        String typeId = act.getHouseTypeList().get(0).getId();
        // Sends the existing type with a new area together with a new type that has no id; the
        // effect is checked after the next call.
        call(ADMIN, "/actSetUp/doEdit", "{'tempActHouse':{'id':'" + act.getId() + "','actName':'已编辑','houseTypeList':[{'id':'"
                + typeId + "','area':105,'number':1},{'area':40,'number':9}]}}", "code");
        // A body without houseTypeList leaves the types untouched, as the count of 2 below shows.
        assertEquals(0, call(ADMIN, "/actSetUp/doEdit", "{'tempActHouse':{'id':'" + act.getId() + "','actName':'已编辑'}}", "code"));
        assertEquals("已编辑", dao.fetch(TempActHouse.class, act.getId()).getActName());
        // The kept type was updated in place: it keeps its id and now has area 105.
        assertEquals(105.0, dao.fetch(TempActHouseType.class, typeId).getArea(), 0);
        // The two types are the updated one and the new one with area 40; the type with area 70,
        // absent from the list, was removed.
        assertEquals(2, dao.count(TempActHouseType.class, Cnd.where("actId", "=", act.getId())));
        // An explicitly empty list, unlike a missing one, removes every type.
        call(ADMIN, "/actSetUp/doEdit", "{'tempActHouse':{'id':'" + act.getId() + "','actName':'已编辑','houseTypeList':[]}}", "code");
        assertEquals(0, dao.count(TempActHouseType.class, Cnd.where("actId", "=", act.getId())));
    }

    @Test
    public void doDeleteRemovesActivityAndTypes() throws Exception {
        TempActHouse act = activity("删除活动", 100, 60);
        // staff1 lacks the delete permission and is redirected with 302.
        assertEquals(302, send(STAFF1, "/actSetUp/doDelete/" + act.getId(), null).statusCode());
        assertEquals(0, call(ADMIN, "/actSetUp/doDelete/" + act.getId(), null, "code"));
        assertNull(dao.fetch(TempActHouse.class, act.getId()));
        // Deleting the activity also removes its types.
        assertEquals(0, dao.count(TempActHouseType.class, Cnd.where("actId", "=", act.getId())));
    }

    @Test
    public void checkInWhiteListAnswersListedOrNot() throws Exception {
        TempActHouse act = activity("名单活动", 80);
        dao.insert(new TempActHouseUserWhiteList().setLoginName("staff1").setActId(act.getId()));
        // The login in the path is checked, not the signed-in user: staff1 asks about itself and
        // gets code 0, then asks about staff2 and gets the not-listed message.
        assertEquals(0, call(STAFF1, "/checkInWhiteList/" + act.getId() + "/staff1", null, "code"));
        assertEquals(NOT_LISTED, call(STAFF1, "/checkInWhiteList/" + act.getId() + "/staff2", null, "msg"));
    }

    @Test
    public void mobileFormDoAddOnceForWhitelistedLoginWithinQuota() throws Exception {
        TempActHouse act = activity("填报活动", 80, 100), other = activity("他人活动", 80);
        dao.insert(new TempActHouseUserWhiteList().setLoginName("staff1").setActId(act.getId()));
        // The body names staff2 and %s takes the activity id; the stored row below carries staff1,
        // so the signed-in login wins over the body's loginName.
        String body = "{'tempActHouseUserSel':{'actId':'%s','loginName':'staff2','birthday':'1980-05-01','isDoubleStaff':true,'selectHouseIdList':[{'houseTypeId':'"
                + act.getHouseTypeList().get(0).getId() + "'},{'houseTypeId':'" + act.getHouseTypeList().get(1).getId() + "'}]}}";
        // staff2 is not yet on this activity's whitelist.
        assertEquals(NOT_LISTED, call(STAFF2, "/mobileForm/doAdd", String.format(body, act.getId()), "msg"));
        // staff1 is listed only on act and not on other, because whitelist entries are per
        // activity.
        assertEquals(NOT_LISTED, call(STAFF1, "/mobileForm/doAdd", String.format(body, other.getId()), "msg"));
        assertEquals(0, call(STAFF1, "/mobileForm/doAdd", String.format(body, act.getId()), "code"));
        // A second submission by the same login on the same activity is refused.
        assertEquals("您已参与此次调查，请在填报记录中修改！", call(STAFF1, "/mobileForm/doAdd", String.format(body, act.getId()), "msg"));
        // The first type's quota drops to 1, which staff1's selection already uses, so staff2 is
        // refused even after being whitelisted.
        dao.update(act.getHouseTypeList().get(0).setNumber(1));
        dao.insert(new TempActHouseUserWhiteList().setLoginName("staff2").setActId(act.getId()));
        assertEquals("所选户型已无剩余可选数量！", call(STAFF2, "/mobileForm/doAdd", String.format(body, act.getId()), "msg"));
        // Across both activities only staff1's row exists, so every refused attempt stored
        // nothing.
        List<TempActHouseUserSel> sels = dao.fetchLinks(dao.query(TempActHouseUserSel.class, Cnd.where("actId", "in", Arrays.asList(act.getId(), other.getId()))), null);
        assertEquals(1, sels.size());
        assertEquals("staff1", sels.get(0).getLoginName());
        // The birthday string from JSON was bound as a date, compared here as the epoch millis of
        // local midnight.
        assertEquals(java.sql.Date.valueOf("1980-05-01").getTime(), sels.get(0).getBirthday().getTime());
        // Both chosen types were stored as linked rows.
        assertEquals(2, sels.get(0).getSelectHouseIdList().size());
    }

    @Test
    public void mobileFormDoEditChangesOwnRecordAndReplacesTypes() throws Exception {
        TempActHouse act = activity("修改活动", 80, 100);
        // staff1's record starts with only the area-80 type.
        TempActHouseUserSel sel = selection(act, "staff1", act.getHouseTypeList().get(0));
        String newType = act.getHouseTypeList().get(1).getId(), body = "{'tempActHouseUserSel':{'id':'" + sel.getId() + "','actId':'"
                + act.getId() + "','loginName':'staff1','userName':'改后','selectHouseIdList':[{'houseTypeId':'" + newType + "'}]}}";
        // staff2 may not edit staff1's record, even though the body names it.
        assertEquals("只能修改本人的填报记录！", call(STAFF2, "/mobileForm/doEdit", body, "msg"));
        call(STAFF1, "/mobileForm/doEdit", body, "code");
        sel = dao.fetchLinks(dao.fetch(TempActHouseUserSel.class, sel.getId()), null);
        assertEquals("改后", sel.getUserName());
        // The type list was replaced, not merged: joining the ids yields only the new type's id.
        assertEquals(newType, sel.getSelectHouseIdList().stream().map(TempActHouseUserSelType::getHouseTypeId).collect(Collectors.joining()));
    }

    @Test
    public void getApplyDataPagesOwnSelectionsWithTypesAndActivity() throws Exception {
        TempActHouse act = activity("记录活动", 80);
        // staff2 owns this selection; the admin row below must not appear in staff2's list.
        selection(act, "staff2", act.getHouseTypeList().get(0));
        selection(act, "admin");
        Object data = call(STAFF2, "/getApplyData?pageNumber=1&pageSize=10", null, "data");
        assertEquals(1, Mapl.cell(data, "totalCount"));
        // Each row carries its activity as tempActHouse and its selected types, so the action
        // loads both links.
        assertEquals("记录活动", Mapl.cell(data, "list[0].tempActHouse.actName"));
        assertEquals(act.getHouseTypeList().get(0).getId(), Mapl.cell(data, "list[0].selectHouseIdList[0].houseTypeId"));
    }

    @Test
    public void queryHasSelUserListsOnlyThatActivity() throws Exception {
        TempActHouse one = activity("甲活动", 80), two = activity("乙活动", 90);
        selection(one, "staff1", one.getHouseTypeList().get(0));
        selection(two, "staff2");
        // Only the selection on activity one is returned, together with its linked types.
        List<?> list = (List<?>) call(ADMIN, "/queryHasSelUser/" + one.getId(), null, "data");
        assertEquals(1, list.size());
        assertEquals(one.getHouseTypeList().get(0).getId(), Mapl.cell(list.get(0), "selectHouseIdList[0].houseTypeId"));
    }

    @Test
    public void tableSelectRowIdExportsFlagsDatesAndTypeColumns() throws Exception {
        TempActHouse act = activity("导出活动", 120, 80);
        // Only staff1 gets a birthday, so the date column is filled for one row and empty for the
        // other.
        dao.update(selection(act, "staff1", act.getHouseTypeList().get(1)).setBirthday(java.sql.Date.valueOf("1980-05-01")));
        selection(act, "staff2", act.getHouseTypeList().get(0), act.getHouseTypeList().get(1));
        HttpResponse<byte[]> response = send(ADMIN, "/tableSelectRowId/" + act.getId(), null);
        // The header carries the URL-encoded file name, which is the activity name followed by a
        // fixed suffix.
        assertTrue(response.headers().firstValue("Content-Disposition").get().contains(URLEncoder.encode("导出活动用户选择.xlsx", StandardCharsets.UTF_8)));
        Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(response.body())).getSheetAt(0);
        // Row 0 is the title and holds the activity name.
        assertEquals("导出活动", sheet.getRow(0).getCell(0).toString());
        // Row 2, columns 10 and 11, label the type columns by ascending area with the m² unit, so
        // 80 comes before 120.
        assertEquals("80.0m² 120.0m²", sheet.getRow(2).getCell(10) + " " + sheet.getRow(2).getCell(11));
        // Rows 3 and 4 hold the two users in either order, so each row is identified by the login
        // in column 1.
        for (Row row : Arrays.asList(sheet.getRow(3), sheet.getRow(4))) {
            // Column 3 is the birthday, and columns 8 to 11 hold √ or × marks.
            String cells = row.getCell(3) + "|" + row.getCell(8) + row.getCell(9) + row.getCell(10) + row.getCell(11);
            // Columns 8 and 9 give √× from double staff true and allocation false; columns 10 and
            // 11 mark chosen types, where staff1 picked only the 80 type and staff2 picked both.
            assertEquals(row.getCell(1).toString().equals("staff1") ? "1980-05-01|√×√×" : "|√×√√", cells);
        }
    }

    @Test
    public void mobileFormPageRenders() throws Exception {
        // The page is only checked to contain the URL its form posts to.
        assertTrue(new String(send(STAFF1, "/mobileForm", null).body(), StandardCharsets.UTF_8).contains("/mobileForm/doAdd"));
    }

    @Test
    public void fromRecordPageRenders() throws Exception {
        assertTrue(new String(send(STAFF1, "/fromRecord", null).body(), StandardCharsets.UTF_8).contains("/getApplyData"));
    }

    @Test
    public void actSetUpPageRendersForPermittedUserOnly() throws Exception {
        assertTrue(new String(send(ADMIN, "/actSetUp", null).body(), StandardCharsets.UTF_8).contains("/actSetUp/doAdd"));
        // Staff are redirected away from the setup page, which needs the permission that admin
        // holds.
        assertEquals(302, send(STAFF1, "/actSetUp", null).statusCode());
    }
}
