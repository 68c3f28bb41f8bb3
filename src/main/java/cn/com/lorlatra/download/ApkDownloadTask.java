/*
 * Downloads an APK from a URL on a background thread into a fixed file while showing a determinate
 * progress dialog, then asks the system to install it. AsyncTask runs onPreExecute on the main
 * thread to open the dialog, doInBackground to stream the bytes and call publishProgress,
 * onProgressUpdate to move the bar, and onPostExecute to dismiss the dialog and hand the file
 * over. The dialog field is shared between these callbacks, and doInBackground reports failure
 * only by returning null. The task is started with execute(url), the URL being the first
 * parameter.
 */
package cn.com.lorlatra.download;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Environment;

import androidx.core.content.FileProvider;

import cn.com.lorlatra.R;
import cn.com.lorlatra.helper.ToastUtils2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.blankj.utilcode.util.AppUtils;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import timber.log.Timber;

public class ApkDownloadTask extends AsyncTask<String, Integer, File> {
    /**
     * Optional; when it is null no dialog is shown, and onProgressUpdate and onPostExecute skip
     * their dialog calls.
     */
    private MaterialDialog.Builder dialogBuilder;
    private MaterialDialog progressDialog;
    /**
     * Used after the download for the failure toast, for the package name and as the FileProvider
     * context; onPostExecute calls getPackageName on it, so a null activity fails there.
     */
    private Activity activity;
    private static final int requestCode = 88;

    public ApkDownloadTask(final Activity _activity, MaterialDialog.Builder _dialogBuilder) {

        dialogBuilder = _dialogBuilder;
        WeakReference<Activity> weakReference = new WeakReference<>(_activity);
        activity = weakReference.get();

    }

    /**
     * Returns the written file, or null when any step throws, including an error status, for which
     * getInputStream throws.
     */
    @Override
    protected File doInBackground(String... params) {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        BufferedSink out = null;
        BufferedSource bufferedSource = null;
        try {
            String apkUrl = params[0];

            URL url = new URL(apkUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();// 连接

            Timber.d("getResponseCode: %s", urlConnection.getResponseCode());
            // Follow a single redirect by hand
            switch (urlConnection.getResponseCode()) {
                // HttpURLConnection follows redirects itself only within one protocol, so these
                // codes reach here mainly on a switch such as http to https.
                case HttpURLConnection.HTTP_MULT_CHOICE:
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:

                    String redirectUrl = urlConnection.getHeaderField("Location");
                    Timber.d("getResponseCode: %s, redirectUrl: %s", urlConnection.getResponseCode(), redirectUrl);

                    // The first connection is closed before the new one opens, and all later reads
                    // use only the new connection.
                    url = new URL(redirectUrl);
                    urlConnection.disconnect();
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.connect();// 连接
                    break;
                default:
                    break;
            }


            in = urlConnection.getInputStream();


            // getContentLength yields -1 when the server sends no length; the loop then still
            // saves the file but never reports progress.
            long contentLength = urlConnection.getContentLength();// 文件大小

            // A fixed name in the external storage root, so each download truncates and overwrites
            // the previous file.
            File apkFile = new File(Environment.getExternalStorageDirectory(), "temp.apk");

            out = Okio.buffer(Okio.sink(apkFile));

            bufferedSource = Okio.buffer(Okio.source(in));

            long total = 0;
            int read;
            long lastProgressTime = System.currentTimeMillis();
            // Copies in chunks of up to 1024 bytes; read returns fewer bytes near the end and -1
            // at end of stream.
            byte[] bytes = new byte[1024];
            while ((read = bufferedSource.read(bytes)) != -1) {
                out.write(bytes, 0, read);

                total += read;
                long now = System.currentTimeMillis();
                // Report progress at most every 50 ms, and only when the length is known
                if (now - lastProgressTime > 50 && contentLength > 0) {
                    // Resets the throttle window so the next update comes at least 50 ms later.
                    lastProgressTime = System.currentTimeMillis();
                    // Example: total 512000 of contentLength 2048000 gives 51200000 / 2048000 =
                    // 25; multiplying in long before dividing gives the floored percent and avoids
                    // int overflow on large files.
                    int progress = (int) (total * 100 / contentLength);
                    publishProgress(progress);
                    Timber.d("progress0: %s,total: %s,contentLength: %s", progress, total, contentLength);
                }


            }

            // Pushes the buffered tail to the file before the path is returned.
            out.flush();


            return apkFile;
        } catch (Exception e) {
            // Any failure, from a malformed URL to a broken stream, becomes null for onPostExecute
            // to report.
            return null;
        } finally {
            try {
                // Closes the output sink first, then the Okio source, the raw stream and finally
                // the connection.
                if (out != null) {
                    out.close();
                }

                if (bufferedSource != null) {
                    bufferedSource.close();
                }

                if (in != null) {
                    in.close();
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    protected void onPreExecute() {
        // progress(false, 100, true) makes a determinate bar with maximum 100, matching the
        // percent values sent by publishProgress; touches outside the dialog do not dismiss it.
        if (dialogBuilder != null) {
            progressDialog = dialogBuilder.progress(false, 100, true)
                    .canceledOnTouchOutside(false)
                    .show();
        }

    }

    @Override
    protected void onPostExecute(File result) {
        // The dialog is closed first on both outcomes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // Handed over through the app's own FileProvider (InstallProvider); a failed download (null) installs nothing
        // and is told to the user.
        if (result == null) {
            ToastUtils2.showShort(activity, R.string.update_download_failed);
        }
        // The authority is the runtime package name plus ".apkInstall.fileProvider" and must match
        // a provider declared under that name, otherwise getUriForFile throws
        // IllegalArgumentException.
        AppUtils.installApp(result == null ? null : FileProvider.getUriForFile(activity, activity.getPackageName() + ".apkInstall.fileProvider", result));


    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            // values[0] is the percent from 0 to 100 computed in doInBackground.
            progressDialog.setProgress(values[0]);
        }

    }
}
