package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Catalogue snapshots for the tests: SQLite files in the schema of CatalogFiles' top comment,
 * written with android.database.sqlite (so only under Robolectric).
 */
final class CatalogFixtures {
    /** Keys of the standard snapshot's editions. */
    static final String TALE = "edition-000001", HEDGEHOG = "edition-000002", WAR = "edition-000003",
            STARS = "edition-000004", VIDEO = "edition-000005", MONTHS = "edition-000006";

    private CatalogFixtures() { }

    /** A snapshot being put together: editions, each followed by its copies. */
    static final class Snapshot {
        private final List<Object[]> editions = new ArrayList<>(), copies = new ArrayList<>();
        private String last;

        /** rubric holds Rubrics.NAMES separated by ";"; cover is an image address or "". */
        Snapshot edition(String key, String kind, String title, String year, String author,
                         String artist, String rubric, String cover) {
            editions.add(new Object[] {key, kind, title, year, author, artist, rubric, cover,
                    cover.isEmpty() ? "" : "1", "", "Описание: " + title, "Фонд архива",
                    CatalogStore.norm(title + " " + author + " " + artist + " " + year),
                    title.substring(0, 1).toUpperCase(java.util.Locale.ROOT)});
            last = key;
            return this;
        }

        /** A copy of the last edition; copies.key is "<source>-<id>", playback its JSON text. */
        Snapshot copy(String source, String id, String playback) {
            int position = 0;
            for (Object[] copy : copies) if (copy[1].equals(last)) position++;
            copies.add(new Object[] {source + "-" + id, last, source, id,
                    "https://catalog-host.example/films/" + source + "-" + id, "", "", playback, position});
            return this;
        }

        /** count plain films "Лента NN" (one gff copy each), e.g. to page through. */
        Snapshot films(int count) {
            for (int i = 1; i <= count; i++)
                edition(String.format("edition-1%05d", i), "film", String.format("Лента %02d", i), "1970",
                        "Автор " + i, "Художник " + i, "История", "").copy("gff", "9" + i, "{\"frames\":2}");
            return this;
        }

        /** Writes the snapshot as a finished SQLite file (rollback journal) and returns it. */
        File write(File file) {
            file.getParentFile().mkdirs();
            file.delete();
            try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
                db.rawQuery("PRAGMA journal_mode=DELETE", null).close();
                db.execSQL("CREATE TABLE editions(id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL,"
                        + " year TEXT NOT NULL, author TEXT NOT NULL, artist TEXT NOT NULL, rubric TEXT NOT NULL,"
                        + " cover TEXT NOT NULL, cover_stamp TEXT NOT NULL, refs TEXT NOT NULL,"
                        + " descriptions TEXT NOT NULL, provenance TEXT NOT NULL, normalized TEXT NOT NULL,"
                        + " initial TEXT NOT NULL)");
                db.execSQL("CREATE TABLE copies(key TEXT UNIQUE NOT NULL, edition_id TEXT NOT NULL,"
                        + " source TEXT NOT NULL, id TEXT NOT NULL, url TEXT NOT NULL, thumb TEXT NOT NULL,"
                        + " handle TEXT NOT NULL, playback TEXT NOT NULL, position INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE topics(key TEXT NOT NULL, topic TEXT NOT NULL)");
                db.execSQL("CREATE TABLE aliases(old_id TEXT NOT NULL, edition_id TEXT NOT NULL)");
                db.execSQL("CREATE VIEW all_media AS SELECT e.id AS key, c.source, c.id, e.title, e.year,"
                        + " e.author, e.artist, e.rubric, c.url, c.thumb, c.handle, e.cover, e.cover_stamp,"
                        + " c.key AS copy_key, c.playback, e.refs, e.descriptions, e.provenance, e.kind,"
                        + " e.normalized, e.initial FROM editions e JOIN copies c ON c.key=(SELECT key FROM"
                        + " copies WHERE edition_id=e.id ORDER BY position LIMIT 1)");
                db.execSQL("CREATE VIEW films AS SELECT * FROM all_media WHERE kind='film'");
                db.execSQL("CREATE VIEW slides AS SELECT * FROM all_media WHERE kind='slides'");
                for (Object[] row : editions) {
                    db.execSQL("INSERT INTO editions VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", row);
                    for (String topic : ((String) row[6]).split(";"))
                        if (!topic.trim().isEmpty())
                            db.execSQL("INSERT INTO topics VALUES(?,?)", new Object[] {row[0], topic.trim()});
                }
                for (Object[] row : copies) db.execSQL("INSERT INTO copies VALUES(?,?,?,?,?,?,?,?,?)", row);
                db.execSQL("INSERT INTO aliases VALUES('edition-old-1', ?)", new Object[] {TALE});
            }
            return file;
        }
    }

    /**
     * The standard snapshot: films «Колобок» (Сказки, 1968; gff copy first, then a diafilmy.su
     * copy with the archive's sound; has a cover), «Гуси-лебеди» (Сказки;Природа и животные,
     * 1975), «Война и мир» (Литература;Для взрослых, 1965, РГДБ), «Зимний лес» (a video, no
     * year, no author), «12 месяцев» (Сказки, 1956, diafilmy.su) and slides «Звёздное небо»
     * (Учебные и познавательные, 1961). Сказки are in the kids collection by default.
     */
    static Snapshot standard() {
        return new Snapshot()
                .edition(TALE, "film", "Колобок", "1968", "Толстой А. Н.", "Васнецов Ю. А.", "Сказки",
                        "https://thumbnails.example/covers/" + TALE + ".png")
                .copy("gff", "201", "{\"frames\":3}")
                .copy("su", "101", "{\"frames\":3,\"archive_audio\":true}")
                .edition(HEDGEHOG, "film", "Гуси-лебеди", "1975", "Козлов С. Г.", "Норштейн Ю. Б.",
                        "Сказки;Природа и животные", "").copy("gff", "202", "{\"frames\":2}")
                .edition(WAR, "film", "Война и мир", "1965", "Толстой Л. Н.", "Иванов И. И.",
                        "Литература;Для взрослых", "").copy("rgdb", "301", "{\"frames\":2}")
                .edition(STARS, "slides", "Звёздное небо", "1961", "Петров П. П.", "Сидоров С. С.",
                        "Учебные и познавательные", "").copy("su", "401", "{\"frames\":2}")
                .edition(VIDEO, "film", "Зимний лес", "", "", "", "Зима и праздники", "")
                .copy("gff", "501", "{\"frames\":0,\"video\":true}")
                .edition(MONTHS, "film", "12 месяцев", "1956", "Маршак С. Я.", "Васнецов Ю. А.", "Сказки", "")
                .copy("su", "601", "{\"frames\":2}");
    }

    /**
     * Puts a snapshot on the site stand-in's content folder as catalog/catalog.sqlite, where
     * CatalogUpdates downloads it, with the standard cover at covers/edition-000001.png.
     */
    static Path publish(Path site, Snapshot snapshot) throws IOException {
        Path file = site.resolve("catalog/catalog.sqlite");
        snapshot.write(file.toFile());
        cover(site.resolve("covers/" + TALE + ".png"), 0xFF3366AA);
        return file;
    }

    /** Installs a snapshot as the active catalogue of the current network scope. */
    static File install(Context context, Snapshot snapshot) {
        return snapshot.write(CatalogFiles.active(context));
    }

    /** A 16×24 PNG of one colour (ARGB). */
    static Path cover(Path file, int color) throws IOException {
        Files.createDirectories(file.getParent());
        BufferedImage image = new BufferedImage(16, 24, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 24; y++) image.setRGB(x, y, color);
        ImageIO.write(image, "png", file.toFile());
        return file;
    }
}
