package ru.melredor.shadowlantern;

import org.json.JSONObject;

/**
 * "Сведения и копии" of a catalogue edition: the UiServices host on page "details", linking
 * "copies". With "choose", a catalogue copy picked there goes back as RESULT_OK with its key in
 * "copy" (request 61 of the viewer); without it the copy opens.
 */
public final class EditionInfoActivity extends NativeOptionsActivity {
    @Override protected String firstPage() { return "details"; }

    @Override protected JSONObject firstWork() {
        JSONObject work = new JSONObject();
        try (CatalogStore store = new CatalogStore(this)) {
            CatalogStore.Item item = store.get(getIntent().getStringExtra("edition"));
            if (item != null) {
                StringBuilder description = new StringBuilder(item.detail());
                for (String line : new String[]{item.artist.isEmpty() ? "" : UiTexts.text(this, "Художник")
                        + ": " + item.artist, item.descriptions, item.provenance})
                    if (line != null && !line.isEmpty()) description.append('\n').append(line);
                work.put("id", item.key).put("kind", "slides".equals(item.kind) ? "slides" : "film")
                        .put("title", item.title).put("description", description.toString());
            }
        } catch (Exception unavailable) {
            // Without the catalogue the page shows its empty details.
        }
        return work;
    }

    @Override protected void extraRows(String page) {
        if (page.equals("details")) option("Другие копии", () -> open("copies", work()));
    }

    @Override protected void openCopy(JSONObject copy) {
        String key = copy == null ? "" : copy.optString("copy_key");
        if (getIntent().getBooleanExtra("choose", false) && !key.isEmpty()) {
            setResult(RESULT_OK, new android.content.Intent().putExtra("copy", key));
            finish();
        } else super.openCopy(copy);
    }
}
