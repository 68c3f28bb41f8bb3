/*
 * Wraps one fastjson JSONObject; setJson returns this same bean, so construction and setting
 * chain.
 */
package cn.com.lorlatra.bean;

import com.alibaba.fastjson.JSONObject;

public class JsonBean {
    private JSONObject json;

    public JSONObject getJson() {
        return json;
    }

    public JsonBean setJson(JSONObject json) {
        this.json = json;
        return this;
    }
}
