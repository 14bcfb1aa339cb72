/*
 * Finds downloadable voice packs for a theatre production and installs them. offers merges the
 * voice_packs arrays of the manifest and of the matching catalogue entries. It keeps only items
 * tied to this package id and its script revision and turns them into Offer values. download takes
 * one Offer and fetches it into a cache file. It validates the zip with check, then copies it
 * through a .partial file that is renamed into the storage folder. Track builds the player label
 * shared by offers and installed voices, and embeddedOrigin reads how a voice bundled inside a
 * production was made.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Voice packs of theatre productions. Offers come from the "voice_packs" of the production's
 * catalogue item (and of its manifest): [{id, version, name, language, url, size_bytes, method,
 * reviewed, base:{package_id, script_revision}}]. A pack's url (absolute https, or a path on
 * https://lantern-stage.example/, e.g. theatre/voices/<id>-<version>.teny-voice) is fetched
 * through TheatreLibrary.connection and stored where FileInbox stores imported packs, under the
 * same name, so TheatreScore finds both alike.
 */
final class TheatreVoices {
    /**
     * Base for relative pack urls; Offer appends a relative path after dropping one leading slash.
     */
    private static final String SITE = "https://lantern-stage.example/";

    private TheatreVoices() { }

    /**
     * One downloadable pack parsed from a voice_packs item; missing keys become empty strings or
     * zero, and offers drops items whose id, version or url come out empty.
     */
    static final class Offer {
        final String id, name, version, language, url;
        final long size;
        final VoiceOrigin origin;

        private Offer(JSONObject item) {
            id = item.optString("id");
            version = item.optString("version");
            // Falls back to label, then to id, so a nameless pack still gets some text.
            name = item.optString("name", item.optString("label", id));
            language = item.optString("language", "ru");
            String address = item.optString("url").trim();
            // Absolute https urls and empty ones stay as given; anything else is taken as relative
            // to SITE, so "/theatre/voices/a-1.teny-voice" and "theatre/voices/a-1.teny-voice"
            // yield the same url.
            url = address.isEmpty() || address.startsWith("https://") ? address
                    : SITE + address.replaceFirst("^/", "");
            // Zero when size_bytes is missing; download uses it only when the server sends no
            // length.
            size = item.optLong("size_bytes");
            origin = VoiceOrigin.read(item);
        }

        /**
         * Shows the language in its own tongue, e.g. an "en" pack reads "Name · English", then
         * reuses Track's formatting for version and origin.
         */
        String label(Context context) {
            Locale locale = Locale.forLanguageTag(language);
            return new Track(id, name + " · " + locale.getDisplayLanguage(locale), version, origin)
                    .label(context);
        }
    }

    /** An installed voice as the players list it. */
    static final class Track {
        final String id, label, version;
        final VoiceOrigin origin;

        Track(String id, String label, String version, VoiceOrigin origin) {
            this.id = id;
            this.label = label;
            this.version = version;
            // A null origin becomes UNSPECIFIED so label() can call origin.label() without a
            // check.
            this.origin = origin == null ? VoiceOrigin.UNSPECIFIED : origin;
        }

        /** Name, version and, when known, how the voice was made. */
        String label(Context context) {
            // Empty parts are left out: label "Alto", version "2" and an origin with an empty
            // label give "Alto · v2"; the origin text is translated, the version is not.
            String made = origin.label();
            return label + (version.isEmpty() ? "" : " · v" + version)
                    + (made.isEmpty() ? "" : " · " + UiTexts.text(context, made));
        }
    }

    /** Downloadable packs for this production and text revision; never throws. */
    static List<Offer> offers(Context context, TheatrePackage pkg) {
        List<Offer> offers = new ArrayList<>();
        try {
            List<JSONArray> lists = new ArrayList<>();
            // The manifest's list goes first, so when the same id and version also appear in the
            // catalogue, the manifest's item is the one kept.
            lists.add(pkg.manifest.optJSONArray("voice_packs"));
            try {
                // A catalogue that cannot be read is skipped on its own, keeping the manifest's
                // packs; each entry whose id matches adds its list, which may be null.
                for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(context))
                    if (entry.id.equals(pkg.id)) lists.add(entry.metadata.optJSONArray("voice_packs"));
            } catch (Exception unreadable) {
                // The manifest's own packs still count.
            }
            // An item matches only when its base names this package and the exact revision the
            // manifest declares; a manifest with no script_revision matches nothing.
            String revision = pkg.manifest.optString("script_revision");
            Set<String> seen = new HashSet<>();
            // Null lists, from a missing key, are passed over by the loop condition.
            for (JSONArray list : lists) for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                // Non-object elements yield a null base and are skipped like mismatches.
                JSONObject base = item == null ? null : item.optJSONObject("base");
                if (base == null || !pkg.id.equals(base.optString("package_id"))
                        || revision.isEmpty() || !revision.equals(base.optString("script_revision")))
                    continue;
                Offer offer = new Offer(item);
                // seen.add returns false on a repeated id@version key, e.g. a second "alto@2", so
                // each pack is offered once.
                if (!offer.id.isEmpty() && !offer.version.isEmpty() && !offer.url.isEmpty()
                        && seen.add(offer.id + "@" + offer.version)) offers.add(offer);
            }
        } catch (Exception ignored) {
            // An unreadable catalogue offers nothing.
        }
        return offers;
    }

    /** Downloads and stores the pack; an interrupt stops it. */
    static void download(Context context, TheatrePackage pkg, Offer offer,
                         TheatreLibrary.Progress progress) throws Exception {
        // With StorageTargets enabled the pack goes to its theatre-voices folder, otherwise to the
        // folder FileInbox.voices returns, where imported packs live.
        File folder = StorageTargets.enabled() ? StorageTargets.folder("theatre-voices", true)
                : FileInbox.voices(context);
        if (folder == null)
            throw new IOException("Выбранное хранилище недоступно для записи. Подключите накопитель.");
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("Не удалось открыть папку сохранения.");
        // The name comes from the offer's id and version, so a pack already present with the same
        // id and version is found under the same name.
        String name = TheatreLibrary.name(offer.id) + "-" + TheatreLibrary.name(offer.version) + ".teny-voice";
        File target = StorageTargets.child(folder, name);
        // An existing file counts as installed; it is neither downloaded again nor checked.
        if (target.isFile()) return;
        // The download lands in the app cache first, so a failed or rejected download leaves
        // nothing in the voices folder.
        File temporary = File.createTempFile("theatre-voice-", ".zip", context.getCacheDir());
        try {
            HttpURLConnection connection = TheatreLibrary.connection(offer.url);
            try {
                // Any status other than 200 fails with the code in the message, e.g. "HTTP 404".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + connection.getResponseCode());
                // The server's length wins when positive; otherwise the catalogue's size_bytes,
                // which may be zero, becomes the progress total.
                long total = connection.getContentLengthLong() > 0
                        ? connection.getContentLengthLong() : offer.size;
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(temporary)) {
                    copy(input, output, progress, total);
                }
            } finally {
                // disconnect runs whether the copy finishes or throws, interrupts included.
                connection.disconnect();
            }
            // The archive is validated before anything is written into the storage folder.
            check(temporary, pkg, offer);
            // The copy goes to name.partial and is renamed only once complete, so the target name
            // appears only after the whole copy succeeded.
            File partial = StorageTargets.child(folder, name + ".partial");
            try {
                try (InputStream input = new FileInputStream(temporary);
                     OutputStream output = StorageTargets.output(partial)) {
                    copy(input, output, null, 0);
                }
                if (!partial.renameTo(target)) throw new IOException("Не удалось сохранить озвучку.");
            } finally {
                // After a successful rename there is nothing left to delete; after a failure this
                // removes the incomplete copy.
                partial.delete();
            }
        } finally {
            // The cache copy is removed on every path, success or failure.
            temporary.delete();
        }
    }

    /** The same checks FileInbox makes on an imported pack, plus its id, version and production. */
    private static void check(File archive, TheatrePackage pkg, Offer offer) throws Exception {
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) throw new IOException("В голосовом пакете нет описания.");
            JSONObject manifest;
            try (InputStream input = zip.getInputStream(entry)) {
                manifest = new JSONObject(TheatrePackage.text(input));
            }
            // getJSONObject throws when base is missing or not an object, which also rejects the
            // pack.
            JSONObject base = manifest.getJSONObject("base");
            String audio = manifest.optString("audio");
            // The pack must carry the expected schema, the offer's id and version and this
            // package's id; any non-empty script_revision is accepted here.
            if (!"teny-theatre-voice-1-draft".equals(manifest.optString("schema"))
                    || !offer.id.equals(manifest.optString("id"))
                    || !offer.version.equals(manifest.optString("version"))
                    || !pkg.id.equals(base.optString("package_id"))
                    || base.optString("script_revision").isEmpty())
                throw new IOException("Голосовой пакет не подходит к постановке.");
            // The audio path must be non-empty, must not start with "/" or contain "..", and must
            // name an entry present in the zip.
            if (audio.isEmpty() || audio.startsWith("/") || audio.contains("..")
                    || zip.getEntry(audio) == null)
                throw new IOException("В голосовом пакете нет дорожек озвучки.");
        }
    }

    /**
     * Copies in 64 KiB chunks, reporting the running byte count against total after each chunk;
     * download passes a null progress for the local copy.
     */
    private static void copy(InputStream input, OutputStream output,
                             TheatreLibrary.Progress progress, long total) throws IOException {
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int read; (read = input.read(buffer)) > 0; ) {
            // The flag is checked after each read, so a blocked read finishes first; the
            // InterruptedIOException leaves download's finally blocks to clean up.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            output.write(buffer, 0, read);
            done += read;
            if (progress != null) progress.bytes(done, total);
        }
    }

    /**
     * The origin of the voice recorded inside a production: the first audio voice, or the credits'
     * "voice" object, that names a method. UNSPECIFIED when nothing is known.
     */
    static VoiceOrigin embeddedOrigin(JSONObject audio, JSONObject credits) {
        // Voices are tried in order and the first with a known origin wins; non-object elements
        // reach VoiceOrigin.read as null.
        JSONArray voices = audio == null ? null : audio.optJSONArray("voices");
        for (int i = 0; voices != null && i < voices.length(); i++) {
            VoiceOrigin origin = VoiceOrigin.read(voices.optJSONObject(i));
            if (origin != VoiceOrigin.UNSPECIFIED) return origin;
        }
        // Credits are consulted only when no audio voice gives an origin.
        return VoiceOrigin.read(credits == null ? null : credits.optJSONObject("voice"));
    }
}
