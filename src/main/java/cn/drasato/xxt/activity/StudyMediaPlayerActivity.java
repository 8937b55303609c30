/*
 * Plays one study video, either a local file or an online stream, on a SurfaceView, with a bottom
 * seek bar, a swipe layer for seeking and volume, and a detail fragment below. onCreate sets
 * window flags, binds views, reads the "OnLine" and "Video" extras, adds StudyVideoFrament with
 * the intent bundle as arguments, then creates the MediaPlayer and registers the surface callback.
 * Local playback starts from surfaceCreated, while online playback waits for videoInfoCallBack.
 * Positions are kept per video id through PreferenceUtils: onStop saves, onPrepared restores,
 * onCompletion writes -1. A main-thread Handler takes progress ticks from a self-reposting
 * Runnable and delayed messages from sleeping background threads.
 */
package cn.drasato.xxt.activity;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.drasato.xxt.R;
import cn.drasato.xxt.domain.StudyCenter;
import cn.drasato.xxt.fragment.StudyVideoFrament;
import cn.drasato.xxt.utils.CommonUtils;
import cn.drasato.xxt.utils.LogUtils;
import cn.drasato.xxt.utils.PreferenceUtils;
import cn.drasato.xxt.utils.StringUtils;

/**
 * Serves as its own touch, click and gesture listener for the views bound in initVideoView, and as
 * the callback target of the detail fragment.
 */
public class StudyMediaPlayerActivity extends BaseActivity implements
		View.OnTouchListener, View.OnClickListener,
		GestureDetector.OnGestureListener,
		StudyVideoFrament.VideoInfoFragmentCallBack {

	private static final String TAG = "StudyMediaPlayerActivity";

	private MediaPlayer mMediaPlayer;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	/**
	 * Duration in milliseconds, read in onPrepared; it is the end time label and the upper bound
	 * for forward swipes.
	 */
	private long playerDuration;
	/**
	 * Position restored from preferences in onPrepared; -1 means no saved position.
	 */
	private int currentPosition;
	/**
	 * The single progress Runnable; it reposts itself through this field, so onDestroy's
	 * removeCallbacks(seekBarThread) matches the pending posts.
	 */
	private threads seekBarThread;
	private upDateSeekBar update;
	private TextView endTime;
	private TextView play_tiem;
	private TextView movie_name;
	private ImageView study_iv_video_play;
	private RelativeLayout mBottonoPeration;
	private Fragment studyvideoframent;
	private Button full_screen;
	private Button playbutton;
	private FrameLayout study_fl_max;
	private TextView study_video_intro;
	/**
	 * Chooses the direction of the full-screen toggle in onClick; only settingsMaxScreen and
	 * settingsSmallScreen change it.
	 */
	private Boolean isFullScreen = false;
	private Button study_btn_back;
	private FrameLayout title_fl;
	private RelativeLayout study_rl_loaling;
	/**
	 * Tracks whether playback should be running, which decides the play_video toggle; playVieo,
	 * onPause, completion and the buffering info events all update it.
	 */
	private boolean VideoIsPlay = false;
	private SeekBar mSeekBar;
	/**
	 * Alternates on each ACTION_DOWN in onTouch, so taps show and then hide the controls in turn.
	 */
	private boolean isFirstToach = true;
	/**
	 * True only after completion until the next playVieo; while set, onStop skips saving,
	 * upDateSeekBar stops rescheduling and buffering updates leave the secondary progress alone.
	 */
	private boolean isFinish = false;
	private ImageView study_video_bg_jindutiaojie;
	private ImageView study_video_bg_yinliangtiaojie;
	private TextView study_tv_buff;
	private ProgressBar study_ProgressBar_loaling;
	/**
	 * Holds the intent extras; isVideoAddress adds keys to it and it then becomes the fragment's
	 * arguments.
	 */
	private Bundle bundle;
	private PopupWindow popupWindow;
	private ConnectivityManager manager;
	private NetworkInfo vifiInfo;
	private NetworkInfo mobileInfo;
	private TextView mVideoNetworkInfo;
	private FrameLayout mFlnetwork;
	private Button study_btn_network;
	private StudyCenter videoInfo;
	// 当前触屏状态
	private int GESTURE_FLAG = 0;
	private RelativeLayout gesture_volume_layout;
	private RelativeLayout gesture_progress_layout;
	private TextView geture_tv_progress_time;
	private TextView geture_tv_volume_percentage;
	private ImageView gesture_iv_progress;
	private ImageView gesture_iv_player_volume;
	private final static int GESTURE_MODIFY_PROGRESS = 1;
	private final static int GESTURE_MODIFY_VOLUME = 2;
	private static final float STEP_PROGRESS = 4;// 设定进度滑动时的步长，避免每次滑动都改变，导致改变过快
	private static final float STEP_VOLUME = 1f;// 设定声音滑动时的步长，避免每次滑动都改变，导致改变过快
	private AudioManager audiomanager;// 音频管理器
	private int maxVolume, currentVolume;// 当前声音
	/**
	 * True selects getLoaclPath and false selects getVideoMd5 in playVieo; surfaceCreated
	 * recomputes it from address.
	 */
	private boolean videoPath = false;// 播放地址区分
	/**
	 * what codes for handler; TIME_REMOVE_POP goes to disHandler instead.
	 */
	private static final int UPDATE_PROGRESS = 0x11;
	private static final int SHOW_LOADING = 0x12;
	private static final int TIME_REMOVE_POP = 0x123;
	private static final int DIS_NETWORK = 0x13;
	private static final int UPDATE_PLAY_TIME = 0x14;
	private RelativeLayout root_layout;
	private NetworkInfo mNetworkInfo;
	private long palyerCurrentPosition;// 当前播放时间
	/**
	 * Captured once in initState from the display in its orientation at creation, and later used
	 * only to size the intro popup.
	 */
	private int sreenHeight;
	private int sreenWidth;
	int screenOrsientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtils.d(TAG, "onCreate");

		// initState has to run before setContentView, because Android accepts requestWindowFeature
		// only before content is set.
		initState();
		setContentView(R.layout.study_play_vertical);
		// Views are bound before judgePlayType, which writes to the overlay views and later reads
		// mSurfaceView in initVideoInfo.
		initVideoView();
		judgePlayType(getIntent());
	}

	/**
	 * 网络错误提示
	 */
	private void netWorkError() {
		// Acts only when there is no active network: the loading overlay becomes a black panel
		// with the network message, and the play icon is made clickable so a retry goes through
		// the study_iv_video_play click.
		if (manager.getActiveNetworkInfo() == null) {
			study_tv_buff.setTextColor(getResources()
					.getColor(R.color.white));

			study_tv_buff.setText(getResources().getString(
					R.string.network_problem));
			study_rl_loaling.setBackgroundColor(getResources()
					.getColor(R.color.black));
			study_rl_loaling.setVisibility(View.VISIBLE);
			study_iv_video_play.setVisibility(View.VISIBLE);
			study_iv_video_play.setClickable(true);
			study_video_bg_jindutiaojie.setVisibility(View.GONE);
			study_video_bg_yinliangtiaojie.setVisibility(View.GONE);
			study_ProgressBar_loaling.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 判断播放类型
	 * 
	 * @param intent
	 */
	private void judgePlayType(Intent intent) {
		// Only the exact value "OnLine" takes the online branch; a missing extra gives null, so
		// the video is treated as a local file.
		address = intent.getStringExtra("OnLine");
		if ("OnLine".equals(address)) {
			netWorkError();
			bundle = intent.getExtras();
			// The "Video" extra must be a StudyCenter, because both branches read its id and name.
			videoInfo = (StudyCenter) bundle
					.get("Video");
			videoPath = false;
			isVideoAddress(videoPath, videoInfo);
		} else {
			bundle = intent.getExtras();
			videoInfo = (StudyCenter) bundle
					.get("Video");
			videoPath = true;
			isVideoAddress(videoPath, videoInfo);
			// 本地视频不等在线详情，简介弹窗在这里建
			initPopWindow(videoInfo);
		}
		// The fragment is added only after isVideoAddress has written its keys into bundle, and
		// initVideoInfo then creates the player.
		loadVideoFrament();
		initVideoInfo();
	}

	// 判断是否有网络区分实现不同数据封装
	private void isVideoAddress(boolean videoPath, StudyCenter videoInfo) {
		// With a connection the fragment gets "isLoad" (true for local) and "key" as the int id;
		// without one, "key" carries the whole StudyCenter. The same key therefore holds an int or
		// a Serializable depending on connectivity at launch.
		if (CommonUtils
				.isNetWorkConnected(StudyMediaPlayerActivity.this)) {
			bundle.putBoolean("isLoad", videoPath);
			bundle.putInt("key", videoInfo.id);
		} else {
			bundle.putSerializable("key", videoInfo);
		}
	}

	/**
	 * 加载底部Frament
	 */
	private void loadVideoFrament() {
		studyvideoframent = new StudyVideoFrament();
		studyvideoframent.setArguments(bundle);
		loadFrament();
	}

	/**
	 * 若为离线播放，不显示最大化和关闭全屏
	 * 
	 * @param videoPath
	 */
	public void chengerMax(Boolean videoPath) {
		// Only hides the buttons; nothing here shows them again for false.
		if (videoPath) {
			full_screen.setVisibility(View.INVISIBLE);
			study_btn_back.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 初始化参数，展示参数
	 */
	private void initVideoView() {
		root_layout = (RelativeLayout) findViewById(R.id.root_layout);
		gesture_volume_layout = (RelativeLayout) findViewById(R.id.gesture_volume_layout);
		gesture_progress_layout = (RelativeLayout) findViewById(R.id.gesture_progress_layout);
		geture_tv_progress_time = (TextView) findViewById(R.id.geture_tv_progress_time);
		geture_tv_volume_percentage = (TextView) findViewById(R.id.geture_tv_volume_percentage);
		gesture_iv_progress = (ImageView) findViewById(R.id.gesture_iv_progress);
		gesture_iv_player_volume = (ImageView) findViewById(R.id.gesture_iv_player_volume);
		mFlnetwork = (FrameLayout) findViewById(R.id.title_network);
		mVideoNetworkInfo = (TextView) findViewById(R.id.study_video_network);
		study_btn_network = (Button) findViewById(R.id.study_btn_network);

		title_fl = (FrameLayout) findViewById(R.id.title_fl);
		study_btn_back = (Button) findViewById(R.id.study_btn_back);
		movie_name = (TextView) findViewById(R.id.movie_name);
		mSurfaceView = (SurfaceView) findViewById(R.id.mSurfaceView);
		mSeekBar = (SeekBar) findViewById(R.id.seekBar);
		study_video_intro = (TextView) findViewById(R.id.study_video_intro);
		play_tiem = (TextView) findViewById(R.id.play_time);
		endTime = (TextView) findViewById(R.id.play_end_time);
		study_video_bg_jindutiaojie = (ImageView) findViewById(R.id.study_video_bg_jindutiaojie);
		study_video_bg_yinliangtiaojie = (ImageView) findViewById(R.id.study_video_bg_yinliangtiaojie);
		study_iv_video_play = (ImageView) findViewById(R.id.study_iv_video_play);
		study_ProgressBar_loaling = (ProgressBar) findViewById(R.id.study_ProgressBar_loaling);
		study_tv_buff = (TextView) findViewById(R.id.study_tv_buff);
		study_rl_loaling = (RelativeLayout) findViewById(R.id.study_rl_loaling);
		full_screen = (Button) findViewById(R.id.full_screen);
		playbutton = (Button) findViewById(R.id.play_video);
		study_fl_max = (FrameLayout) findViewById(R.id.study_fl_max);
		mBottonoPeration = (RelativeLayout) findViewById(R.id.buttom_lin);
		// The bottom controls start hidden; onTouch reveals them.
		mBottonoPeration.setVisibility(View.GONE);
		// initNetWork shows the connection banner and schedules DIS_NETWORK, which handler, built
		// at construction, can already receive.
		initNetWork();
		initViewLister();
	}

	/**
	 * 添加监听
	 */
	private void initViewLister() {
		study_btn_network.setOnClickListener(this);
		study_iv_video_play.setOnClickListener(this);
		study_btn_back.setOnClickListener(this);
		study_video_intro.setOnClickListener(this);
		full_screen.setOnClickListener(this);
		playbutton.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(seekbarlistener);
	}

	/**
	 * 初始化视频信息
	 */
	private void initVideoInfo() {
		// The single player instance for the activity; each playVieo resets and reuses it until
		// onDestroy releases it.
		mMediaPlayer = new MediaPlayer();
		mSurfaceHolder = mSurfaceView.getHolder(); // SurfaceHolder是SurfaceView的控制接口
		mSurfaceHolder.setKeepScreenOn(true);
		// The callback starts local playback and binds the display once the surface exists.
		mSurfaceHolder.addCallback(surFaceViewCallback);
		// seekBarThread is created here but first run from onPrepared, after the seek bar max is
		// known.
		seekBarThread = new threads();
		// Runs upDateSeekBar once on a background thread; it sends UPDATE_PLAY_TIME to the
		// main-thread handler.
		new Thread(new upDateSeekBar()).start();
		// Every touch on root_layout reaches this detector through onTouch, which drives onScroll.
		gestureDetector = new GestureDetector(this, this);
		root_layout.setLongClickable(true);
		gestureDetector.setIsLongpressEnabled(true);
		root_layout.setOnTouchListener(this);
		getSystemAudiomanager();
		movie_name.setText(videoInfo.getVideoName());
	}

	/**
	 * 获取系统声音管理
	 */
	public void getSystemAudiomanager() {
		// maxVolume is the divisor of the percentage in onScroll, and currentVolume is re-read
		// there on each volume scroll.
		audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// 最大音量
		maxVolume = audiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// 获取系统当前音量
		currentVolume = audiomanager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private void loadFrament() {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The fragment goes into the R.id.botton container; commit schedules the transaction
		// rather than running it at once.
		transaction.add(R.id.botton, studyvideoframent);
		transaction.commit();
	}

	/**
	 * 设置全屏
	 */
	private void initState() {
		// settingsSmallScreen repeats this same call when leaving full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				2000);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Screen size is taken once here, before any orientation change made by screenChanger.
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sreenWidth = dm.widthPixels;
		sreenHeight = dm.heightPixels;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// pause keeps the prepared player, so when the screen was only covered the play button
		// starts it again; after a stop, playVieo from onRestart resets and prepares it.
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			VideoIsPlay = false;
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (mMediaPlayer != null && !isFinish) {
			// The position is saved on every stop except after the video ended, so the -1 written
			// on completion stays and the next open starts from the beginning.
			PreferenceUtils.saveInt(StudyMediaPlayerActivity.this,
					videoInfo.id + "", mMediaPlayer.getCurrentPosition());
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops pending reposts of the 500 ms progress Runnable before the player is released;
		// UPDATE_PROGRESS also checks for a null player.
		handler.removeCallbacks(seekBarThread);
		if (mMediaPlayer != null) {
			// The player is stopped, released and nulled, so later callbacks that check for null
			// skip it.
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		super.onDestroy();
	}

	private void initNetWork() {
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Runs at start and again on every play_video press, so the banner reflects the connection
		// at that moment.
		vifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// getNetworkInfo may return null on devices without that network type; mobile is checked,
		// as Wi-Fi-only tablets have none.
		if (vifiInfo.isConnected()) {
			mFlnetwork.setVisibility(View.GONE);
			mVideoNetworkInfo.setText("");
		} else if (mobileInfo != null && mobileInfo.isConnected()) {
			// Colors only the presentation substring inside the full message. For example, a
			// substring starting at index 4 with 6 characters gives a yellow span over [4, 10).
			String str = getResources().getString(R.string.is_net_state);
			int bstart = str.indexOf(getResources().getString(
					R.string.is_net_state_presentation));
			int bend = bstart
					+ getResources().getString(
							R.string.is_net_state_presentation).length();
			SpannableStringBuilder style = new SpannableStringBuilder(str);
			style.setSpan(new ForegroundColorSpan(getResources().getColor(
					R.color.Font_yellow)), bstart, bend,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mVideoNetworkInfo.setText(style);
			mFlnetwork.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(getApplicationContext(),
					getResources().getString(R.string.no_networks),
					Toast.LENGTH_LONG).show();
		}
		// The banner is hidden 4 s later whichever branch ran.
		delayed(4000, DIS_NETWORK);
	}

	private void delayed(final int delayedTime, final int msg) {
		// A plain thread sleeps and then sends msg to handler, which was created on the main
		// thread, so the UI work runs there; an interrupt still sends the message.
		new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(delayedTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.sendEmptyMessage(msg);
			}
		}.start();
	}

	/* 返回键处理 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for portrait before finishing; super still runs the default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 屏幕底部进度条更新
	 * 
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// All cases run on the main thread. Seek bar progress is in milliseconds because
			// onPrepared sets the max to the duration.
			switch (msg.what) {
			case UPDATE_PROGRESS:
				if (mMediaPlayer != null) {
					mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
					play_tiem.setText(StringUtils
							.generateTime(mMediaPlayer.getCurrentPosition()));
				}
				break;
			case SHOW_LOADING:
				// Sent 1 s after a replay tap; it shows the spinner and the loading text until
				// onPrepared hides study_rl_loaling.
				study_rl_loaling.setVisibility(View.VISIBLE);
				study_iv_video_play.setVisibility(View.GONE);
				study_video_bg_jindutiaojie.setVisibility(View.VISIBLE);
				study_video_bg_yinliangtiaojie.setVisibility(View.VISIBLE);
				study_ProgressBar_loaling.setVisibility(View.VISIBLE);
				study_tv_buff.setText(getResources().getString(
						R.string.loading_more));
				study_tv_buff.setVisibility(View.VISIBLE);
				break;
			case DIS_NETWORK:
				mFlnetwork.setVisibility(View.GONE);
				break;
			case UPDATE_PLAY_TIME:// 手势更新时间
				if (mMediaPlayer != null) {
					// Applies the position stored at the previous tick, then stores the current
					// one for the next tick.
					seekBar(palyerCurrentPosition);
					study_video_intro.setText(getResources().getString(
							R.string.synopsis));
					palyerCurrentPosition = mMediaPlayer.getCurrentPosition();
					play_tiem.setText(StringUtils
							.generateTime(palyerCurrentPosition));
				}
				break;
			}
		}
	};

	/**
	 * A self-repeating Runnable. Each run sends one UPDATE_PROGRESS and reposts itself after 500
	 * ms, until onDestroy removes it from the handler.
	 */
	class threads implements Runnable {
		@Override
		public void run() {
			handler.sendEmptyMessage(UPDATE_PROGRESS);
			// Reposting through the field keeps one shared Runnable, which lets onDestroy cancel
			// it by reference.
			handler.postDelayed(seekBarThread, 500);
		}
	}

	// 设置播放时间
	private void seekBar(long size) {
		// Maps a millisecond position onto the bar only while playing. With max set to the
		// duration the mapping is the identity: size 30000, max 600000 and duration 600000 give
		// progress 30000.
		if (mMediaPlayer.isPlaying()) {
			final long mMax = mMediaPlayer.getDuration();
			final int sMax = mSeekBar.getMax();
			mSeekBar.setProgress((int) (size * sMax / mMax));
		}
	}

	/**
	 * Set from the "OnLine" extra in judgePlayType and re-checked in surfaceCreated.
	 */
	private String address;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.study_btn_network:
			mFlnetwork.setVisibility(View.GONE);
			break;
		// Back and full-screen share one toggle: hide the keyboard and title, dismiss the intro
		// popup, switch the layout, then flip the requested orientation.
		case R.id.study_btn_back:
		case R.id.full_screen:
			CommonUtils.hideKeyKoard(v, this);
			title_fl.setVisibility(View.GONE);
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			if (isFullScreen) {
				settingsSmallScreen();
			} else {
				settingsMaxScreen();
			}

			screenChanger();
			break;
		case R.id.study_video_intro:
			mBottonoPeration.setVisibility(View.INVISIBLE);

			// For an online video popupWindow is created only in videoInfoCallBack or onRestart, so a
			// tap on the intro before either has run shows nothing.
			if (popupWindow == null) {
				break;
			}
			// Closing the popup schedules TIME_REMOVE_POP after 400 ms to hide the title, controls
			// and gesture panels; opening it cancels any pending hide.
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				disHandler.sendEmptyMessageDelayed(TIME_REMOVE_POP, 400);
			} else {
				popupWindow.showAsDropDown(study_video_intro);
				disHandler.removeMessages(TIME_REMOVE_POP);
			}

			break;
		case R.id.study_iv_video_play:
			// Replay or retry: pause if running, set the overlay text from the connection state,
			// re-prepare from scratch, show the loading state after 1 s and hide the controls.
			if (VideoIsPlay) {
				if (mMediaPlayer != null) {
					mMediaPlayer.pause();
				}
			}
			isNetWorkInfo();
			playVieo(videoInfo);
			delayed(1000, SHOW_LOADING);
			mBottonoPeration.setVisibility(View.GONE);
			break;
		case R.id.play_video:
			// Refreshes the connection banner on every toggle; the icon shows play while paused
			// and stop while running.
			initNetWork();
			if (VideoIsPlay) {
				mMediaPlayer.pause();
				playbutton
						.setBackgroundResource(R.drawable.study_video_playbar_ico_play);
				VideoIsPlay = false;
			} else {
				playbutton
						.setBackgroundResource(R.drawable.study_video_playbar_ico_stop);
				mMediaPlayer.start();
				VideoIsPlay = true;
			}

			break;
		}
	}

	private void playVieo(StudyCenter videourl) {
		// Flags are set before preparation, so completion and buffering logic see a fresh run.
		VideoIsPlay = true;
		isFinish = false;
		try {
			// reset returns the player to the idle state, so setDataSource is allowed whatever
			// state the previous run left it in.
			mMediaPlayer.reset();
			if (videoPath) {
				mMediaPlayer.setDataSource(videourl.getLoaclPath());

				LogUtils.d(TAG, "离线视频播放地址" + videourl.getLoaclPath());
			} else {
				LogUtils.d(TAG, "在线视播放地址" + videourl.getVideoMd5());
				mMediaPlayer.setDataSource(videourl.getVideoMd5());
			}

			// Listeners are attached on each call, after the reset.
			mMediaPlayer.setLooping(false);
			mMediaPlayer.setOnPreparedListener(preparedListener);
			mMediaPlayer.setOnInfoListener(onInfoListener);
			mMediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			mMediaPlayer.setOnErrorListener(errorListener);
			mMediaPlayer.setOnCompletionListener(completionListener);
			// Returns at once; onPrepared later sets up the bar, restores the position and starts
			// playback.
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Any exception from reset, setDataSource or prepareAsync shows a toast with its text
			// only while a network is active; offline it is silent here.
			if (manager.getActiveNetworkInfo() != null) {
				Toast.makeText(
						this,
						getResources().getString(R.string.play_problem)
								+ e.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	public void isNetWorkInfo() {
		mNetworkInfo = manager.getActiveNetworkInfo();
		// Changes only the overlay text; visibility is left to the caller.
		if (mNetworkInfo == null) {
			study_tv_buff.setText(getResources().getString(
					R.string.network_problem));
		} else {
			study_tv_buff.setText(getResources().getString(
					R.string.play_again));
		}
	}

	class upDateSeekBar implements Runnable {
		@Override
		public void run() {
			// Sends only until completion sets isFinish; after that it does not reschedule itself.
			if (!isFinish) {
				handler.sendEmptyMessage(UPDATE_PLAY_TIME);
				handler.sendMessage(Message.obtain());
				handler.postDelayed(update, 10);
			}
		}
	}

	// 底部进度条
	public SeekBar.OnSeekBarChangeListener seekbarlistener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar mSeekBar, int progess,
				boolean fromUser) {
			// Only drags by the user seek, and the progress value is already in milliseconds.
			if (fromUser) {
				mMediaPlayer.seekTo(progess);
			}
			LogUtils.d("OnSeek", "onProgressChanged");
		}

		@Override
		public void onStartTrackingTouch(SeekBar arg0) {
			// A drag pauses playback and its release always calls start, so any drag ends with
			// playback running.
			mMediaPlayer.pause();
			LogUtils.d("OnSeek", "onStartTrackingTouch");
		}

		@Override
		public void onStopTrackingTouch(SeekBar arg0) {
			mMediaPlayer.start();
			LogUtils.d("OnSeek", "onStopTrackingTouch");
		}
	};

	public void screenChanger() {
		// Only LANDSCAPE and PORTRAIT requests are swapped; any other requested value leaves the
		// orientation unchanged.
		screenOrsientation = getRequestedOrientation();
		switch (screenOrsientation) {
		case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		}
	}

	/*
	 * surfaceView 回调
	 */
	private SurfaceHolder.Callback surFaceViewCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// A stopped MediaPlayer must be prepared again before start, which is why onRestart
			// calls playVieo.
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
				mMediaPlayer.setDisplay(null);
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			study_rl_loaling.setVisibility(View.VISIBLE);
			// For local videos playback starts here and the flag is then cleared; later playVieo
			// calls see false until the next surfaceCreated.
			videoPath = !"OnLine".equals(address) ? true : false;
			if (videoPath) {
				playVieo(videoInfo);
				videoPath = false;
			}
			// The display is bound on every surface creation, whether or not preparation has
			// finished.
			mMediaPlayer.setDisplay(mSurfaceHolder);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	};

	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (!isFinish) {
				// Maps the buffered percent onto the bar's range. For example, max 600000 and
				// percent 25 give 150000, which is skipped if it is below the current progress.
				int progress = (mSeekBar.getMax() * percent) / 100;
				if (progress < mSeekBar.getProgress()) {
					return;
				}
				mSeekBar.setSecondaryProgress(progress);
			}
			LogUtils.d("yxw", "获取缓存播放" + percent);
			// isFinish is cleared on buffering updates while playing, so the UPDATE_PLAY_TIME loop
			// condition stays true; a stream still reporting buffering after it ended keeps it set.
			if (mp.isPlaying()) {
				isFinish = false;
			}
		}
	};

	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// Ignores callbacks from any player other than the current one.
			if (mp == mMediaPlayer) {
				int width = mp.getVideoWidth();
				int height = mp.getVideoHeight();
				playerDuration = mp.getDuration();
				LogUtils.d("yxw", "获取文件播放时间" + playerDuration);
				endTime.setText((StringUtils.generateTime(playerDuration)));
				// Setting max to the duration makes every progress value a millisecond position.
				mSeekBar.setMax(mp.getDuration());
				// The thread only sends one message and posts the Runnable to handler, so the 500
				// ms loop then runs on the main thread.
				new Thread(seekBarThread).start(); // 开启线程
				// Keyed by the video id as a string; -1 is both the default and the value written
				// on completion.
				currentPosition = PreferenceUtils.getInt(
						StudyMediaPlayerActivity.this, videoInfo.id + "", -1);
				if (currentPosition != -1) {
					mp.seekTo(currentPosition); // 恢复上次保存的播放位置
					mSeekBar.setProgress(currentPosition);
				}
				study_rl_loaling.setVisibility(View.GONE);
				// Starts whether or not a position was restored; VideoIsPlay was already set by
				// playVieo.
				mMediaPlayer.start();
			}
		}
	};

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Writing -1 makes the next open start from the beginning, and isFinish keeps onStop
			// from overwriting it.
			PreferenceUtils.saveInt(StudyMediaPlayerActivity.this,
					videoInfo.id + "", -1);
			isFinish = true;

			Configuration mConfiguration = getResources().getConfiguration();
			int ori = mConfiguration.orientation; // 获取屏幕方向
			// In landscape the screen goes back to portrait and the small layout.
			if (ori == mConfiguration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				settingsSmallScreen();
			} else if (ori == mConfiguration.ORIENTATION_PORTRAIT) {
			}
			VideoIsPlay = false;
			study_tv_buff.setTextColor(StudyMediaPlayerActivity.this
					.getResources().getColor(R.color.white));
			study_rl_loaling
					.setBackgroundColor(StudyMediaPlayerActivity.this
							.getResources().getColor(R.color.black));// 改变背景色
			study_rl_loaling.setVisibility(View.VISIBLE);
			study_iv_video_play.setVisibility(View.VISIBLE);
			study_video_bg_jindutiaojie.setVisibility(View.GONE);
			study_video_bg_yinliangtiaojie.setVisibility(View.GONE);
			study_ProgressBar_loaling.setVisibility(View.INVISIBLE);
			// The replay panel's text and focusability follow the connection state at completion.
			if (manager.getActiveNetworkInfo() != null) {
				study_tv_buff.setText(getResources().getString(
						R.string.play_again));
				study_iv_video_play.setFocusable(true);
			} else {
				study_tv_buff.setText(getResources().getString(
						R.string.network_problem));
				study_iv_video_play.setFocusable(false);
			}
		}
	};
	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Each listed code appends a different suffix to the same network message, and other
			// codes show nothing. Returning false makes MediaPlayer also call the completion
			// listener.
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK://播放错误 
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"1", Toast.LENGTH_LONG)
							.show();
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"2", Toast.LENGTH_LONG)
							.show();
					break;
				case 700:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"9", Toast.LENGTH_LONG)
							.show();
					break;
				case 701:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"6", Toast.LENGTH_LONG)
							.show();
					break;
				case 702:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"5", Toast.LENGTH_LONG)
							.show();
					break;
				case 800:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"4", Toast.LENGTH_LONG)
							.show();
					break;
				case 801:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"8", Toast.LENGTH_LONG)
							.show();
					break;
				case 802:
					Toast.makeText(
							StudyMediaPlayerActivity.this,
							getResources().getString(
									R.string.play_video_network_problem)+"7", Toast.LENGTH_LONG)
							.show();
					break;
				default:
					break;
			}
			return false;
		}
	};

	private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			switch (what) {
			// Playback is paused while buffering and started again when buffering ends, with
			// VideoIsPlay kept in step.
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.pause();
					VideoIsPlay = false;
				}
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				if (!mMediaPlayer.isPlaying()) {
					mMediaPlayer.start();
					VideoIsPlay = true;

				}
				break;
			}
			return false;
		}
	};
	private Handler disHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			// Hides the title, bottom controls and both gesture panels. It is scheduled 6 s after
			// onTouch shows the controls and 400 ms after the intro popup closes.
			if (msg.what == TIME_REMOVE_POP) {
				title_fl.setVisibility(View.GONE);
				mBottonoPeration.setVisibility(View.GONE);
				gesture_volume_layout.setVisibility(View.INVISIBLE);
				gesture_progress_layout.setVisibility(View.INVISIBLE);

			}
		};
	};
	private GestureDetector gestureDetector;

	/**
	 * 手指按下
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes onTouch return true for ACTION_DOWN, so root_layout keeps getting
		// the move events that drive onScroll.
		return true;
	}

	/**
	 * 按下后尚未移动或抬起
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * 当拖动手势出发，判断是根据什么手势
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		// The mode is chosen again on each event, so one diagonal swipe can switch between seeking
		// and volume. The distances are the previous position minus the current one.
		if (Math.abs(distanceX) >= Math.abs(distanceY)) {// 左右滑动
			gesture_volume_layout.setVisibility(View.INVISIBLE);
			gesture_progress_layout.setVisibility(View.VISIBLE);
			GESTURE_FLAG = GESTURE_MODIFY_PROGRESS;
		} else {
			gesture_volume_layout.setVisibility(View.VISIBLE);
			gesture_progress_layout.setVisibility(View.INVISIBLE);
			GESTURE_FLAG = GESTURE_MODIFY_VOLUME;
		}
		// 如果每次触摸屏事件之间的位置差大于STEP_PROGRESS像素，就改变一次进度
		if (GESTURE_FLAG == GESTURE_MODIFY_PROGRESS) {
			// With equal distances the mode is progress, but neither branch seeks because this
			// test is strict; the label is still refreshed.
			if (Math.abs(distanceX) > Math.abs(distanceY)) {// 左右滑动
				// A positive distanceX means the finger moved left. For example, moving from x=300
				// to x=280 gives 20, which rewinds 1000 ms if it is at least 4 dp.
				if (distanceX >= CommonUtils.dip2px(this,STEP_PROGRESS)) {
					gesture_iv_progress
							.setImageResource(R.drawable.study_video_ico_fastback);
					// Below 1000 ms no seek happens and only the stored position is set to 1000.
					if (mMediaPlayer.getCurrentPosition() > 1000) {// 防止过快滑动越界
						palyerCurrentPosition = mMediaPlayer
								.getCurrentPosition() - 1000;
						mMediaPlayer.seekTo((int) palyerCurrentPosition);
					} else {
						palyerCurrentPosition = 1000;
					}
				} else if (distanceX <= -CommonUtils.dip2px(this,STEP_PROGRESS)) {// 快进
					gesture_iv_progress
							.setImageResource(R.drawable.study_video_ico_fastplay);
					// Moving right moves forward 1000 ms per qualifying event while the position
					// is still below the duration.
					if (mMediaPlayer.getCurrentPosition() < playerDuration)// 防止过快滑动越界
					{
						palyerCurrentPosition = mMediaPlayer
								.getCurrentPosition() + 1000;
						mMediaPlayer.seekTo((int) palyerCurrentPosition);
					} else {
						palyerCurrentPosition = playerDuration;
					}
				}
			}
			geture_tv_progress_time.setText(StringUtils.converLongTimeToStr(mMediaPlayer.getCurrentPosition()) + "/"
					+ StringUtils.converLongTimeToStr(playerDuration));
			SpannableStringBuilder builder = new SpannableStringBuilder(
					geture_tv_progress_time.getText().toString());
			ForegroundColorSpan yellowSpan = new ForegroundColorSpan(
					getResources().getColor(R.color.Font_yellow));// 字体颜色
			// Colors the first five characters of the label yellow.
			builder.setSpan(yellowSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			geture_tv_progress_time.setText(builder);
		} else if (GESTURE_FLAG == GESTURE_MODIFY_VOLUME) {
			// Re-read on each event, so volume changes made elsewhere are kept.
			currentVolume = audiomanager
					.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (Math.abs(distanceY) > Math.abs(distanceX)) {// 上下滑动
				// Moving up (positive distanceY) raises the volume one step and moving down lowers
				// it one step, within the range 0 to maxVolume.
				if (distanceY >= CommonUtils.dip2px(this,STEP_VOLUME)) {
					if (currentVolume < maxVolume) {
						currentVolume++;
					}
					gesture_iv_player_volume
							.setImageResource(R.drawable.study_video_ico_sound);
				} else if (distanceY <= -CommonUtils.dip2px(this,STEP_VOLUME)) {
					if (currentVolume > 0) {
						currentVolume--;
						if (currentVolume == 0) {// 静音，设定静音独有的图片
							gesture_iv_player_volume
									.setImageResource(R.drawable.study_video_ico_nosound);
						}
					}
				}
				// Integer percentage rounded down. For example, 9 of 15 gives 60 and 1 of 15 gives
				// 6.
				int percentage = (currentVolume * 100) / maxVolume;
				if (currentVolume == 0) {
					geture_tv_volume_percentage.setText(getResources()
							.getString(R.string.mute));
					gesture_iv_player_volume
							.setImageResource(R.drawable.study_video_ico_nosound);
				} else {
					geture_tv_volume_percentage.setText(percentage + "%");
					gesture_iv_player_volume
							.setImageResource(R.drawable.study_video_ico_sound);
				}
				// Flags 0 applies the volume without showing the system volume UI.
				audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,
						currentVolume, 0);
			}
		}
		return false;
	}

	/**
	 * 触摸事件处理：显示或隐藏控制栏
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Each press hides the loading overlay if playing, dismisses the popup and toggles the
		// controls. Portrait shows only the bottom bar and landscape adds the title; while the
		// overlay is visible a press always hides them. A shown bar auto-hides after 6 s.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mMediaPlayer.isPlaying()) {
				study_rl_loaling.setVisibility(View.GONE);

			}
			if (popupWindow != null && popupWindow.isShowing()) {
				popupWindow.dismiss();
				title_fl.setVisibility(View.GONE);
			}
			if (!isScreenChange()) {
				if (isFirstToach && !study_rl_loaling.isShown()) {
					title_fl.setVisibility(View.GONE);
					mBottonoPeration.setVisibility(View.VISIBLE);
					disHandler.sendEmptyMessageDelayed(TIME_REMOVE_POP, 6000);
					isFirstToach = false;
				} else {
					title_fl.setVisibility(View.GONE);
					mBottonoPeration.setVisibility(View.GONE);
					disHandler.removeMessages(TIME_REMOVE_POP);
					isFirstToach = true;
				}
			} else if (isScreenChange()) {
				if (isFirstToach && !study_rl_loaling.isShown()) {
					title_fl.setVisibility(View.VISIBLE);
					mBottonoPeration.setVisibility(View.VISIBLE);
					disHandler.sendEmptyMessageDelayed(TIME_REMOVE_POP, 6000);
					isFirstToach = false;
				} else {
					title_fl.setVisibility(View.GONE);
					mBottonoPeration.setVisibility(View.GONE);
					disHandler.removeMessages(TIME_REMOVE_POP);
					isFirstToach = true;
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// On release the mode is cleared and the gesture panels are hidden.
			GESTURE_FLAG = 0;// 手指离开屏幕后，重置调节音量或进度的标志
			if (gesture_volume_layout.isShown()
					|| gesture_progress_layout.isShown()) {
				gesture_volume_layout.setVisibility(View.INVISIBLE);
				gesture_progress_layout.setVisibility(View.INVISIBLE);
			}
		}
		// Every event also reaches the detector, and its result becomes the return value.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * 手势长按
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * 快速滑动手势
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	private void initPopWindow(StudyCenter result) {
		LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new popup is inflated on each call and replaces the reference held in popupWindow.
		View view = mLayoutInflater.inflate(R.layout.study_video_more, null);
		TextView study_video_intro_content = (TextView) view
				.findViewById(R.id.study_video_intro_content);

		// A video opened from a comment list carries only its id and title, so intro may be null.
		study_video_intro_content.setText(Html.fromHtml(result.intro == null ? "" : result.intro));
		// The last setFocusable call wins, so the popup is not focusable.
		popupWindow = new PopupWindow(view);
		popupWindow.setFocusable(true);
		// Sized from the creation-time screen: for 1080 wide by 1920 high the popup is 640 px wide
		// and 1020 px high.
		popupWindow.setWidth(sreenHeight / 3);
		popupWindow.setHeight(sreenWidth - 60);
		popupWindow.setFocusable(false);
	}

	public boolean isScreenChange() {
		Configuration mConfiguration = getResources().getConfiguration();
		int ori = mConfiguration.orientation;
		// Only landscape returns true; any other configuration counts as portrait.
		if (ori == Configuration.ORIENTATION_PORTRAIT) {
			return false;
		} else if (ori == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}

	/**
	 * 设置最大化屏幕
	 */
	private void settingsMaxScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		title_fl.setVisibility(View.VISIBLE);
		// The surface, its container and the loading overlay all fill the parent in full screen.
		mSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		study_fl_max.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		study_rl_loaling.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		full_screen.setBackgroundResource(R.drawable.study_video_ico_mix);
		isFullScreen = true;

	}

	/**
	 * 设置最小化屏幕
	 */
	private void settingsSmallScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				2000);
		// The small layout gives the surface, its container and the overlay a height of 211 dp.
		mSurfaceView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				CommonUtils.dip2px(this, 211)));
		mSurfaceHolder.setFixedSize(LayoutParams.FILL_PARENT, CommonUtils.dip2px(this, 211));
		study_fl_max.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				CommonUtils.dip2px(this, 211)));
		study_rl_loaling.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, CommonUtils.dip2px(this, 211)));
		full_screen.setBackgroundResource(R.drawable.study_video_ico_max);
		isFullScreen = false;

	}

	/**
	 * 视频信息回调：播放该视频并更新简介弹窗
	 * 
	 * @param videoInfo
	 */
	@Override
	public void videoInfoCallBack(StudyCenter videoInfo) {

		// The fragment's object replaces videoInfo, so later position saves and restores use its
		// id.
		this.videoInfo = videoInfo;
		playVieo(this.videoInfo);
		initPopWindow(this.videoInfo);

	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// surfaceDestroyed stopped the player during the stop, so it is prepared again here and
		// the intro popup is rebuilt.
		playVieo(videoInfo);
		initPopWindow(videoInfo);
	}
}
