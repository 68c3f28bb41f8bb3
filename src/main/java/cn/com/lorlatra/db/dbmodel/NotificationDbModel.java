/*
 * Maps one row of table NotificationDbModel through xUtils @Column annotations; every column, the
 * key included, is text, and the accessors only copy values in and out.
 */
package cn.com.lorlatra.db.dbmodel;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "NotificationDbModel")
public class NotificationDbModel {
    /**
     * The key is a caller-chosen String (autoGen = false), so it must be set before saving, and
     * two records given the same id share one key.
     */
    @Column(name = "id", isId = true, autoGen = false)
    private String id;
    @Column(name = "target")
    private String target;
    @Column(name = "point")
    private String point;
    /**
     * timestamp and point are text columns, so ordering by them in SQL is by characters rather
     * than by number: "9" sorts after "10".
     */
    @Column(name = "timestamp")
    private String timestamp;
    @Column(name = "targetId")
    private String targetId;
    @Column(name = "msg")
    private String msg;
    @Column(name = "msgType")
    private String msgType;
    @Column(name = "purchaseId")
    private String purchaseId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getPoint() {
        return point;
    }

    public void setPoint(String point) {
        this.point = point;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    @Override
    public String toString() {
        // Quotes every value, since all fields are Strings; unset ones print as null.
        return "NotificationDbModel{" +
                "id='" + id + '\'' +
                ", target='" + target + '\'' +
                ", point='" + point + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", targetId='" + targetId + '\'' +
                ", msg='" + msg + '\'' +
                ", msgType='" + msgType + '\'' +
                ", purchaseId='" + purchaseId + '\'' +
                '}';
    }
}
