/*
 * Carries a list of notification database models; the setter stores the given list reference as is
 * and returns this bean for chaining.
 */
package cn.com.lorlatra.bean;

import cn.com.lorlatra.db.dbmodel.NotificationDbModel;

import java.util.List;

public class NotificationListBean {
    private List<NotificationDbModel> notifications;

    public List<NotificationDbModel> getNotifications() {
        return notifications;
    }

    public NotificationListBean setNotifications(List<NotificationDbModel> notifications) {
        this.notifications = notifications;
        return this;
    }
}
