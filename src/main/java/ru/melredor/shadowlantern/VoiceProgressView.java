/*
 * Draws one status line, with an optional horizontal bar, from three sources: operation and stream
 * snapshots that the player pushes in, and a bound VoiceTransfer that is read again on each
 * change. VoiceTransfer.changed runs its listeners on the caller's thread, so the refresh listener
 * posts draw to the view instead of calling it directly. A finished, unfailed snapshot arms a
 * single delayed hide, which clears finished entries and redraws. close stops drawing, unhooks the
 * listener and detaches the strip.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A strip over a player that shows a voice download, the narration's own progress and a separate
 * operation (the viewer's switch to the site copy). Touching it runs the action given by the
 * player. Finished states fade after a few seconds; a failed operation stays until replaced.
 */
final class VoiceProgressView extends LinearLayout {
    private static final long LINGER_MS = 4000;
    private final Activity activity;
    private final TextView text;
    private final ProgressBar bar;
    private final Runnable refresh = () -> post(this::draw);
    private final Runnable hide = this::hideFinished;
    private VoiceTransfer transfer;
    /**
     * lastTransfer holds the latest transfer snapshot seen during or right after a run. It keeps
     * the transfer's closing message on screen after the download ends, until the linger hide
     * clears it.
     */
    private VoiceTransfer.Snapshot stream, operation, lastTransfer;
    private boolean closed;

    VoiceProgressView(Activity activity, Runnable action) {
        super(activity);
        this.activity = activity;
        float density = activity.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        int pad = Math.round(10 * density);
        setPadding(pad, pad / 2, pad, pad / 2);
        // An alpha of 200 out of 255 over the theme background makes the strip partly transparent.
        setBackgroundColor(Color.argb(200, Color.red(CinemaTheme.BACK),
                Color.green(CinemaTheme.BACK), Color.blue(CinemaTheme.BACK)));
        text = new TextView(activity);
        text.setTextColor(CinemaTheme.TEXT);
        text.setTextSize(15);
        addView(text, new LayoutParams(-1, -2));
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // A scale of 1000 gives tenths of a percent; draw maps current/total onto it.
        bar.setMax(1000);
        addView(bar, new LayoutParams(-1, Math.round(6 * density)));
        setOnClickListener(view -> action.run());
        setVisibility(GONE);
    }

    void mount(FrameLayout root, int bottomOffsetPx) {
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(-1, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        place.bottomMargin = bottomOffsetPx;
        root.addView(this, place);
    }

    void bind(VoiceTransfer transfer) {
        this.transfer = transfer;
        transfer.observe(refresh);
        draw();
    }

    /** The narration's own progress. */
    void stream(VoiceTransfer.Snapshot progress) {
        stream = progress;
        lingerIfDone(progress);
        draw();
    }

    void operation(VoiceTransfer.Snapshot state) {
        operation = state;
        lingerIfDone(state);
        draw();
    }

    void close() {
        closed = true;
        if (transfer != null) transfer.forget(refresh);
        removeCallbacks(hide);
        if (getParent() instanceof FrameLayout) ((FrameLayout) getParent()).removeView(this);
    }

    private void lingerIfDone(VoiceTransfer.Snapshot state) {
        // Only a clean finish lingers: busy states stay, and failed ones stay until they are
        // replaced. The pending hide is removed first, which restarts the four seconds, so the
        // latest finish gets the full delay.
        if (state != null && !state.busy && !state.failed) {
            removeCallbacks(hide);
            postDelayed(hide, LINGER_MS);
        }
    }

    private void hideFinished() {
        if (operation != null && !operation.busy && !operation.failed) operation = null;
        if (stream != null && !stream.busy && !stream.failed) stream = null;
        // Transfer snapshots never carry failed, so any idle lastTransfer is dropped here.
        if (lastTransfer != null && !lastTransfer.busy) lastTransfer = null;
        draw();
    }

    /** A running or failed operation wins over the transfer, which wins over the stream. */
    private void draw() {
        if (closed) return;
        String line = "";
        VoiceTransfer.Snapshot shown = null;
        if (operation != null && !operation.message.isEmpty()) {
            shown = operation;
            line = UiTexts.text(activity, operation.message);
        } else if (transfer != null && transfer.shown()) {
            VoiceTransfer.Snapshot state = transfer.snapshot();
            // This reads as state.busy || (lastTransfer != null && lastTransfer.busy). The
            // transfer shows while it runs, and once more on the first idle state after a run,
            // which is when the hide is armed.
            if (state.busy || lastTransfer != null && lastTransfer.busy) {
                if (!state.busy) { removeCallbacks(hide); postDelayed(hide, LINGER_MS); }
                lastTransfer = state;
                shown = state;
                line = transfer.note(activity);
            } else if (lastTransfer != null) {
                shown = lastTransfer;
                line = transfer.note(activity);
            }
        }
        if (shown == null && stream != null && !stream.message.isEmpty()) {
            shown = stream;
            line = UiTexts.text(activity, stream.message);
        }
        if (shown == null || line.isEmpty()) {
            setVisibility(GONE);
            return;
        }
        text.setText(line);
        bar.setVisibility(shown.busy ? VISIBLE : GONE);
        bar.setIndeterminate(shown.total <= 0);
        // The arithmetic stays in long before the cast: 3 MiB of 12 MiB gives
        // 3145728*1000/12582912 = 250.
        if (shown.total > 0) bar.setProgress((int) (shown.current * 1000 / shown.total));
        setVisibility(VISIBLE);
    }
}
