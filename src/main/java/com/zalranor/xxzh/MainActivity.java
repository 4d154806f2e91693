/*
 * Shows a live MJPEG stream from a Wi-Fi camera device and controls it over HTTP: it starts and
 * stops recording, takes snapshots, sets the device clock, shows storage space and sends drone
 * joystick input through DroneControl. onResume starts a CheckDeviceOperation poller that probes
 * for the camera every 5 seconds. When the camera newly appears, the poller reads the device
 * model, starts video, syncs the clock and checks recording state; on every round it refreshes
 * storage text and button states. Network work runs on worker threads, and every view change is
 * posted to the main-thread handler through the small helper methods. onPause stops playback and
 * the poller and clears mConnected, so the next resume reconnects from scratch.
 */
package com.zalranor.xxzh;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.jcodec.api.android.SequenceEncoder;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the TextureView and MediaPlayer listener for the H.264 path. onPrepared must tell
 * the stream player apart from the shutter-sound player, because both report to this object.
 */
public class MainActivity extends Activity implements TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
    public static String TAG = "MainActivity";

    /**
     * Static, so the chosen URL outlives a single activity instance; onResume and initVideo
     * reassign it before each connection.
     */
    private static String VIDEO_URL = Constants.VIDEO_URL_720P;
    /**
     * Default written to preferences in onCreate when none is stored, so onResume always reads a
     * non-empty resolution.
     */
    private String cur_video_resolution = "720p";

    /**
     * Stays null until the first stream is opened; connectMJpeg checks it to decide whether the
     * view must be re-initialised first.
     */
    MjpegInputStream source;
    MjpegView mjpegView;
    MediaController mc;

    private MediaPlayer mp;        // stream player
    /**
     * Kept so onPrepared can compare against it and skip starting the stream logic for the shutter
     * sound.
     */
    private MediaPlayer camera_mp; // local shutter sfx player
    private TextureView tv;
    VerticalSeekBar rightVerticalSeekBar;
    SeekBar leftSeekBar, rightSeekBar;
    JoystickView leftJoystickView, rightJoystickView;
    /**
     * Created while the activity is built on the main thread, so every Runnable posted here runs
     * on the UI thread; worker threads rely on this to touch views.
     */
    Handler handler = new Handler();
    LinearLayout panel;
    float mRotation = 0.0f;
    /**
     * Both flags are re-read from preferences on each resume, and getDeviceModel forces both to
     * true when the device cannot capture remotely.
     */
    boolean mLocalSnapshot = false;
    boolean mLocalRecording = false;
    boolean bSupportRemoteCapture = false;
    /**
     * Written by worker threads (onRecord, checkIsRecording) and read by the blink runnable and
     * setupButtons; true keeps the REC label blinking.
     */
    boolean bRecStatus = false;
    /**
     * Flipped on every 500 ms blink tick, so the REC label alternates between visible and
     * invisible.
     */
    boolean bRecFlashOn = false;
    boolean bDroneModeSupported = false;
    boolean bShowDronePanel = false;

    /**
     * When true, onResume points VIDEO_URL at VIDEO_URL_TEST instead of the device stream.
     */
    boolean TEST_MODE = false;

    public static String VIDEO_URL_TEST = "http://download.openbricks.org/sample/H264/big_buck_bunny_1080p_H264_AAC_25fps_7200K.MP4";

    DroneControl droneControl;
    CheckDeviceOperation checkDeviceOperation;
    LocalRecordingAsyncTask localRecordingAsyncTask;

    int localRecNumFrames = 0;
    /**
     * Chooses the encoder after local recording: true keeps a list of frame paths for
     * EncodeDecode, false streams frames into a SequenceEncoder.
     */
    boolean bHWEncoding = false;
    ArrayList<String> arrLocalRecImgPaths;
    SequenceEncoder sequenceEncoder;
    /**
     * 0 means the MjpegView path, 1 means the TextureView/MediaPlayer path, as chosen in initVideo
     * and stopVideoPlayback.
     */
    int mVideoMode = 0;
    /**
     * mShowMenu holds the current menu state toggled by taps; mFirstEntry makes only the first
     * resume play the logo fade before polling starts.
     */
    boolean mShowMenu = true, mFirstEntry = true;
    /**
     * Set by the poller thread each round; onPause clears it so the next poll treats the camera as
     * newly connected.
     */
    boolean mConnected = false;
    /**
     * Set when the recording UI starts; getRecordingElapsed measures from here.
     */
    long m_recording_start_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView, or the framework throws once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_activity);

        mjpegView = (MjpegView) findViewById(R.id.mv);
        mc = new MediaController(this);

        tv = (TextureView) findViewById(R.id.textureView1);
        tv.setSurfaceTextureListener(this);

        // An empty stored value means no resolution has been saved yet.
        if( Utils.getPrefString(this, "resolution").length() == 0 ){
            Utils.setPrefString(this, "resolution", cur_video_resolution);
        }

        panel = (LinearLayout)findViewById(R.id.menu_panel);
        // Returning false leaves the touch unconsumed, so the view's own touch handling still runs
        // after the menu toggles.
        mjpegView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showMenu(!mShowMenu);
                return false;
            }
        });

        // Wiring the drone controls here means listeners exist before any slider can move.
        initDroneControl();
    }

    /**
     * Joysticks pass raw x,y straight to DroneControl, while the three sliders act as trims that
     * are recentred around zero before being passed on.
     */
    private void initDroneControl() {
        droneControl = new DroneControl();

        leftJoystickView = (JoystickView) findViewById(R.id.leftJoystickView);
        rightJoystickView = (JoystickView) findViewById(R.id.rightJoystickView);
        leftSeekBar = (SeekBar) findViewById(R.id.leftSeekBar);
        rightSeekBar = (SeekBar) findViewById(R.id.rightSeekBar);
        rightVerticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);

        leftJoystickView.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {

            @Override
            public void onValueChanged(int x, int y) {
                droneControl.setLeftJoystickValue(x, y);
            }
        }, 100L);

        rightJoystickView.setOnJoystickMoveListener(new JoystickView.OnJoystickMoveListener() {

            @Override
            public void onValueChanged(int x, int y) {
                droneControl.setRightJoystickValue(x, y);
            }
        }, 100L);

        leftSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Maps 0..100 to -64..64 with integer division: progress 75 gives 25*128/100 = 32,
                // progress 0 gives -64, and progress 49 gives -128/100 = -1.
                progressChanged = (progress - 50) * 128 / 100;
                droneControl.setAdj_left_x( progressChanged );
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        rightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Same mapping as the left slider; the result trims the right stick's x axis.
                progressChanged = (progress - 50) * 128 / 100;
                droneControl.setAdj_right_x( progressChanged );
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        rightVerticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progressChanged = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                // Same mapping again; the vertical slider trims the right stick's y axis.
                progressChanged = (progress - 50) * 128 / 100;
                droneControl.setAdj_right_y( progressChanged );
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

    }

    /**
     * Posted to the handler, so the poller thread can call it too (through videoSourceUnreadable).
     * Hiding slides the panel right by its own width and the status views down by twice their
     * height; showing animates all of them back to zero.
     */
    private void showMenu(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mShowMenu = show;
                final View v1 = findViewById(R.id.imageViewSdcard);
                final View v2 = findViewById(R.id.textView_sdcard);
                final View v3 = findViewById(R.id.textViewStatus);

                if( show ) {
                    panel.animate().setDuration(300).translationX(0.0f);
                    v1.animate().setDuration(300).translationY(0.0f);
                    v2.animate().setDuration(300).translationY(0.0f);
                    v3.animate().setDuration(300).translationY(0.0f);
                } else {
                    panel.animate().setDuration(300).translationX(panel.getWidth());
                    v1.animate().setDuration(300).translationY(v1.getHeight()*2);
                    v2.animate().setDuration(300).translationY(v2.getHeight()*2);
                    v3.animate().setDuration(300).translationY(v3.getHeight()*2);
                }

                // While the drone panel is open it sits 80 px to the left when the menu is shown
                // and returns to 0 when the menu hides.
                if( bShowDronePanel )
                    findViewById(R.id.dronePanel).animate().setDuration(300).translationX( show?-80.0f:0.0f );
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the exact text "1" (case ignored) turns a local option on; a missing or other value
        // leaves it off.
        mLocalSnapshot = Utils.getPrefString(this, "local_snapshot").equalsIgnoreCase("1");
        mLocalRecording = Utils.getPrefString(this, "local_rec").equalsIgnoreCase("1");
        cur_video_resolution = Utils.getPrefString(this, "resolution");

        // Any stored value other than "vga" selects the 720p URL.
        if( cur_video_resolution.equalsIgnoreCase( "vga" ) )
            VIDEO_URL = Constants.VIDEO_URL_VGA;
        else
            VIDEO_URL = Constants.VIDEO_URL_720P;

        if ( TEST_MODE )
            VIDEO_URL = VIDEO_URL_TEST;

        // On the first resume, the panel and status views start fully transparent and the logo
        // stays up for 2 s before everything fades in and polling begins.
        if( mFirstEntry ) {
            final View v1 = findViewById(R.id.imageViewSdcard);
            final View v2 = findViewById(R.id.textView_sdcard);
            final View v3 = findViewById(R.id.textViewStatus);
            // Show Logo
            panel.setAlpha(0.0f);
            v1.setAlpha(0.0f);
            v2.setAlpha(0.0f);
            v3.setAlpha(0.0f);

            // The poller is made now, so that a pause during the logo stops it before it starts.
            final CheckDeviceOperation poller = new CheckDeviceOperation();
            checkDeviceOperation = poller;
            handler.postDelayed(new Runnable() {
                public void run() {
                    findViewById(R.id.imageViewLogo).animate().setDuration(1000).alpha(0);
                    panel.animate().setDuration(1000).alpha(100.0f);
                    v1.animate().setDuration(1000).alpha(100.0f);
                    v2.animate().setDuration(1000).alpha(100.0f);
                    v3.animate().setDuration(1000).alpha(100.0f);
                    // Compared by identity, so a later resume that made a newer poller also makes
                    // this delayed start skip, and only one poll loop is started.
                    if (checkDeviceOperation == poller)
                        poller.execute();
                }
            }, 2000);

            // Cleared at once, so a resume during the 2 s delay takes the else branch below.
            mFirstEntry = false;
        } else {
            checkDeviceOperation = new CheckDeviceOperation();
            // Plain execute() uses AsyncTask's serial executor, so this poller begins only after
            // any earlier poller's loop has returned, which can take up to its 5 s sleep.
            checkDeviceOperation.execute();
        }
    }

    /**
     * Called from the poller thread. The argument is not read; mVideoMode is set inside. View
     * visibility changes are posted through showView, so calling from a background thread is fine.
     * The H.264 branch only swaps views and URL; playback there starts from
     * onSurfaceTextureAvailable.
     */
    void initVideo( int video_mode )
    {
        mVideoMode = 0; // MJPEG mode is always used
        if (mVideoMode == 0) {
            Log.v("initVideo", "Initialize MJPEG video");
            showView(R.id.mv, true);
            showView(R.id.textureView1, false);
            // The URL must be switched before connectMJpeg, whose worker thread reads VIDEO_URL.
            VIDEO_URL = Constants.VIDEO_URL_MJPG;
            connectMJpeg();
        } else {
            Log.v("initVideo", "Initialize H264 video");
            showView(R.id.textureView1, true);
            showView(R.id.mv, false);
            VIDEO_URL = Constants.VIDEO_URL_720P;
        }
    }

    /**
     * Re-run every poll round and after each record toggle. Record needs a connection; snapshot
     * and reverse also need recording to be off; playback and settings are blocked while
     * recording.
     */
    void setupButtons()
    {
        enableButton(R.id.button_rec, mConnected);
        enableButton(R.id.button_snapshot, mConnected && !bRecStatus);
        enableButton(R.id.button_playback, !bRecStatus);
        enableButton(R.id.button_reverse, mConnected && !bRecStatus);
        enableButton(R.id.button_settings, !bRecStatus);
        enableButton(R.id.button_drone, true);
    }

    /**
     * Used by the poller on each round that fails to find the camera; it stops the stream, hides
     * the MJPEG view, reports disconnect and brings the menu back.
     */
    public void videoSourceUnreadable()
    {
        stopVideoPlayback();
        showView(R.id.mv, false);
        updateTextViewStatus(R.string.disconnect);
        showMenu(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping playback and the poller here means no frames or polls run while the activity is
        // hidden.
        stopVideoPlayback();
        if( checkDeviceOperation != null ) {
            checkDeviceOperation.stop();
            checkDeviceOperation = null;
        }
        // With this cleared, the next poll sees a fresh connection and repeats model detection and
        // video setup.
        mConnected = false;
    }

    /**
     * Opens the stream on a new thread because readNew does network I/O. Both branches do the same
     * work, except that a reconnect first re-initialises the view with mjpegView.init.
     */
    private void connectMJpeg() {
        if (source == null) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    source = MjpegInputStream.readNew(VIDEO_URL);
                    // A null result means the stream could not be opened, and the status shows
                    // disconnected instead of connected.
                    if (source != null) {
                        mjpegView.setSource(source);
                        mjpegView.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
                        mjpegView.showFps(false);
                        updateTextViewStatus(R.string.connected);
                    } else {
                        updateTextViewStatus(R.string.disconnect);
                    }
                }
            }).start();

        } else {
            mjpegView.init(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    source = MjpegInputStream.readNew(VIDEO_URL);
                    if (source != null) {
                        mjpegView.setSource(source);
                        mjpegView.setDisplayMode(MjpegView.SIZE_FULLSCREEN);
                        mjpegView.showFps(false);
                        updateTextViewStatus(R.string.connected);
                    } else {
                        updateTextViewStatus(R.string.disconnect);
                    }
                }
            }).start();
        }
    }

    /**
     * Only the MJPEG view is stopped; in mode 1 nothing is stopped here.
     */
    private void stopVideoPlayback() {
        if (mVideoMode == 0) {
            mjpegView.stopPlayback();
        }
    }

    /**Media **/
    private void initMediaPlayer() {
        // Without a camera connection no player is built.
        if( !mConnected )
            return;

        if (mp != null) {
            Log.d("initMediaPlayer", "mp.start()");
            // The previous player is released before a new one is made, so two players never hold
            // the surface at once.
            mp.release(); mp = null; System.gc();
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                // The player draws into the TextureView through a Surface wrapped around its
                // SurfaceTexture.
                Surface s = new Surface(tv.getSurfaceTexture());
                try {
                    mp = new MediaPlayer();
                    Log.v("initMediaPLayer", VIDEO_URL);
                    mp.setDataSource(VIDEO_URL);
                    mp.setSurface(s);
                    mp.setOnBufferingUpdateListener(MainActivity.this);
                    mp.setOnCompletionListener(MainActivity.this);
                    mp.setOnPreparedListener(MainActivity.this);
                    mp.setOnVideoSizeChangedListener(MainActivity.this);
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Preparation finishes asynchronously in onPrepared, which starts playback;
                    // returning here skips the disconnect status below.
                    mp.prepareAsync();
                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Reached only after one of the caught exceptions.
                updateTextViewStatus(R.string.disconnect);
            }
        }).start();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d("onSurfaceTexture", "sz:" + width + "/" + height);
        // Surface availability is the trigger for H.264 playback; initMediaPlayer itself returns
        // early when not connected.
        initMediaPlayer();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mp != null) Log.d("onSurfaceTexture", "Destroyed");
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The shutter-sound player is excluded so only the stream player is started and reports
        // connected.
        if (mp != camera_mp) {
            mp.start();
            updateTextViewStatus(R.string.connected);
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        Log.d("onVideoSizeChanged", "sz:" + width + "/" + height);
        // Zero sizes are skipped because the player can report them before the real dimensions are
        // known.
        if (width > 0 && height > 0) setFitToFillAspectRatio(mp, width, height);
    }

    private void setFitToFillAspectRatio(MediaPlayer mp, int videoWidth, int videoHeight) {
        if (null == mp) return;

        // A 640-pixel-wide video narrows the texture view to 0.67 of its width; every other width
        // gets full scale.
        if( videoWidth == 640 )
            tv.setScaleX( 0.67f );
        else
            tv.setScaleX( 1.0f );
    }

    /**
     * Record, snapshot and reverse are disabled at once on the UI thread so they cannot be tapped
     * again while the request runs. The worker then toggles recording based on bRecStatus, and
     * setupButtons re-enables controls to match the new state.
     */
    public void onRecord(View view) {

        findViewById(R.id.button_rec).setEnabled(false);
        findViewById(R.id.button_snapshot).setEnabled(false);
        findViewById(R.id.button_reverse).setEnabled(false);

        new Thread( new Runnable() {
            @Override
            public void run() {
                if( bRecStatus ) {
                    // The local frame grabber is stopped before the device command, so no further
                    // frames are captured even if the stop request fails.
                    if( mLocalRecording && localRecordingAsyncTask != null ) {
                        localRecordingAsyncTask.stop();
                    }
                    String result = Utils.GET(String.format("http://%s/SkyEye/server.command?command=stop_record&type=h264&pipe=0", Constants.DEVICE_IP));
                    String respValue = Utils.parseRespValue(result, "value");
                    // The device reports success as value "0"; any other value, including a failed
                    // request, shows an error and leaves the recording UI as it was.
                    if( respValue.equalsIgnoreCase("0") ) {
                        updateTextViewStatus(R.string.connected);
                        flashRecStatus(false);
                        changeButtonDrawable(R.id.button_rec, R.drawable.record_button);
                    }
                    else
                        updateTextViewStatus(R.string.error);
                }
                else {
                    String result = Utils.GET(String.format("http://%s/SkyEye/server.command?command=start_record_pipe&type=h264&pipe=0", Constants.DEVICE_IP));
                    String respValue = Utils.parseRespValue(result, "value");
                    if( respValue.equalsIgnoreCase("0") ) {
                        showToast(R.string.start_recording);
                        setupRecordingUI();

                        // Local recording starts only after the device has accepted
                        // start_record_pipe.
                        if( mLocalRecording ) {
                            localRecordingAsyncTask = new LocalRecordingAsyncTask();
                            // On API 11 and later, execute() would queue behind the looping poller
                            // on the serial executor and never start; the thread pool runs it
                            // alongside.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                                localRecordingAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                localRecordingAsyncTask.execute();
                        }

                    } else {
                        updateTextViewStatus(R.string.error);
                    }
                }
                setupButtons();
            }
        }).start();
    }

    /**
     * Syncs with the device after a new connection. Value "1" means it is already recording, and
     * the elapsed timer then restarts from the moment of this check.
     */
    void checkIsRecording() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                String result = Utils.GET(String.format("http://%s/SkyEye/server.command?command=is_recording", Constants.DEVICE_IP));
                bRecStatus = Utils.parseRespValue(result, "value").equalsIgnoreCase("1");
                enableButton(R.id.button_snapshot, !bRecStatus);
                enableButton(R.id.button_reverse, !bRecStatus);

                if (bRecStatus)
                    setupRecordingUI();
            }
        }).start();
    }

    /**
     * Splits elapsed milliseconds into h:m:s by removing the whole hours and minutes already
     * counted; 3,725,000 ms gives 1 h, 62-60 = 2 min, 3725-3720 = 5 s, shown as "01:02:05".
     */
    String getRecordingElapsed(){
        long curtime = System.currentTimeMillis();
        long millis = curtime - m_recording_start_time;
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
    }

    /**
     * Can run on worker threads: flashRecStatus only posts, and the start time is taken before the
     * first elapsed text is built, so it reads "00:00:00".
     */
    void setupRecordingUI() {
        flashRecStatus(true);
        m_recording_start_time = System.currentTimeMillis();
        updateTextViewStatus(getRecordingElapsed());
        changeButtonDrawable(R.id.button_rec, R.drawable.stop_button);
    }

    public void flashRecStatus( boolean flash ) {
        bRecStatus = flash;
        // Removing pending callbacks first keeps repeated calls from stacking several blink loops
        // on the handler.
        handler.removeCallbacks(flashRecStatusRunnable);
        handler.postDelayed( flashRecStatusRunnable, 500 );
    }

    /**
     * Reschedules itself every 500 ms while bRecStatus is true, toggling the REC label and
     * refreshing the elapsed time; once bRecStatus is false, the next tick hides the label and
     * stops.
     */
    Runnable flashRecStatusRunnable = new Runnable() {
        public void run() {
            View v = findViewById(R.id.textViewRec);
            if( bRecStatus ) {
                v.setVisibility(bRecFlashOn ? View.VISIBLE : View.INVISIBLE);
                bRecFlashOn = !bRecFlashOn;
                handler.postDelayed(this, 500);
                updateTextViewStatus(getRecordingElapsed());
            }
            else {
                v.setVisibility(View.INVISIBLE);
            }
        }
    };

    public void onSnapShot(View view) {
        findViewById(R.id.button_rec).setEnabled(false);
        findViewById(R.id.button_snapshot).setEnabled(false);
        snapshotSFX();

        // The local copy is saved 300 ms later on the UI thread, while the device snapshot request
        // runs in parallel on a worker thread.
        if( mLocalSnapshot ) {
            handler.postDelayed( new Runnable() {
                public void run() {
                    if( mVideoMode == 0 ) {
                        String local_folder = Utils.getLocalSaveFolder();
                        if( local_folder != null ) {
                            String filepath = local_folder + "snapshot_" + Utils.getDayTimeString() + ".jpg";
                            // In MJPEG mode the frame currently held by the view is written as a
                            // JPEG named with the current day-time string.
                            Utils.saveBitmap(mjpegView.currentBitmap, filepath);
                        }
                    }
                    else {
                        getBitmap(tv);
                    }
                }
            },300);
        }

        new Thread( new Runnable() {
            @Override
            public void run() {
                String result = Utils.GET(String.format("http://%s/SkyEye/server.command?command=snapshot&pipe=0", Constants.DEVICE_IP));
                String respValue = Utils.parseRespValue(result, "value");
                // Value "0" from the device means the snapshot succeeded; either way, record and
                // snapshot are re-enabled afterwards.
                if( respValue.equalsIgnoreCase("0") )
                    showToast(R.string.snapshot_done);
                else
                    updateTextViewStatus(R.string.error);

                enableButton(R.id.button_rec, true);
                enableButton(R.id.button_snapshot, true);
            }
        }).start();
    }

    /**
     * TextureView.getBitmap has to run on the UI thread, so the frame is grabbed here and only the
     * PNG compression and file write go to a worker thread. PNG is lossless, so the quality value
     * 90 has no effect.
     */
    public void getBitmap(TextureView textureView) {
        String local_folder = Utils.getLocalSaveFolder();
        if( local_folder != null ) {
    	    final String path = local_folder + "snapshot_" + Utils.getDayTimeString() + ".png";
    	    Log.v("getBitmap", path);
    	    final Bitmap bm = textureView.getBitmap();
    	    if(bm == null)
    	    	Log.e(TAG, "bitmap is null");
    	    new Thread(new Runnable() {
    	        @Override
    	        public void run() {
        	    	File imageFile = new File(path);
        	    	OutputStream fout = null;
        	    	try {
        	    		fout = new FileOutputStream( imageFile );
        	    		bm.compress(Bitmap.CompressFormat.PNG, 90, fout);
        	    		fout.flush();
        	    		fout.close();
        	    	} 
        	    	catch (FileNotFoundException e) 
        	    	{
        	    		Log.e(TAG, "FileNotFoundException");
        	    		e.printStackTrace();
        	    	} 
        	    	catch (IOException e) 
        	    	{
        	    		Log.e(TAG, "IOException");
        	    		e.printStackTrace();
        	    	}
                }
    	    }).start();

        }
    }

    /**
     * The white flash overlay is shown for 200 ms, and a new shutter-sound player is created and
     * started on each call, replacing camera_mp.
     */
    public void snapshotSFX() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.imageViewSnapshot).setVisibility(View.VISIBLE);
            }
        });

        try {
            camera_mp = MediaPlayer.create(this, R.raw.camera2);
            camera_mp.start();
        } catch( IllegalStateException ise ) {
            ise.printStackTrace();
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.imageViewSnapshot).setVisibility(View.INVISIBLE);
            }
        },200);
    }

    /**
     * Toggles the drone panel and its buttons and starts or stops DroneControl's command sending
     * to match. When opened, the menu is then hidden; because bShowDronePanel is already true,
     * that posted showMenu(false) moves the panel back to an offset of 0.
     */
    public void onDrone( View view ) {
        bShowDronePanel = !bShowDronePanel;
        showView(R.id.dronePanel, bShowDronePanel);
        showView(R.id.droneButtons, bShowDronePanel);
        if( bShowDronePanel ) {
            droneControl.startSendCommand();
            findViewById(R.id.dronePanel).animate().setDuration(300).translationX( mShowMenu?-80.0f:0.0f );
            showMenu(false);
        }
        else {
            droneControl.stopSendCommand();
        }

    }

    /**
     * Each drone button hands DroneControl its own fixed flag code.
     */
    public void onDroneButtonA( View view ) {
        droneControl.setFlag( 1 );
    }
    public void onDroneButtonB( View view ) {
        droneControl.setFlag( 2 );
    }
    public void onDroneButtonC( View view ) {
        droneControl.setFlag( 3 );
    }
    public void onDroneButtonD( View view ) {
        droneControl.setFlag( 5 );
    }
    public void onDroneButtonE( View view ) {
        droneControl.setFlag( 6 );
    }
    public void onDroneButtonF( View view ) {
        droneControl.setFlag( 7 );
    }

    /**
     * Each plus/minus handler moves its slider by 2 and clamps to 0..100; setProgress then fires
     * the slider listener, which recomputes the trim. For example, 51 raised to 53 gives a trim of
     * 3*128/100 = 3, and 99 raised gives 100, not 101.
     */
    public void onLeftMinus( View view ) {
        int progress = leftSeekBar.getProgress();
        progress -= 2;
        if( progress < 0 ) progress = 0;
        leftSeekBar.setProgress( progress );
    }

    public void onLeftPlus( View view ) {
        int progress = leftSeekBar.getProgress();
        progress += 2;
        if( progress > 100 ) progress = 100;
        leftSeekBar.setProgress( progress );
    }

    public void onRightMinus( View view ) {
        int progress = rightSeekBar.getProgress();
        progress -= 2;
        if( progress < 0 ) progress = 0;
        rightSeekBar.setProgress( progress );
    }

    public void onRightPlus( View view ) {
        int progress = rightSeekBar.getProgress();
        progress += 2;
        if( progress > 100 ) progress = 100;
        rightSeekBar.setProgress( progress );
    }

    public void onRightYMinus( View view ) {
        int progress = rightVerticalSeekBar.getProgress();
        progress -= 2;
        if( progress < 0 ) progress = 0;
        rightVerticalSeekBar.setProgress( progress );
    }

    public void onRightYPlus( View view ) {
        int progress = rightVerticalSeekBar.getProgress();
        progress += 2;
        if( progress > 100 ) progress = 100;
        rightVerticalSeekBar.setProgress( progress );
    }

    /**
     * A check_storage value of "0" means no card. Otherwise the capacity JSON is fetched, and an
     * "available" of 0 also shows no card; a JSON error leaves the text unchanged.
     */
    void checkSDCard() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                String result = Utils.GET(String.format("http://%s/SkyEye/server.command?command=check_storage", Constants.DEVICE_IP));
                String respValue = Utils.parseRespValue(result, "value");
                if( respValue.equalsIgnoreCase("0") ) {
                    updateTextViewSDCard(getResources().getString(R.string.no_sdcard));
                }
                else {
                    result = Utils.GET(String.format("http://%s/SkyEye/GetStorageCapacity.ncgi", Constants.DEVICE_IP));
                    Log.v("checkSDCard", "storage:" + result);
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Parsed as int and then widened to long, so the later multiply by 1024
                        // happens in long arithmetic and cannot overflow int.
                        long av = Integer.parseInt( jo.get("available").toString() );
                        if( av == 0 )
                            updateTextViewSDCard(getResources().getString(R.string.no_sdcard));
                        else {
                            long tt = Integer.parseInt(jo.get("total").toString());
                            // Values in "kb" are turned into bytes before formatting: 2048 kb
                            // becomes 2,097,152 bytes.
                            if( jo.get("unit").toString().equalsIgnoreCase("kb") ) {
                                av *= 1024L;
                                tt *= 1024L;
                            }
                            String available = Utils.humanReadableByteCount(av, true);
                            String total = Utils.humanReadableByteCount(tt, true);
                            String s = String.format("%s / %s", available, total );
                            updateTextViewSDCard(s);
                        }
                    } catch (JSONException je) {}
                }
            }
        }).start();
    }

    /**
     * Sends the phone's current local date, time and zone to the device. The %% escape puts a
     * literal %3A00 after the zone in the URL, which is a percent-encoded colon followed by 00.
     */
    public void setSystemDateTime() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                Date curDate = new Date();
                String yyyyMMdd = new SimpleDateFormat("yyyyMMdd").format(curDate);
                String HH = new SimpleDateFormat("HH").format(curDate);
                String mm = new SimpleDateFormat("mm").format(curDate);
                String ss = new SimpleDateFormat("ss").format(curDate);
                String ZZZZ = new SimpleDateFormat("ZZZZ").format(curDate);

                String urlString = String.format(Locale.US, "http://%s/SkyEye/ctrlServerConfig.ncgi?doAction=write&Date=%s&Hour=%s&Minute=%s&Second=%s&TimeZone=%s%%3A00", Constants.DEVICE_IP, yyyyMMdd, HH, mm, ss, ZZZZ);
                String result = Utils.GET(urlString);
                Log.v("SetSystemTime", result);
            }
        }).start();
    }

    /**
     * Runs synchronously, so callers must be off the UI thread; the poller calls it on a new
     * connection. It sets drone support, remote-capture support and video mode from the device's
     * JSON, and returns mVideoMode, which keeps its earlier value if the JSON cannot be parsed.
     */
    public int getDeviceModel() {
        String result = Utils.GET("http://" + Constants.DEVICE_IP + ":" + Constants.DEVICE_PORT + "/SkyEye/DeviceName.ncgi");
        try {
            JSONObject jo = new JSONObject(result);
            String Item = jo.get("Item").toString();
            String JS = jo.get("JS").toString();
            String RTSP = jo.get("RTSP").toString();

            bDroneModeSupported = JS.equalsIgnoreCase("TRUE");
            // RTSP "VGA_MJ" means no remote capture, and it also contains "_MJ", so that device is
            // handled in MJPEG mode 0.
            bSupportRemoteCapture = ( RTSP.equals("VGA_MJ")==false );
            mVideoMode = ( RTSP.contains("_MJ") ) ? 0 : 1;
            enableButton(R.id.button_drone, bDroneModeSupported);
            // The reverse button is enabled only when Item is exactly "AC".
            enableButton(R.id.button_reverse, Item.equals("AC"));

            if( !bSupportRemoteCapture ) {
                updateTextViewSDCard(getString(R.string.no_sdcard));
                // Without remote capture, local snapshot and recording are switched on and also
                // saved, so later resumes read them back as on.
                mLocalSnapshot = mLocalRecording = true;
                Utils.setPrefString(this, "local_snapshot", "1");
                Utils.setPrefString(this, "local_rec", "1");
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return mVideoMode;
    }

    /**
     * Like the other helpers below, this only posts to the handler, so worker threads can change
     * views without touching them directly.
     */
    void showView(final int vid, final boolean bshow)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(vid).setVisibility( bshow ? View.VISIBLE : View.INVISIBLE );
            }
        });
    }

    void updateTextViewSDCard( final String text )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textView_sdcard)).setText( text );
            }
        });
    }

    /**
     * One overload takes a string resource id for fixed messages; the other takes literal text,
     * used for the elapsed recording time.
     */
    void updateTextViewStatus( final int string_id )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textViewStatus)).setText(string_id);
            }
        });
    }

    void updateTextViewText( final int tvid, final String text )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(tvid)).setText(text);
            }
        });
    }

    void updateTextViewStatus( final String text )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((TextView) findViewById(R.id.textViewStatus)).setText(text);
            }
        });
    }

    void changeButtonText( final int bid, final String text )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) findViewById(bid)).setText(text);
            }
        });
    }

    void changeButtonDrawable( final int bid, final int resid )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ((ImageButton) findViewById(bid)).setImageResource(resid);
            }
        });
    }

    void enableButton( final int bid, final boolean enabled )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                findViewById(bid).setEnabled(enabled);
            }
        });
    }

    void showToast( final int string_id )
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getResources().getString(string_id), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onReverse(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fire and forget: the response is not read and the UI is not updated.
                Utils.GET(String.format("http://%s/SkyEye//server.command?command=set_flip_mirror&value=0", Constants.DEVICE_IP));
            }
        }).start();
    }

    public void onPlayback(View view) {
        startActivity(new Intent(this, PlayActivity.class));
    }

    public void onSettings(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * onPreExecute, on the UI thread, names the output and creates the encoder. doInBackground
     * saves the view's current frame as a numbered JPEG in a temp folder about every 40 ms until
     * stop(). onPostExecute then encodes those files into the MP4 on a new thread and deletes the
     * temp folder.
     */
    class LocalRecordingAsyncTask extends AsyncTask<String, Integer, String> {
        /**
         * volatile because stop() is called from onRecord's worker thread while the loop reads the
         * flag on the task's thread.
         */
        volatile boolean loop = true;
        int num_frames = 0;
        String rec_file_name, rec_mp4_path;
        /**
         * Both folders are resolved when the task object is created, before onPreExecute runs.
         */
        String local_folder = Utils.getLocalSaveFolder();
        String local_tmp_folder = Utils.getLocalSaveFolder("_tmp_");

        public void stop() {
            loop = false;
        }

        @Override
        protected void onPreExecute() {
            try {
                if( local_folder != null ) {
                    rec_file_name = "rec_" + Utils.getDayTimeString();
                    rec_mp4_path = local_folder + rec_file_name + ".mp4";
                    if (bHWEncoding)
                        arrLocalRecImgPaths = new ArrayList<>();
                    else
                        sequenceEncoder = new SequenceEncoder(new File(rec_mp4_path));
                    // Frame numbering restarts at 0, matching the indices the encoding loop reads
                    // back.
                    num_frames = 0;
                }
            }
            catch( Exception e ) {
                Log.e( MainActivity.TAG, "IO", e );
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            while( loop ) {
                Bitmap bitmap = mjpegView.currentBitmap;
                // File names carry the frame index, for example rec_<daytime>_0.jpg,
                // rec_<daytime>_1.jpg, so encoding can rebuild each path from 0 to num_frames-1.
                String tmp_path = local_tmp_folder + rec_file_name + "_" + num_frames + ".jpg";
                Utils.saveBitmap(bitmap, tmp_path);

                if (bHWEncoding)
                   arrLocalRecImgPaths.add( tmp_path );

                num_frames++;

                try {
                    // The 40 ms sleep caps capture near 25 frames per second; saving time slows it
                    // further. The same bitmap is saved again if the view has not updated in
                    // between.
                    Thread.sleep(40);
                } catch (InterruptedException ie) {
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // onPostExecute runs on the UI thread, so the slow encoding is moved to its own
            // thread.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    try {
                        if( bHWEncoding ) {
                            showView( R.id.textViewLoading, true );

                            EncodeDecode encodeDecode = new EncodeDecode(arrLocalRecImgPaths,  new File(rec_mp4_path));
                            encodeDecode.encodeDecodeVideoFromBuffer();

                            showToast(R.string.saving_video);
                        }
                        else {
                            // Progress is i*100/num_frames in integer math: with 50 frames, frame
                            // 25 shows 50 %. With zero frames the loop body never runs, so there
                            // is no division by zero.
                            for( int i=0; i<num_frames; i++ ) {
                                try {
                                    showView( R.id.textViewLoading, true );
                                    String progress = String.format("%s %d %%", getString(R.string.saving_video), (i*100/num_frames) );
                                    updateTextViewText( R.id.textViewLoading, progress );
                                    String tmp_path = local_tmp_folder + rec_file_name + "_" + i + ".jpg";
                                    Bitmap bitmap = Utils.decodeBMPFile(tmp_path);
                                    sequenceEncoder.encodeImage( bitmap );
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            sequenceEncoder.finish();
                        }

                        // Temp frames are deleted only after encoding succeeds; an exception jumps
                        // past this to hiding the loading text.
                        Utils.deleteDirectory(new File(local_tmp_folder));
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch ( Exception e ) {
                        e.printStackTrace();
                    }
                    showView( R.id.textViewLoading, false );
                }
            }).start();

            super.onPostExecute(s);
        }
    }


    /**
     * Polls once every 5 s until stop() or an interrupt; stop() takes effect only after the
     * current sleep ends.
     */
    class CheckDeviceOperation extends AsyncTask<String, Void, String> {
        volatile boolean loop = true;
        public void stop() {
            loop = false;
        }
        @Override
        protected String doInBackground(String... params) {

            while ( loop ) {

                try {
                    // Comparing the previous and new connection state detects the moment the
                    // camera appears, so setup runs once per connection rather than every round.
                    boolean wasConnected = mConnected;
                    mConnected = Utils.findWifiCam();

                    if( mConnected ) {
                        if ( !wasConnected ) {
                            // Runs before initVideo because it sets mVideoMode and may switch the
                            // local capture flags; the clock sync and recording check that follow
                            // run on their own threads.
                            getDeviceModel();
                            initVideo( mVideoMode );
                            updateTextViewStatus(R.string.connecting);
                            setSystemDateTime();
                            checkIsRecording();
                        }
                        // Storage text is refreshed on every connected round, not only on
                        // reconnect.
                        checkSDCard();
                    }
                    else {
                        // Runs on every round without a camera, so the disconnected state is
                        // applied again each time.
                        videoSourceUnreadable();
                    }

                    setupButtons();
                    Thread.sleep(5000);
                }
                catch ( InterruptedException e ) {
                    // An interrupt during the sleep ends the loop as well as stop() does.
                    loop = false;
                }
            }

            return "done";
        }
    }
}
