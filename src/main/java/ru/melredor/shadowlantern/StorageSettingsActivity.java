/*
 * Adds a native "thumbnails" page to the options host. On the "storage" page, extraRows adds one
 * row that shows the current thumbnail mode and opens that page. drawNative draws the page: mode
 * choices, pause or resume, clearing, and a saved count with size. While resumed, the screen
 * observes CoverDownloads and reloads if the thumbnails page is current.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;

import java.util.function.Consumer;

/**
 * Storage and prefetch: the UiServices host opened on page "storage", plus the controls of the
 * offline film thumbnails (CoverDownloads), which no service page offers.
 */
public final class StorageSettingsActivity extends NativeOptionsActivity {
    /**
     * Parallel to LABELS: the same index gives a mode and its label.
     */
    private static final String[] MODES = {"disabled", "kids", "all"};
    private static final String[] LABELS = {"Выключено", "Только детская подборка", "Весь каталог"};
    /**
     * The id passed in is ignored; any change reloads, but only while "thumbnails" is the current
     * page.
     */
    private final Consumer<String> thumbnailsChanged = id -> { if (current().equals("thumbnails")) reload(); };

    @Override protected void onCreate(Bundle saved) {
        // Runs before super.onCreate, so CoverDownloads is set up before anything the parent does
        // on creation.
        CoverDownloads.init(this);
        super.onCreate(saved);
    }

    @Override protected void onResume() {
        super.onResume();
        CoverDownloads.observe(thumbnailsChanged);
    }

    @Override protected void onPause() {
        CoverDownloads.forget(thumbnailsChanged);
        super.onPause();
    }

    @Override protected String firstPage() { return "storage"; }

    @Override protected void extraRows(String page) {
        if (!page.equals("storage")) return;
        String mode = CoverDownloads.mode();
        // At most one row is added, and none when the mode matches no entry of MODES.
        for (int index = 0; index < MODES.length; index++)
            if (MODES[index].equals(mode))
                option(UiTexts.text(this, "Миниатюры диафильмов") + " · " + UiTexts.text(this, LABELS[index]),
                        () -> open("thumbnails", new org.json.JSONObject()));
    }

    @Override protected boolean drawNative(String page) {
        // Every other page returns false and is left to the parent.
        if (!page.equals("thumbnails")) return false;
        page("Миниатюры диафильмов", CoverDownloads.status);
        String mode = CoverDownloads.mode();
        for (int index = 0; index < MODES.length; index++) {
            String next = MODES[index];
            selectedOption(LABELS[index], next.equals(mode), () -> {
                // Selecting stores the mode, and reload redraws so the selection mark moves to it.
                CoverDownloads.select(next);
                reload();
            });
        }
        // Pausing or resuming is offered only when a mode other than "disabled" is chosen.
        if (!mode.equals("disabled")) option(CoverDownloads.paused() ? "Продолжить загрузку"
                : "Приостановить загрузку", () -> {
            if (CoverDownloads.paused()) CoverDownloads.resume();
            else CoverDownloads.pause();
            reload();
        });
        option("Удалить сохранённые миниатюры", () -> {
            CoverDownloads.clear();
            reload();
        });
        // Adding 524_287 before dividing rounds to the nearest MB, with halves going down: 500,000
        // bytes gives 0, 600,000 gives 1, and exactly 1.5 MB gives 1.
        rows.addView(text(UiTexts.text(this, "Сохранено") + " · " + CoverDownloads.savedCount()
                + " · " + (CoverDownloads.usedBytes() + 524_287) / 1_048_576 + " " + UiTexts.text(this, "МБ"), 15));
        return true;
    }
}
