/*
 * Drives a camera barcode scan screen and hands the decoded text to the rest of the app. onCreate
 * sets up the CameraManager singleton, the viewfinder with an optional "color" extra, the back
 * button and the title offset. onResume opens the camera either at once or from surfaceCreated,
 * depending on hasSurface, and prepares the beep. onPause quits the CaptureHandler and closes the
 * camera. When a code is decoded, handleDecode beeps and vibrates, posts non-empty text on RxBus
 * as a TextBean and finishes the activity, while the handler and viewfinder getters expose this
 * state to the decoding side.
 */
package cn.com.lorlatra.ui.activity;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.pgy.bases.BaseActivity;
import cn.com.lorlatra.R;
import cn.com.lorlatra.bean.TextBean;
import cn.com.lorlatra.bus.RxBus;
import cn.com.lorlatra.helper.StatusBarUtil;
import cn.com.lorlatra.helper.ToastUtils2;
import cn.com.lorlatra.qrcode.view.ViewfinderView;
import cn.com.lorlatra.scan.camera.CameraManager;
import cn.com.lorlatra.scan.decode.CaptureHandler;
import cn.com.lorlatra.scan.decode.InactivityTimer;
import cn.com.lorlatra.view.SrsWebView;
import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;

import com.google.zxing.Result;

import java.util.Vector;

import timber.log.Timber;

/**
 * Initial the camera
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Set only between a camera open and the next pause, and null otherwise; getHandler returns
     * null during that time as well.
     */
    private CaptureHandler decodeHandler;
    private ViewfinderView viewfinderView;
    /**
     * True while the preview surface exists. It decides whether onResume can open the camera
     * itself or must wait for surfaceCreated.
     */
    private boolean hasSurface;
    /**
     * Both are reset to null on every resume and passed unchanged to the CaptureHandler
     * constructor.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    /**
     * Created on the first resume that allows a beep, kept across pauses and released in
     * onDestroy.
     */
    private MediaPlayer beepPlayer;
    private boolean playBeep;
    /**
     * Left and right channel volume for MediaPlayer.setVolume, on its 0 to 1 scale.
     */
    private static final float BEEP_VOLUME = 0.10f;
    private boolean vibrate;
    /**
     * Vibration length in milliseconds.
     */
    private static final long VIBRATE_DURATION = 200L;

    private TextView titleText;
    private ImageView backButton;
    private RelativeLayout titleLayout;

    private View titleInclude;

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener beepCompletionListener =
            player -> player.seekTo(0);

    /**
     * Initial the camera, the viewfinder, the back button and the title margin
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_capture);

        // The camera singleton is initialised here, before onResume and onPause call
        // CameraManager.getInstance().
        CameraManager.init(this);

        String color = getIntent().getStringExtra("color");
        viewfinderView = findViewById(R.id.viewfinder_view);
        // Without the extra, the viewfinder keeps its default frame color.
        if (color != null) {
            viewfinderView.setFrameColor(color);
        }
        titleInclude = findViewById(R.id.include_title);
        initBackButton();
        initTitleMargin();

        hasSurface = false;
        inactivityTimer = new InactivityTimer(this);
    }

    private void initTitleMargin() {
        // On API 19 and later, the title bar gets a top margin equal to the status bar height,
        // which places it below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            titleLayout = titleInclude.findViewById(R.id.title_rel);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) titleLayout.getLayoutParams();
            layoutParams.setMargins(0, StatusBarUtil.getStatusBarHeight(this), 0, 0);
            titleLayout.setLayoutParams(layoutParams);
        }
    }

    private void initBackButton() {
        backButton = titleInclude.findViewById(R.id.button_back);
        backButton.setOnClickListener(view -> onBackPressed());
    }

    @Override
    public void initView() {
        // Do nothing
    }

    @Override
    public SrsWebView getWebView() {
        return null;
    }

    @Override
    public void initData() {
        // Do nothing
    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        // The player is null when no resume ever allowed a beep or when its setup failed.
        if (beepPlayer != null) {
            beepPlayer.release();
        }
        super.onDestroy();
        Timber.d("onDestroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        JPushInterface.onPause(this);
        StatService.onPause(this);

        if (decodeHandler != null) {
            // Quitting and clearing the handler makes initCamera build a new one on the next
            // resume. The camera is closed only after decoding has been stopped.
            decodeHandler.quit();
            decodeHandler = null;
        }
        CameraManager.getInstance().closeDriver();
    }

    @Override
    protected void onResume() {
        Timber.d("onResume");
        super.onResume();
        StatService.onResume(this);
        JPushInterface.onResume(this);

        SurfaceView surfaceView = findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still
            // exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceHolder);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        decodeFormats = null;
        characterSet = null;

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off for this resume. An existing player is
        // kept but is not started, because playBeepAndVibrate checks this flag.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        initBeepSound();
        vibrate = true;
    }

    /**
     * Handler scan result
     *
     * @param result  scan result
     * @param barcode a barcode bit map
     */
    public void handleDecode(Result result, Bitmap barcode) {
        inactivityTimer.onActivity();
        playBeepAndVibrate();
        String resultString = result.getText();
        // An empty result only shows a toast. In both cases the activity finishes, so a single
        // scan ends the screen.
        if ("".equals(resultString)) {
            ToastUtils2.showShort(this, "Scan failed!");
        } else {
            // Subscribers to TextBean on the default RxBus receive the scanned text.
            RxBus.getDefault().post(new TextBean().setText(resultString));
        }
        finish();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        try {
            CameraManager.getInstance().openDriver(surfaceHolder);
            // An existing handler is kept, so a later camera open does not create a second one.
            if (decodeHandler == null) {
                decodeHandler = new CaptureHandler(this, decodeFormats, characterSet);
            }
        } catch (Exception e) {
            // A failure to open the camera is reported and does not close the activity.
            reportException(this, e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        // The guard stops a repeated callback from opening the camera twice for the same surface.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared so that the next resume waits for a new surface instead of opening the camera on
        // a destroyed one.
        hasSurface = false;

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {

    }

    public Handler getHandler() {
        return decodeHandler;
    }

    public void resetViewfinder() {
        viewfinderView.clearResultBitmap();
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    private void initBeepSound() {
        if (playBeep && beepPlayer == null) {
            // Play on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                beepPlayer.prepare();
            } catch (Exception e) {
                reportException(this, e);
                // On any setup failure the player is dropped and the scan continues without sound.
                // A later resume tries again, because beepPlayer is null.
                beepPlayer = null;
            }
        }
    }

    private void playBeepAndVibrate() {
        if (playBeep && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }

}
