/*
 * Maps one row of table PushSettingDbModel through xUtils @Column annotations, with accessors that
 * only copy values; unlike the other models here, its int key is left to the database to assign.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "PushSettingDbModel")
public class PushSettingDbModel {
    /**
     * isId without autoGen = false keeps the xUtils default of a generated key, so the id is
     * produced on insert rather than supplied by the caller.
     */
    @Column(name = "id", isId = true)
    private int id;
    /**
     * updateDateStr is a separate text column beside the long updateDate; neither setter updates
     * the other, so a caller must keep them in step.
     */
    @Column(name = "updateDateStr")
    private String updateDateStr;
    @Column(name = "regionBlockCode")
    private String regionBlockCode;
    /**
     * distance and stayTime are plain ints with no unit or range enforced here; unset they read 0.
     */
    @Column(name = "distance")
    private int distance;
    @Column(name = "stayTime")
    private int stayTime;
    /**
     * createDate and updateDate are longs, so they sort numerically in SQL.
     */
    @Column(name = "createDate")
    private long createDate;
    @Column(name = "updateDate")
    private long updateDate;
    @Column(name = "updateUser")
    private String updateUser;

    public long getCreateDate() {
        return createDate;
    }

    public int getDistance() {
        return distance;
    }

    public int getId() {
        return id;
    }

    public String getRegionBlockCode() {
        return regionBlockCode;
    }

    public int getStayTime() {
        return stayTime;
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

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRegionBlockCode(String regionBlockCode) {
        this.regionBlockCode = regionBlockCode;
    }

    public void setStayTime(int stayTime) {
        this.stayTime = stayTime;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public void setUpdateDateStr(String updateDateStr) {
        this.updateDateStr = updateDateStr;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    @Override
    public String toString() {
        // Dumps every column on one line for logs, printing null for any text field never set.
        return "Parent{" +
                "id=" + id +
                ", updateDateStr='" + updateDateStr + '\'' +
                ", regionBlockCode='" + regionBlockCode + '\'' +
                ", distance=" + distance +
                ", stayTime=" + stayTime +
                ", createDate=" + createDate +
                ", updateDate=" + updateDate +
                ", updateUser=" + updateUser +
                '}';
    }
}
