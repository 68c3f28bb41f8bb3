/*
 * Gives one shared access object for ShopDbModel rows and runs each create, read, update and
 * delete through the xUtils DbManager. Every method gets the manager from x.getDb with the config
 * from getDaoConfig and makes a single library call. On DbException it passes app and the
 * exception to reportException instead of throwing. Failures therefore show up only as return
 * values: false for boolean methods, null for queries, -1 for counts, and nothing for void
 * methods.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.ShopDbModel;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class ShopDao extends BaseDao implements CrudDao<ShopDbModel> {
    private static ShopDao instance;
    private ShopDao() {}

    /**
     * The lock is taken on every call, not just the first; the null check inside it means the
     * first caller builds the only instance.
     */
    public static ShopDao getInstance(){
        synchronized (ShopDao.class){//保证同一时刻只有一个线程可以访问
            if(instance==null){
                instance=new ShopDao();
            }
        }
        return instance;
    }

    @Override
    public boolean saveAll(List<ShopDbModel> entities) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.save(entities);
            return true;
        } catch (DbException e) {
            reportException(app,e);
            return false;
        }
    }
    @Override
    public boolean save(ShopDbModel entity) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.save(entity);
            return true;
        } catch (DbException e) {
            reportException(app,e);
            return false;
        }
    }
    @Override
    public void saveOrUpdate(ShopDbModel entity) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.saveOrUpdate(entity);
        } catch (DbException e) {
            reportException(app,e);
        }
    }
    @Override
    public int updateByWhere(WhereBuilder whereBuilder, KeyValue nameValuePair) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.update(ShopDbModel.class,whereBuilder,nameValuePair);
        } catch (DbException e) {
            reportException(app,e);
            return -1;
        }
    }
    @Override
    public void update(ShopDbModel model, String... updateColumnNames) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.update(model,updateColumnNames);
        } catch (DbException e) {
            reportException(app,e);
        }
    }
    @Override
    public void saveOrUpdateAll(List<ShopDbModel> entities) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.saveOrUpdate(entities);
        } catch (DbException e) {
            reportException(app,e);
        }
    }

    @Override
    public List<ShopDbModel> findByWhere(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(ShopDbModel.class).where(whereBuilder).findAll();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }
    @Override
    public List<ShopDbModel> findAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(ShopDbModel.class).findAll();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }

    /**
     * Sorts by the named column and takes the first row: with descending true on a numeric column
     * holding 3, 7 and 5, the row with 7 comes back; with false, the row with 3.
     */
    public ShopDbModel findFirstOrdered(String columnName, boolean descending) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(ShopDbModel.class).orderBy(columnName,descending).findFirst();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }

    public ShopDbModel findFirst(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(ShopDbModel.class).where(whereBuilder).findFirst();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }
    /**
     * Counts rows matching the filter; -1 signals a reported failure rather than a real count.
     */
    public long count(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(ShopDbModel.class).where(whereBuilder).count();
        } catch (DbException e) {
            reportException(app,e);
            return -1;
        }
    }
    @Override
    public boolean delete(ShopDbModel entity) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.delete(entity);
            return true;
        } catch (DbException e) {
            reportException(app,e);
            return false;
        }
    }
    @Override
    public int deleteByWhere(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.delete(ShopDbModel.class,whereBuilder);
        } catch (DbException e) {
            reportException(app,e);
            return -1;
        }
    }
    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.delete(ShopDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app,e);
            return false;
        }
    }
}
