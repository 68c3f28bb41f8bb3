/*
 * Computes the activity's cache size through CacheUtils and responds to the caller with JSON
 * holding it under cacheSize.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.CacheUtils;
import cn.com.lorlatra.jsinterface.Message;

/**
 * @类说明：缓存-大小计算
 */
public class CacheSizeTask extends BaseTask {
    public CacheSizeTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {
        long cacheSize = CacheUtils.getCacheSize(activity);
        callbackJson.put("cacheSize", cacheSize);
        respond(callbackJson.toString());
    }
}
