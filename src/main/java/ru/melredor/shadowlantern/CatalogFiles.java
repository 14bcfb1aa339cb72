package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

/**
 * The catalogue snapshot of the current network scope: files/<scoped catalog.sqlite>, and the
 * downloaded one waiting beside it as <name>.pending. A snapshot is a plain SQLite file (rollback
 * journal, not WAL) that CatalogStore reads:
 *
 * CREATE TABLE editions(id TEXT PRIMARY KEY, kind TEXT NOT NULL, title TEXT NOT NULL,
 *     year TEXT NOT NULL, author TEXT NOT NULL, artist TEXT NOT NULL, rubric TEXT NOT NULL,
 *     cover TEXT NOT NULL, cover_stamp TEXT NOT NULL, refs TEXT NOT NULL,
 *     descriptions TEXT NOT NULL, provenance TEXT NOT NULL, normalized TEXT NOT NULL,
 *     initial TEXT NOT NULL);
 * CREATE TABLE copies(key TEXT UNIQUE NOT NULL, edition_id TEXT NOT NULL, source TEXT NOT NULL,
 *     id TEXT NOT NULL, url TEXT NOT NULL, thumb TEXT NOT NULL, handle TEXT NOT NULL,
 *     playback TEXT NOT NULL, position INTEGER NOT NULL);
 * CREATE TABLE topics(key TEXT NOT NULL, topic TEXT NOT NULL);
 * CREATE TABLE aliases(old_id TEXT NOT NULL, edition_id TEXT NOT NULL);
 * CREATE VIEW all_media AS SELECT e.id AS key, c.source, c.id, e.title, e.year, e.author,
 *     e.artist, e.rubric, c.url, c.thumb, c.handle, e.cover, e.cover_stamp, c.key AS copy_key,
 *     c.playback, e.refs, e.descriptions, e.provenance, e.kind, e.normalized, e.initial
 *     FROM editions e JOIN copies c ON c.key=(SELECT key FROM copies WHERE edition_id=e.id
 *     ORDER BY position LIMIT 1);
 * CREATE VIEW films AS SELECT * FROM all_media WHERE kind='film';
 * CREATE VIEW slides AS SELECT * FROM all_media WHERE kind='slides';
 *
 * Values: editions.id "edition-NNNNNN"; kind "film" or "slides"; source "gff", "rgdb" or "su";
 * copies.key "<source>-<id>" (the archive film id, so EditionState.legacy derives it from a
 * playback key); rubric and topics.topic hold Rubrics.NAMES ("Сказки;Для взрослых"); normalized
 * is CatalogStore.norm(title + " " + author + " " + artist + " " + year); initial the upper-case
 * first character of the title; cover and thumb absolute image addresses ("" if none); playback
 * JSON such as {"frames":42,"archive_audio":true,"video":false} (see ArchiveCatalog); every
 * text '' rather than NULL.
 */
final class CatalogFiles {
    private CatalogFiles() { }

    static File active(Context context) {
        return new File(context.getFilesDir(), NetworkAccess.scoped("catalog.sqlite"));
    }

    static File pending(Context context) {
        return new File(active(context).getPath() + ".pending");
    }

    /** Installs the pending snapshot by an atomic rename; one that cannot be read is dropped. */
    static synchronized void enter(Context context) throws Exception {
        File pending = pending(context);
        if (!pending.isFile()) return;
        try {
            validate(pending);
        } catch (Exception broken) {
            pending.delete();
            throw broken;
        }
        if (!pending.renameTo(active(context))) {
            pending.delete();
            throw new IOException("Не удалось установить каталог.");
        }
        CoverDownloads.catalogueChanged();
    }

    static void validate(File file) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null,
                SQLiteDatabase.OPEN_READONLY)) {
            for (String query : new String[]{
                    "SELECT key,source,id,title,year,author,artist,rubric,url,thumb,handle,cover,"
                            + "cover_stamp,copy_key,playback,refs,descriptions,provenance,"
                            + "normalized,initial FROM films LIMIT 1",
                    "SELECT key,edition_id,source,id,url,thumb,handle,playback,position FROM copies LIMIT 1",
                    "SELECT key,topic FROM topics LIMIT 1",
                    "SELECT old_id,edition_id FROM aliases LIMIT 1"})
                db.rawQuery(query, null).close();
        }
    }

    static File ensure(Context context) throws IOException {
        File active = active(context);
        if (!active.isFile() && pending(context).isFile()) {
            try { enter(context); } catch (Exception failed) { throw new IOException(failed); }
        }
        if (!active.isFile()) throw new IOException("Каталог ещё не загружен.");
        return active;
    }

    /** Length and time of the file: each installed snapshot is a newly written file. */
    static String revision(File file) throws IOException {
        if (!file.isFile()) throw new IOException("Каталог ещё не загружен.");
        return file.length() + ":" + file.lastModified();
    }
}
