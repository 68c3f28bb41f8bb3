/*
 * Stores and queries NotificationDbModel rows as a lazily created singleton on BaseDao's config.
 * Every method gets the database via getDaoConfig, which also fills app for error reports,
 * performs one xUtils call and catches DbException: boolean methods then return false, list
 * lookups null, the where-based delete and update -1, and void writes return nothing.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.NotificationDbModel;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class NotificationDao extends BaseDao implements CrudDao<NotificationDbModel> {

    private static NotificationDao instance;

    private NotificationDao() {
    }

    /**
     * Locking the class for the null check keeps two early callers from each building an instance.
     */
    public static NotificationDao getInstance() {
        synchronized (NotificationDao.class) {
            if (instance == null) {
                instance = new NotificationDao();
            }
        }
        return instance;
    }

    @Override
    public void saveOrUpdate(NotificationDbModel entity) {
        try {
            // Inserts, or overwrites the row with the same id, in one call.
            x.getDb(getDaoConfig()).saveOrUpdate(entity);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            // Clears every row while the table remains; false only on a database error.
            db.delete(NotificationDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void update(NotificationDbModel entity, String... updateColumnNames) {
        try {
            x.getDb(getDaoConfig()).update(entity, updateColumnNames);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean save(NotificationDbModel notificationDbModel) {
        try {
            x.getDb(getDaoConfig()).save(notificationDbModel);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public boolean saveAll(List<NotificationDbModel> list) {
        try {
            // Writes the list in a single xUtils save call, reporting and returning false if it
            // throws.
            x.getDb(getDaoConfig()).save(list);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void saveOrUpdateAll(List<NotificationDbModel> list) {
        try {
            x.getDb(getDaoConfig()).saveOrUpdate(list);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean delete(NotificationDbModel entity) {
        try {
            x.getDb(getDaoConfig()).delete(entity);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public List<NotificationDbModel> findAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            // Returns all rows without ordering; null after a reported failure.
            return db.selector(NotificationDbModel.class).findAll();
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public List<NotificationDbModel> findByWhere(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            // Filters by the given WhereBuilder; for a condition matched by 2 of 5 rows the list
            // holds those 2.
            return db.selector(NotificationDbModel.class).where(whereBuilder).findAll();
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public int deleteByWhere(WhereBuilder where) {
        try {
            // Returns rows removed, 0 when the condition matches nothing.
            return x.getDb(getDaoConfig()).delete(NotificationDbModel.class, where);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    @Override
    public int updateByWhere(WhereBuilder where, KeyValue keyValue) {
        try {
            // Sets the columns in keyValue on every matching row and returns how many changed, or
            // -1 on failure.
            return x.getDb(getDaoConfig()).update(NotificationDbModel.class, where, keyValue);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }
}
