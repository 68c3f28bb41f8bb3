/*
 * Provides one shared instance that stores, queries, updates and deletes VersionDbModel rows
 * through the xUtils DbManager. Each method gets the manager via x.getDb with the config from
 * getDaoConfig and makes a single library call. It catches DbException by handing app and the
 * exception to reportException. Outcomes are signalled by return value only: false, null or -1
 * after a failure, and silence for the void methods.
 */
package cn.com.lorlatra.dao;

import cn.com.lorlatra.db.dbmodel.VersionDbModel;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;
import org.xutils.x;

public class VersionDao extends BaseDao implements CrudDao<VersionDbModel> {
    private static VersionDao instance;
    private VersionDao() {}

    /**
     * The null check sits inside the class lock, so concurrent first calls still produce one
     * instance.
     */
    public static VersionDao getInstance(){
        synchronized (VersionDao.class){//保证同一时刻只有一个线程可以访问
            if(instance==null){
                instance=new VersionDao();
            }
        }
        return instance;
    }

    @Override
    public boolean saveAll(List<VersionDbModel> entities) {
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
    public boolean save(VersionDbModel entity) {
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
    public void saveOrUpdate(VersionDbModel entity) {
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
            return db.update(VersionDbModel.class,whereBuilder,nameValuePair);
        } catch (DbException e) {
            reportException(app,e);
            return -1;
        }
    }
    @Override
    public void update(VersionDbModel model, String... updateColumnNames) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.update(model,updateColumnNames);
        } catch (DbException e) {
            reportException(app,e);
        }
    }
    @Override
    public void saveOrUpdateAll(List<VersionDbModel> entities) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.saveOrUpdate(entities);
        } catch (DbException e) {
            reportException(app,e);
        }
    }

    @Override
    public List<VersionDbModel> findByWhere(WhereBuilder whereBuilder) {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(VersionDbModel.class).where(whereBuilder).findAll();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }
    @Override
    public List<VersionDbModel> findAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            return db.selector(VersionDbModel.class).findAll();
        } catch (DbException e) {
            reportException(app,e);
            return null;
        }
    }

    @Override
    public boolean delete(VersionDbModel entity) {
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
            return db.delete(VersionDbModel.class,whereBuilder);
        } catch (DbException e) {
            reportException(app,e);
            return -1;
        }
    }
    @Override
    public boolean deleteAll() {
        try {
            DbManager db = x.getDb(getDaoConfig());
            db.delete(VersionDbModel.class);
            return true;
        } catch (DbException e) {
            reportException(app,e);
            return false;
        }
    }
}
