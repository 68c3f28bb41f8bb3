/*
 * Process-wide crash hook: it records any uncaught throwable with StatService, passing the context
 * stored by setContext (null until then), and then kills its own process.
 */
package cn.com.lorlatra.crash;

import android.content.Context;

import com.baidu.mobstat.StatService;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance;
    private Context context;
    private CrashHandler() {
    }

    public static  synchronized CrashHandler getInstance() {
        if (null == instance) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        System.out.println("程序挂掉了 ");
        StatService.recordException(context, ex);
        // Killing here ends the app at once; no previously installed handler is called.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
