/*
 * Gives each DAO an xUtils DaoConfig for database "ministop_db" at version 1, with write-ahead
 * logging enabled on every open; getDaoConfig() also stores the application instance in app for
 * error reports. When the configured version exceeds the stored one, upgradeTables compares each
 * listed table's columns with its model's declared fields and adds missing String, int, long and
 * boolean fields as TEXT or INTEGER columns. Any exception escaping that pass drops every listed
 * table and, whenever no shop table remains, resets the shop first-save flag and reloads shops.
 */
package cn.com.lorlatra.dao;

import android.database.Cursor;

import cn.com.pgy.bases.BaseHelper;
import cn.com.lorlatra.application.Yoren;
import cn.com.lorlatra.db.dbmodel.ShopDbModel;
import cn.com.lorlatra.helper.SpUtil;
import cn.com.lorlatra.support.ShopHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

import timber.log.Timber;

class BaseDao extends BaseHelper {

    /**
     * Assigned on each getDaoConfig() call, not in a constructor, so it stays null until a
     * subclass first reaches the database.
     */
    public Yoren app;

    /**
     * Only these tables are synced on upgrade. Each name is used both as a class name in
     * cn.com.lorlatra.db.dbmodel and as the SQL table name, so the two must be equal.
     */
    private String[] tableNames = new String[]{
            "AdDbModel",
    };

    /**
     * upgradeTables runs only when this version is raised above the one stored on the device, so a
     * new model field needs a version bump to get its column here.
     */
    private DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("ministop_db")
            .setDbVersion(1)
            // 开启WAL
            .setDbOpenListener(dbManager -> dbManager.getDatabase().enableWriteAheadLogging())
            .setDbUpgradeListener((db, oldVersion, newVersion) -> {
                // Skips the pass on a downgrade, where oldVersion is higher, so columns are added
                // only on a real increase.
                if (newVersion > oldVersion) {
                    upgradeTables(db, tableNames);
                }
            });

    DbManager.DaoConfig getDaoConfig() {
        app = Yoren.Companion.getInstance();
        return daoConfig;
    }

    private static void upgradeTables(DbManager db, String... tableNames) {
        try {
            for (String tableName : tableNames) {
                // A name with no matching model class throws ClassNotFoundException and sends the
                // whole run into the drop-all catch below.
                Class clazz = Class.forName("cn.com.lorlatra.db.dbmodel." + tableName);
                // 将数据库表字段与模型类字段比对
                org.xutils.db.table.TableEntity<?> table = db.getTable(clazz);
                if (table.tableIsExists()) {
                    //表存在
                    List<String> dbFieldNames = new ArrayList<>();

                    // Only column names are read from the cursor; they are available even when the
                    // table holds no rows.
                    Cursor cursor = db.execQuery("select * from " + tableName);
                    int columnsCount = cursor.getColumnCount();
                    for (int i = 0; i < columnsCount; i++) {
                        String name = cursor.getColumnName(i);
                        dbFieldNames.add(name);
                    }
                    cursor.close();

                    Field[] fields = clazz.getDeclaredFields();
                    for (Field field : fields) {
                        String fieldName = field.getName();
                        if ("serialVersionUID".equals(fieldName)) {
                            continue;
                        }

                        // Class.toString gives "class java.lang.String" for classes but the bare
                        // name, such as "int", for primitives, which is why the checks below use
                        // these exact forms.
                        String fieldType = field.getType().toString();

                        // Fields of any other type, such as Integer, double or Date, get no column
                        // here.
                        if (!containsColumn(dbFieldNames, fieldName)) {
                            Timber.d("更新DB: %s %s", fieldName, fieldType);
                            if ("class java.lang.String".equals(fieldType)) {
                                // Example: a new String field remark in AdDbModel runs "alter
                                // table AdDbModel add remark TEXT", and existing rows read NULL in
                                // it.
                                db.execNonQuery("alter table " + tableName + " add " + fieldName + " TEXT ");
                                Timber.d("alterDB: column : %s  %s", fieldName, "增加字段成功");
                            } else if ("int".equals(fieldType) || "long".equals(fieldType) || "boolean".equals(fieldType)) {
                                db.execNonQuery("alter table " + tableName + " add " + fieldName + " INTEGER ");
                                Timber.d("alterDB: column : %s  %s", fieldName, "增加字段成功");
                            }
                        } else {
                            Timber.d("alterDB: %s %s", fieldName, fieldType);
                            // SQLite has no "alter table ... modify": the statement fails and the
                            // column stays as it is (it takes a value of any type), which must not
                            // drop every table in the catch below.
                            try {
                                if ("class java.lang.String".equals(fieldType)) {
                                    db.execNonQuery("alter table " + tableName + " modify " + fieldName + " TEXT ");
                                    Timber.d("alterDB: column : %s  %s", fieldName, "修改字段类型成功");
                                } else if ("int".equals(fieldType) || "long".equals(fieldType) || "boolean".equals(fieldType)) {
                                    db.execNonQuery("alter table " + tableName + " modify " + fieldName + " INTEGER ");
                                    Timber.d("alterDB: column : %s  %s", fieldName, "修改字段类型成功");
                                }
                            } catch (DbException e) {
                                Timber.d("alterDB: column : %s  %s", fieldName, e.getMessage());
                            }
                        }
                    }
                    // The literal "FIRST_SAVE_SHOP" here and in the catch equals
                    // PrefKeys.firstSaveShop; change them together.
                    if ("ShopDbModel".equals(tableName)) {
                        /*
                         *若店铺表结构有变，则重置首次存入标识并重新加载店铺
                         */
                        SpUtil.putBoolean(Yoren.Companion.getInstance(), "FIRST_SAVE_SHOP", false);
                        ShopHelper.loadShopsAsync();
                    }
                }
            }
        } catch (Exception e) {
            // 升级失败时删除所有表
            for (String tableName : tableNames) {
                // Each drop has its own try, so one failing table is reported and the loop still
                // drops the rest.
                try {
                    db.dropTable(Class.forName("cn.com.lorlatra.db.dbmodel." + tableName));
                    // Checked after every drop, so while no shop table exists the reset and reload
                    // repeat once per listed table.
                    if (!db.getTable(ShopDbModel.class).tableIsExists()) {
                        SpUtil.putBoolean(Yoren.Companion.getInstance(), "FIRST_SAVE_SHOP", false);
                        ShopHelper.loadShopsAsync();

                        Timber.d("删除%s表成功", tableName);
                    }
                    Timber.d("删除成功");
                } catch (Exception e1) {
                    reportStaticException(Yoren.Companion.getInstance(), e1);
                }
            }
            reportStaticException(Yoren.Companion.getInstance(), e);
        }
    }

    private static boolean containsColumn(List<String> list, String item) {
        return list.contains(item);
    }
}
