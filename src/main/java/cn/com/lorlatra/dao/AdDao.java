/*
 * Stores and queries AdDbModel rows through the xUtils DbManager, as a lazily created singleton on
 * BaseDao's config. Each method fetches the database with getDaoConfig(), makes one xUtils call
 * and, on DbException, reports the error and returns a sentinel rather than throwing: false for
 * boolean writes, null for lists, -1 for counts and an empty string for the latest date. Void
 * writes give no result at all, so callers that need to know whether a write landed should use the
 * boolean or counting variants.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.AdDbModel;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class AdDao extends BaseDao implements CrudDao<AdDbModel> {

    private static AdDao instance;

    private AdDao() {
    }

    /**
     * The class lock is taken on every call, so concurrent first callers still end up sharing one
     * instance.
     */
    public static AdDao getInstance() {
        synchronized (AdDao.class) {
            if (instance == null) {
                instance = new AdDao();
            }
        }
        return instance;
    }

    @Override
    public void saveOrUpdate(AdDbModel entity) {
        try {
            // getDaoConfig() runs before getDb can throw, so app is already set when the catch
            // reports.
            x.getDb(getDaoConfig()).saveOrUpdate(entity);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            // Removes every row but keeps the table, so true does not imply any row existed.
            db.delete(AdDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void update(AdDbModel entity, String... updateColumnNames) {
        try {
            x.getDb(getDaoConfig()).update(entity, updateColumnNames);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean save(AdDbModel adDbModel) {
        try {
            x.getDb(getDaoConfig()).save(adDbModel);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public boolean saveAll(List<AdDbModel> list) {
        try {
            x.getDb(getDaoConfig()).save(list);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public void saveOrUpdateAll(List<AdDbModel> list) {
        try {
            x.getDb(getDaoConfig()).saveOrUpdate(list);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public boolean delete(AdDbModel entity) {
        try {
            x.getDb(getDaoConfig()).delete(entity);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public List<AdDbModel> findAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(AdDbModel.class).findAll();
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public List<AdDbModel> findByWhere(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(AdDbModel.class).where(whereBuilder).findAll();
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public int deleteByWhere(WhereBuilder where) {
        try {
            // Returns how many rows were removed: 0 if none match, -1 after a reported failure.
            return x.getDb(getDaoConfig()).delete(AdDbModel.class, where);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    /**
     * Counts matching rows; the -1 sentinel keeps a failure apart from a real count of 0.
     */
    public long countWhere(WhereBuilder where) {
        try {
            return x.getDb(getDaoConfig()).selector(AdDbModel.class)
                    .where(where)
                    .count();
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    /**
     * @return 更新的行数，数据库异常时返回-1
     */
    @Override
    public int updateByWhere(WhereBuilder where, KeyValue keyValue) {
        try {
            return x.getDb(getDaoConfig()).update(AdDbModel.class, where, keyValue);
        } catch (DbException e) {
            reportException(app, e);
        }
        return -1;
    }

    /**
     * @return 按给定列倒序排列后第一条记录的更新日期，无记录或异常时返回空串
     */
    public String getLatestUpdateDate(String orderColumn) {
        try {
            // With true the order is descending, so findFirst picks the row with the largest
            // orderColumn value: for values 3, 9 and 5 the row holding 9 is returned.
            AdDbModel dbModel = x.getDb(getDaoConfig()).selector(AdDbModel.class)
                    .orderBy(orderColumn, true)
                    .findFirst();
            // An empty table yields the same empty string as a failure, so callers cannot tell the
            // two apart.
            if (dbModel == null) {
                return "";
            }
            return dbModel.getUpdateDate();
        } catch (DbException e) {
            reportException(app, e);
        }
        return "";
    }
}
