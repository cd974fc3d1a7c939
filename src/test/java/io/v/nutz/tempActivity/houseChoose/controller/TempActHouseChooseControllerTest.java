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

public class TempActHouseChooseControllerTest {

    private static final String ADMIN = "admin:admin123", STAFF1 = "staff1:staff123", STAFF2 = "staff2:staff123";

    private static Dao dao;

    @BeforeClass
    public static void start() {
        NbApp app = new NbApp(MainLauncher.class).setAllowCommandLineProperties(true).setArgs(new String[]{
                "--server.port=18080", "--jdbc.url=jdbc:mariadb://127.0.0.1:3306/house_test?useMysqlMetadata=true"});
        app.execute();
        dao = app.getAppContext().getIoc().get(Dao.class);
        Daos.createTablesInPackage(dao, "io.v.nutz", true);
    }

    private static HttpResponse<byte[]> send(String user, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18080/platform/tempActivity/house" + path));
        if (user != null) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes()));
        }
        if (json != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')));
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Object call(String user, String path, String json, String cell) throws Exception {
        return Mapl.cell(Json.fromJson(NutMap.class, new String(send(user, path, json).body(), StandardCharsets.UTF_8)), cell);
    }

    private static TempActHouse activity(String name, double... areas) {
        TempActHouse act = new TempActHouse().setActName(name).setHouseTypeList(Arrays.stream(areas)
                .mapToObj(a -> new TempActHouseType().setArea(a).setNumber(5)).collect(Collectors.toList()));
        return dao.insertWith(act, "houseTypeList");
    }

    private static TempActHouseUserSel selection(TempActHouse act, String login, TempActHouseType... types) {
        TempActHouseUserSel sel = new TempActHouseUserSel().setActId(act.getId()).setLoginName(login).setUserName(login)
                .setIsDoubleStaff(true).setWhetherToAllocate(false).setSelectHouseIdList(Arrays.stream(types)
                        .map(t -> new TempActHouseUserSelType().setHouseTypeId(t.getId())).collect(Collectors.toList()));
        return dao.insertWith(sel, "selectHouseIdList");
    }

    private static List<Object> areas(Object types) {
        return ((List<?>) types).stream().map(t -> ((NutMap) t).get("area")).collect(Collectors.toList());
    }

    @Test
    public void unsignedOrWrongPasswordIsRefused() throws Exception {
        assertEquals(401, send(null, "/actSetUp/pageData", null).statusCode());
        assertEquals(401, send("admin:wrong", "/actSetUp/pageData", null).statusCode());
    }

    @Test
    public void doAddStoresActivityWithTypes() throws Exception {
        assertEquals(0, call(ADMIN, "/actSetUp/doAdd", "{'tempActHouse':{'actName':'新增活动','houseTypeList':[{'area':90,'number':3},{'area':60,'number':2}]}}", "code"));
        TempActHouse act = dao.fetchLinks(dao.fetch(TempActHouse.class, Cnd.where("actName", "=", "新增活动")), "houseTypeList");
        assertEquals(2, act.getHouseTypeList().size());
    }

    @Test
    public void pageDataListsTypesSortedByArea() throws Exception {
        activity("分页活动", 120, 60);
        assertTrue((Integer) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=1", null, "data.totalCount") >= 1);
        assertEquals(1, ((List<?>) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=1", null, "data.list")).size());
        List<?> list = (List<?>) call(ADMIN, "/actSetUp/pageData?pageNumber=1&pageSize=100", null, "data.list");
        Object types = list.stream().filter(a -> "分页活动".equals(((NutMap) a).get("actName"))).findFirst().get();
        assertEquals(Arrays.asList(60.0, 120.0), areas(((NutMap) types).get("houseTypeList")));
    }

    @Test
    public void findOneByIdGivesTypesSortedOrBlankIdMessage() throws Exception {
        TempActHouse act = activity("查询活动", 100, 50);
        assertEquals(Arrays.asList(50.0, 100.0), areas(call(ADMIN, "/findOneById/" + act.getId(), null, "data.houseTypeList")));
        assertEquals("id不能为空", call(ADMIN, "/findOneById/%C2%A0", null, "msg"));
    }

    @Test
    public void getActInfoGivesActivityOrBlankIdMessage() throws Exception {
        TempActHouse act = activity("信息活动", 70);
        assertEquals("信息活动", call(STAFF1, "/getActInfo/" + act.getId(), null, "data.actName"));
        assertEquals("参数不合法", call(STAFF1, "/getActInfo/%C2%A0", null, "msg"));
    }

    @Test
    public void getHouseTypeListSortedByArea() throws Exception {
        TempActHouse act = activity("户型活动", 110, 80, 95);
        assertEquals(Arrays.asList(80.0, 95.0, 110.0), areas(call(STAFF1, "/getHouseTypeList/" + act.getId(), null, "data")));
    }

    @Test
    public void doEditChangesActivityAddsAndUpdatesTypes() throws Exception {
        TempActHouse act = activity("编辑活动", 100);
        String typeId = act.getHouseTypeList().get(0).getId();
        call(ADMIN, "/actSetUp/doEdit", "{'tempActHouse':{'id':'" + act.getId() + "','actName':'已编辑','houseTypeList':[{'id':'"
                + typeId + "','area':105,'number':1},{'area':40,'number':9}]}}", "code");
        assertEquals("已编辑", dao.fetch(TempActHouse.class, act.getId()).getActName());
        assertEquals(105.0, dao.fetch(TempActHouseType.class, typeId).getArea(), 0);
        assertEquals(2, dao.count(TempActHouseType.class, Cnd.where("actId", "=", act.getId())));
    }

    @Test
    public void doDeleteRemovesActivityAndTypes() throws Exception {
        TempActHouse act = activity("删除活动", 100, 60);
        assertEquals(0, call(ADMIN, "/actSetUp/doDelete/" + act.getId(), null, "code"));
        assertNull(dao.fetch(TempActHouse.class, act.getId()));
        assertEquals(0, dao.count(TempActHouseType.class, Cnd.where("actId", "=", act.getId())));
    }
}
