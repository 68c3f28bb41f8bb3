/*
 * Holds one shop record as a row of the SQLite table ShopDbModel through xUtils annotations: each
 * annotated field is a column under the name given in its annotation, read and written through
 * plain getters and setters. The row key is shopId, which the caller must supply because it is not
 * generated. The nested COLUMN class gives two of the column names as strings for code that builds
 * queries, and toString renders all fields for logging.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * The table is named by this string, not by the class, so renaming the class keeps stored rows in
 * the same table.
 */
@Table(name = "ShopDbModel")
public class ShopDbModel {
    /**
     * Primary key with autoGen off: xUtils assigns no value, so shopId must be set before a save,
     * and two objects with the same shopId refer to one row.
     */
    @Column(autoGen = false, isId = true, name = "shopId")
    private String shopId;
    @Column(name = "businessStatus")
    private String businessStatus;// 	string 经营状态
    @Column(name = "address")
    private String address;// 	string 门店地址
    /**
     * Latitude and longitude are stored as text, so callers must parse them before any arithmetic,
     * and a null or non-numeric value can come back.
     */
    @Column(name = "latitude")
    private String latitude;// 	string 纬度
    @Column(name = "longitude")
    private String longitude;// 	string 经度
    /**
     * openDate, endDate and updateDate are primitive longs, unlike the String createDate, so an
     * unset date reads back as 0 rather than null and cannot be told apart from a real 0.
     */
    @Column(name = "openDate")
    private long openDate;//	long 开业日期
    @Column(name = "endDate")
    private long endDate;//	long 禁用日期
    @Column(name = "shopName")
    private String shopName;// 	string 门店名称
    @Column(name = "createDate")
    private String createDate;// 	string 创建时间
    @Column(name = "createUser")
    private String createUser;// 	string 创建者
    @Column(name = "updateDate")
    private long updateDate;// 	long 更新时间
    @Column(name = "updateUser")
    private String updateUser;// 	string 更新者
    /**
     * delFlg, publishFlg and type are primitive ints, so a row never given these values holds 0,
     * which nothing here distinguishes from a real 0.
     */
    @Column(name = "delFlg")
    private int delFlg;// 	int 删除标记
    @Column(name = "tel")
    private String tel;// 	string 门店电话
    @Column(name = "groupBuyingTel")
    private String groupBuyingTel;// 	string 团购电话
    /**
     * updateDateStr is one of the two columns named in COLUMN, so the name string here and the one
     * there must stay equal for queries built from COLUMN to reach this column.
     */
    @Column(name = "updateDateStr")
    private String updateDateStr;//增量更新，更新记录
    @Column(name = "supervisorArea")
    private String supervisorArea;//  	string 督导区域
    @Column(name = "districtCode")
    private String districtCode;//	string 市场行政区域
    @Column(name = "saleDistrict")
    private String saleDistrict;//  	string 营销行政区域
    @Column(name = "provinceDistrict")
    private String provinceDistrict;// 	string 省份行政区域
    @Column(name = "publishFlg")
    private int publishFlg;//  	int 发布标记
    @Column(name = "type")
    private int type;//      	int 门店类型
    @Column(name = "useDateBegin")
    private String useDateBegin;
    @Column(name = "businessTime")
    private String businessTime;// 	string 营业时间
    @Column(name = "companyId")
    private String companyId;// 	string 公司ID
    @Column(name = "shopCd")
    private String shopCd;// 	string 门店代码
    @Column(name = "regionBlockCode")
    private String regionBlockCode;// 	string 地区板块编码
    @Column(name = "createDateStr")
    private String createDateStr;//增量更新，创建记录
    @Column(name = "useDateBeginStr")
    private String useDateBeginStr;//使用 开始时间

    /**
     * xUtils builds the objects it reads from the table by calling this no-argument constructor
     * and then filling fields, so it has to stay if other constructors are added.
     */
    public ShopDbModel() {
    }

    public String getAddress() {
        return address;
    }

    public String getBusinessStatus() {
        return businessStatus;
    }

    public String getBusinessTime() {
        return businessTime;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getCreateDateStr() {
        return createDateStr;
    }

    public String getCreateUser() {
        return createUser;
    }

    public int getDelFlg() {
        return delFlg;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getGroupBuyingTel() {
        return groupBuyingTel;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public long getOpenDate() {
        return openDate;
    }

    public String getProvinceDistrict() {
        return provinceDistrict;
    }

    public int getPublishFlg() {
        return publishFlg;
    }

    public String getRegionBlockCode() {
        return regionBlockCode;
    }

    public String getSaleDistrict() {
        return saleDistrict;
    }

    public String getShopCd() {
        return shopCd;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getSupervisorArea() {
        return supervisorArea;
    }

    public String getTel() {
        return tel;
    }

    public int getType() {
        return type;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public String getUpdateDateStr() {
        return updateDateStr;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public String getUseDateBegin() {
        return useDateBegin;
    }

    public String getUseDateBeginStr() {
        return useDateBeginStr;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBusinessStatus(String businessStatus) {
        this.businessStatus = businessStatus;
    }

    public void setBusinessTime(String businessTime) {
        this.businessTime = businessTime;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setCreateDateStr(String createDateStr) {
        this.createDateStr = createDateStr;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public void setDelFlg(int delFlg) {
        this.delFlg = delFlg;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public void setGroupBuyingTel(String groupBuyingTel) {
        this.groupBuyingTel = groupBuyingTel;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setOpenDate(long openDate) {
        this.openDate = openDate;
    }

    public void setProvinceDistrict(String provinceDistrict) {
        this.provinceDistrict = provinceDistrict;
    }

    public void setPublishFlg(int publishFlg) {
        this.publishFlg = publishFlg;
    }

    public void setRegionBlockCode(String regionBlockCode) {
        this.regionBlockCode = regionBlockCode;
    }

    public void setSaleDistrict(String saleDistrict) {
        this.saleDistrict = saleDistrict;
    }

    public void setShopCd(String shopCd) {
        this.shopCd = shopCd;
    }

    /**
     * Sets the key column; because autoGen is off, this value alone decides which row a later save
     * inserts or overwrites.
     */
    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setSupervisorArea(String supervisorArea) {
        this.supervisorArea = supervisorArea;
    }

    public void setTel(String tel) {
        this.tel = tel;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Takes a long, while VersionDbModel keeps its updateDate as a String, so values copied
     * between the two classes need converting.
     */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateDateStr(String updateDateStr) {
        this.updateDateStr = updateDateStr;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public void setUseDateBegin(String useDateBegin) {
        this.useDateBegin = useDateBegin;
    }

    public void setUseDateBeginStr(String useDateBeginStr) {
        this.useDateBeginStr = useDateBeginStr;
    }


    /**
     * Fields are listed in an order different from their declaration; String values are wrapped in
     * single quotes and numbers are not, and a null String prints as the text null, so shopId S1
     * with no name gives shopId='S1' and later shopName='null'.
     */
    @Override
    public String toString() {
        return "ShopDbModel{" +
                "shopId='" + shopId + '\'' +
                ", useDateBeginStr='" + useDateBeginStr + '\'' +
                ", updateDateStr='" + updateDateStr + '\'' +
                ", createDateStr='" + createDateStr + '\'' +
                ", companyId='" + companyId + '\'' +
                ", regionBlockCode='" + regionBlockCode + '\'' +
                ", shopCd='" + shopCd + '\'' +
                ", shopName='" + shopName + '\'' +
                ", businessStatus='" + businessStatus + '\'' +
                ", useDateBegin='" + useDateBegin + '\'' +
                ", address='" + address + '\'' +
                ", provinceDistrict='" + provinceDistrict + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", openDate=" + openDate +
                ", endDate=" + endDate +
                ", supervisorArea='" + supervisorArea + '\'' +
                ", districtCode='" + districtCode + '\'' +
                ", saleDistrict='" + saleDistrict + '\'' +
                ", publishFlg=" + publishFlg +
                ", type=" + type +
                ", businessTime='" + businessTime + '\'' +
                ", createDate='" + createDate + '\'' +
                ", createUser='" + createUser + '\'' +
                ", updateDate=" + updateDate +
                ", updateUser='" + updateUser + '\'' +
                ", delFlg=" + delFlg +
                ", tel='" + tel + '\'' +
                ", groupBuyingTel='" + groupBuyingTel + '\'' +
                '}';
    }

    /**
     * Column-name constants for code that names columns in queries; only shopId and updateDateStr
     * are covered, so any other column must be named by the literal string from its annotation
     * above.
     */
    public static class COLUMN {
        public static String shopId = "shopId";
        public static String updateDateStr = "updateDateStr";
    }
}
