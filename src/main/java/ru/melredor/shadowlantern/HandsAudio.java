/*
 * Validates and loads the audio side of Hands packages: the inline audio descriptor, WEBVTT
 * caption tracks, and separate voice supplement archives matched against a locked text package.
 * Both check and validateVoice end in validate, which takes a Member callback so the same resource
 * and cue rules run against either a package's own members or the entries of a zip archive.
 * supplement copies a DocumentPath archive to a cache file when needed, tests compatibility,
 * validates, and then extracts only the referenced files into a fresh cache directory.
 */
package ru.melredor.shadowlantern;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

/** Audio, voice supplements and captions of Hands packages. */
final class HandsAudio
{
	/**
	 * Schema tag that both compatible and validateVoice require, together with standard version
	 * "2.0.0".
	 */
	static final String VOICE_SCHEMA = "teny-hands-voice-1";

	/**
	 * Existence check for one path, which throws when the path is absent; validate calls it for
	 * every resource path and bank path.
	 */
	private interface Member
	{
		void check(String path) throws Exception;
	}

	/**
	 * Result of supplement; on success the extracted directory is left in place and nothing here
	 * removes it.
	 */
	static final class Supplement
	{
		final JSONObject manifest;
		final JSONObject audio;
		final File directory;

		Supplement(JSONObject manifest, JSONObject audio, File directory)
		{
			this.manifest = manifest;
			this.audio = audio;
			this.directory = directory;
		}
	}

	/** Returns the package's audio descriptor, or an empty one when it has none. */
	static JSONObject inline(HandsPackage source) throws Exception
	{
		JSONObject root = source.manifest;
		if (root.has("audio"))
			return source.document(root, "audio");
		return new JSONObject()
			.put("resources", new JSONArray())
			.put("music", new JSONArray())
			.put("voices", new JSONArray());
	}

	/**
	 * Text, script and script_revision are all-or-nothing: if any one is present, all three must
	 * parse. Audio stays optional.
	 */
	static void check(HandsPackage source) throws Exception
	{
		JSONObject root = source.manifest;
		if (root.has("text") || root.has("script") || root.has("script_revision"))
		{
			source.document(root, "text").getJSONObject("locales");
			source.path(root, "script", true, ".md");
			HandsPackage.id(root, "script_revision");
		}
		if (!root.has("audio"))
			return;
		validate(source.document(root, "audio"), source::member, source, "");
	}

	/**
	 * Results are keyed by language, so a later row with the same language replaces an earlier
	 * one.
	 */
	static Map<String, List<TheatreCaptions.Cue>> captions(HandsPackage source)
			throws Exception
	{
		Map<String, List<TheatreCaptions.Cue>> cues = new LinkedHashMap<>();
		for (JSONObject row: HandsPackage.objects(HandsPackage.array(source.manifest, "captions")))
		{
			String subtitle = source.readText(row.getString("path"));
			// The subtitle must begin with WEBVTT, optionally after a byte order mark, followed by
			// whitespace or end of text.
			HandsPackage.require(subtitle.matches("(?s)^\\ufeff?WEBVTT(?:[\\r\\n \\t].*)?$"), "WEBVTT");
			List<TheatreCaptions.Cue> parsed = TheatreCaptions.parseVtt(subtitle);
			// Each cue must start no earlier than the previous cue's end and end within the
			// performance. For example, a cue at 0–2000 followed by one at 1500–3000 fails because
			// 1500 < 2000.
			long watermark = 0;
			for (TheatreCaptions.Cue cue: parsed)
			{
				HandsPackage.require(cue.start >= watermark && cue.end <= source.performance.duration,
					"интервалы субтитров");
				watermark = cue.end;
			}
			cues.put(row.getString("language"), parsed);
		}
		return cues;
	}

	static boolean compatible(JSONObject document, HandsPackage lockedPackage)
			throws Exception
	{
		JSONObject base = document.optJSONObject("base");
		// A schema mismatch returns false instead of throwing, so the caller can ignore the archive.
		return VOICE_SCHEMA.equals(document.optString("schema"))
			&& "2.0.0".equals(document.optString("standard_version"))
			&& lockedPackage.performance != null && base != null && lockedPackage.manifest.has("text")
			&& lockedPackage.entry.id.equals(base.optString("package_id"))
			&& lockedPackage.manifest.getString("script_revision")
				.equals(base.optString("script_revision"))
			&& locale(lockedPackage, base.optString("language")) != null;
	}

	/**
	 * Reads the manifest alone, without any validation.
	 */
	static JSONObject voiceManifest(File file) throws Exception
	{
		try (ZipFile zip = new ZipFile(file))
		{
			return json(zip, "manifest.json");
		}
	}

	/**
	 * Returns null when the archive is well formed but not compatible with lockedPackage. Any
	 * validation or IO problem throws instead.
	 */
	static Supplement supplement(Context context, File file, HandsPackage lockedPackage)
			throws Exception
	{
		File local = null;
		File work = null;
		try
		{
			// A DocumentPath is streamed through StorageTargets.input into a local temp file, so
			// ZipFile opens a plain file.
			if (file instanceof DocumentPath)
			{
				local = File.createTempFile("hands-voice-", ".zip", context.getCacheDir());
				try (InputStream input = StorageTargets.input(file))
				{
					HandsStore.splice(input, local, -1, (message, done, total) -> {});
				}
				file = local;
			}
			try (ZipFile zip = new ZipFile(file))
			{
				JSONObject manifest = json(zip, "manifest.json");
				if (!compatible(manifest, lockedPackage))
					return null;
				validateVoice(zip, manifest, lockedPackage);
				JSONObject audio = json(zip, manifest.getString("audio"));
				// The work directory is created only after validation passes, so a rejected
				// archive leaves no directory behind.
				work = Files.createTempDirectory(context.getCacheDir().toPath(), "hands-voice-").toFile();
				extract(zip, work, manifest, audio);
				return new Supplement(manifest, audio, work);
			}
		}
		catch (Throwable error)
		{
			// A partly filled work directory is erased before rethrowing. The temp copy is deleted
			// in finally whether the call succeeds or fails.
			if (work != null)
				TheatrePackage.erase(work);
			throw error;
		}
		finally
		{
			// The temporary copy of a document archive is no longer needed once extracted
			if (local != null)
				local.delete();
		}
	}

	/** Validates a voice archive on its own, without matching it to a text package. */
	static JSONObject checkVoice(File file) throws Exception
	{
		try (ZipFile zip = new ZipFile(file))
		{
			JSONObject manifest = json(zip, "manifest.json");
			validateVoice(zip, manifest, null);
			return manifest;
		}
	}

	/**
	 * Passing a null target skips matching against a text package. The base language is passed to
	 * validate, so every voice must use it. A supplement must carry no music and at least one
	 * voice.
	 */
	private static void validateVoice(ZipFile zip, JSONObject manifest, HandsPackage target)
			throws Exception
	{
		HandsPackage.inspectDirectory(zip);
		HandsPackage.require(VOICE_SCHEMA.equals(manifest.optString("schema"))
			&& "2.0.0".equals(manifest.optString("standard_version")),
			"версия озвучки");
		HandsPackage.id(manifest, "id");
		HandsPackage.version(manifest, "version");
		JSONObject base = manifest.getJSONObject("base");
		HandsPackage.id(base, "package_id");
		HandsPackage.id(base, "script_revision");
		String language = HandsPackage.language(base, "language");
		JSONObject audio = json(zip, HandsPackage.string(manifest, "audio"));
		json(zip, HandsPackage.string(manifest, "credits"));
		HandsPackage.require(audio.getJSONArray("music").length() == 0
			&& audio.getJSONArray("voices").length() > 0, "дорожки дополнения");
		validate(audio, path -> member(zip, path), target, language);
	}

	/**
	 * Compares locale keys without regard to case and returns the first match, or null when none
	 * matches.
	 */
	private static JSONObject locale(HandsPackage source, String language) throws Exception
	{
		JSONObject locales = source.document(source.manifest, "text").getJSONObject("locales");
		for (Iterator<String> keys = locales.keys(); keys.hasNext();)
		{
			String key = keys.next();
			if (key.equalsIgnoreCase(language))
				return locales.getJSONObject(key);
		}
		return null;
	}

	/**
	 * An empty language accepts any voice language. A null target skips all episode, timing and
	 * block-order checks.
	 */
	private static void validate(JSONObject audio, Member member,
		HandsPackage target, String language) throws Exception
	{
		Map<String, JSONObject> files = new LinkedHashMap<>();
		for (JSONObject row: HandsPackage.objects(audio.getJSONArray("resources")))
		{
			String id = HandsPackage.id(row, "id");
			String kind = HandsPackage.string(row, "kind");
			String path = HandsPackage.string(row, "path");
			// put returns the previous row, so a duplicate id fails here.
			HandsPackage.require(files.put(id, row) == null, "resources.id");
			HandsPackage.number(row, "duration_ms", 1, Long.MAX_VALUE);
			member.check(path);
			switch (kind)
			{
				case "file" -> HandsPackage.require(path.endsWith(".mp3") || path.endsWith(".wav"),
					"аудиофайл MP3 / WAV");
				case "midi" ->
				{
					String bank = HandsPackage.string(row, "bank_path");
					HandsPackage.require(path.endsWith(".mid") && bank.endsWith(".sf2"),
						"MIDI / SF2");
					member.check(bank);
				}
				case "tracker" -> HandsPackage.require(path.matches(".*\\.(mod|xm|s3m|it)"),
					"файл трекера");
				default -> throw new IOException("Неподдерживаемый звуковой ресурс " + kind);
			}
		}
		Set<String> voices = new HashSet<>();
		for (JSONObject voice: HandsPackage.objects(audio.getJSONArray("voices")))
		{
			String voiceLanguage = HandsPackage.language(voice, "language");
			HandsPackage.require(language.isEmpty() || language.equalsIgnoreCase(voiceLanguage),
				"язык голоса");
			HandsPackage.require(voices.add(HandsPackage.id(voice, "id")), "voices.id");
			HandsPackage.string(voice, "narrator");
			// Maps each episode id to its block ids in text order. The map stays empty when target
			// is null.
			Map<String, List<String>> order = new HashMap<>();
			if (target != null)
			{
				HandsPackage.require(target.manifest.has("text"), "текст для озвучки");
				JSONObject locale = locale(target, voiceLanguage);
				HandsPackage.require(locale != null, "язык текста " + voiceLanguage);
				for (JSONObject episode: HandsPackage.objects(locale.getJSONArray("episodes")))
				{
					List<String> queue = new ArrayList<>();
					for (JSONObject block: HandsPackage.objects(episode.getJSONArray("blocks")))
						queue.add(block.getString("id"));
					order.put(episode.getString("episode_id"), queue);
				}
			}
			Set<String> cueIds = new HashSet<>();
			// Per-voice ordering state: the index of the last cue's episode, the last matched
			// block position within it, and the end time of the last cue.
			int previousIndex = -1;
			int progress = -1;
			long previousEnd = 0;
			for (JSONObject cue: HandsPackage.objects(voice.getJSONArray("cues")))
			{
				HandsPackage.require(cueIds.add(HandsPackage.id(cue, "id"))
					&& "file".equals(cue.optString("kind")), "cues.id / kind");
				JSONObject resource = files.get(cue.optString("resource_id"));
				HandsPackage.require(resource != null && "file".equals(resource.optString("kind")),
					"cues.resource_id");
				long resourceDuration = resource.getLong("duration_ms");
				// Start defaults to 0 and end defaults to the resource duration, with end > start.
				// For a 5000 ms resource and start_ms 1000, end is 5000 and the cue lasts 4000 ms.
				long start = cue.has("start_ms")
					? HandsPackage.number(cue, "start_ms", 0, resourceDuration - 1) : 0;
				long end = cue.has("end_ms")
					? HandsPackage.number(cue, "end_ms", start + 1, resourceDuration)
					: resourceDuration;
				// The upper bound keeps at plus the cue length from overflowing a long.
				long at = HandsPackage.number(cue, "at_ms", 0, Long.MAX_VALUE - (end - start));
				String episodeId = HandsPackage.id(cue, "episode_id");
				JSONArray blocks = cue.getJSONArray("block_ids");
				HandsPackage.require(blocks.length() > 0, "cues.block_ids");
				if (target != null)
				{
					int episodeIndex = target.performance.index(episodeId);
					// Episode order may never go backwards. Moving to a new episode resets block
					// progress and the time watermark.
					HandsPackage.require(episodeIndex >= 0 && episodeIndex >= previousIndex, "порядок реплик");
					if (episodeIndex != previousIndex)
					{
						progress = -1;
						previousEnd = 0;
					}
					// For a cue with at 3000 and length 4000, the cue ends at 7000, which must not
					// exceed the episode duration. The next cue in the same episode must then
					// start at 7000 or later.
					HandsPackage.require(at >= previousEnd && at + end - start
						<= target.performance.episodes[episodeIndex].duration, "время реплики");
					List<String> known = order.getOrDefault(episodeId, Collections.emptyList());
					for (int i = 0; i < blocks.length(); ++i)
					{
						// indexOf returns -1 for an unknown block, which always fails, since
						// progress is at least -1. Blocks must rise strictly across the cues of an
						// episode: with text blocks a, b, c, a cue [a, b] followed by a cue [b]
						// fails.
						int block = known.indexOf(blocks.getString(i));
						HandsPackage.require(block > progress, "порядок блоков озвучки");
						progress = block;
					}
					previousIndex = episodeIndex;
					previousEnd = at + end - start;
				}
			}
		}
		// getJSONArray throws when the music key is missing, so its presence is required.
		audio.getJSONArray("music");
	}

	/**
	 * The LinkedHashSet removes duplicate paths shared by several resources. Files.copy without
	 * options would otherwise throw on a target that already exists.
	 */
	static void extract(ZipFile zip, File work, JSONObject manifest, JSONObject audio)
			throws Exception
	{
		Set<String> needed = new LinkedHashSet<>();
		needed.add(manifest.getString("credits"));
		for (JSONObject row: HandsPackage.objects(audio.getJSONArray("resources")))
		{
			needed.add(row.getString("path"));
			if (row.has("bank_path"))
				needed.add(row.getString("bank_path"));
		}
		for (String name: needed)
		{
			File target = TheatrePackage.child(work, name);
			Files.createDirectories(target.getParentFile().toPath());
			try (InputStream input = zip.getInputStream(member(zip, name)))
			{
				Files.copy(input, target.toPath());
			}
		}
	}

	/**
	 * Passes a read limit of 1024 * 1024 bytes to HandsStore.read and decodes the bytes as UTF-8.
	 */
	private static JSONObject json(ZipFile zip, String name) throws Exception
	{
		try (InputStream input = zip.getInputStream(member(zip, name)))
		{
			return new JSONObject(new String(HandsStore.read(input, 1024 * 1024),
				StandardCharsets.UTF_8));
		}
	}

	/**
	 * Unsafe names, missing entries and directory entries all raise the same missing-member
	 * IOException.
	 */
	private static ZipEntry member(ZipFile zip, String name) throws IOException
	{
		ZipEntry entry = HandsPackage.safePath(name) ? zip.getEntry(name) : null;
		if (entry == null || entry.isDirectory())
			throw new IOException("В пакете отсутствует " + name + ".");
		return entry;
	}
}
