/*
 * Generates a dynamic code from the request's userId and userToken and sends it back as
 * dynamicCode. On any exception the failure is reported first, and the page still gets a reply
 * with the exception text under error.
 */
package cn.com.lorlatra.tasks;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.helper.CodeGenerator;
import cn.com.lorlatra.jsinterface.Message;

import timber.log.Timber;

public class DynamicCodeTask extends BaseTask {
    public DynamicCodeTask(BaseActivity activity, Message message) {
        super(activity, message);
    }

    @Override
    public void run() {
        try {
            Timber.d("dynamicCode,执行动态码生成/开始");
            // getInteger returns a boxed value that is null when userId is missing, and
            // CodeGenerator receives it unchanged.
            String dynamicCode = CodeGenerator.generateCode(request.getInteger("userId"), request.getString("userToken"));
            callbackJson.put("dynamicCode", dynamicCode);
            respond(callbackJson.toString());
            Timber.d("dynamicCode,执行动态码生成/结束");
        } catch (Exception e) {
            Timber.d("dynamicCode,执行动态码生成/异常");

            reportException(activity, e);
            callbackJson.put("error", e.toString());
            respond(callbackJson.toString());
        }
    }
}
