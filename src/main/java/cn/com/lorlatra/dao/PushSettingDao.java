/*
 * Persists PushSettingDbModel rows behind a lazily created singleton on BaseDao's config. Each
 * method obtains the database through getDaoConfig, performs one xUtils call and swallows
 * DbException after reporting it, so failures surface only as sentinels: false from boolean
 * writes, null from findFirst and the list queries, -1 from the where-based update and delete.
 * findFirst gives callers a single row without building a query.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.PushSettingDbModel;

import java.util.List;

import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PushSettingDao extends BaseDao implements CrudDao<PushSettingDbModel> {

    private static PushSettingDao instance;

    private PushSettingDao() {
    }

    /**
     * Synchronized on the class so concurrent first callers share one instance.
     */
    public static PushSettingDao getInstance() {
        synchronized (PushSettingDao.class) {
            if (instance == null) {
                instance = new PushSettingDao();
            }
        }
        return instance;
    }

    @Override
    public boolean saveAll(List<PushSettingDbModel> list) {
        try {
            // One xUtils save call for the whole list; true when it returned without a
            // DbException.
            x.getDb(getDaoConfig()).save(list);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public boolean save(PushSettingDbModel pushSettingDbModel) {
        try {
            x.getDb(getDaoConfig()).save(pushSettingDbModel);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void saveOrUpdate(PushSettingDbModel pushSettingDbModel) {
        try {
            // Inserts when no row has this id, otherwise overwrites that row.
            x.getDb(getDaoConfig()).saveOrUpdate(pushSettingDbModel);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    public PushSettingDbModel findFirst() {
        try {
            // DbManager.findFirst sets no order, so with several rows the result follows SQLite's
            // scan order; null covers an empty table and a reported failure.
            return x.getDb(getDaoConfig()).findFirst(PushSettingDbModel.class);
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public int updateByWhere(WhereBuilder where, KeyValue keyValue) {
        try {
            // Applies keyValue to all rows matching where and returns the count changed, -1 on
            // failure.
            return x.getDb(getDaoConfig()).update(PushSettingDbModel.class, where, keyValue);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    @Override
    public void saveOrUpdateAll(List<PushSettingDbModel> list) {
        try {
            x.getDb(getDaoConfig()).saveOrUpdate(list);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean deleteAll() {
        try {
            // Deletes all rows but leaves the table in place.
            x.getDb(getDaoConfig()).delete(PushSettingDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void update(PushSettingDbModel entity, String... updateColumnNames) {
        try {
            // Writes only the listed columns, or all columns when none are listed, to the row with
            // the entity's id.
            x.getDb(getDaoConfig()).update(entity, updateColumnNames);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public List<PushSettingDbModel> findByWhere(WhereBuilder where) {
        try {

            return x.getDb(getDaoConfig()).selector(PushSettingDbModel.class).where(where).findAll();

        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public List<PushSettingDbModel> findAll() {
        try {

            return x.getDb(getDaoConfig()).selector(PushSettingDbModel.class).findAll();

        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }


    @Override
    public int deleteByWhere(WhereBuilder where) {
        try {
            // Returns rows removed: a condition matching 4 rows returns 4.
            return x.getDb(getDaoConfig()).delete(PushSettingDbModel.class, where);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    @Override
    public boolean delete(PushSettingDbModel pushSettingDbModel) {
        try {
            x.getDb(getDaoConfig()).delete(pushSettingDbModel);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }
}
