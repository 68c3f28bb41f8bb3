/*
 * Generic contract for the DAOs: single and batch save, update and delete, plus lookups, deletes
 * and updates filtered by an xUtils WhereBuilder, with failure sentinels left to each
 * implementation.
 */
package cn.com.lorlatra.dao;

import java.util.List;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;

public interface CrudDao<T> {

    boolean save(T t);

    boolean saveAll(List<T> list);

    void saveOrUpdate(T t);

    void saveOrUpdateAll(List<T> list);

    boolean delete(T t);

    void update(T t, String... updateColumnNames);

    boolean deleteAll();

    List<T> findAll();

    List<T> findByWhere(WhereBuilder where);

    int deleteByWhere(WhereBuilder where);

    int updateByWhere(WhereBuilder where, KeyValue keyValue);
}
