/*
 * Holds the parsed ad list answer; data and its list start as empty objects, so an answer that
 * lacks them yields an empty list rather than null, as long as no setter is handed null.
 */
package cn.com.lorlatra.model;

import java.util.ArrayList;
import java.util.List;

import cn.com.lorlatra.db.dbmodel.AdDbModel;

/**
 * Answer of the ad list request: {"code": 0, "message": "...", "data": {"list": [AdDbModel...]}}.
 */
public class AdModel extends BaseResult {
    private Data data = new Data();

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private List<AdDbModel> list = new ArrayList<>();

        public List<AdDbModel> getList() {
            return list;
        }

        public void setList(List<AdDbModel> list) {
            this.list = list;
        }
    }
}
