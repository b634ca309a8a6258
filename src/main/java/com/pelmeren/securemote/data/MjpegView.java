package com.pelmeren.securemote.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelmeren.securemote.SecuRemote;

/**
 * Shows an IP camera's video. A thread of its own draws the frames of an MjpegInputStream
 * (setSource) or, when forceFramePull is set, of an MjpegForceFetcher (setForceFetcher). It waits
 * for the surface and stops when the surface goes.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/** Display mode: the frame scaled to fit the view, keeping its aspect ratio, centred. */
	public static final int SIZE_BEST_FIT = 4;

	public boolean forceFramePull = false;
	private MjpegInputStream source;
	private MjpegForceFetcher fetcher;
	private PlaybackThread thread;
	private final Object surfaceLock = new Object();
	private boolean surfaceReady = false;
	private boolean reportTimeouts = false;
	private int displayMode = SIZE_BEST_FIT;
	private boolean showFps = false;
	private final Paint fpsPaint = new Paint();

	public MjpegView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * For the home screen preview (true): a stream that fails or times out is then reported to
	 * SecuRemote's handler as CAM_FREAME_TIMEOUT, which stops playback and starts it again 10 s later.
	 */
	public void init(Context context, boolean reportTimeouts) {
		this.reportTimeouts = reportTimeouts;
	}

	/** The stream last handed to a playback thread, which closes it when it ends. */
	private MjpegInputStream playedSource;

	public synchronized void setSource(MjpegInputStream source) {
		this.source = source;
		startPlayback(false);
	}

	public synchronized void setForceFetcher(MjpegForceFetcher fetcher) {
		this.fetcher = fetcher;
		startPlayback(false);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean show) {
		showFps = show;
	}

	/** Starts drawing from the source or fetcher; with reopen, the stream is opened anew first. */
	public synchronized void startPlayback(boolean reopen) {
		// A stream that an earlier thread was handed is closed when that thread ends, so it is opened anew.
		boolean played = source != null && source == playedSource;
		stopPlayback();
		thread = forceFramePull ? new PlaybackThread(null, fetcher, false) : new PlaybackThread(source, null, reopen || played);
		if (!forceFramePull)
			playedSource = source;
		thread.start();
	}

	public synchronized void stopPlayback() {
		if (thread != null) {
			thread.running = false;
			thread.interrupt();
			thread = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		synchronized (surfaceLock) {
			surfaceReady = true;
			surfaceLock.notifyAll();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		synchronized (surfaceLock) {
			surfaceReady = false;
		}
		stopPlayback();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlayback();
		super.onDetachedFromWindow();
	}

	private Rect destRect(Bitmap frame, Canvas c) {
		if (displayMode != SIZE_BEST_FIT)
			return new Rect(0, 0, frame.getWidth(), frame.getHeight());
		float scale = Math.min((float) c.getWidth() / frame.getWidth(), (float) c.getHeight() / frame.getHeight());
		int w = Math.round(frame.getWidth() * scale), h = Math.round(frame.getHeight() * scale);
		int x = (c.getWidth() - w) / 2, y = (c.getHeight() - h) / 2;
		return new Rect(x, y, x + w, y + h);
	}

	private class PlaybackThread extends Thread {
		volatile boolean running = true;
		private MjpegInputStream in;
		private final MjpegForceFetcher fetcher;
		private final boolean reopen;
		private long fpsStart = System.currentTimeMillis();
		private int frames = 0;
		private String fps = "";

		PlaybackThread(MjpegInputStream in, MjpegForceFetcher fetcher, boolean reopen) {
			this.in = in;
			this.fetcher = fetcher;
			this.reopen = reopen;
		}

		@Override
		public void run() {
			if (reopen && in != null)
				in = in.reopen();
			try {
				while (running && (in != null || fetcher != null)) {
					Bitmap frame = fetcher != null ? fetcher.fetchCurrentFrame() : in.readMjpegFrame();
					// A stream frame that does not decode is skipped. A failed fetch ends the
					// preview's playback (SecuRemote restarts it); other views retry after 1 s.
					if (frame != null)
						draw(frame);
					else if (fetcher != null && reportTimeouts)
						break;
					else if (fetcher != null)
						Thread.sleep(1000);
				}
			} catch (Exception e) {
				Log.v("MjpegView", "playback ended: " + e);
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
				}
			}
			Handler handler = SecuRemote.conWrapper != null ? SecuRemote.conWrapper.getHandler() : null;
			if (running && reportTimeouts && handler != null)
				handler.sendEmptyMessage(SecuRemote.CAM_FREAME_TIMEOUT);
		}

		private void draw(Bitmap frame) throws InterruptedException {
			synchronized (surfaceLock) {
				while (!surfaceReady)
					surfaceLock.wait();
				Canvas c = getHolder().lockCanvas();
				if (c == null)
					return;
				try {
					c.drawColor(Color.BLACK);
					c.drawBitmap(frame, null, destRect(frame, c), null);
					if (showFps) {
						frames++;
						if (System.currentTimeMillis() - fpsStart >= 1000) {
							fps = frames + " fps";
							frames = 0;
							fpsStart = System.currentTimeMillis();
						}
						fpsPaint.setColor(Color.WHITE);
						fpsPaint.setTextSize(24);
						c.drawText(fps, 10, 30, fpsPaint);
					}
				} finally {
					getHolder().unlockCanvasAndPost(c);
				}
			}
		}
	}
}
