/*
 * Turns any object into a JSON string with fastjson, keeping null-valued fields instead of
 * dropping them.
 */
package cn.com.lorlatra.support;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtils {

    private JsonUtils() {
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue);
    }
}
