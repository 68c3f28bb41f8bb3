/*
 * Reads and writes LocationInfoDbModel rows through a lazily created singleton on BaseDao's
 * config. Each method gets the database from getDaoConfig, runs one xUtils call, and turns a
 * DbException into a report plus a sentinel: false for boolean writes, null for queries, -1 for
 * the counting calls, nothing for void writes. The two save methods also log a debug line when
 * they succeed.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.LocationInfoDbModel;

import java.util.List;


import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

import timber.log.Timber;

public class LocationInfoDao extends BaseDao implements CrudDao<LocationInfoDbModel> {

    private static LocationInfoDao instance;

    private LocationInfoDao() {
    }

    /**
     * The lock is taken on every call; once created, the same instance is returned for the rest of
     * the process.
     */
    public static LocationInfoDao getInstance() {
        synchronized (LocationInfoDao.class) {
            if (instance == null) {
                instance = new LocationInfoDao();
            }
        }
        return instance;
    }

    @Override
    public boolean saveAll(List<LocationInfoDbModel> list) {
        try {
            // The whole list goes to one xUtils save call; true means that call returned without a
            // DbException.
            x.getDb(getDaoConfig()).save(list);
            Timber.d("save locationInfoDbModels 成功");
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public boolean save(LocationInfoDbModel locationInfoDbModel) {
        try {
            x.getDb(getDaoConfig()).save(locationInfoDbModel);
            Timber.d("save locationInfoDbModel 成功");
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void saveOrUpdate(LocationInfoDbModel locationInfoDbModel) {
        try {
            // Replaces the row holding the same id if one exists, otherwise inserts it.
            x.getDb(getDaoConfig()).saveOrUpdate(locationInfoDbModel);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.delete(LocationInfoDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public int updateByWhere(WhereBuilder where, KeyValue keyValue) {
        try {
            // Returns the number of rows changed: a condition matching 3 rows yields 3, none
            // yields 0, failure -1.
            return x.getDb(getDaoConfig()).update(LocationInfoDbModel.class, where, keyValue);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    @Override
    public void saveOrUpdateAll(List<LocationInfoDbModel> list) {
        try {
            x.getDb(getDaoConfig()).saveOrUpdate(list);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public void update(LocationInfoDbModel entity, String... updateColumnNames) {
        try {
            // Only the named columns are written; with none named, xUtils writes every column of
            // the row found by the entity's id.
            x.getDb(getDaoConfig()).update(entity, updateColumnNames);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public List<LocationInfoDbModel> findByWhere(WhereBuilder where) {
        try {

            return x.getDb(getDaoConfig()).selector(LocationInfoDbModel.class).where(where).findAll();

        } catch (DbException e) {
            reportException(app, e);
        }
        // Null here means the query failed and was reported.
        return null;
    }

    @Override
    public List<LocationInfoDbModel> findAll() {
        try {

            return x.getDb(getDaoConfig()).selector(LocationInfoDbModel.class).findAll();

        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public int deleteByWhere(WhereBuilder where) {
        try {
            // Rows matching the condition are removed and their count returned, -1 after a
            // failure.
            return x.getDb(getDaoConfig()).delete(LocationInfoDbModel.class, where);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    @Override
    public boolean delete(LocationInfoDbModel locationInfoDbModel) {
        try {
            x.getDb(getDaoConfig()).delete(locationInfoDbModel);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }
}
