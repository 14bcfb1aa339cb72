/*
 * Gathers the hand plays the app can offer and turns each Markdown source into a title and a list
 * of scenes. list reads the built-in assets first, then the imported copies in the app's files
 * folder. add stores a newly picked document under a fresh id. parse splits the text into
 * per-scene paragraphs and hands them to scene, which sorts them into a figure choice, a direction
 * and the spoken text. Imported files are written under a ".pending" name and then renamed, and
 * list skips ".pending" names, so a half-written copy is never listed.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Markdown hand play. UTF-8 text: the first "# " heading is the title, each "## " heading
 * starts a scene, a paragraph wholly in italics (*…* or _…_) is the scene's direction, a line
 * "Фигура: <name>" picks a Stories.HANDS figure, and the other paragraphs make the text.
 * Built-in plays are assets hands/plays/<id>.md; imported ones are kept unchanged as
 * filesDir/hand-plays/<id>.
 */
final class HandPlay {
    /**
     * Matched case-sensitively at the start of a paragraph, while the figure name after it is
     * compared ignoring case.
     */
    private static final String FIGURE = "Фигура:";
    final String id;
    final String title;
    final List<Scene> scenes;
    private final boolean builtIn;

    private HandPlay(String id, String title, List<Scene> scenes, boolean builtIn) {
        this.id = id;
        this.title = title;
        this.scenes = scenes;
        this.builtIn = builtIn;
    }

    boolean builtIn() { return builtIn; }

    /**
     * Built-in plays come first in the asset listing's order, then imported files sorted by path.
     * Any IOException on the asset side ends the built-in part, because the catch sits outside the
     * loop. Imported files are skipped one at a time when they fail.
     */
    static List<HandPlay> list(Context context) {
        List<HandPlay> plays = new ArrayList<>();
        try {
            String[] names = context.getAssets().list("hands/plays");
            for (String name : names == null ? new String[0] : names) {
                if (!name.endsWith(".md")) continue;
                try (InputStream input = context.getAssets().open("hands/plays/" + name)) {
                    // The id is the asset name without its three-character ".md" suffix, e.g.
                    // "intro.md" gives "intro".
                    plays.add(parse(name.substring(0, name.length() - 3), input, true));
                }
            }
        } catch (IOException e) {
            Log.w("HandPlay", "Built-in plays unavailable", e);
        }
        // listFiles gives null when the folder does not exist yet, as before the first import.
        File[] files = new File(context.getFilesDir(), "hand-plays").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.getName().endsWith(".pending")) continue;
                try (InputStream input = new FileInputStream(file)) {
                    plays.add(parse(file.getName(), input, false));
                } catch (IOException e) {
                    Log.w("HandPlay", "Skipping " + file.getName(), e);
                }
            }
        }
        return plays;
    }

    /**
     * Parses before writing, so a document without scenes or with malformed UTF-8 throws and
     * leaves nothing on disk. The returned play is not added to existing; the caller keeps that
     * list.
     */
    static HandPlay add(Context context, Uri uri, List<HandPlay> existing) throws IOException {
        byte[] text;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Выбранный файл недоступен.");
            text = HandsStore.read(input, 1048576);
        }
        File folder = new File(context.getFilesDir(), "hand-plays");
        folder.mkdirs();
        // Takes the first "play-N" that is free both among the listed plays and on disk, e.g. with
        // play-1 and play-2 taken it picks play-3. The disk check also covers a stored file that
        // failed to parse and so is missing from existing.
        int number = 1;
        String id;
        do {
            id = "play-" + number++;
        } while (taken(existing, id) || new File(folder, id).exists());
        HandPlay play = parse(id, new java.io.ByteArrayInputStream(text), false);
        // The bytes go to a ".pending" file first and are renamed into place only when fully
        // written.
        File temporary = new File(folder, id + ".pending");
        try (OutputStream output = new FileOutputStream(temporary)) { output.write(text); }
        // If the rename fails, the temporary file is removed and the play is not returned.
        if (!temporary.renameTo(new File(folder, id))) {
            temporary.delete();
            throw new IOException("Не удалось сохранить сценарий.");
        }
        return play;
    }

    private static boolean taken(List<HandPlay> plays, String id) {
        for (HandPlay play : plays) if (play.id.equals(id)) return true;
        return false;
    }

    private static HandPlay parse(String id, InputStream input, boolean builtIn) throws IOException {
        // Malformed UTF-8 is refused rather than shown as replacement characters.
        String source = StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(HandsStore.read(input, 1048576))).toString();
        String title = "";
        List<Scene> scenes = new ArrayList<>();
        List<String> paragraphs = new ArrayList<>();
        StringBuilder paragraph = new StringBuilder();
        String name = null;
        // A byte-order mark is dropped, and both LF and CRLF line endings split lines.
        for (String raw : source.replace("\uFEFF", "").split("\r?\n")) {
            String line = raw.trim();
            // A blank line or any heading closes the open paragraph before the heading branches
            // below run, so the paragraph lands in the scene it belongs to.
            if ((line.isEmpty() || line.startsWith("#")) && paragraph.length() > 0) {
                paragraphs.add(paragraph.toString());
                paragraph.setLength(0);
            }
            // A "### " line matches neither heading branch and is not text, because the last
            // branch refuses lines starting with "#", so deeper headings are dropped.
            if (line.startsWith("## ")) {
                // The previous scene is closed with the paragraphs gathered so far, and the list
                // is then cleared for the new scene.
                if (name != null) scenes.add(scene(name, paragraphs));
                name = line.substring(3).trim();
                paragraphs.clear();
            } else if (line.startsWith("# ")) {
                // Only the first "# " heading sets the title; later ones are ignored.
                if (title.isEmpty()) title = line.substring(2).trim();
            } else if (!line.isEmpty() && !line.startsWith("#") && name != null) {
                // Lines of one paragraph are joined; text before the first scene is ignored.
                paragraph.append(paragraph.length() > 0 ? " " : "").append(line);
            }
        }
        // Flushes the last paragraph, which has no following blank line to close it.
        if (paragraph.length() > 0) paragraphs.add(paragraph.toString());
        if (name != null) scenes.add(scene(name, paragraphs));
        // A file with no "## " heading is refused, so list logs and skips it and add throws before
        // saving.
        if (scenes.isEmpty()) throw new IOException("В сценарии нет ни одной сцены «## …».");
        // With no "# " heading, the first scene's name becomes the title.
        return new HandPlay(id, title.isEmpty() ? scenes.get(0).name : title, scenes, builtIn);
    }

    private static Scene scene(String name, List<String> paragraphs) {
        List<String> direction = new ArrayList<>(), text = new ArrayList<>();
        // Index into Stories.HANDS; it stays 0 when no figure line matches.
        int figure = 0;
        for (String value : paragraphs) {
            // If several figure lines match, the last one wins; an unknown name leaves the earlier
            // choice.
            if (value.startsWith(FIGURE)) {
                String wanted = value.substring(FIGURE.length()).trim();
                for (int i = 0; i < Stories.HANDS.length; i++)
                    if (Stories.HANDS[i].equalsIgnoreCase(wanted)) figure = i;
            } else if (value.length() > 2 && (value.startsWith("*") && value.endsWith("*")
                    || value.startsWith("_") && value.endsWith("_"))) {
                // All leading and trailing * and _ are stripped, e.g. "**Dusk falls**" gives "Dusk
                // falls".
                direction.add(value.replaceAll("^[*_]+|[*_]+$", "").trim());
            } else {
                text.add(value);
            }
        }
        // Direction paragraphs are joined by spaces into one line; text paragraphs keep a newline
        // between them.
        return new Scene(name, String.join(" ", direction), String.join("\n", text), figure);
    }

    static final class Scene {
        final String name;
        final String direction;
        final String text;
        final int figure;

        Scene(String name, String direction, String text, int figure) {
            this.name = name;
            this.direction = direction;
            this.text = text;
            this.figure = figure;
        }
    }
}
