/*
 * Reads the open-API level that the com.tencent.mm app declares in its manifest metadata, and asks
 * that app's content provider whether offline pay is available for an appid. queryOfflinePay fills
 * a provider URI template, fetches a cursor through an unstable ContentProviderClient on Jelly
 * Bean and later or through the plain ContentResolver below that, and turns the outcome into an
 * integer code in OfflinePayResult. The cursor found inside the SdkAction callback is handed back
 * through a CursorHolder, because the anonymous class cannot assign a local variable.
 */
package cn.com.lorlatra.openapi;

import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;

/**
 * @类说明：”微信开放接口“调用方
 */
public class WechatOpenApi {

    private static final String TAG = "MMDemo.MMOpenApiCaller";
    /**
     * The first %s takes the appid and the second takes 1 or 0 for autoLogin, so appid wx1 with
     * autoLogin true gives ...openOfflinePay?appid=wx1&autoLogin=1.
     */
    private static final String OFFLINE_PAY_URI = "content://com.tencent.mm.sdk.comm.provider/openOfflinePay?appid=%s&autoLogin=%s";

    /**
     * 判断字符串是否为空
     *
     * @param str 被检测的字符串
     * @return true则空串
     */
    public static boolean isBlank(String str) {
        // Only null and the zero-length string count as blank; a string of spaces does not.
        return null == str || str.length() <= 0;
    }

    /**
     * 读取微信开放接口 API 版本
     *
     * @return 返回级别
     */
    public static int getWechatExtApiLevel(Context context) {
        try {
            // Throws NameNotFoundException when com.tencent.mm is not installed, and the catch
            // below turns that into level 0.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    "com.tencent.mm", PackageManager.GET_META_DATA);
            // A positive wechat_ext_api_level is returned as is; a missing key gives the default 0
            // and falls through to the older flag.
            int level = info.metaData.getInt("wechat_ext_api_level", 0);
            if (level > 0) {
                return level;
            }
            String funSupport = info.metaData.getString("wechat_fun_support");
            // With no level, a non-empty wechat_fun_support value maps to level 1 and a missing or
            // empty one to 0.
            return (funSupport == null || funSupport.length() <= 0) ? 0 : 1;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 检测线下支付功能是否可用
     *
     * @param context   The context
     * @param payAppid  微信 appid
     * @param autoLogin 是否自动登录
     */
    public static OfflinePayResult queryOfflinePay(Context context, final String payAppid, boolean autoLogin) {
        // Codes set below: 20 for a null context or blank appid, 16 when no cursor is obtained, 17
        // for a first row with no columns, 18 for an empty cursor, 19 for any exception, otherwise
        // the provider's retCode.
        OfflinePayResult ret = new OfflinePayResult();
        ret.resultCode = 21;
        if (context == null || isBlank(payAppid)) {
            // context is null or appid is blank
            ret.resultCode = 20;
            return ret;
        }

        // The SdkAction cannot assign a local, so its cursor comes out through this holder's
        // field.
        final CursorHolder holder = new CursorHolder();
        try {
            final Uri uri = Uri.parse(String.format(OFFLINE_PAY_URI, payAppid, autoLogin ? "1" : "0"));
            // SdkGuard tests the same level, so the action always runs in this
            // branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                SdkGuard.runIfSdkAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN, new SdkGuard.SdkAction() {

                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void run() {
                        try {
                            // An unstable client lets this process survive the provider's process
                            // dying; if no client is returned, holder.cursor stays null and the
                            // result is 16.
                            ContentProviderClient client = context.getContentResolver().acquireUnstableContentProviderClient(uri);
                            if (client == null) return;
                            holder.cursor = client.query(uri, null, null, null, null);
                            client.release();
                        } catch (RemoteException e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            } else {
                holder.cursor = context.getContentResolver().query(uri, null, null, null, null);
            }
            if (holder.cursor == null) {
                // can`t find cursor
                ret.resultCode = 16;
                return ret;
            }

            if (holder.cursor.moveToFirst()) {
                if (holder.cursor.getColumnCount() == 0) {
                    // cursor has no columns
                    ret.resultCode = 17;
                } else {
                    // The provider's own answer is read from the retCode column of the first row.
                    ret.resultCode = holder.cursor.getInt(holder.cursor.getColumnIndex("retCode"));
                }
            } else {
                // can not move cursor to first row
                ret.resultCode = 18;
            }

            holder.cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure from URI parsing through reading becomes 19, and the cursor is closed
            // here because the close above was skipped.
            ret.resultCode = 19;

            // close cursor when meet exception
            if (null != holder.cursor) {
                try {
                    holder.cursor.close();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return ret;
    }

    /**
     * 查询结果
     */
    public static class OfflinePayResult {
        /**
         * Holds one of the codes set in queryOfflinePay; that method never assigns data.
         */
        public int resultCode;
        public Object data;
    }

    /**
     * 持有查询到的游标，供回调中写入
     */
    private static class CursorHolder {
        public Cursor cursor;
    }

}
