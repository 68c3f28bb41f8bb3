/*
 * Holds version markers in the SQLite table VersionDbModel through xUtils annotations: shop,
 * setting and master versions, Android app version and update details, and update timestamps. Each
 * field maps to the column named in its annotation and is accessed through plain getters and
 * setters, and toString renders all fields for logging.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用于保存版本号
 */
@Table(name = "VersionDbModel")
public class VersionDbModel {

    /**
     * Key of the row, the server's id. autoGen is off, as for shopId in ShopDbModel: with it on,
     * saveOrUpdate of a row with an id only UPDATEs, so the version row was never inserted.
     */
    @Column(isId = true, autoGen = false, name = "id")
    private int id;

    /**
     * Every field but id is a String, so comparing versions means comparing text or parsing it
     * first; nothing here checks the format.
     */
    @Column(name = "shopVersion")
    private String shopVersion;
    @Column(name = "settingVersion")
    private String settingVersion;
    @Column(name = "masterVersion")
    private String masterVersion;
    @Column(name = "appAndroidVersion")
    private String appAndroidVersion;//Android版本
    @Column(name = "appAndroidMinVersion")
    private String appAndroidMinVersion;//最低版本
    /**
     * updateDate and updateDateStr are separate text columns, and this class never derives one
     * from the other.
     */
    @Column(name = "updateDate")
    private String updateDate;//更新时间数值
    @Column(name = "updateDateStr")
    private String updateDateStr;//	string 同步多主数据表使用
    @Column(name = "appAndroidUpdateInfo")
    private String appAndroidUpdateInfo;//string 更新内容
    /**
     * The column name keeps the lower-case url of appAndroidUpdateurl, so queries must use that
     * exact spelling.
     */
    @Column(name = "appAndroidUpdateurl")
    private String appAndroidUpdateurl;//	string 更新APP的路径

    /**
     * xUtils calls this no-argument constructor when reading rows, so it must stay if other
     * constructors are added.
     */
    public VersionDbModel() {
    }

    public String getAppAndroidMinVersion() {
        return appAndroidMinVersion;
    }

    public String getAppAndroidUpdateInfo() {
        return appAndroidUpdateInfo;
    }

    public String getAppAndroidUpdateurl() {
        return appAndroidUpdateurl;
    }

    public String getAppAndroidVersion() {
        return appAndroidVersion;
    }

    public int getId() {
        return id;
    }

    public String getMasterVersion() {
        return masterVersion;
    }

    public String getSettingVersion() {
        return settingVersion;
    }

    public String getShopVersion() {
        return shopVersion;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public String getUpdateDateStr() {
        return updateDateStr;
    }

    public void setAppAndroidMinVersion(String appAndroidMinVersion) {
        this.appAndroidMinVersion = appAndroidMinVersion;
    }

    public void setAppAndroidUpdateInfo(String appAndroidUpdateInfo) {
        this.appAndroidUpdateInfo = appAndroidUpdateInfo;
    }

    public void setAppAndroidUpdateurl(String appAndroidUpdateurl) {
        this.appAndroidUpdateurl = appAndroidUpdateurl;
    }

    public void setAppAndroidVersion(String appAndroidVersion) {
        this.appAndroidVersion = appAndroidVersion;
    }

    /**
     * Sets the key; with autoGen off, this chosen id and not the database picks the row a save
     * writes, and the unset default 0 is itself used as a key.
     */
    public void setId(int id) {
        this.id = id;
    }

    public void setMasterVersion(String masterVersion) {
        this.masterVersion = masterVersion;
    }

    public void setSettingVersion(String settingVersion) {
        this.settingVersion = settingVersion;
    }

    public void setShopVersion(String shopVersion) {
        this.shopVersion = shopVersion;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateDateStr(String updateDateStr) {
        this.updateDateStr = updateDateStr;
    }

    /**
     * Prints id and updateDateStr first, then the versions; String values are single-quoted, so an
     * unset field shows as 'null'.
     */
    @Override
    public String toString() {
        return "VersionDbModel{" +
                "id=" + id +
                ", updateDateStr='" + updateDateStr + '\'' +
                ", shopVersion='" + shopVersion + '\'' +
                ", settingVersion='" + settingVersion + '\'' +
                ", masterVersion='" + masterVersion + '\'' +
                ", appAndroidVersion='" + appAndroidVersion + '\'' +
                ", appAndroidMinVersion='" + appAndroidMinVersion + '\'' +
                ", updateDate='" + updateDate + '\'' +
                ", appAndroidUpdateInfo='" + appAndroidUpdateInfo + '\'' +
                ", appAndroidUpdateurl='" + appAndroidUpdateurl + '\'' +
                '}';
    }
}
