/*
 * Keeps HotUpdateDbModel rows through a lazily created singleton on BaseDao's config. Rows are
 * written with saveOrUpdate, read back with findFirst and cleared with deleteAll; each of these
 * fetches the database through getDaoConfig and, on DbException, reports the error, with findFirst
 * then returning null and deleteAll false.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.HotUpdateDbModel;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class HotUpdateDao extends BaseDao implements CrudDao<HotUpdateDbModel> {

    private static HotUpdateDao instance;

    private HotUpdateDao() {
    }

    /**
     * Synchronizing on the class makes concurrent first calls share one instance.
     */
    public static HotUpdateDao getInstance() {
        synchronized (HotUpdateDao.class) {
            if (instance == null) {
                instance = new HotUpdateDao();
            }
        }
        return instance;
    }

    @Override
    public void saveOrUpdate(HotUpdateDbModel hotUpdateDbModel) {
        try {
            // Inserts the row, or replaces the one that already has the same id, so repeated saves
            // of one model keep a single row.
            x.getDb(getDaoConfig()).saveOrUpdate(hotUpdateDbModel);
        } catch (DbException e) {
            reportException(app, e);
        }
    }

    @Override
    public void update(HotUpdateDbModel entity, String... updateColumnNames) {

    }

    @Override
    public boolean save(HotUpdateDbModel entity) {
        return false;
    }

    @Override
    public boolean saveAll(List<HotUpdateDbModel> list) {
        return false;
    }

    @Override
    public void saveOrUpdateAll(List<HotUpdateDbModel> list) {

    }

    @Override
    public boolean delete(HotUpdateDbModel entity) {
        return false;
    }

    public HotUpdateDbModel findFirst() {
        try {
            DbManager db = x.getDb(getDaoConfig());

            // No order is set, so with several rows the one returned follows SQLite's scan order;
            // null means an empty table or a reported failure.
            return db.selector(HotUpdateDbModel.class).findFirst();
        } catch (DbException e) {
            reportException(app, e);
        }
        return null;
    }

    @Override
    public List<HotUpdateDbModel> findByWhere(WhereBuilder where) {
        return null;
    }

    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.delete(HotUpdateDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app, e);
        }
        return false;
    }

    @Override
    public List<HotUpdateDbModel> findAll() {
        return null;
    }

    @Override
    public int deleteByWhere(WhereBuilder where) {
        return 0;
    }

    @Override
    public int updateByWhere(WhereBuilder where, KeyValue keyValue) {
        return 0;
    }
}
