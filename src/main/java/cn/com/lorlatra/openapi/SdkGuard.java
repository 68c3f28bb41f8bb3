package cn.com.lorlatra.openapi;

import android.os.Build;

/**
 * @类说明：SDK 版本辅助守卫类
 */
public class SdkGuard {


    /**
     * 构建版本不低于指定版本时才会运行
     *
     * @param version The minimum version that should run <code>action</code>
     * @param action  The code to run
     */
    public static boolean runIfSdkAtLeast(int version, SdkAction action) {
        if (action == null) {
            return false;
        }

        // Returns true only when the action ran; a null action or a device API level below version
        // gives false.
        boolean ran = false;
        if (Build.VERSION.SDK_INT >= version) {
            action.run();
            ran = true;
        }
        return ran;
    }

    /**
     * 执行回调
     */
    public interface SdkAction {
        /**
         * You have to override this callback
         */
        void run();
    }
}
