package ru.melredor.shadowlantern;

import android.app.Activity;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Plays an archive item that is a video. The file is read through NetworkAccess with HTTP range
 * requests, so the home server serves it too. The time reached is kept under "videoMs:<item>" in
 * the lantern prefs and in the playback history, which the "continue" row resumes.
 */
public final class ArchiveVideoActivity extends Activity implements SurfaceHolder.Callback {
    private MediaPlayer player;
    private RemoteVideo source;
    private TextView status;
    private String item, title;
    private boolean prepared, finished;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        item = getIntent().getStringExtra("item");
        title = getIntent().getStringExtra("title");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);
        SurfaceView surface = new SurfaceView(this);
        root.addView(surface, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        status = new TextView(this);
        status.setTextColor(0xffffffff);
        status.setTextSize(18);
        status.setPadding(32, 24, 32, 24);
        status.setText(UiTexts.text(this, "Загрузка видео…"));
        root.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        root.setOnClickListener(view -> toggle());
        setContentView(root);
        surface.getHolder().addCallback(this);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (player != null) { player.setDisplay(holder); return; }
        player = new MediaPlayer();
        player.setDisplay(holder);
        player.setScreenOnWhilePlaying(true);
        try {
            player.setDataSource(source = new RemoteVideo(getIntent().getStringExtra("video")));
        } catch (RuntimeException failed) {
            status.setText(UiTexts.text(this, "Не удалось открыть видео."));
            return;
        }
        player.setOnPreparedListener(ready -> {
            prepared = true;
            long from = getSharedPreferences("lantern", MODE_PRIVATE).getLong("videoMs:" + item, 0);
            if (getIntent().getBooleanExtra("resumePlayback", false) && from > 0) ready.seekTo((int) from);
            status.setText(title);
            ready.start();
        });
        player.setOnCompletionListener(done -> { finished = true; save(); finish(); });
        player.setOnErrorListener((failed, what, extra) -> {
            status.setText(UiTexts.text(this, "Не удалось воспроизвести видео."));
            return true;
        });
        player.prepareAsync();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (player != null) player.setDisplay(null);
    }

    private void toggle() {
        if (!prepared) return;
        if (player.isPlaying()) { player.pause(); save(); }
        else player.start();
    }

    @Override public boolean onKeyDown(int key, KeyEvent event) {
        if (prepared && (key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_MEDIA_REWIND || key == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)) {
            boolean back = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_MEDIA_REWIND;
            player.seekTo(Math.max(0, player.getCurrentPosition() + (back ? -10_000 : 10_000)));
            return true;
        }
        if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            toggle();
            return true;
        }
        return super.onKeyDown(key, event);
    }

    @Override protected void onPause() {
        if (prepared && player.isPlaying()) player.pause();
        save();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (player != null) player.release();
        if (source != null) source.close();
        super.onDestroy();
    }

    private void save() {
        if (!prepared) return;
        long at = finished ? 0 : player.getCurrentPosition();
        getSharedPreferences("lantern", MODE_PRIVATE).edit().putLong("videoMs:" + item, at).apply();
        RecentPlayback.remember(this, "film", title, item, getIntent().getStringExtra("edition"),
                "", "", 0, 1, at, finished);
    }

    /** Random access over HTTP: a new range request whenever the player reads elsewhere. */
    private static final class RemoteVideo extends MediaDataSource {
        private final String url;
        private HttpURLConnection connection;
        private InputStream input;
        private long position = -1, size = -1;

        RemoteVideo(String url) { this.url = url; }

        @Override public synchronized int readAt(long at, byte[] buffer, int offset, int length) throws IOException {
            if (size >= 0 && at >= size) return -1;
            if (input == null || at != position) open(at);
            int read = input.read(buffer, offset, length);
            if (read > 0) position += read;
            return read;
        }

        @Override public synchronized long getSize() throws IOException {
            if (size < 0) open(0);
            return size;
        }

        private void open(long at) throws IOException {
            close();
            connection = NetworkAccess.open(url);
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Range", "bytes=" + at + "-");
            int code = connection.getResponseCode();
            if (code != 206 && !(code == 200 && at == 0)) throw new IOException("HTTP " + code);
            long length = connection.getContentLengthLong();
            if (size < 0 && length >= 0) size = at + length;
            input = connection.getInputStream();
            position = at;
        }

        @Override public synchronized void close() {
            if (connection != null) connection.disconnect();
            connection = null;
            input = null;
        }
    }
}
