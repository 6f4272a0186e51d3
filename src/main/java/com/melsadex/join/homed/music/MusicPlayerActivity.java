/*
 * Plays one music item full-screen: loadData asks a service for the item named by the intent's
 * music id, shows its title and credits, loads a poster as the content background, starts a
 * MediaPlayer on a URL built from the reply, and fetches lyrics on a worker thread. The handler
 * runs the display loop: each MUSIC_PLAY message reads the player position, updates the timer,
 * both progress bars and the lyric wrapper, repaints the lyric TextViews when the line changes,
 * and reposts itself every 100 ms. autoHideControlHanlder counts one-second ticks and hides the
 * control panel after ten, and any key press resets that count. onPause stops the loop and
 * releases the player, and onResume then reloads from the service.
 */
package com.melsadex.join.homed.music;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.melsadex.android.net.http.RequestParams;
import cn.melsadex.android.net.imgcache.SharedImageFetcher;
import cn.melsadex.android.text.CharsetDetector;
import cn.melsadex.android.util.IOUtils;

import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.Music;
import com.melsadex.join.homed.lib.data.utils.Krc2Lrc;
import com.melsadex.join.homed.music.utils.LyricData;
import com.melsadex.join.homed.music.utils.LyricFileAnalyse;
import com.melsadex.join.homed.music.widget.LyricTextView;
import com.melsadex.join.homed.music.widget.LyricTextViewWapper;
import com.melsadex.join.homed.stb.ClientActivity;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.protocol.a7.ServiceHelper;
import com.melsadex.join.ui.music.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class MusicPlayerActivity extends ClientActivity {

	/**
	 * Key under which open stores the id that loadData reads back from getIntent.
	 */
	public static final String EXTRA_MUSIC_ID = "music_id";

	private static final String TAG = "MusicPlayerActivity";

	/**
	 * These codes are used by both handlers: in autoHideControlHanlder, 0 means a countdown tick
	 * and 1 means reset the count.
	 */
	private static final int MUSIC_PLAY = 0;
	private static final int MUSIC_PAUSE = 1;
	private static final int MUSIC_STOP = 2;
	/**
	 * Milliseconds between refreshes of the handler's MUSIC_PLAY loop.
	 */
	private static final int REFRESH_DELAY = 100;

	/**
	 * Mode values cycle 0, 1, 2 through the mode button's modulo 3; in this class a mode change
	 * only swaps the icon and logs.
	 */
	private static final int PLAY_MODE_RANDOM = 0;
	private static final int PLAY_MODE_SINGLE = 1;
	private static final int PLAY_MODE_LOOP = 2;

	public ImageView mImageViewMode;
	public ImageView mImageViewPlayOrPause;
	public ImageView mImageViewFavor;
	public ImageView mImageViewSing;
	public ImageView mImageViewAdd;

	public ProgressBar mProgressBarWider;
	public ProgressBar mProgressBarThinner;

	public TextView mTextViewMusicName;
	public TextView mTextViewSingerName;
	public TextView mtTextViewLyricist;
	public TextView mTextViewComposer;

	public LinearLayout mLayoutLyricContent;
	public LinearLayout mLayoutControlContent;

	public LyricTextView mLyricsTextView;
	public TextView mTextView1; // 歌词1
	public TextView mTextView2; // 歌词2
	public TextView mTextView3; // 歌词3
	public TextView mTextView4; // 歌词4
	public TextView mTextView5; // 歌词5
	public TextView mTextView6; // 歌词6
	public TextView mTextView7; // 歌词7
	public TextView mTextViewNextLine; // 下一句
	public TextView mTextViewTimer; // 时间显示

	private String lyricURL; // 歌词文件的URl路径

	private LyricData lyricData = new LyricData(); // 歌词的数据对象
	private LyricTextViewWapper wapper; // LyricTextViewWapper对象，用来更新LyricTextView里面的歌词
	private MediaPlayer mediaPlayer;

	/**
	 * Tracks what the play/pause button shows; the button and the center key toggle it, and
	 * onResume sets it back to MUSIC_PLAY after a reload.
	 */
	private int musicState = MUSIC_PLAY;
	private int playMode = PLAY_MODE_LOOP;
	/**
	 * Set by onPause only when a player was released, so onResume knows to reload; onNewIntent
	 * clears it because it reloads on its own.
	 */
	private boolean playerReleased = false;

	/**
	 * Index of the lyric line last painted; starting at -1 makes any non-negative line from the
	 * wrapper trigger the first repaint.
	 */
	int currentLineNumber = -1; // 当前行索引
	/**
	 * Last player position in milliseconds pushed to the wrapper and the wider progress bar.
	 */
	long timestamp = 0;

	public static void open(Context ctx, String musicId) {
		Intent intent = new Intent(ctx, MusicPlayerActivity.class);
		intent.putExtra(EXTRA_MUSIC_ID, musicId);
		// NEW_TASK lets callers start this from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.music_activity_player);
		getWindow().setBackgroundDrawableResource(R.drawable.music_background);
		// init must run before loadData, because the response callback writes into the views init
		// looks up.
		init();
		loadData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes loadData read the new music id instead of the old one.
		setIntent(intent);
		playerReleased = false;
		loadData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (playerReleased) {
			playerReleased = false;
			musicState = MUSIC_PLAY;
			mImageViewPlayOrPause.setImageResource(R.drawable.music_control_pause);
			loadData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Any key resets the auto-hide count to zero, so the panel stays open while keys keep
		// arriving within ten seconds of each other.
		autoHideControlHanlder.sendEmptyMessage(MUSIC_PAUSE);

		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			showControlPanel();
			// The center key only pauses; resuming takes a click on the play/pause button.
			if (musicState == MUSIC_PLAY) {
				pause();
				musicState = MUSIC_PAUSE;
				mImageViewPlayOrPause.setImageResource(R.drawable.music_control_play);
			}
			break;
		case KeyEvent.KEYCODE_MENU:
			showControlPanel();
			break;
		case KeyEvent.KEYCODE_BACK:
			// When the panel is showing, Back is consumed to hide it; only a Back with the panel
			// hidden reaches super.
			if (mLayoutControlContent.getVisibility() == View.VISIBLE) {
				hideControlPanel();

				return true;
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void hideControlPanel() {
		mLayoutControlContent.setVisibility(View.INVISIBLE);
		mProgressBarThinner.setVisibility(View.INVISIBLE);
		mProgressBarWider.setVisibility(View.VISIBLE);
		// Moves the lyric block down by the thin bar plus the panel height, undoing the upward
		// shift made in showControlPanel.
		mLayoutLyricContent.setY(mLayoutLyricContent.getY() + mProgressBarThinner.getHeight() + mLayoutControlContent.getHeight());

		// Drops pending ticks (what 0 is MUSIC_PLAY) so the countdown stops.
		autoHideControlHanlder.removeMessages(0);
	}

	private void showControlPanel() {
		if (mLayoutControlContent.getVisibility() == View.INVISIBLE) {
			mLayoutControlContent.setVisibility(View.VISIBLE);
			mProgressBarWider.setVisibility(View.INVISIBLE);
			mProgressBarThinner.setVisibility(View.VISIBLE);
			mLayoutLyricContent.setY(mLayoutLyricContent.getY() - mProgressBarThinner.getHeight() - mLayoutControlContent.getHeight());
			mImageViewPlayOrPause.requestFocus();
			// Starts the ten-second countdown in autoHideControlHanlder.
			autoHideControlHanlder.sendEmptyMessage(MUSIC_PLAY);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops the refresh loop before releasing the player; the MUSIC_PLAY branch returns early
		// once mediaPlayer is null.
		handler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			playerReleased = true;
		}
		super.onPause();
	}

	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MUSIC_PLAY:
				if (mediaPlayer == null) {
					return;
				}
				Message message = new Message();
				message.what = MUSIC_PLAY;
				// Stores the position in timestamp and hands it to the wrapper, which works out
				// the current lyric line from it.
				wapper.setTimestamp(timestamp = mediaPlayer.getCurrentPosition());
				mTextViewTimer.setText(formatMusicTime(mediaPlayer.getCurrentPosition()) + "/" + formatMusicTime(mediaPlayer.getDuration()));
				mProgressBarWider.setProgress((int) timestamp);
				mProgressBarThinner.setProgress(mediaPlayer.getCurrentPosition());
				// Repaints only when the wrapper reports a different line, so most 100 ms ticks
				// update just the time and bars.
				if (currentLineNumber != wapper.getLineNumber()) {
					updateLyricTextViews();
				}
				// Reposting keeps the loop alive; MUSIC_PAUSE and onPause break it by removing the
				// pending message.
				sendEmptyMessageDelayed(MUSIC_PLAY, REFRESH_DELAY);

				break;
			case MUSIC_PAUSE:
				if (mediaPlayer != null) {
					mediaPlayer.pause();
				}
				// Cancelling the pending refresh freezes the timer, bars and lyrics while paused.
				removeMessages(MUSIC_PLAY);
				break;
			case MUSIC_STOP:
				mediaPlayer.stop();
				removeMessages(MUSIC_PLAY);
				Toast.makeText(getApplicationContext(), "播放结束", Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}
	};

	// 计时到10秒后自动隐藏控制面板，收到MUSIC_PAUSE时重新计时
	Handler autoHideControlHanlder = new Handler() {
		// Ticks counted since the last reset. Example: show sends a tick at 0 s (temp 0 to 1),
		// ticks at 1 to 9 s raise it to 10, and the tick at 10 s hides the panel and clears temp.
		int temp = 0;

		public void handleMessage(android.os.Message msg) {
			if (msg.what == MUSIC_PLAY) {
				if (temp == 10) {
					hideControlPanel();
					temp = 0;
				} else {
					temp++;
					sendEmptyMessageDelayed(MUSIC_PLAY, 1000);
				}
			} else if (msg.what == MUSIC_PAUSE) {
				temp = 0;
			}
		};
	};

	private void init() {
		mLayoutLyricContent = (LinearLayout) findViewById(R.id.music_lyricContent);
		mLayoutControlContent = (LinearLayout) findViewById(R.id.music_controlContent);
		mTextView1 = (TextView) findViewById(R.id.music_textView_lyrics1);
		mTextView2 = (TextView) findViewById(R.id.music_textView_lyrics2);
		mTextView3 = (TextView) findViewById(R.id.music_textView_lyrics3);
		mTextView4 = (TextView) findViewById(R.id.music_textView_lyrics4);
		mTextView5 = (TextView) findViewById(R.id.music_textView_lyrics5);
		mTextView6 = (TextView) findViewById(R.id.music_textView_lyrics6);
		mTextView7 = (TextView) findViewById(R.id.music_textView_lyrics7);
		mLyricsTextView = (LyricTextView) findViewById(R.id.music_lyricTextView);
		mLyricsTextView.setMaxLyricWidth((int) getResources().getDimension(R.dimen.music_lyric_width));
		mTextViewNextLine = (TextView) findViewById(R.id.music_textView_nextLine);
		mTextViewTimer = (TextView) findViewById(R.id.music_control_timer);
		mImageViewPlayOrPause = (ImageView) findViewById(R.id.music_control_playOrPause);
		mImageViewPlayOrPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click flips between pause and start and swaps the icon to show the action
				// the next click will take.
				if (musicState == MUSIC_PLAY) {
					pause();
					musicState = MUSIC_PAUSE;
					mImageViewPlayOrPause.setImageResource(R.drawable.music_control_play);
				} else {
					start();
					musicState = MUSIC_PLAY;
					mImageViewPlayOrPause.setImageResource(R.drawable.music_control_pause);
				}

			}
		});
		mImageViewMode = (ImageView) findViewById(R.id.music_control_mode);
		mImageViewMode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Example: from PLAY_MODE_LOOP (2), (2 + 1) % 3 gives 0, PLAY_MODE_RANDOM.
				playMode = (playMode + 1) % 3;
				switch (playMode) {
				case PLAY_MODE_LOOP:
					Log.d(TAG, "mode loop");
					mImageViewMode.setImageResource(R.drawable.music_control_mode_loop);
					break;
				case PLAY_MODE_RANDOM:
					Log.d(TAG, "mode random");
					mImageViewMode.setImageResource(R.drawable.music_control_mode_random);
					break;
				case PLAY_MODE_SINGLE:
					Log.d(TAG, "mode sngle");
					mImageViewMode.setImageResource(R.drawable.music_control_mode_single);
					break;
				}
			}
		});
		mImageViewFavor = (ImageView) findViewById(R.id.music_control_favor);
		mImageViewFavor.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only shows a toast; nothing is sent or stored.
				Toast.makeText(MusicPlayerActivity.this, "已收藏", Toast.LENGTH_SHORT).show();
			}
		});
		mImageViewSing = (ImageView) findViewById(R.id.music_control_sing);
		mImageViewAdd = (ImageView) findViewById(R.id.music_control_add);
		mProgressBarWider = (ProgressBar) findViewById(R.id.music_progressbar);
		mProgressBarThinner = (ProgressBar) findViewById(R.id.music_progressbarThinner);
		mTextViewMusicName = (TextView) findViewById(R.id.music_info_name);
		mTextViewSingerName = (TextView) findViewById(R.id.music_info_singer_name);
		mtTextViewLyricist = (TextView) findViewById(R.id.music_info_lyricist);
		mTextViewComposer = (TextView) findViewById(R.id.music_info_composer);

	}

	private void loadData() {
		ServiceHelper helper = ServiceHelper.createOneHelper();
		helper.setSerializerType(ServiceHelper.SerializerType.JSON);
		helper.setRootUrl(HomedAPI.MEDIA_MUSIC_GET_INFO);
		RequestParams params = HomedDataManager.getRequestParams();
		// Kept final so the response callback can put the same id into the play URL.
		final String musicId = getIntent().getStringExtra(EXTRA_MUSIC_ID);
		params.put("musicid", musicId);
		Log.d(TAG, "requestParams:" + params);
		helper.callServiceAsync(this, params, Music.class, new ServiceHelper.ResponseHandlerT<Music>() {
			@Override
			public void onResponse(boolean success, Music result) {
				if (success && result != null) {
					initMusicInfo(result.music_name, result.singer_name, result.lyricist, result.composer);

					View content = findViewById(android.R.id.content);

					if (result.poster_list != null) {
						// Asks the poster list for the URL of a single size key and loads it as
						// the background of the content view.
						String cover = result.poster_list.getUrl(new String[] { "1280x720" });
						SharedImageFetcher.getSharedFetcher(content.getContext()).loadImage(cover, content);
					} else {
						content.setBackgroundDrawable(null);
					}

					// Uses the first attribute entry's URL and quality, then appends the access
					// token, the program id and the play token as query parameters.
					String musicURL = result.attribute_info.get(0).url;
					musicURL += "?accesstoken=" + HomedDataManager.getToken() + "&programid=" + musicId + "&playtype=music&protocol=http&playtoken="
							+ result.play_token + "&quality=" + result.attribute_info.get(0).quality;
					Log.d(TAG, "url:" + musicURL);
					initMediaByUrl(musicURL);

					lyricURL = result.lyric_url;
					// Lyrics load on a worker thread; the refresh loop starts only when that task
					// posts MUSIC_PLAY after building the wrapper.
					new Thread(loadLyricTask).start();
				} else {
					Log.e(TAG, "error");
				}
			};
		});
	}

	private void initMusicInfo(String musicName, String singerName, String lyricist, String composer) {
		mTextViewMusicName.setText(musicName);
		mTextViewSingerName.setText("演唱:" + singerName);
		mtTextViewLyricist.setText("作词:" + lyricist);
		mTextViewComposer.setText("作曲:" + composer);
	}

	private void initMediaByUrl(String url) {
		Log.d(TAG, "initMediaByUrl url = " + url);
		// Releases the previous player so a reload or a new intent does not keep an old one
		// playing.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(url);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					// Progress maximums are the duration in milliseconds, matching the positions
					// the refresh loop sets as progress.
					mProgressBarWider.setMax(mp.getDuration());
					mProgressBarThinner.setMax(mp.getDuration());
					mp.start();
				}
			});
			// Preparation is asynchronous; playback begins in onPrepared, not here.
			mediaPlayer.prepareAsync();
			Log.d(TAG, "Music start playing");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 更新所有LyricTextView的显示内容
	private void updateLyricTextViews() {
		int lineNumber = currentLineNumber = wapper.getLineNumber(); // 当前的行号

		mTextView1.setText(lineNumber - 7 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 7).toString());
		mTextView2.setText(lineNumber - 6 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 6).toString());
		mTextView3.setText(lineNumber - 5 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 5).toString());
		mTextView4.setText(lineNumber - 4 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 4).toString());
		mTextView5.setText(lineNumber - 3 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 3).toString());
		mTextView6.setText(lineNumber - 2 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 2).toString());
		mTextView7.setText(lineNumber - 1 < 0 ? " " : lyricData.lyricLines.get(currentLineNumber - 1).toString());
		// Blank when the current line is the last one, so the lookup never goes past the end of
		// the list.
		mTextViewNextLine.setText(lineNumber + 1 > lyricData.lyricLines.size() - 1 ? new String(" ") : lyricData.lyricLines.get(currentLineNumber + 1)
				.toString());
	}

	private void start() {
		// Restarts the refresh loop, which MUSIC_PAUSE removed.
		handler.sendEmptyMessage(MUSIC_PLAY);
		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	private void pause() {
		Log.d(TAG, "music paused");
		// The pause is done in the handler, which also stops the refresh loop.
		handler.sendEmptyMessage(MUSIC_PAUSE);
	}

	private void resume() {
		Log.d(TAG, "Music resumed");
		timestamp = 0;
	}

	private void stop() {
		Log.d(TAG, "Music Stoped");
		mProgressBarThinner.setProgress(mProgressBarThinner.getMax());
		mProgressBarWider.setProgress(mProgressBarWider.getMax());
		handler.sendEmptyMessage(MUSIC_STOP);
	}

	@SuppressWarnings("unused")
	private void seek(int timestamp) {
		this.timestamp = timestamp;
		mediaPlayer.seekTo(timestamp);
	}

	private String formatMusicTime(long time) {
		// Example: 125000 ms gives m = 2 and s = 5, so "02:05"; minutes do not roll over into
		// hours.
		int s = (int) (time / 1000 % 60);
		int m = (int) (time / 1000 / 60);
		return String.format("%02d:%02d", m, s);
	}

	Runnable loadLyricTask = new Runnable() {
		@Override
		public void run() {
			// initLyricData replaces the lyricData field on success, so the wrapper is built from
			// the newly parsed lyrics or from the previous data.
			initLyricData(lyricURL);
			wapper = new LyricTextViewWapper(mLyricsTextView, lyricData);
			handler.sendEmptyMessage(MUSIC_PLAY);
		}
	};

	// 下载歌词文件并解析；krc格式先转换为lrc，其余按BOM或检测到的编码读取
	private LyricData initLyricData(String lyricURL) {
		LyricFileAnalyse analyse = null;
		try {
			URL url = new URL(lyricURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			// Any status other than 200 leaves analyse null, so the current lyricData is kept.
			if (conn.getResponseCode() == 200) {
				InputStream in = null;
				String charset = null;
				Log.d(TAG, "lyric url = " + lyricURL + ", charset = " + charset);
				in = conn.getInputStream();
				if (lyricURL.endsWith(".krc")) {
					// Krc2Lrc reads from a file path, so the download goes through a temp file,
					// and the converted text is turned back into a stream.
					File tmp = File.createTempFile("tmp", ".krc", getFilesDir());
					IOUtils.streamCopy(in, new FileOutputStream(tmp));
					String data = Krc2Lrc.convertToLrc(tmp.getAbsolutePath(), "UTF-8");
					tmp.delete();
					in = new ByteArrayInputStream(data.getBytes());
					charset = "UTF-8";
				} else {
					in = new BufferedInputStream(in);
					// Mark and reset let the first three bytes be checked against the UTF-8
					// byte-order mark and then rewound, so the parser reads the whole stream.
					in.mark(3);
					if (in.read() == 0xef && in.read() == 0xbb && in.read() == 0xbf) {
						charset = "UTF-8";
					}
					in.reset();
				}
				// With no BOM found, the text is copied to a temp file so CharsetDetector can
				// inspect it; GBK is used when detection returns null.
				if (charset == null) {
					File tmp = File.createTempFile("tmp", ".lrc", getFilesDir());
					IOUtils.streamCopy(in, new FileOutputStream(tmp));
					charset = CharsetDetector.detectFileEncoding(tmp, 2);
					Log.d(TAG, "detected charset = " + charset);
					if (charset == null) {
						charset = "GBK";
					}
					analyse = new LyricFileAnalyse(new FileInputStream(tmp), charset);
					tmp.delete();
				} else {
					analyse = new LyricFileAnalyse(in, charset);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On any failure the method returns the existing lyricData unchanged.
		if (analyse == null) {
			return lyricData;
		}
		return lyricData = analyse.getLyricData();
	}
}
