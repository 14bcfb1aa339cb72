/*
 * Loads a package's fonts and initial pictures once, at construction, then serves typefaces and
 * paged caption text. pages splits a cue into pages that fit the caption view. For a cue at the
 * start of a paragraph, it swaps the first character for its initial picture. pageAt then picks
 * which page to show as the cue's time passes. Page lists are cached only for the last cue and
 * layout, so calls that alternate between cues recompute.
 */
package ru.melredor.shadowlantern;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fonts, illustrated initials and caption pages. Package fonts: manifest "fonts"
 * [{role: "title"|"subtitle", path (TTF/OTF), language?}]; a font for the text's language wins
 * over one without a language. Initials: manifest "initials" {letter: image path}; the picture
 * replaces the first letter of a cue that opens a paragraph.
 */
final class TheatreTypography {
    private final Map<String, Typeface> fonts = new HashMap<>();
    private final Map<String, Bitmap> initials = new HashMap<>();
    /**
     * Single-entry cache: the cue is matched by identity, and the layout by a key made of width,
     * text size, typeface and the two flags.
     */
    private Object cachedCue;
    private String cachedKey = "";
    private List<CharSequence> cachedPages = Collections.emptyList();

    TheatreTypography(TheatrePackage record, String language) throws Exception {
        JSONArray list = record.manifest.optJSONArray("fonts");
        Map<String, Integer> ranks = new HashMap<>();
        for (int index = 0; list != null && index < list.length(); index++) {
            JSONObject font = list.getJSONObject(index);
            String tag = font.optString("language");
            // For language "en-US", a font tagged "en-US" ranks 3, "en" ranks 2 and an untagged
            // font ranks 1; any other tag ranks 0 and is skipped. Each role keeps its highest
            // rank, and on a tie the earlier font stays.
            int rank = tag.isEmpty() ? 1 : tag.equalsIgnoreCase(language) ? 3
                    : tag.equalsIgnoreCase(Locale.forLanguageTag(language).getLanguage()) ? 2 : 0;
            String role = font.getString("role");
            if (rank == 0 || rank <= ranks.getOrDefault(role, 0)) continue;
            File file = TheatrePackage.child(record.directory, font.getString("path"));
            if (!file.isFile()) continue;
            try {
                fonts.put(role, Typeface.createFromFile(file));
                // The rank is recorded only after a successful load, so a later, lower-ranked font
                // can still fill the role when a better one fails.
                ranks.put(role, rank);
            } catch (RuntimeException unreadable) { /* the ordinary typeface stays */ }
        }
        JSONObject letters = record.manifest.optJSONObject("initials");
        for (Iterator<String> keys = letters == null ? null : letters.keys();
             keys != null && keys.hasNext(); ) {
            String letter = keys.next();
            File file = TheatrePackage.child(record.directory, letters.getString(letter));
            Bitmap picture = file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
            // Letters are upper-cased with the root locale both here and at lookup, so a
            // lower-case manifest key still matches.
            if (picture != null) initials.put(letter.toUpperCase(Locale.ROOT), picture);
        }
    }

    Typeface role(String role, boolean packageFont) {
        // Without a package font for the role, titles fall back to the default bold typeface and
        // other roles to the default one.
        Typeface own = packageFont ? fonts.get(role) : null;
        if (own != null) return own;
        return role.equals("title") ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    /** Pages of the cue for the caption's width, cached by cue and layout. */
    List<CharSequence> pages(TheatreCaptions.Cue cue, TextView view, boolean illustratedInitials,
                             boolean inverse) {
        if (cue == null) return Collections.emptyList();
        int width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        String key = width + ":" + view.getTextSize() + ":" + view.getTypeface() + ":"
                + illustratedInitials + ":" + inverse;
        if (cue == cachedCue && key.equals(cachedKey)) return cachedPages;
        // A view whose maxLines is zero or less still gets one line per page.
        List<CharSequence> pages = splitLines(cue.text, view, width, Math.max(1, view.getMaxLines()));
        if (illustratedInitials && !pages.isEmpty() && !cue.paragraph.isEmpty()
                && cue.paragraphOffset == 0) {
            CharSequence first = pages.get(0);
            Bitmap picture = first.length() == 0 ? null
                    : initials.get(first.subSequence(0, 1).toString().toUpperCase(Locale.ROOT));
            if (picture != null) {
                BitmapDrawable drawable = new BitmapDrawable(view.getResources(), picture);
                // The picture is scaled to one text line high with its aspect kept: a 200 x 100
                // picture on a 40 px line becomes 80 x 40.
                int height = Math.max(1, view.getLineHeight());
                drawable.setBounds(0, 0, Math.max(1, height * picture.getWidth()
                        / Math.max(1, picture.getHeight())), height);
                // This matrix inverts the red, green and blue channels and leaves alpha unchanged.
                if (inverse) drawable.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
                        -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0})));
                SpannableString page = new SpannableString(first);
                page.setSpan(new ImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                pages = new ArrayList<>(pages);
                pages.set(0, page);
            }
        }
        cachedCue = cue;
        cachedKey = key;
        cachedPages = pages;
        return pages;
    }

    /** The page shown at that time, the pages spread evenly over the cue; -1 without pages. */
    static int pageAt(TheatreCaptions.Cue cue, long time, int pageCount) {
        if (pageCount <= 0) return -1;
        long span = cue.end - cue.start;
        // Example: a cue from 1000 to 4000 ms with 3 pages gives (2500 - 1000) * 3 / 3000 = page 1
        // at 2500 ms. Past the end the result is capped at page 2. Before the start, or for a
        // zero-length cue, it is page 0.
        if (span <= 0 || time < cue.start) return 0;
        return (int) Math.min(pageCount - 1, (time - cue.start) * pageCount / span);
    }

    /** Pages of at most maxLines lines at that width; without a width, the whole text. */
    static List<CharSequence> splitLines(String text, TextView view, int width, int maxLines) {
        List<CharSequence> pages = new ArrayList<>();
        if (text.trim().isEmpty()) return pages;
        // Without a positive width, as in a view not yet laid out, no layout is built and the
        // whole text is one page.
        if (width <= 0) { pages.add(text); return pages; }
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), view.getPaint(), width)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
        int lines = layout.getLineCount();
        for (int line = 0; line < lines; line += maxLines) {
            int last = Math.min(lines, line + maxLines) - 1;
            String page = text.substring(layout.getLineStart(line), layout.getLineEnd(last)).trim();
            if (!page.isEmpty()) pages.add(page);
        }
        // Whitespace-only pages are skipped, and if every page is, the trimmed text stays as one
        // page.
        if (pages.isEmpty()) pages.add(text.trim());
        return pages;
    }
}
