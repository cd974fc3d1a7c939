/*
 * Generic entity service over Nutz Dao: paging with links fetched, link-fetching queries and raw
 * SQL rows as maps.
 */
package io.v.nutz.service;

import cn.wizzer.framework.page.Pagination;

import java.util.List;

import org.nutz.dao.Condition;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.util.NutMap;
import org.nutz.service.EntityService;

/**
 * Adds link-aware paging, link-fetching queries and raw SQL on top of the Nutz EntityService for
 * entity type T; MainLauncher registers one instance per entity type.
 */
public class ViService<T> extends EntityService<T> {

    public ViService(Dao dao, Class<T> entityType) {
        super(dao, entityType);
    }

    /**
     * 分页查询，并加载关联对象
     */
    public Pagination listPageLinks(int pageNumber, int pageSize, Condition cnd, String linkName) {
        return listPageLinks(pageNumber, pageSize, cnd, linkName, null);
    }

    /**
     * 分页查询，并按条件加载关联对象
     */
    public Pagination listPageLinks(int pageNumber, int pageSize, Condition cnd, String linkName, Condition linkCnd) {
        // Rows come from the dao's pager, so pageNumber 2 with pageSize 10 returns matches 11 to
        // 20; the total comes from a separate count on the same condition.
        List<T> list = dao().query(getEntityClass(), cnd, dao().createPager(pageNumber, pageSize));
        // Links are fetched one row at a time, adding at least one query per row; an empty page
        // fetches nothing.
        list.forEach(t -> dao().fetchLinks(t, linkName, linkCnd));
        return new Pagination(pageNumber, pageSize, dao().count(getEntityClass(), cnd), list);
    }

    /**
     * 查询全部匹配记录，并加载关联对象
     */
    public List<T> query(Condition cnd, String linkName) {
        // The Pager cast selects the unpaged query overload, so every match is loaded before links
        // are fetched for the whole list.
        return dao().fetchLinks(query(cnd, (Pager) null), linkName);
    }

    /**
     * 执行自定义SQL，每行转为NutMap
     */
    public List<NutMap> listMap(Sql sql) {
        // The callback must be set before execute, because it turns each result row into a map
        // that getList then reads.
        sql.setCallback(Sqls.callback.maps());
        dao().execute(sql);
        return sql.getList(NutMap.class);
    }
}
