/*
 * Shows the project news either as a list or as one item. draw(id) renders the item whose id
 * matches and marks it read, or else renders the list, where each row calls draw with its own id.
 * The shown id is kept across recreation, and the screen redraws whenever the news notifies it
 * while resumed. Back steps from an item to the list only when the screen was opened as the list.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;

/** The project news: the list ("newsId" empty) or one item, which is then marked as read. */
public final class ProjectNewsActivity extends TvActivity {
    private ProjectNews news;
    /**
     * The id now drawn; "" stands for the list. It is saved under "shown" so recreation restores
     * the same item.
     */
    private String shown = "";
    /**
     * True when started without "newsId". Only then does back return from an item to the list
     * instead of closing.
     */
    private boolean list;
    /**
     * Redraws whatever is shown. It is registered in onResume and removed in onPause, so no redraw
     * reaches a paused screen.
     */
    private final Runnable changed = () -> draw(shown);

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        news = ProjectNews.get(this);
        String id = getIntent().getStringExtra("newsId");
        if (id == null) id = "";
        list = id.isEmpty();
        // On recreation the saved id wins; if the key is missing, getString falls back to the
        // intent's id.
        draw(saved == null ? id : saved.getString("shown", id));
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("shown", shown);
    }

    @Override protected void onResume() {
        super.onResume();
        news.observe(changed);
    }

    @Override protected void onPause() {
        news.forget(changed);
        super.onPause();
    }

    private void draw(String id) {
        shown = id;
        for (ProjectNews.Item item : news.items())
            if (item.id.equals(id)) {
                page(item.title, item.date);
                rows.addView(text(item.text, 17));
                // Runs on every draw of the item, including redraws triggered by the observer.
                news.markRead(item);
                return;
            }
        // An id that matches no item falls through to the list, even when the screen was opened
        // for one item.
        page("Новости проекта", news.items().isEmpty() ? "Новостей пока нет." : "");
        for (ProjectNews.Item item : news.items())
            option((news.unread(item) ? "● " : "") + (item.date.isEmpty() ? "" : item.date + " · ")
                    + item.title, () -> draw(item.id));
    }

    @Override public void onBackPressed() {
        if (list && !shown.isEmpty()) draw("");
        else super.onBackPressed();
    }
}
