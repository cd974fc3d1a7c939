/*
 * NutzBoot entry: creates the ViService beans, the tables of the io.v.nutz entities, and binds
 * actions from JSON bodies as well as form and query parameters.
 */
package io.v.nutz;

import io.v.nutz.service.ViService;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouse;
import io.v.nutz.tempActivity.houseChoose.model.TempActHouseUserSel;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.adaptor.WhaleAdaptor;
import org.nutz.mvc.annotation.AdaptBy;

@IocBean(create = "init")
@AdaptBy(type = WhaleAdaptor.class)
public class MainLauncher {

    @Inject
    private Dao dao;

    @IocBean(name = "TempActHouse")
    public ViService<TempActHouse> tempActHouseViService() {
        return new ViService<>(dao, TempActHouse.class);
    }

    @IocBean(name = "TempActHouseUserSel")
    public ViService<TempActHouseUserSel> tempActHouseUserSelViService() {
        return new ViService<>(dao, TempActHouseUserSel.class);
    }

    public void init() {
        Daos.createTablesInPackage(dao, "io.v.nutz", false);
    }

    public static void main(String[] args) {
        new NbApp().run();
    }
}
