/*
 * Maps one row of the xUtils table AdDbModel to a plain object: each private field is bound by its
 * @Column annotation to a column of the same name, and the getters and setters only read and write
 * those fields with no checks or conversions. xUtils reads and writes the fields through these
 * annotations, so changing a column name changes the stored schema. Values that look like lists or
 * dates are kept as single text or long columns, and any parsing of them happens outside this
 * class.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "AdDbModel")
public class AdDbModel {
    /**
     * The primary key is not generated (autoGen = false), so the caller must assign id with setId
     * before saving; every object left unset carries the default 0 and therefore the same key.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private int id;
    /**
     * The start and end bounds are stored twice, as text here and as longs in openBeginDt and
     * openEndDt; nothing in this class derives one form from the other, so a caller that changes
     * one must keep the other in step itself.
     */
    @Column(name = "openBeginDtStr")
    private String openBeginDtStr;
    @Column(name = "openEndDtStr")
    private String openEndDtStr;
    /**
     * This and the following list-like fields each hold their whole value in one text column, so
     * splitting or joining the entries is up to the code that fills them.
     */
    @Column(name = "userAgeGroupArr")
    private String userAgeGroupArr;
    @Column(name = "jobArr")
    private String jobArr;
    @Column(name = "companyRegionList")
    private String companyRegionList;
    @Column(name = "bannerUserList")
    private String bannerUserList;
    @Column(name = "companyRegionAllList")
    private String companyRegionAllList;
    @Column(name = "redirectAppUrl")
    private String redirectAppUrl;
    @Column(name = "redirectInnerUrl")
    private String redirectInnerUrl;
    @Column(name = "pageId")
    private String pageId;
    @Column(name = "companyId")
    private String companyId;
    @Column(name = "title")
    private String title;
    @Column(name = "imagePath")
    private String imagePath;
    /**
     * Flag and type codes such as openFlg, redirectType, bannerType and userFlg are plain ints
     * with no range check; a field never set reads back as 0, which cannot be told apart from an
     * explicit 0.
     */
    @Column(name = "openFlg")
    private int openFlg;
    /**
     * Kept as a long column, so values compare numerically in SQL, unlike the text copies in
     * openBeginDtStr and openEndDtStr, which compare character by character.
     */
    @Column(name = "openBeginDt")
    private long openBeginDt;
    @Column(name = "openEndDt")
    private long openEndDt;
    @Column(name = "redirectType")
    private int redirectType;
    @Column(name = "redirectUrl")
    private String redirectUrl;
    @Column(name = "bannerType")
    private int bannerType;
    @Column(name = "displayType")
    private String displayType;
    @Column(name = "userFlg")
    private int userFlg;
    @Column(name = "userSex")
    private String userSex;
    @Column(name = "userAgeGroup")
    private String userAgeGroup;
    @Column(name = "job")
    private String job;
    /**
     * createDate and updateDate are text here, while PushSettingDbModel keeps columns of the same
     * names as longs; they live in separate tables, so the types do not clash.
     */
    @Column(name = "createDate")
    private String createDate;
    @Column(name = "updateDate")
    private String updateDate;

    public int getId() {
        return id;
    }

    public String getOpenBeginDtStr() {
        return openBeginDtStr;
    }

    public String getOpenEndDtStr() {
        return openEndDtStr;
    }

    public String getUserAgeGroupArr() {
        return userAgeGroupArr;
    }

    public String getJobArr() {
        return jobArr;
    }

    public String getCompanyRegionList() {
        return companyRegionList;
    }

    public String getBannerUserList() {
        return bannerUserList;
    }

    public String getCompanyRegionAllList() {
        return companyRegionAllList;
    }

    public String getRedirectAppUrl() {
        return redirectAppUrl;
    }

    public String getRedirectInnerUrl() {
        return redirectInnerUrl;
    }

    public String getPageId() {
        return pageId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public String getTitle() {
        return title;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getOpenFlg() {
        return openFlg;
    }

    public long getOpenBeginDt() {
        return openBeginDt;
    }

    public long getOpenEndDt() {
        return openEndDt;
    }

    public int getRedirectType() {
        return redirectType;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public int getBannerType() {
        return bannerType;
    }

    public String getDisplayType() {
        return displayType;
    }

    public int getUserFlg() {
        return userFlg;
    }

    public String getUserSex() {
        return userSex;
    }

    public String getUserAgeGroup() {
        return userAgeGroup;
    }

    public String getJob() {
        return job;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setOpenBeginDtStr(String openBeginDtStr) {
        this.openBeginDtStr = openBeginDtStr;
    }

    public void setOpenEndDtStr(String openEndDtStr) {
        this.openEndDtStr = openEndDtStr;
    }

    public void setUserAgeGroupArr(String userAgeGroupArr) {
        this.userAgeGroupArr = userAgeGroupArr;
    }

    public void setJobArr(String jobArr) {
        this.jobArr = jobArr;
    }

    public void setCompanyRegionList(String companyRegionList) {
        this.companyRegionList = companyRegionList;
    }

    public void setBannerUserList(String bannerUserList) {
        this.bannerUserList = bannerUserList;
    }

    public void setCompanyRegionAllList(String companyRegionAllList) {
        this.companyRegionAllList = companyRegionAllList;
    }

    public void setRedirectAppUrl(String redirectAppUrl) {
        this.redirectAppUrl = redirectAppUrl;
    }

    public void setRedirectInnerUrl(String redirectInnerUrl) {
        this.redirectInnerUrl = redirectInnerUrl;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setOpenFlg(int openFlg) {
        this.openFlg = openFlg;
    }

    public void setOpenBeginDt(long openBeginDt) {
        this.openBeginDt = openBeginDt;
    }

    public void setOpenEndDt(long openEndDt) {
        this.openEndDt = openEndDt;
    }

    public void setRedirectType(int redirectType) {
        this.redirectType = redirectType;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setBannerType(int bannerType) {
        this.bannerType = bannerType;
    }

    public void setDisplayType(String displayType) {
        this.displayType = displayType;
    }

    public void setUserFlg(int userFlg) {
        this.userFlg = userFlg;
    }

    public void setUserSex(String userSex) {
        this.userSex = userSex;
    }

    public void setUserAgeGroup(String userAgeGroup) {
        this.userAgeGroup = userAgeGroup;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public String toString() {
        // Builds a one-line dump of every column for logging: text fields appear in single quotes
        // and print null when unset, numeric fields appear bare, for example id=0 for a fresh
        // object.
        return "AdDbModel{" +
                "id=" + id +
                ", openBeginDtStr='" + openBeginDtStr + '\'' +
                ", openEndDtStr='" + openEndDtStr + '\'' +
                ", userAgeGroupArr='" + userAgeGroupArr + '\'' +
                ", jobArr='" + jobArr + '\'' +
                ", companyRegionList='" + companyRegionList + '\'' +
                ", bannerUserList='" + bannerUserList + '\'' +
                ", companyRegionAllList='" + companyRegionAllList + '\'' +
                ", redirectAppUrl='" + redirectAppUrl + '\'' +
                ", redirectInnerUrl='" + redirectInnerUrl + '\'' +
                ", pageId='" + pageId + '\'' +
                ", companyId='" + companyId + '\'' +
                ", title='" + title + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", openFlg=" + openFlg +
                ", openBeginDt=" + openBeginDt +
                ", openEndDt=" + openEndDt +
                ", redirectType=" + redirectType +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", bannerType=" + bannerType +
                ", displayType='" + displayType + '\'' +
                ", userFlg=" + userFlg +
                ", userSex='" + userSex + '\'' +
                ", userAgeGroup='" + userAgeGroup + '\'' +
                ", job='" + job + '\'' +
                ", createDate='" + createDate + '\'' +
                ", updateDate='" + updateDate + '\'' +
                '}';
    }
}
