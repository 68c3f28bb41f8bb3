/*
 * Holds the parsed device init answer: the inherited code and message sit beside a nested Data
 * with the push setting list and the version record. data and pushSetting start as empty objects,
 * so reads give empty values rather than null until a setter replaces them with something else.
 */
package cn.com.lorlatra.model;

import java.util.ArrayList;
import java.util.List;

import cn.com.lorlatra.db.dbmodel.PushSettingDbModel;
import cn.com.lorlatra.db.dbmodel.VersionDbModel;

/**
 * Answer of the device init request:
 * {"code": 0, "message": "...", "data": {"pushSetting": [PushSettingDbModel...], "version": VersionDbModel}}.
 * A code-0 answer must carry "version".
 */
public class InitDataModel extends BaseResult {
    /**
     * Defaults to an empty Data so getData() is non-null unless setData is given null.
     */
    private Data data = new Data();

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private List<PushSettingDbModel> pushSetting = new ArrayList<>();
        /**
         * Has no default and stays null until setVersion is called.
         */
        private VersionDbModel version;

        public List<PushSettingDbModel> getPushSetting() {
            return pushSetting;
        }

        public void setPushSetting(List<PushSettingDbModel> pushSetting) {
            this.pushSetting = pushSetting;
        }

        public VersionDbModel getVersion() {
            return version;
        }

        public void setVersion(VersionDbModel version) {
            this.version = version;
        }
    }
}
