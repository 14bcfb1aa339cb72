/*
 * Imports a file handed over by Android through a content Uri and returns a JSON event for the
 * caller. Text types go straight to HandPlay. Anything else is copied to a temporary file in the
 * cache directory and opened as a zip. Its manifest.json schema then picks the theatre, UI
 * language, theatre voice, hands voice or film voice installer, and an archive without a manifest
 * is added to the film library. The result is an external_item envelope describing the opened
 * work, or an external_notice carrying a message, and the temporary copy is deleted on every path.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Распознаёт файл, принятый Android, и сохраняет его в подходящем разделе. */
final class FileInbox {
	private final Context context;

	FileInbox(Context context) {
		this.context = context;
	}

	/**
	 * Only the content scheme is accepted. The display name comes from name and may be empty.
	 */
	JSONObject accept(Uri uri, String type) throws Exception {
		if (!"content".equals(uri.getScheme())) throw new IOException("Android не предоставил доступ к файлу.");
		String name = name(uri);
		// The text check runs before any copying, so text files never reach the zip handling.
		if (type != null && type.startsWith("text/")) {
			HandPlay play = HandPlay.add(context, uri, HandPlay.list(context));
			return opened(new JSONObject().put("id", play.id).put("title", play.title).put("kind", "hands").put("position", 1));
		}
		// ZipFile needs a real file, so the stream is copied first. The finally block deletes the
		// copy whichever branch returns or throws.
		File temporary = File.createTempFile("open-material-", ".zip", context.getCacheDir());
		try {
			try (InputStream input = context.getContentResolver().openInputStream(uri)) {
				if (input == null) throw new IOException("Выбранный файл недоступен.");
				try (OutputStream output = new FileOutputStream(temporary)) { transfer(input, output); }
			}
			JSONObject metadata = null;
			// A manifest that is not valid JSON throws JSONException, which propagates to the
			// caller.
			try (ZipFile archive = new ZipFile(temporary)) {
				ZipEntry manifest = archive.getEntry("manifest.json");
				if (manifest != null) try (InputStream entry = archive.getInputStream(manifest)) {
					metadata = new JSONObject(TheatrePackage.text(entry));
				}
			}
			// Архив с манифестом выбирается по схеме, без манифеста считается лентой.
			if (metadata != null) {
				String schema = metadata.optString("schema");
				// The compatibility check runs before the exact schema comparisons below, so a
				// schema it accepts always goes to theatre.
				if (TheatreLibrary.compatibleSchema(schema)) return theatre(temporary);
				if (schema.equals("teny-ui-language-1")) {
					UiLanguages.install(context, temporary);
					UiTexts.invalidate();
					return notice("Перевод добавлен. Его можно выбрать в настройках языка.");
				}
				if (schema.equals("teny-theatre-voice-1-draft")) return voice(temporary, metadata);
				if (schema.equals("teny-hands-voice-1")) {
					try (InputStream imported = new FileInputStream(temporary)) {
						new HandsStore(context).installVoice(imported, null, null, (progressName, done, total) -> {});
					}
					return notice("Озвучка добавлена. Она появится у совместимой постановки при её открытии.");
				}
				// Any schema not matched above is rejected here.
				if (!schema.equals("teny-film-voice")) throw new IOException("Эта версия формата не поддерживается.");
				FilmVoices.get(context).install(temporary);
				return notice("Озвучка диафильма добавлена. Выберите её в меню «Звук».").put("voice_changed", true);
			}
			FilmLibrary library = FilmLibrary.open(context.getFilesDir());
			FilmLibrary.Film film;
			try (InputStream imported = new FileInputStream(temporary)) {
				film = library.add(imported, name, null, 0, null);
			}
			// The film is already stored at this point, so a film hidden by the catalog settings
			// stays saved and only a notice is returned.
			if (!CatalogPreferences.visible(CatalogScope.forKind(context.getSharedPreferences("lantern", Context.MODE_PRIVATE), film.kind), film.topics)) {
				return notice("Лента сохранена и скрыта текущими настройками каталога.");
			}
			JSONObject copy = new JSONObject().put("path", film.directory.getPath())
				.put("location", "saved").put("saved", true);
			return opened(new JSONObject().put("id", MediaShelf.identity(film)).put("title", film.title).put("kind", film.kind)
				.put("position", 1).put("saved", true).put("playback_key", film.sourceKey)
				.put("copies", new JSONArray().put(copy)));
		} finally {
			temporary.delete();
		}
	}

	/**
	 * Throws if the entry cannot be read or is incompatible. When external storage is enabled but
	 * gives no folder, it fails instead of falling back to the internal packs folder.
	 */
	private JSONObject theatre(File temporary) throws Exception {
		TheatreLibrary.Entry acquired = TheatreLibrary.read(temporary);
		if (acquired != null && acquired.compatible()) {
			if (!TheatrePolicy.allowed(context, acquired)) throw new IOException("Постановка скрыта текущими настройками каталога.");
			File external = StorageTargets.folder("theatre", true);
			if (external == null && StorageTargets.enabled())
				throw new IOException("Выбранное хранилище недоступно для записи. " + "Подключите накопитель.");
			File target = save(temporary, external == null
				? TheatreLibrary.packs(context) : external,
				TheatreTransfers.versionName(acquired) + "-" + UUID.randomUUID().toString().substring(0, 8) + ".teny");
			JSONObject copy = new JSONObject().put("path", target.getPath())
				.put("location", "saved").put("saved", true);
			return opened(TheatreLibrary.copyMetadata(acquired.metadata, new JSONObject())
				.put("id", acquired.id).put("version", acquired.version)
				.put("title", acquired.localized("titles", UiTexts.language(context), acquired.title))
				.put("kind", "theatre").put("position", 1)
				.put("saved", true).put("copy_id", target.getPath())
				.put("copies", new JSONArray().put(copy)));
		}
		throw new IOException("Эта версия формата постановки не поддерживается.");
	}

	/**
	 * The manifest must name a package and a script revision under base. Its audio entry must be
	 * relative, contain no "..", and exist in the archive.
	 */
	private JSONObject voice(File temporary, JSONObject metadata) throws Exception {
		JSONObject definition = metadata.getJSONObject("base");
		String packageId = definition.getString("package_id");
		String revision = definition.getString("script_revision");
		if (packageId.isEmpty() || revision.isEmpty())
			throw new IOException("У записи нет ссылки на постановку и редакцию текста.");
		try (ZipFile archive = new ZipFile(temporary)) {
			String audio = metadata.getString("audio");
			if (audio.startsWith("/") || audio.contains("..") || archive.getEntry(audio) == null)
				throw new IOException("В голосовом пакете нет дорожек озвучки.");
		}
		// When storage targets are enabled there is no fallback to the internal folder, so a null
		// folder is an error.
		File folder = StorageTargets.enabled() ? StorageTargets.folder("theatre-voices", true) : voices(context);
		if (folder == null)
			throw new IOException("Выбранное хранилище недоступно для записи. Подключите накопитель.");
		// The name depends only on id and version. Re-importing the same pair returns the existing
		// file through save and leaves it unchanged.
		save(temporary, folder, TheatreLibrary.name(metadata.getString("id")) + "-"
			+ TheatreLibrary.name(metadata.getString("version")) + ".teny-voice");
		return notice("Озвучка добавлена. Она появится у совместимой постановки при её открытии.");
	}

	static File voices(Context context) { return new File(context.getFilesDir(), "theatre-voice-imports"); }

	/**
	 * Any RuntimeException from the query is swallowed. With no cursor or no row the name is "".
	 */
	private String name(Uri uri) {
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{
			"_display_name"}, null, null, null)) {
			if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
		} catch (RuntimeException ignored) { }
		return "";
	}

	/**
	 * Creates the folder if needed. An existing destination is returned without copying anything.
	 */
	private static File save(File temporary, File destinationFolder, String name) throws IOException {
		if (!destinationFolder.isDirectory() && !destinationFolder.mkdirs())
			throw new IOException("Не удалось открыть папку сохранения.");
		File destination = StorageTargets.child(destinationFolder, name);
		if (destination.isFile()) return destination;
		// Data is written to a .partial file and renamed, so the final name appears only when the
		// copy is complete. The finally delete removes a leftover partial, and after a successful
		// rename it has nothing to remove.
		File partial = StorageTargets.child(destinationFolder, name + ".partial");
		try {
			try (InputStream input = new FileInputStream(temporary);
				 OutputStream output = StorageTargets.output(partial)) {
				transfer(input, output);
			}
			if (!partial.renameTo(destination)) throw new IOException("Не удалось сохранить выбранный файл.");
			return destination;
		} finally { partial.delete(); }
	}

	/**
	 * Copies in 32 KiB chunks and checks for interruption before each write. An interrupted thread
	 * ends the copy with IOException, and isInterrupted leaves the interrupt flag set.
	 */
	private static void transfer(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[32 * 1024];
		int count;
		while ((count = input.read(buffer)) != -1) {
			if (Thread.currentThread().isInterrupted()) throw new IOException("Добавление прервано.");
			output.write(buffer, 0, count);
		}
	}

	/**
	 * Wraps a work description in the external_item event that accept returns.
	 */
	private static JSONObject opened(JSONObject work) throws JSONException {
		return new JSONObject().put("event", "external_item").put("work", work);
	}

	/**
	 * Wraps a user-facing message in the external_notice event.
	 */
	private static JSONObject notice(String message) throws JSONException {
		return new JSONObject().put("event", "external_notice").put("message", message);
	}
}
