/*
 * Runs a JSON-driven settings and service menu for the host activity. request() parses a request
 * string on a single worker thread, checks it against the PIN gate in SettingsAccess, applies any
 * command (preference writes, folder pickers, favorites, copy deletion, language packs, narration
 * choices, app updates), then builds the named page as a JSON result of rows and hands it to the
 * events consumer. The last request, with its command cleared after success, is kept in latest so
 * that refresh(), catalogChanged(), the update observer and the narration transfer observer can
 * rebuild whatever page is showing. Folder pickers report back through activityResult(), which
 * reads the purpose stored in picker by the folder commands. close() marks the object closed,
 * detaches both observers and stops the worker.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UiServices implements AutoCloseable {
    private final Activity activity;
    private final SharedPreferences prefs;
    private final Consumer<String> events;
    private final TheatreUpdates theatreUpdates;
    private final FilmVoices filmVoices;
    private final AppUpdates updates;
    /**
     * One worker thread handles every request and narration refresh in turn, so preference writes
     * and page builds never run at the same time as each other.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Kept as fields so the same Runnable instance passed to observe() can later be handed to
     * forget(); a fresh method reference would not match the registered one.
     */
    private final Runnable filmVoiceChanged = this::refreshFilmVoice;
    private final Runnable updateChanged = this::refreshUpdate;
    /**
     * Transfer whose progress currently triggers refreshFilmVoice; only changed inside the
     * synchronized watchFilmVoice.
     */
    private VoiceTransfer filmVoiceTransfer;
    /**
     * Copy of the request for the page on screen; written on the worker and read from UI-thread
     * callbacks and observers, hence volatile.
     */
    private volatile JSONObject latest;
    private volatile boolean closed;
    /**
     * Purpose of the last launched folder picker ("media", "storage" or "music"); activityResult
     * uses it to decide where the chosen location is stored.
     */
    private String picker = "";

    /**
     * Registers updateChanged with AppUpdates here; close() forgets it again.
     */
    UiServices(Activity activity, Consumer<String> events, TheatreUpdates theatreUpdates) {
        this.activity = activity;
        this.events = events;
        this.theatreUpdates = theatreUpdates;
        // All settings in this class live in the private "lantern" preferences unless a helper
        // returns a scoped set.
        prefs = activity.getSharedPreferences("lantern", Activity.MODE_PRIVATE);
        filmVoices = FilmVoices.get(activity);
        updates = AppUpdates.get(activity);
        updates.observe(updateChanged);
    }

    /**
     * Called when AppUpdates reports a change; it only re-requests when the about page is showing,
     * because that is the page whose body and buttons reflect update status.
     */
    private void refreshUpdate() {
        JSONObject request = latest;
        if (!closed && request != null && "about".equals(request.optString("page")))
            request(request.toString());
    }

    /**
     * Asks for the settings PIN on the UI thread; on success the session is kept and
     * "settings_granted" is sent, otherwise "settings_denied".
     */
    void authorize() {
        activity.runOnUiThread(() -> SettingsAccess.require(activity, () -> {
            SettingsAccess.keepSession();
            send(new JSONObject(), "settings_granted");
        }, () -> send(new JSONObject(), "settings_denied")));
    }

    void leave() {
        SettingsAccess.lock();
    }

    /**
     * Entry point for every menu action; the parsing, the command and the page build all run later
     * on the worker thread, and the result or a failure result always goes out through events.
     */
    void request(String value) {
        worker.execute(() -> {
            String page = "", command = "";
            JSONObject request = null;
            try {
                request = new JSONObject(value);
                // Stored before the PIN gate and before the command runs, so observers that fire
                // meanwhile already see this request as the current one.
                latest = new JSONObject(request.toString());
                page = request.optString("page");
                command = request.optString("command");
                JSONObject args = request.optJSONObject("args");
                if (args == null)
                    args = new JSONObject();
                // These pages and the commands they offer stay reachable without the settings PIN
                List<String> openPages = Arrays.asList("about", "credits", "details", "fulltext",
                        "delete", "copies", "jump", "collections", "continuation", "package_update");
                List<String> openCommands = Arrays.asList("", "page", "qr", "favorite",
                        "delete_copy", "update_package", "update_check", "update_cancel",
                        "update_download", "update_install");
                // For a navigation command the page being opened is what is checked, not the page
                // it is opened from.
                String target = command.equals("page") ? args.optString("page") : page;
                if (!(openPages.contains(target) && openCommands.contains(command))
                        && !SettingsAccess.unlocked(activity)) {
                    // The PIN prompt needs the UI thread; on success the original string is
                    // replayed through request() and passes the gate again, and on cancel the
                    // client gets "service_cancelled" and nothing is changed.
                    activity.runOnUiThread(() -> SettingsAccess.require(activity, () -> {
                        SettingsAccess.keepSession();
                        request(value);
                    }, () -> send(new JSONObject(), "service_cancelled")));
                    return;
                }
                // getString throws when args has no page, which ends in the failure result below.
                if (command.equals("page"))
                    page = args.getString("page");
                // A chooser row such as "audio" for films or theatre names the kind it opens
                if (command.equals("page") && args.has("kind"))
                    request.put("work", (request.has("work") ? request.getJSONObject("work")
                            : new JSONObject()).put("kind", args.getString("kind")));
                if (command.equals("set")) {
                    set(args);
                } else if (command.equals("inherit_audio")) {
                    // Removing the per-work key makes playback fall back to the general setting;
                    // only keys of the play:<owner>:<setting> form may be removed this way.
                    String key = args.getString("key");
                    if (!audioSetting(key))
                        throw new IOException("Неизвестный параметр.");
                    prefs.edit().remove(key).commit();
                } else if (command.equals("topic_toggle")) {
                    // The toggled set is written to "shownRubrics" when only selected topics are
                    // shown and to "hiddenRubrics" otherwise, so a topic picked in one mode does
                    // not leak into the other mode's list.
                    Set<String> selected = CatalogPreferences.selectionIds(prefs);
                    String topic = args.getString("topic");
                    if (!selected.remove(topic))
                        selected.add(topic);
                    prefs.edit().putStringSet(CatalogPreferences.onlySelected(prefs)
                            ? "shownRubrics" : "hiddenRubrics", selected).commit();
                    // Theatre topics on this page belong to the theatre's own policy too.
                    if (!Arrays.asList(Rubrics.IDS).contains(topic)) {
                        // The same toggle is applied to the theatre-scoped preferences, in
                        // whichever mode that scope uses.
                        SharedPreferences theatre = CatalogScope.forKind(prefs, "theatre");
                        Set<String> shown = CatalogPreferences.selectionIds(theatre);
                        if (!shown.remove(topic))
                            shown.add(topic);
                        theatre.edit().putStringSet(CatalogPreferences.onlySelected(theatre)
                                ? "shownRubrics" : "hiddenRubrics", shown).commit();
                    }
                } else if (command.equals("folder")) {
                    // The purpose is saved before launching because the picker's result arrives
                    // later in activityResult without it.
                    picker = args.getString("purpose");
                    launchPicker(picker, false);
                } else if (command.equals("saf_folder")) {
                    picker = args.getString("purpose");
                    launchPicker(picker, true);
                } else if (command.equals("clear_temp")) {
                    // Clears the frame cache and the prepared film packages together.
                    FrameCache.open(activity.getCacheDir(),
                            FilmLibrary.open(activity.getFilesDir())).clear();
                    FilmPackages.clear(activity);
                } else if (command.equals("pin_set")) {
                    // Both the success and the cancel callback rebuild the current page so the
                    // security note shows the new PIN state.
                    activity.runOnUiThread(() -> SettingsAccess.configure(activity, "pin",
                            "PIN настроек", "recovery", this::refresh, this::refresh));
                } else if (command.equals("pin_clear")) {
                    // Removes the PIN and its recovery entry; "pin_clear" is not an open command,
                    // so it only runs once settings are unlocked.
                    SettingsAccess.prefs(activity).edit().remove("pin").remove("recovery").commit();
                } else if (command.equals("update_check")) {
                    // AppUpdates calls are posted to the UI thread, unlike the catalogue check
                    // below, which runs on the worker.
                    activity.runOnUiThread(() -> updates.check(true));
                } else if (command.equals("update_cancel")) {
                    activity.runOnUiThread(updates::cancel);
                } else if (command.equals("update_download")) {
                    activity.runOnUiThread(updates::download);
                } else if (command.equals("update_install")) {
                    activity.runOnUiThread(() -> updates.install(activity));
                } else if (command.equals("catalog_refresh")) {
                    CatalogUpdates.get(activity).check(true);
                } else if (command.equals("qr")) {
                    String url = args.getString("url"), title = args.getString("title");
                    String qr = args.getString("qr");
                    // Hands title, URL and the qr id to LinkQrActivity, which is started from the
                    // UI thread.
                    activity.runOnUiThread(() -> activity.startActivity(
                            new Intent(activity, LinkQrActivity.class)
                                    .putExtra("title", title).putExtra("url", url)
                                    .putExtra("qr", qr)));
                } else if (command.equals("favorite")) {
                    // The work comes from the request itself, not from args; a request without
                    // "work" fails here.
                    favorite(request.getJSONObject("work"), args.getBoolean("chosen"));
                } else if (command.equals("update_package")) {
                    theatreUpdates.manual(args.getJSONObject("work"));
                } else if (command.equals("delete_copy")) {
                    // The work object is the one held inside request, so removing the deleted path
                    // from its copy lists changes the work that the rebuilt page and the result
                    // below carry.
                    JSONObject work = request.getJSONObject("work");
                    String path = args.getString("path");
                    delete(work, path);
                    for (String key : new String[]{"copies", "physical_copies"}) {
                        // Both lists are filtered because physicalCopies reads "physical_copies"
                        // first and "copies" otherwise; a missing list becomes an empty array.
                        JSONArray old = work.optJSONArray(key), rows = new JSONArray();
                        for (int i = 0; old != null && i < old.length(); i++)
                            if (!path.equals(old.getJSONObject(i).optString("path")))
                                rows.put(old.getJSONObject(i));
                        work.put(key, rows);
                    }
                } else if (command.equals("language_install")) {
                    UiLanguages.install(activity,
                            MediaShelf.resolve(activity, args.getString("path")));
                    // Cached UI texts are dropped after any change to the installed languages so
                    // the next page uses the new set.
                    UiTexts.invalidate();
                } else if (command.equals("language_download")) {
                    UiLanguages.download(activity, args.getString("url"));
                    UiTexts.invalidate();
                } else if (command.equals("language_remove")) {
                    UiLanguages.remove(activity, args.getString("id"));
                    UiTexts.invalidate();
                } else if (command.startsWith("film_voice_")) {
                    filmVoiceCommand(request, command, args);
                }
                // The stored request becomes a plain page view with no command, so refresh() and
                // the observers rebuild the page without repeating the action.
                request.put("page", page).put("command", "").put("args", new JSONObject());
                latest = new JSONObject(request.toString());
                // Any page other than the per-film narration page stops listening to a narration
                // transfer.
                if (!page.equals("film_voice"))
                    watchFilmVoice(null);
                JSONObject result = page(request, page);
                if (command.equals("update_package")) {
                    result.put("note", "Начата подготовка обновления. Текущая версия доступна.");
                }
                if (command.equals("delete_copy")) {
                    result.put("work", request.getJSONObject("work"))
                            .put("note", "Выбранная копия удалена.");
                }
                events.accept(result.toString());
                // These commands change stored preferences or local content, so the host is told
                // after the page result has been sent.
                if (Arrays.asList("set", "inherit_audio", "topic_toggle", "favorite",
                        "delete_copy", "clear_temp", "language_install", "language_download",
                        "language_remove").contains(command))
                    send(new JSONObject(), "platform_preferences_changed");
                return;
            } catch (Exception e) {
                Log.w("TenySettings", "Settings operation failed", e);
                JSONObject result;
                try {
                    // The failure page is the request's own page, not the one a "page" command was
                    // opening.
                    result = page(request, request.optString("page"));
                } catch (Exception failure) {
                    result = new JSONObject();
                }
                try {
                    result.put("event", "service_result").put("request_id",
                            request == null ? -1 : request.optInt("request_id"))
                            .put("page", request == null ? page : request.optString("page"))
                            .put("title", result.optString("title", "Настройки"))
                            .put("note", UiMessages.failure(e,
                                    "Не удалось выполнить действие. Повторите попытку."));
                    // The client always receives a rows array, even when the page could not be
                    // built.
                    if (!result.has("rows"))
                        result.put("rows", new JSONArray());
                    events.accept(result.toString());
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Describes a slider: the stored value for item and name (or fallback), with min, max and step
     * taken from the volume property and defaulting to 0, 100 and 5.
     */
    private void range(JSONObject result, String item, String name, int fallback)
            throws Exception {
        JSONObject volume = TvInterfaceEngine.volumeProperty(activity);
        result.put("range", new JSONObject().put("semantic", "range")
                .put("item", item).put("name", name).put("fallback", fallback)
                .put("key", PlaybackSettings.setting(item, name))
                .put("value", PlaybackSettings.number(prefs, item, name, fallback))
                .put("min", volume.optInt("min", 0)).put("max", volume.optInt("max", 100))
                .put("step", volume.optInt("keyboard_step", 5)));
    }

    /**
     * Writes one preference from a "set" command; only the listed keys, the native keys declared
     * by the playback_hands fields of the UI plan, and per-work audio keys are accepted.
     */
    private void set(JSONObject args) throws Exception {
        String key = args.getString("key");
        Object value = args.get("value");
        Set<String> pageValues = new HashSet<>(Arrays.asList(
                "onlineCatalogEnabled", "homeCatalogEnabled", "screenOrientation", "shellBackground",
                "sectionCardEdges", "handsShowText",
                "handsContinuous", "handsMusic", "handsVoice", "handsWhiteFieldEnabled",
                TheatreSettings.key("", "voice_choice"), "theatreAdultsEnabled", "libraryStart",
                "defaultRubric", "rubricMode", "externalStorage",
                "tempCacheMb", "savedCacheMb", "portableCacheMb", "prefetchMode",
                "themeMode", "uiLanguage", "libraryAutoHide",
                "backdrop", "transition", "slideTransition", "filmSound", "theatreSound",
                "filmRadioUrl", "theatreRadioUrl", "backgroundVolume", "projectorVolume",
                "filmVoiceVolume", "theatreVoiceVolume", "handsVoiceVolume",
                "projectorHum", "frameClick"));
        // The accepted keys grow with the playback_hands configuration, so adding a field with a
        // native_key there makes it settable without editing this list.
        JSONObject config = UiModel.object(UiModel.plan(activity), "config");
        for (JSONObject field : UiModel.objects(UiModel.array(
                UiModel.object(config, "playback_hands"), "fields")))
            if (!field.optString("native_key").isEmpty())
                pageValues.add(field.optString("native_key"));
        if (!pageValues.contains(key) && !audioSetting(key))
            throw new IOException("Неизвестный параметр.");
        SharedPreferences.Editor editor = prefs.edit();
        // The JSON type picks the editor call: booleans stay booleans, any number is stored as an
        // int with its fraction cut off (2.7 becomes 2), everything else as its string form.
        if (value instanceof Boolean)
            editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Number)
            editor.putInt(key, ((Number) value).intValue());
        else
            editor.putString(key, String.valueOf(value));
        editor.commit();
        // Orientation changes must be applied on the UI thread; a language change drops cached
        // texts.
        if (key.equals("screenOrientation"))
            activity.runOnUiThread(() -> HandheldOrientation.apply(activity));
        if (key.equals("uiLanguage")) UiTexts.invalidate();
        // Choosing a station also switches the matching sound mode to radio
        if (key.endsWith("RadioUrl") || key.endsWith(":radioUrl")) {
            // Example: "theatreRadioUrl" sets "theatreSound" to 2, and "play:film:42:radioUrl"
            // sets "play:film:42:sound" to 2, the value the audio page labels as radio.
            String modeKey = key.equals("theatreRadioUrl") ? "theatreSound"
                    : key.equals("filmRadioUrl") ? "filmSound"
                    : key.substring(0, key.lastIndexOf(':') + 1) + "sound";
            prefs.edit().putInt(modeKey, 2).commit();
        }
        // Cache size changes take effect at once: the frame cache gets the new temporary limit,
        // and the film library gets the saved limit and is trimmed to it.
        if (key.equals("tempCacheMb")) {
            FrameCache.open(activity.getCacheDir(), FilmLibrary.open(activity.getFilesDir()))
                    .setLimit(StoragePolicy.temporary(prefs));
        }
        if (key.equals("savedCacheMb")) {
            FilmLibrary library = FilmLibrary.open(activity.getFilesDir());
            library.setLimit(StoragePolicy.saved(prefs));
            library.trim();
        }
    }

    // Per-work audio keys have the form play:<owner>:<setting>
    private static boolean audioSetting(String key) {
        // "play:" is five characters, so the last colon must come after index 5 for the owner to
        // be non-empty; "play::sound" is rejected.
        int separator = key.lastIndexOf(':');
        if (!key.startsWith("play:") || separator <= 5)
            return false;
        String owner = key.substring(5, separator);
        // Splitting with -1 keeps trailing empty parts, so "play:theatre::sound" yields owner
        // parts "theatre" and "" and is rejected.
        for (String part : owner.split(":", -1))
            if (part.isEmpty())
                return false;
        // Example: "play:theatre:17:sound" has owner "theatre:17" and setting "sound", which is in
        // this list, so it is accepted.
        return Arrays.asList("sound", "radioUrl", "backgroundVolume",
                "projectorVolume", "filmVoiceVolume", "theatreVoiceVolume",
                "handsVoiceVolume", "projectorHum", "frameClick", "musicShuffle")
                .contains(key.substring(separator + 1));
    }

    /**
     * Adds the "inherit" row only for per-work keys; it is selected while the key is absent, and
     * choosing it removes the key through inherit_audio.
     */
    private void inheritAudio(JSONArray rows, String key) throws Exception {
        if (audioSetting(key))
            row(rows, "inherit", "Как в общих настройках",
                    !prefs.contains(key), "inherit_audio",
                    new JSONObject().put("key", key));
    }

    /**
     * Theatre and hand-shadow ids get their kind as prefix, other kinds keep the bare id: {kind
     * "theatre", id "17"} gives "theatre:17", {kind "film", id "42"} gives "42", and an empty id
     * gives "", which stands for the general settings.
     */
    private static String soundItem(JSONObject work) {
        String id = work.optString("id");
        if (id.isEmpty() || !work.optString("kind").equals("theatre")
                && !work.optString("kind").equals("hands"))
            return id;
        return work.optString("kind") + ":" + id;
    }

    /**
     * Builds a page result: title, note, body, rows and the echoed work; getInt throws when
     * request_id is missing, and an empty work object is used when the request carries none.
     */
    private JSONObject page(JSONObject request, String page) throws Exception {
        JSONObject result = new JSONObject().put("event", "service_result")
                .put("request_id", request.getInt("request_id")).put("page", page)
                .put("title", "Настройки").put("note", "").put("body", "");
        JSONArray rows = new JSONArray();
        result.put("rows", rows);
        JSONObject work = request.optJSONObject("work");
        if (work == null)
            work = new JSONObject();
        result.put("work", work);
        switch (page) {
            case "language_import":
                result.put("title", "Добавить перевод с флешки");
                Set<String> seen = new HashSet<>();
                // Searches the shelf's folders plus "languages" and "Teny/languages" under the USB
                // root; the seen set skips a file reached through two of these folders.
                List<File> search = MediaShelf.folders(MediaShelf.usb(activity));
                File usb = MediaShelf.usb(activity);
                if (usb != null) {
                    search.add(StorageTargets.child(usb, "languages"));
                    search.add(StorageTargets.child(StorageTargets.child(usb, "Teny"),
                            "languages"));
                }
                int number = 0;
                for (File folder : search) {
                    File[] files = folder.listFiles();
                    if (files == null)
                        continue;
                    // Sorting by name makes the row order, and so the file_<n> ids, stable between
                    // rebuilds.
                    Arrays.sort(files, Comparator.comparing(File::getName));
                    for (File file : files) {
                        if (!file.isFile() || !file.getName().endsWith(".teny-lang")
                                || !seen.add(file.getPath()))
                            continue;
                        row(rows, "file_" + number++, file.getName(), false, "language_install",
                                new JSONObject().put("path", file.getPath()));
                    }
                }
                // Returning here leaves an empty row list with only the note explaining where
                // packs are looked for.
                if (rows.length() == 0) {
                    result.put("note", "Пакеты .teny-lang не найдены. Папка чтения выбирается в настройках хранилища.");
                    return result;
                }
                break;
            case "language_remote":
                result.put("title", "Переводы на сайте");
                JSONArray remote = UiLanguages.remote();
                for (int index = 0; index < remote.length(); index++) {
                    JSONObject manifest = remote.getJSONObject(index);
                    // Each remote manifest becomes a row keyed by its id whose command downloads
                    // from its download_url.
                    row(rows, manifest.getString("id"),
                            manifest.getString("name_native") + " · " + manifest.optString("author"),
                            false, "language_download",
                            new JSONObject().put("url", manifest.getString("download_url")));
                }
                if (rows.length() == 0) {
                    result.put("note", "Дополнительных переводов нет.");
                    return result;
                }
                break;
            // Text-only pages return straight away with a body and no rows.
            case "details":
                result.put("title", work.optString("title", "Сведения"))
                        .put("body", details(work));
                return result;
            case "fulltext":
                result.put("title", work.optString("title", "Полный текст"))
                        .put("body", work.optString("full_text",
                                "У этого произведения нет отдельного текста."));
                return result;
            case "copies":
                result.put("title", "Другие копии");
                showCopies(rows, work);
                if (rows.length() == 0)
                    result.put("note", "Других копий нет.");
                break;
            case "delete":
                result.put("title", "Удалить выбранную копию")
                        .put("note", "Исходники на других носителях сохраняются.");
                // Lists every known physical copy with its location, optional version and file
                // name; choosing one sends delete_copy with that path.
                JSONArray deletable = physicalCopies(work);
                for (int index = 0; deletable != null && index < deletable.length(); index++) {
                    JSONObject copy = deletable.getJSONObject(index);
                    String copyPath = copy.getString("path");
                    String copyVersion = copy.optString("version");
                    row(rows, "delete_" + index, location(copy.optString("location"))
                                    + (copyVersion.isEmpty() ? "" : " · " + copyVersion)
                                    + " · " + new File(copyPath).getName(),
                            false, "delete_copy", new JSONObject().put("path", copyPath));
                }
                break;
            case "hands_sound":
                // Same page as "sound", shown for hand shadows
                work.put("kind", "hands");
            // General sound settings (no id, not slides) link to the kind's voice defaults; a
            // specific film gets narration rows whose enabled flags follow its narration state,
            // and other specific works get no speech rows.
            case "sound":
                result.put("title", "Звук");
                boolean film = work.optString("kind").equals("film");
                String soundItem = soundItem(work);
                if (work.optString("id").isEmpty() && !work.optString("kind").equals("slides")) {
                    link(rows, "speech", "Озвучка", work.optString("kind").equals("hands")
                            ? "hands_voice_defaults"
                            : film ? "film_voice_defaults" : "theatre_voice_defaults");
                    link(rows, "speech_volume", "Громкость речи", "speech_volume");
                } else if (film) {
                    UiMessages.Narration state = narrationState(work);
                    String note = UiMessages.narrationNote(state);
                    // Speech opens the per-film narration page unless the state is NONE; speech
                    // volume is only enabled when narration is AVAILABLE.
                    row(rows, "speech", "Озвучка" + (note.isEmpty() ? "" : " · " + UiTexts.text(activity, note)),
                            false, "page", new JSONObject().put("page", "film_voice"))
                            .put("enabled", state != UiMessages.Narration.NONE);
                    row(rows, "speech_volume", "Громкость речи", false,
                            "page", new JSONObject().put("page", "speech_volume"))
                            .put("enabled", state == UiMessages.Narration.AVAILABLE);
                }
                link(rows, "background", "Фоновая музыка", "audio");
                link(rows, "background_gain", "Громкость фона", "background_volume");
                if (work.optString("kind").equals("film") || work.optString("kind").equals("slides")) {
                    // Projector hum and frame click exist only for films and slides; each row
                    // sends the opposite of the stored flag, so choosing it toggles the setting
                    // for this item.
                    for (String effect : new String[]{"projectorHum", "frameClick"}) {
                        boolean value = PlaybackSettings.flag(prefs, soundItem, effect, false);
                        row(rows, effect, UiTexts.text(activity,
                                        effect.equals("projectorHum") ? "Гул проектора" : "Щелчок смены кадра")
                                        + " · " + UiTexts.text(activity, value ? "включён" : "выключен"),
                                value, "set", new JSONObject()
                                        .put("key", PlaybackSettings.setting(soundItem, effect))
                                        .put("value", !value));
                    }
                    link(rows, "effects_gain", "Громкость проектора", "projector_volume");
                }
                break;
            case "speech_volume":
                result.put("title", "Громкость речи");
                String kind = work.optString("kind"), item = soundItem(work);
                // Hand shadows and theatre have their own speech volume keys, everything else uses
                // the film one; the slider falls back to 100.
                String key = kind.equals("hands") ? "handsVoiceVolume"
                        : kind.equals("theatre") ? "theatreVoiceVolume" : "filmVoiceVolume";
                PlaybackSettings.setting(item, key);
                range(result, item, key, 100);
                break;
            case "audio":
                result.put("title", "Фоновая музыка");
                // Without a kind, two chooser rows reopen this page with a kind, which request()
                // copies into the work before rebuilding.
                if (!work.has("kind")) {
                    row(rows, "film", "Диафильмы и слайды", false, "page",
                            new JSONObject().put("page", "audio").put("kind", "film"));
                    row(rows, "theatre", "Театр теней", false, "page",
                            new JSONObject().put("page", "audio").put("kind", "theatre"));
                    break;
                }
                boolean audioFilm = work.optString("kind").equals("film")
                        || work.optString("kind").equals("slides");
                String owner = soundItem(work);
                // A work without id edits the general filmSound or theatreSound; otherwise the
                // per-owner "sound" key is used.
                String soundKey = owner.isEmpty()
                        ? audioFilm ? "filmSound" : "theatreSound"
                        : PlaybackSettings.key(owner, "sound");
                inheritAudio(rows, soundKey);
                // When a per-work key is unset, -1 matches none of the values 0 to 3, so only the
                // inherit row appears selected.
                choices(rows, soundKey, new Object[]{0, 1, 2, 3}, new String[]{
                                "Музыка постановки / без внешнего фона", "Дождь", "Радио",
                                "MP3 с накопителя"},
                        audioSetting(soundKey) && !prefs.contains(soundKey)
                                ? -1 : PlaybackSettings.mode(prefs, owner, audioFilm));
                link(rows, "stations", "Выбрать радиостанцию", "radio");
                row(rows, "music", "Выбрать MP3 или папку", false, "folder",
                        new JSONObject().put("purpose", "music"));
                link(rows, "volume", "Громкость фона", "background_volume");
                if (audioFilm) link(rows, "projector", "Громкость проектора", "projector_volume");
                break;
            case "radio":
                result.put("title", "Радиостанции");
                String radioItem = soundItem(work);
                boolean radioFilm = work.optString("kind").equals("film")
                        || work.optString("kind").equals("slides");
                // Same split as the audio page: a general URL per kind, or the per-owner radioUrl
                // key; an unset per-work key passes "" so no station is marked.
                String radioKey = radioItem.isEmpty() ? radioFilm ? "filmRadioUrl" : "theatreRadioUrl"
                        : PlaybackSettings.key(radioItem, "radioUrl");
                inheritAudio(rows, radioKey);
                choices(rows, radioKey, RadioStations.URLS, RadioStations.NAMES,
                        !audioSetting(radioKey) || prefs.contains(radioKey)
                                ? PlaybackSettings.radio(prefs, radioItem, radioFilm) : "");
                break;
            case "projector_volume":
            case "background_volume":
                // Both volume pages share one slider builder; the fallback is 20 for the projector
                // and 25 for background music.
                boolean projector = page.equals("projector_volume");
                String volumeItem = soundItem(work);
                String volumeKey = projector ? "projectorVolume" : "backgroundVolume";
                if (!volumeItem.isEmpty())
                    PlaybackSettings.key(volumeItem, volumeKey);
                range(result, volumeItem, volumeKey, projector ? 20 : 25);
                result.put("title", projector ? "Громкость проектора" : "Громкость фона");
                break;
            case "collections":
                result.put("title", "Коллекции");
                // The collection in the request context is marked; an empty or missing one marks
                // "all".
                String current = request.optJSONObject("context") == null ? ""
                        : request.getJSONObject("context").optString("collection");
                row(rows, "all", "Все коллекции", current.isEmpty(), "select_collection",
                        new JSONObject().put("id", ""));
                for (Map.Entry<String, TheatreCollections.Group> entry :
                        TheatreCollections.index(new TheatreShelf(activity).rows("all")).entrySet()) {
                    TheatreCollections.Group group = entry.getValue();
                    String title = TheatreCollections.title(group.data, UiTexts.language(activity));
                    // Example: 3 available parts of 5 declared shows "3 / 5"; with no declared
                    // count only "3"; a numbering conflict replaces the count with an error text.
                    String count = group.declared > 0
                            ? group.available + " / " + group.declared : Integer.toString(group.available);
                    if (group.conflict)
                        count = UiTexts.text(activity, "Ошибка нумерации частей");
                    row(rows, entry.getKey(), title + " · " + count,
                            entry.getKey().equals(current), "select_collection",
                            new JSONObject().put("id", entry.getKey()));
                }
                break;
            case "continuation":
                result.put("title", "Следующая часть");
                // The next part is looked up among all theatre shelf rows; with none, the page
                // ends with a note and no rows.
                JSONObject next = TheatreCollections.next(work, new TheatreShelf(activity).rows("all"));
                if (next == null) {
                    result.put("note", "Следующая часть недоступна.");
                    return result;
                }
                row(rows, "next", next.optString("title"), true, "open_copy",
                        new JSONObject().put("work", next));
                break;
            case "topic_selection":
                result.put("title", CatalogPreferences.onlySelected(prefs)
                        ? "Показываемые рубрики" : "Скрытые рубрики");
                // Rows mark the topics in the set for the current rubric mode; the empty id is
                // skipped.
                Set<String> selected = CatalogPreferences.selectionIds(prefs);
                for (Map.Entry<String, String> entry : topics().entrySet())
                    if (!entry.getKey().isEmpty())
                        row(rows, "topic_" + entry.getKey(), entry.getValue(),
                                selected.contains(entry.getKey()), "topic_toggle",
                                new JSONObject().put("topic", entry.getKey()));
                break;
            case "topic_default":
                result.put("title", "Рубрика по умолчанию");
                // Only topics the catalogue preferences allow can become the default rubric.
                String defaultRubric = Rubrics.id(CatalogPreferences.defaultTopic(prefs));
                for (Map.Entry<String, String> entry : topics().entrySet()) {
                    if (CatalogPreferences.allowed(prefs, entry.getKey()))
                        row(rows, "topic_" + entry.getKey(), entry.getValue(),
                                entry.getKey().equals(defaultRubric), "set",
                                new JSONObject().put("key", "defaultRubric")
                                        .put("value", entry.getKey()));
                }
                break;
            case "topic_policy":
                // Value 0 hides the selected topics and 1 shows only them, matching the stored set
                // chosen in topic_toggle.
                choices(rows, "rubricMode", new Object[]{0, 1}, new String[]{
                                "Скрывать выбранные", "Показывать только выбранные"},
                        prefs.getInt("rubricMode", 0));
                result.put("title", "Режим рубрик");
                break;
            case "online":
                choices(rows, MediaNavigation.catalogueSetting(), new Object[]{true, false},
                        new String[]{"Включён", "Выключен"},
                        MediaNavigation.online(activity));
                result.put("title", "Онлайн-каталог");
                break;
            case "adults":
                choices(rows, "theatreAdultsEnabled", new Object[]{false, true},
                        new String[]{"Выключено", "Включено"},
                        prefs.getBoolean("theatreAdultsEnabled", false));
                result.put("title", "Показывать постановки для взрослых");
                break;
            case "theatre_voice_defaults":
                result.put("title", "Озвучка театра");
                String voiceKey = TheatreSettings.key("", "voice_choice");
                choices(rows, voiceKey, new Object[]{"auto", "off"}, new String[]{
                                "Автоматически", "Выключена"},
                        TheatreSettings.value(activity, "", "voice_choice", "auto"));
                break;
            case "hands_voice_defaults":
                result.put("title", "Озвучка теней руками");
                choices(rows, "handsVoice", new Object[]{"auto", "off"}, new String[]{
                                "Автоматически", "Выключена"},
                        prefs.getString("handsVoice", "auto"));
                break;
            case "start":
                choices(rows, "libraryStart", new Object[]{"last", "catalog", "device", "usb"},
                        new String[]{"Последний источник", "Каталог", "Скачанное", "Флешка"},
                        prefs.getString("libraryStart", "last"));
                result.put("title", "При входе в библиотеку");
                break;
            case "shell_background":
                result.put("title", "Фон приложения");
                // Options come from the "background" field of the appearance config, and each
                // title is looked up by id in the plan's backgrounds; "standard" is assumed when
                // nothing is stored.
                JSONObject backgrounds = UiModel.object(UiModel.plan(activity), "backgrounds");
                for (JSONObject option : UiModel.objects(UiModel.array(UiModel.object(
                        UiModel.object(UiModel.plan(activity), "config"),
                        "appearance"), "fields")))
                    if (option.optString("id").equals("background"))
                        for (JSONObject value : UiModel.objects(UiModel.array(option, "values"))) {
                            String id = value.getString("id");
                            row(rows, id, backgrounds.getJSONObject(id).getString("title"),
                                    prefs.getString("shellBackground", "standard").equals(id),
                                    "set", new JSONObject().put("key", "shellBackground")
                                    .put("value", id)).put("semantic", "single_selection");
                        }
                break;
            case "security":
                result.put("title", "Защита настроек")
                        .put("note", SettingsAccess.enabled(activity)
                                ? "PIN включён" : "PIN выключен");
                row(rows, "set", "Изменить PIN", false, "pin_set", new JSONObject());
                row(rows, "clear", "Отключить PIN", false, "pin_clear", new JSONObject());
                break;
            case "language":
                result.put("title", "Язык приложения");
                // Three built-in choices are followed by one row per installed language pack, all
                // writing uiLanguage.
                choices(rows, "uiLanguage", new Object[]{"system", "ru", "en"},
                        new String[]{"Как в системе", "Русский", "English"},
                        prefs.getString("uiLanguage", "system"));
                for (JSONObject language : UiLanguages.installed(activity)) {
                    JSONObject manifest = language.getJSONObject("manifest");
                    row(rows, manifest.getString("id"), manifest.getString("name_native")
                                    + " · " + manifest.getString("author"),
                            manifest.getString("id").equals(prefs.getString("uiLanguage", "system")),
                            "set", new JSONObject().put("key", "uiLanguage")
                                    .put("value", manifest.getString("id")));
                }
                link(rows, "import", "Добавить перевод с флешки", "language_import");
                link(rows, "site", "Переводы на сайте", "language_remote");
                link(rows, "remove", "Удалить установленный перевод", "language_remove");
                JSONObject resolved = UiLanguages.resolved(activity).getJSONObject("manifest");
                // The body describes the language actually in effect: native name, author, version
                // and license id, the last line empty without a license.
                result.put("body", resolved.optString("name_native") + "\n"
                        + resolved.optString("author") + "\n" + resolved.optString("version")
                        + "\n" + (resolved.optJSONObject("license") == null ? ""
                        : resolved.getJSONObject("license").optString("id")));
                break;
            case "language_remove":
                result.put("title", "Удалить установленный перевод");
                for (JSONObject language : UiLanguages.installed(activity)) {
                    JSONObject manifest = language.getJSONObject("manifest");
                    row(rows, manifest.getString("id"),
                            "Удалить · " + manifest.getString("name_native")
                                    + " · " + manifest.getString("author"), false,
                            "language_remove", new JSONObject().put("id", manifest.getString("id")));
                }
                break;
            case "orientation":
                result.put("title", "Ориентация экрана");
                // Orientation values come from the appearance config; the current mode from
                // HandheldOrientation decides the selected row.
                for (JSONObject option : UiModel.objects(UiModel.array(UiModel.object(
                        UiModel.object(UiModel.plan(activity), "config"),
                        "appearance"), "fields")))
                    if (option.optString("id").equals("orientation"))
                        for (JSONObject value : UiModel.objects(option.getJSONArray("values")))
                            row(rows, value.getString("id"), value.getString("title"),
                                    value.getString("id").equals(
                                            HandheldOrientation.mode(activity)), "set",
                                    new JSONObject().put("key", "screenOrientation")
                                            .put("value", value.getString("id")))
                                    .put("semantic", "single_selection");
                break;
            case "frame_background":
                choices(rows, "backdrop", new Object[]{0, 1, 2}, new String[]{
                                "Чёрный", "Белый", "Приглушённые края кадра"},
                        prefs.getInt("backdrop", 0));
                result.put("title", "Фон вокруг кадра");
                break;
            case "hands_mode":
            case "hands_text_language":
            case "hands_view_default":
                // All three pages are built from the playback_hands field whose native_page equals
                // the page name.
                for (JSONObject option : UiModel.objects(UiModel.array(UiModel.object(
                        UiModel.object(UiModel.plan(activity), "config"),
                        "playback_hands"), "fields")))
                    if (option.optString("native_page").equals(page)) {
                        result.put("title", option.getString("label"));
                        String optionKey = option.getString("native_key");
                        Object fallback = option.get("value");
                        // The type of the field's default picks how the stored value is read, so a
                        // boolean default is compared with a stored boolean and anything else with
                        // a stored string.
                        Object chosen = fallback instanceof Boolean
                                ? prefs.getBoolean(optionKey, (Boolean) fallback)
                                : prefs.getString(optionKey, fallback.toString());
                        for (JSONObject value : UiModel.objects(option.getJSONArray("values")))
                            row(rows, value.get("id").toString(), value.getString("title"),
                                    value.get("id").equals(chosen), "set",
                                    new JSONObject().put("key", optionKey)
                                            .put("value", value.get("id")))
                                    .put("semantic", "single_selection");
                    }
                break;
            case "hands_defaults":
                result.put("title", "Тени руками");
                work.put("kind", "hands");
                // Fields gated on package typography are left out; toggle fields get an inline row
                // that writes the inverted value, and the rest link to their own native page.
                for (JSONObject option : UiModel.objects(UiModel.array(UiModel.object(
                        UiModel.object(UiModel.plan(activity), "config"),
                        "playback_hands"), "fields")))
                    if (!option.optString("when").equals("capabilities.package_typography")) {
                        String itemId = option.getString("id");
                        String settingKey = option.getString("native_key");
                        String label = option.getString("label");
                        if (option.getString("semantic").equals("toggle")) {
                            boolean value = prefs.getBoolean(settingKey,
                                    option.optBoolean("value", false));
                            row(rows, itemId, UiTexts.text(activity, label)
                                            + " · " + UiTexts.text(activity, value ? "Вкл." : "Выкл."),
                                    value, "set", new JSONObject().put("key", settingKey)
                                            .put("value", !value)).put("semantic", "toggle");
                        } else {
                            link(rows, itemId, label, option.getString("native_page"));
                        }
                    }
                break;
            case "appearance":
                result.put("title", "Оформление");
                for (JSONObject option : UiModel.objects(UiModel.array(UiModel.object(
                        UiModel.object(UiModel.plan(activity), "config"),
                        "appearance"), "fields"))) {
                    String fieldId = option.optString("id");
                    String fieldLabel = option.optString("label");
                    // Some fields exist only for touch or only for D-pad devices
                    String availability = option.optString("availability");
                    // A field marked device.touch is hidden on D-pad devices and one marked
                    // device.dpad on touch devices; unmarked fields always show.
                    if (availability.equals("device.touch") && !HandheldUi.enabled(activity)
                            || availability.equals("device.dpad") && HandheldUi.enabled(activity))
                        continue;
                    if (fieldId.equals("libraryAutoHide")) {
                        boolean autoHide = prefs.getBoolean("libraryAutoHide", false);
                        row(rows, "auto_hide_library", UiTexts.text(activity, fieldLabel)
                                        + " · " + UiTexts.text(activity, autoHide ? "Вкл." : "Выкл."),
                                autoHide, "set", new JSONObject().put("key", "libraryAutoHide")
                                        .put("value", !autoHide)).put("semantic", "toggle");
                        continue;
                    }
                    // Appearance fields map to their pages; any field id not named here opens the
                    // theme page.
                    link(rows, fieldId, fieldLabel, fieldId.equals("orientation") ? "orientation"
                            : fieldId.equals("background") ? "shell_background"
                            : fieldId.equals("cardEdges") ? "card_edges" : "theme");
                }
                if (!HandheldUi.enabled(activity))
                    result.put("body", "Стрелка влево на краю открывает меню. «Назад» возвращает к прежнему элементу.");
                break;
            case "theme":
                choices(rows, "themeMode", new Object[]{0, 1, 2},
                        UiTexts.array(activity, "theme_options"),
                        prefs.getInt("themeMode", 2));
                result.put("title", "Тема приложения");
                break;
            case "cbz_limit":
            case "saved_limit":
            case "temporary":
                // The page picks the cache key; the temporary cache defaults to 50 MB and the
                // other two to 100 MB.
                String cacheKey = page.equals("temporary") ? "tempCacheMb"
                        : page.equals("saved_limit") ? "savedCacheMb" : "portableCacheMb";
                choices(rows, cacheKey, new Object[]{25, 50, 100, 250, 500, 1000},
                        new String[]{"25 МБ", "50 МБ", "100 МБ", "250 МБ", "500 МБ", "1 ГБ"},
                        prefs.getInt(cacheKey, cacheKey.equals("tempCacheMb") ? 50 : 100));
                result.put("title", page.equals("temporary") ? "Временный кэш"
                        : page.equals("saved_limit") ? "Сохранённые ленты" : "Кэш открытой CBZ");
                // The note only appears while an external save location is set.
                if (page.equals("saved_limit") && StorageTargets.external() != null) {
                    result.put("note", "На внешнем накопителе доступное место определяется его свободной ёмкостью.");
                }
                break;
            case "prefetch":
                choices(rows, "prefetchMode", new Object[]{0, 1, 2},
                        new String[]{"Выключена", "После пяти разных кадров",
                                "Сразу при начале просмотра"},
                        StoragePolicy.prefetch(prefs));
                result.put("title", "Предзагрузка ленты");
                break;
            case "storage":
                result.put("title", "Хранилище и флешка");
                File usbContainer = MediaShelf.usb(activity);
                File external = StorageTargets.external();
                // The body shows the read source and the save target, with texts for an
                // unavailable source and for internal memory.
                result.put("body", "Откуда читать: " + (usbContainer == null
                        ? UiTexts.text(activity, "папка не выбрана или накопитель недоступен") : usbContainer.getPath())
                        + "\nКуда сохранять: " + (external == null
                        ? UiTexts.text(activity, "внутренняя память") : external.getPath()));
                row(rows, "read", "Выбрать папку с произведениями", false, "folder",
                        new JSONObject().put("purpose", "media"));
                row(rows, "read_android", "Выбрать папку чтения через Android",
                        false, "saf_folder", new JSONObject().put("purpose", "media"));
                row(rows, "write", "Выбрать папку для сохранения", false, "folder",
                        new JSONObject().put("purpose", "storage"));
                row(rows, "write_android", "Выбрать папку сохранения через Android",
                        false, "saf_folder", new JSONObject().put("purpose", "storage"));
                row(rows, "internal", "Сохранять во внутреннюю память", !StorageTargets.enabled(),
                        "set", new JSONObject().put("key", "externalStorage").put("value", false));
                link(rows, "temporary", "Временный кэш", "temporary");
                link(rows, "saved", "Сохранённые ленты", "saved_limit");
                link(rows, "cbz", "Кэш открытой CBZ", "cbz_limit");
                link(rows, "prefetch", "Предзагрузка ленты", "prefetch");
                row(rows, "clear", "Очистить временный кэш", false, "clear_temp", new JSONObject());
                break;
            case "catalog":
                result.put("title", "Каталог и рубрики");
                link(rows, "online", "Онлайн-каталог", "online");
                link(rows, "adults", "Показывать постановки для взрослых", "adults");
                link(rows, "start", "Источник при входе", "start");
                link(rows, "default", "Рубрика по умолчанию", "topic_default");
                link(rows, "policy", "Режим рубрик", "topic_policy");
                link(rows, "topics", CatalogPreferences.onlySelected(prefs)
                        ? "Показываемые рубрики" : "Скрытые рубрики", "topic_selection");
                row(rows, "refresh", "Обновить каталог", false, "catalog_refresh", new JSONObject());
                result.put("note", CatalogUpdates.get(activity).status());
                break;
            case "film_voice_defaults":
            case "film_voice":
            case "film_voice_delete":
                filmVoicePage(result, rows, work, page);
                break;
            case "about":
                // Each build of this page starts a non-forced update check on the UI thread.
                activity.runOnUiThread(() -> updates.check(false));
                result.put("title", "О приложении");
                String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
                result.put("body", "Тени и плёнка · " + version
                        + "\nДомашний кинозал на телевизоре и проекторе.\n"
                        + "Иван Петров aka Sample_User\n"
                        + "Проект «Пример» · author@project.example\n\n"
                        + updates.status());
                // The first row cancels while downloading and checks otherwise; it stays enabled
                // when AppUpdates is idle or downloading.
                row(rows, "update_check", updates.downloading() ? "Отменить загрузку"
                        : "Проверить обновление", false,
                        updates.downloading() ? "update_cancel" : "update_check",
                        new JSONObject()).put("enabled", !updates.busy() || updates.downloading());
                // The second row installs once an update is ready and downloads otherwise, enabled
                // only when one of those is possible.
                row(rows, "update_install", updates.button(), false,
                        updates.ready() ? "update_install" : "update_download",
                        new JSONObject()).put("enabled", updates.ready() || updates.canDownload());
                qr(rows, "project", "Сайт проекта", "https://project.example/");
                qr(rows, "app", "Страница приложения", "https://app.example/");
                link(rows, "credits", "Источники и лицензии", "credits");
                break;
            case "package_update":
                result.put("title", "Обновить постановку");
                JSONObject update = work.optJSONObject("available_update");
                // Offers to prepare the available package version; without one the page ends with
                // a note.
                if (update != null) {
                    row(rows, "update", "Подготовить версию " + update.getString("version"),
                            true, "update_package", new JSONObject().put("work", update));
                } else {
                    result.put("note", "Новая версия недоступна.");
                    return result;
                }
                break;
            case "credits":
                result.put("title", "Источники и лицензии");
                result.put("body", "Архивы: Госфильмофонд, РГДБ / НЭБ.Дети, diafilmy.su.\n"
                        + "Справочные метаданные: Sample Editor & Co.\n"
                        + "Гул: soundmaker01, CC0. Дождь: soundmaker02, CC0.\n"
                        + "Щелчок: YleArkisto 335467, CC BY 4.0.\n"
                        + "TinySoundFont / TinyMidiLoader — MIT.\n"
                        + "libopenmpt — BSD-3-Clause.\n"
                        + "Корневые сертификаты Mozilla/curl — MPL 2.0.\n"
                        + "Сертификаты НУЦ Минцифры РФ — официальная копия Госуслуг.\n"
                        + "Условия постановок и озвучки указаны в самих пакетах.");
                qr(rows, "gff", "Госфильмофонд", "https://gosfilmofond.ru/diafilmy/");
                qr(rows, "rgdb", "РГДБ", "https://nebdeti.ru/diafilms");
                qr(rows, "su", "diafilmy.su", "https://diafilmy.su/");
                break;
            case "card_edges":
                result.put("title", "Края карточек разделов");
                for (JSONObject option : UiModel.objects(UiModel.array(
                        UiModel.object(UiModel.object(UiModel.plan(activity), "config"),
                                "appearance"), "fields")))
                    if (option.optString("id").equals("cardEdges"))
                        for (JSONObject value : UiModel.objects(UiModel.array(option, "values"))) {
                            String id = value.getString("id");
                            row(rows, id, value.getString("title"),
                                    prefs.getString("sectionCardEdges", "rounded").equals(id),
                                    "set", new JSONObject().put("key", "sectionCardEdges")
                                            .put("value", id)).put("semantic", "single_selection");
                        }
                break;
            case "film_transition":
                choices(rows, "transition", new Object[]{0, 1, 2}, new String[]{
                                "Мгновенно", "Протяжка плёнки", "Заслонка"},
                        prefs.getInt("transition", 0));
                result.put("title", "Анимация диафильма");
                break;
            case "slide_transition":
                choices(rows, "slideTransition", new Object[]{0, 1},
                        new String[]{"Мгновенно", "Заслонка"},
                        prefs.getInt("slideTransition", 1));
                result.put("title", "Анимация слайдов");
                break;
            // Any unknown page name yields an empty row list with an "unavailable" note instead of
            // an error.
            default:
                result.put("note", "Этот раздел недоступен.");
        }
        return result;
    }

    /**
     * Feeds UiMessages.narration whether any narration exists (a valid archive track or at least
     * one voice option for the base), whether a voice base exists, whether the voice catalogue is
     * present and whether its check failed.
     */
    private UiMessages.Narration narrationState(JSONObject work) {
        FilmVoicePackage.Base base = FilmVoicePackage.Base.available(
                work.optJSONObject("voice_base"));
        return UiMessages.narration(
                ArchiveFilmSound.validId(work.optString("archive_sound_id"))
                        || !filmVoices.options(base).isEmpty(),
                base != null, filmVoices.hasCatalogue(), filmVoices.catalogueCheckFailed());
    }

    /**
     * Builds the three narration pages: defaults for all films, the choice for one film, and the
     * removal list; per-film pages need a voice base, the defaults page always works on a null
     * base.
     */
    private void filmVoicePage(JSONObject result, JSONArray rows, JSONObject work, String page)
            throws Exception {
        result.put("title", page.equals("film_voice_defaults") ? "Озвучка диафильмов"
                : "Озвучка диафильма");
        String archiveId = work.optString("archive_sound_id");
        FilmVoicePackage.Base base = FilmVoicePackage.Base.available(
                work.optJSONObject("voice_base"));
        boolean filmPage = page.equals("film_voice");
        boolean hasArchive = filmPage && ArchiveFilmSound.validId(archiveId);
        // The archive row only appears on the per-film page for a valid archive id; its args carry
        // the opposite of the current state, so choosing it switches the original track on or off.
        boolean archiveSelected = hasArchive && ArchiveFilmSound.preferred(activity, archiveId,
                work.optBoolean("project_narration"), base);
        if (filmPage && ArchiveFilmSound.validId(archiveId))
            row(rows, "archive", "Оригинал", archiveSelected,
                    "film_voice_archive", new JSONObject().put("enabled", !archiveSelected));
        base = FilmVoicePackage.Base.available(work.optJSONObject("voice_base"));
        boolean templates = page.equals("film_voice_defaults");
        // A film without a voice base can only offer the archive track, so nothing further is
        // listed; the body explains this when there is no archive either.
        if (!templates && base == null) {
            // Without a voice base only the archive track can be offered
            if (!hasArchive)
                result.put("body", "Для этой копии диафильма нет озвучки.");
            return;
        }
        base = templates ? null : base;
        // The archive track counts as the selection when it is preferred; otherwise filmVoices
        // reports the selected mode or choice reference.
        String selected = archiveSelected ? "archive" : filmVoices.selection(base);
        if (page.equals("film_voice_delete")) {
            result.put("title", "Удалить озвучку");
            for (FilmVoices.Choice choice : filmVoices.options(base)) {
                // Only choices that are ready or installed can be removed, so download-only
                // entries are skipped.
                if (choice.ready == null && !filmVoices.installed(choice)) {
                    continue;
                }
                row(rows, choice.reference(), choice.track.label + " · " + choice.pack.version,
                        false, "film_voice_remove", new JSONObject().put("choice", choice.reference()));
            }
        } else {
            // "inherit" exists only per film, since the defaults page is what films inherit from.
            if (!templates) {
                filmVoiceMode(rows, "Как в общих настройках", "inherit", selected);
            }
            filmVoiceMode(rows, "Выключена", "off", selected);
            filmVoiceMode(rows, "Авто", "auto", selected);
            if (templates) {
                row(rows, "auto_download", "Автоскачивание озвучки", filmVoices.autoDownload(),
                        "film_voice_auto_download",
                        new JSONObject().put("enabled", !filmVoices.autoDownload()));
                return;
            }
            // The per-film page observes this transfer so download progress rebuilds the page
            // through refreshFilmVoice.
            VoiceTransfer transfer = filmVoices.transfer(base);
            watchFilmVoice(transfer);
            result.put("note", transfer.note(activity));
            if (transfer.canCancel()) {
                row(rows, "cancel", "Отменить загрузку", false, "film_voice_cancel", new JSONObject());
            }
            // The voice catalogue is refreshed without force only while no transfer is running; a
            // failure leaves the current options in place.
            if (!transfer.busy()) {
                try {
                    filmVoices.refresh(false);
                } catch (Exception ignored) {
                }
            }
            List<FilmVoices.Choice> choices = filmVoices.options(base);
            // With no options and no archive track, the body explains the narration state, and a
            // retry row is offered unless the state is NONE.
            if (choices.isEmpty() && !hasArchive) {
                UiMessages.Narration state = narrationState(work);
                result.put("body", UiMessages.narrationNote(state));
                if (state != UiMessages.Narration.NONE)
                    row(rows, "retry", "Повторить проверку", false,
                            "film_voice_retry", new JSONObject());
            }
            // Newest version already available locally for each track
            Map<String, String> newest = new HashMap<>();
            // For each track key keeps the highest version among choices that are ready or have a
            // local source, using the theatre version comparison.
            for (FilmVoices.Choice choice : choices)
                if (choice.ready != null || choice.source != null)
                    newest.merge(choice.key(), choice.pack.version, (left, right) ->
                            TheatreLibrary.compareVersion(left, right) > 0 ? left : right);
            boolean downloaded = false;
            for (FilmVoices.Choice choice : choices) {
                String title = choice.track.label + " · " + choice.track.language + " · "
                        + UiTexts.text(activity, choice.label()) + " · v" + choice.pack.version;
                // A choice that only exists remotely is listed only when VoiceTransfer.command
                // returns a state for its version against the newest local one and no transfer is
                // busy; otherwise it is skipped.
                if (!choice.url.isEmpty() && choice.ready == null && choice.source == null) {
                    String state = VoiceTransfer.command(choice.pack.version,
                            newest.getOrDefault(choice.key(), ""));
                    if (!state.isEmpty() && !transfer.busy()) {
                        // Size is shown in megabytes with one decimal in the UI language's format:
                        // 12345678 bytes becomes "12.3" in English or "12,3" in Russian.
                        title += " · " + UiTexts.text(activity, state) + " · "
                                + String.format(Locale.forLanguageTag(UiTexts.language(activity)),
                                "%.1f %s", choice.size / 1_000_000d, UiTexts.text(activity, "МБ"));
                    } else {
                        continue;
                    }
                } else if (choice.ready != null) {
                    title += " · " + UiTexts.text(activity, "Сохранена");
                }
                row(rows, choice.reference(), title, selected.equals(choice.reference()),
                        "film_voice_select", new JSONObject().put("choice", choice.reference()));
                // Any ready or installed choice makes the removal link appear.
                downloaded |= choice.ready != null || filmVoices.installed(choice);
            }
            if (downloaded)
                link(rows, "remove", "Удалить озвучку", "film_voice_delete");
        }
    }

    private static void filmVoiceMode(JSONArray rows, String title, String mode, String selected)
            throws Exception {
        row(rows, mode, title, mode.equals(selected), "film_voice_mode",
                new JSONObject().put("mode", mode));
    }

    /**
     * Applies a film_voice_* command; the page name still comes from the request as sent, so
     * defaults-page commands work on a null base and per-film commands need a voice base.
     */
    private void filmVoiceCommand(JSONObject request, String command, JSONObject args)
            throws Exception {
        // Retry forces a catalogue refresh and needs no work or base.
        if (command.equals("film_voice_retry")) {
            filmVoices.refresh(true);
            return;
        }
        JSONObject work = request.getJSONObject("work");
        String archiveId = work.optString("archive_sound_id");
        // Switching the original track needs only a valid archive id, so it runs before the base
        // check.
        if (command.equals("film_voice_archive")
                && ArchiveFilmSound.validId(archiveId)) {
            ArchiveFilmSound.enable(activity, archiveId, args.getBoolean("enabled"));
            return;
        }
        boolean templates = request.optString("page").equals("film_voice_defaults");
        FilmVoicePackage.Base base = templates ? null
                : FilmVoicePackage.Base.available(work.optJSONObject("voice_base"));
        if (!templates && base == null) {
            throw FilmVoicePackage.invalid();
        }
        if (command.equals("film_voice_auto_download") && templates) {
            filmVoices.autoDownload(args.getBoolean("enabled"));
            return;
        }
        if (command.equals("film_voice_mode")) {
            String mode = args.getString("mode");
            // Only off, auto and inherit are valid modes, and inherit is refused on the defaults
            // page.
            if (!Arrays.asList("off", "auto", "inherit").contains(mode)
                    || templates && mode.equals("inherit")) {
                throw FilmVoicePackage.invalid();
            }
            // Choosing a mode cancels a manual download for this film and turns the archive track
            // off; "off" also sets the archive source to off.
            if (base != null)
                filmVoices.transfer(base).cancelManual();
            if (!archiveId.isEmpty()) {
                ArchiveFilmSound.enable(activity, archiveId, false);
                if (mode.equals("off"))
                    ArchiveFilmSound.source(activity, archiveId, "off");
            }
            filmVoices.select(base, mode);
            return;
        }
        if (command.equals("film_voice_cancel")) {
            if (base != null)
                filmVoices.transfer(base).cancelManual();
            return;
        }
        // The chosen reference must match one of the current options for this base, otherwise the
        // track counts as unavailable.
        FilmVoices.Choice wanted = null;
        for (FilmVoices.Choice choice : filmVoices.options(base)) {
            if (choice.reference().equals(args.optString("choice"))) {
                wanted = choice;
                break;
            }
        }
        if (wanted == null) {
            throw new IOException("Дорожка озвучки недоступна.");
        }
        if (command.equals("film_voice_remove")) {
            filmVoices.remove(wanted);
            // Removing a track changes local content, so the host is notified.
            send(new JSONObject(), "local_library_changed");
            return;
        }
        if (!command.equals("film_voice_select")) {
            throw FilmVoicePackage.invalid();
        }
        if (!archiveId.isEmpty())
            ArchiveFilmSound.enable(activity, archiveId, false);
        // A ready track is selected at once after cancelling any manual download; any other is
        // handed to acquire, whose progress reaches the page through the transfer observer.
        if (wanted.ready != null) {
            filmVoices.transfer(base).cancelManual();
            filmVoices.select(base, wanted.reference());
        } else {
            filmVoices.acquire(wanted, true, null);
        }
    }

    /**
     * Synchronized because it is called from the worker and from close(); after close a new
     * transfer is never observed, but the current one can still be detached.
     */
    private synchronized void watchFilmVoice(VoiceTransfer transfer) {
        if (filmVoiceTransfer == transfer || closed && transfer != null)
            return;
        // The previous transfer is forgotten first, so at most one transfer calls back into this
        // object.
        if (filmVoiceTransfer != null)
            filmVoiceTransfer.forget(filmVoiceChanged);
        filmVoiceTransfer = transfer;
        if (transfer != null)
            transfer.observe(filmVoiceChanged);
    }

    /**
     * May run on the transfer's notifying thread, so the rebuild is posted to the worker; it is
     * skipped once closed or when the screen has left the per-film narration page.
     */
    private void refreshFilmVoice() {
        if (closed)
            return;
        try {
            worker.execute(() -> {
                JSONObject request = latest;
                if (closed || request == null || !request.optString("page").equals("film_voice"))
                    return;
                try {
                    // Only the page is rebuilt; latest is not changed, so the command is never
                    // re-run.
                    events.accept(page(request, "film_voice").toString());
                } catch (JSONException ignored) {
                } catch (Exception e) {
                    Log.w("UiServices", "Cannot refresh narration menu", e);
                }
            });
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Every row starts enabled; the row is returned so callers can add "enabled" or "semantic".
     */
    private static JSONObject row(JSONArray rows, String id, String title,
                                  boolean selected, String command, JSONObject args)
            throws Exception {
        JSONObject row = new JSONObject().put("id", id).put("title", title)
                .put("selected", selected).put("enabled", true)
                .put("command", command).put("args", args);
        rows.put(row);
        return row;
    }

    /**
     * A row whose "page" command makes request() open the named page.
     */
    private static void link(JSONArray rows, String id, String title, String page)
            throws Exception {
        row(rows, id, title, false, "page", new JSONObject().put("page", page));
    }

    private static void qr(JSONArray rows, String id, String title, String url)
            throws Exception {
        row(rows, id, title + " · QR", false, "qr",
                new JSONObject().put("qr", id).put("title", title).put("url", url));
    }

    /**
     * Row ids are key_index, and the current value is compared as text, so a stored int 100 marks
     * the 100 MB row "tempCacheMb_2" and a stored boolean true matches the value true; labels
     * needs at least as many entries as values.
     */
    private static void choices(JSONArray rows, String key, Object[] values,
                                String[] labels, Object current) throws Exception {
        for (int index = 0; index < values.length; index++) {
            row(rows, key + '_' + index, labels[index],
                    String.valueOf(values[index]).equals(String.valueOf(current)), "set",
                    new JSONObject().put("key", key).put("value", values[index]))
                    .put("semantic", "single_selection");
        }
    }

    private void launchPicker(String purpose, boolean saf) {
        activity.runOnUiThread(() -> {
            // The system tree picker asks for read, write, persistable and prefix grants; the
            // in-app picker gets the purpose as an extra. The two request codes tell
            // activityResult which result format to expect.
            Intent intent = saf ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    : new Intent(activity, FolderPickerActivity.class).putExtra("purpose", purpose);
            try {
                activity.startActivityForResult(intent, saf ? 441 : 440);
            } catch (ActivityNotFoundException unavailable) {
                // Fall back to the built-in picker when the system one is missing
                if (saf)
                    launchPicker(purpose, false);
            }
        });
    }

    /**
     * Request code 22 is passed to AppUpdates; otherwise only a successful picker result with data
     * is handled.
     */
    void activityResult(int request, int result, Intent data) {
        if (request == 22) {
            updates.returnFromSettings(activity);
            return;
        }
        if ((request != 440 && request != 441) || result != Activity.RESULT_OK || data == null)
            return;
        try {
            if (request == 441) {
                Uri uri = data.getData();
                if (uri == null)
                    return;
                // A system-picked save location goes to StorageTargets; a read location keeps a
                // persistable read grant and replaces any plain path, since the source is either a
                // tree URI or a path.
                if (picker.equals("storage"))
                    StorageTargets.select(uri, data.getFlags());
                else {
                    activity.getContentResolver().takePersistableUriPermission(uri,
                            data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    prefs.edit().putString("mediaUsbTree", uri.toString())
                            .remove("mediaUsbPath").commit();
                }
            } else if (picker.equals("media")) {
                String path = data.getStringExtra("folderPath");
                if (path != null)
                    prefs.edit().putString("mediaUsbPath", path).remove("mediaUsbTree").commit();
            } else if (picker.equals("storage")) {
                String path = data.getStringExtra("folderPath");
                if (path != null)
                    prefs.edit().putString("storagePath", path).remove("storageTree")
                            .putBoolean("externalStorage", true).commit();
            } else if (picker.equals("music")) {
                // The music target comes from the work of the page on screen: films and slides
                // keep the bare id, other kinds use the prefixed id from soundItem.
                JSONObject work = latest == null ? new JSONObject() : latest.optJSONObject("work");
                if (work == null)
                    work = new JSONObject();
                boolean film = work.optString("kind").equals("film")
                        || work.optString("kind").equals("slides");
                String id = work.optString("id");
                if (!film && !id.isEmpty())
                    id = soundItem(work);
                // Example: work {kind "theatre", id "17"} writes "play:theatre:17:musicUri" and
                // sets that item's sound key to 3, the value the audio page labels as MP3; without
                // a work it writes "theatreMusicUri" and sets "theatreSound" to 3.
                String owner = id.isEmpty() ? film ? "film" : "theatre" : "play:" + id + ":";
                prefs.edit().putString(owner + (id.isEmpty() ? "MusicUri" : "musicUri"),
                                Uri.fromFile(new File(data.getStringExtra("path"))).toString())
                        .putBoolean(owner + (id.isEmpty() ? "MusicFolder" : "musicFolder"),
                                data.getBooleanExtra("folder", false))
                        .putString(owner + (id.isEmpty() ? "MusicTitle" : "musicTitle"),
                                new File(data.getStringExtra("path")).getName())
                        .putInt(id.isEmpty() ? film ? "filmSound" : "theatreSound"
                                : PlaybackSettings.key(id, "sound"), 3)
                        .commit();
            }
            // Cached document paths are dropped so the new location is used, the page is rebuilt,
            // and the host is told of the change even when storing failed.
            DocumentPath.invalidate();
            refresh();
            send(new JSONObject(), "platform_preferences_changed");
        } catch (Exception e) {
            send(new JSONObject(), "platform_preferences_changed");
        }
    }

    /**
     * Prefers the package's own details text, then the description, then metadata; only theatre
     * works get the extra package lines.
     */
    private String details(JSONObject work) {
        String details = work.optString("package_details");
        if (!details.isEmpty())
            return details;
        String general = work.optString("description", work.optString("metadata"));
        if (!work.optString("kind").equals("theatre"))
            return general;
        StringBuilder builder = new StringBuilder(general);
        builder.append("\nВерсия пакета: ").append(work.optString("version"))
                .append(" · стандарт ").append(work.optString("standard_version", "0.1"));
        JSONArray languages = work.optJSONArray("languages");
        if (languages != null)
            builder.append("\nЯзыки: ").append(join(languages));
        JSONObject author = work.optJSONObject("package_author");
        JSONObject license = work.optJSONObject("package_license");
        if (author != null)
            builder.append("\nАвтор пакета: ").append(author.optString("name"));
        if (license != null)
            builder.append("\nЛицензия пакета: ").append(license.optString("id"));
        JSONArray collections = work.optJSONArray("collections");
        if (collections != null)
            for (int index = 0; index < collections.length(); index++) {
                JSONObject collection = collections.optJSONObject(index);
                if (collection == null)
                    continue;
                builder.append('\n')
                        .append(TheatreCollections.title(
                                collection, UiTexts.language(activity)));
                // Example: part_number 2 and part_count 5 add " · 2 / 5"; zero or missing values
                // add nothing.
                if (collection.optInt("part_number") > 0)
                    builder.append(" · ").append(collection.optInt("part_number"));
                if (collection.optInt("part_count") > 0)
                    builder.append(" / ").append(collection.optInt("part_count"));
            }
        return builder.toString();
    }

    private static String join(JSONArray values) {
        List<String> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++)
            result.add(values.optString(index));
        return String.join(", ", result);
    }

    /**
     * Returns topic id to label, built-in rubrics first in their own order, then theatre topics in
     * catalogue order; the adults rubric is only kept while adult plays are enabled.
     */
    private Map<String, String> topics() throws Exception {
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < Rubrics.IDS.length; index++)
            result.put(Rubrics.IDS[index], Rubrics.NAMES[index]);
        if (!prefs.getBoolean("theatreAdultsEnabled", false))
            result.remove("adults");
        String language = UiTexts.language(activity);
        for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(activity)) {
            JSONArray topics = entry.metadata.optJSONArray("topics");
            for (int index = 0; topics != null && index < topics.length(); index++) {
                JSONObject topic = topics.optJSONObject(index);
                // A topic is skipped when its entry is not allowed, carries the adults topic and
                // adult plays are disabled; topics of other entries are kept.
                if (topic == null || !TheatrePolicy.allowed(activity, entry)
                        && TheatrePolicy.topics(activity, entry).contains("adults")
                        && !prefs.getBoolean("theatreAdultsEnabled", false))
                    continue;
                String id = topic.optString("id");
                JSONObject labels = topic.optJSONObject("labels");
                if (labels != null && !id.isEmpty())
                    result.putIfAbsent(id, labels.optString(language,
                            labels.optString(entry.metadata.optString("language", "ru"), id)));
            }
        }
        return result;
    }

    private static String location(String value) {
        if (value.equals("usb")) return "На флешке";
        if (value.equals("saved")) return "Сохранено офлайн";
        if (value.equals("builtin")) return "Встроено";
        // Any other location value, including an empty one, counts as the online catalogue.
        return "В каталоге";
    }

    /**
     * Fills the copies page: theatre works list their copy options, films and slides list physical
     * copies and then, with the online catalogue enabled, the catalogue's copies.
     */
    private void showCopies(JSONArray rows, JSONObject work) throws Exception {
        String kind = work.optString("kind");
        if (kind.equals("theatre")) {
            JSONObject local = new TheatreShelf(activity).select(work.getString("id"), "all");
            // The local shelf record is preferred because it holds the current copy options; the
            // work's own list is used when nothing is on the shelf.
            JSONArray source = local == null ? work.optJSONArray("copy_options")
                    : local.optJSONArray("copy_options");
            for (int index = 0; source != null && index < source.length(); index++) {
                // Each option is copied before changes so the source array stays as it was; it
                // inherits the collection id, is filtered by theatre policy, and carries the
                // physical copies for later deletion.
                JSONObject option = new JSONObject(source.getJSONObject(index).toString())
                        .put("collection_id", work.optString("collection_id"));
                if (!TheatrePolicy.allowed(activity, new TheatreLibrary.Entry(option)))
                    continue;
                option.put("physical_copies", local == null
                        ? physicalCopies(work) : physicalCopies(local));
                row(rows, "copy_" + index, location(option.optString("location"))
                                + " · " + option.optString("version"),
                        option.optString("copy_id").equals(work.optString("copy_id")),
                        "open_copy", new JSONObject().put("work", option))
                        .put("enabled", option.optBoolean("compatible", true));
            }
        } else if (kind.equals("film") || kind.equals("slides")) {
            JSONArray physical = physicalCopies(work);
            for (int index = 0; physical != null && index < physical.length(); index++) {
                JSONObject copy = physical.getJSONObject(index);
                // Each physical copy becomes a work of its own whose copies list holds only that
                // copy, with saved and usb flags taken from it.
                JSONObject item = new JSONObject(work.toString())
                        .put("copies", new JSONArray().put(copy))
                        .put("physical_copies", physical)
                        .put("saved", copy.optBoolean("saved"))
                        .put("usb", copy.optBoolean("usb"));
                row(rows, "copy_" + index, location(copy.optString("location"))
                                + " · " + new File(copy.getString("path")).getName(),
                        false, "open_copy", new JSONObject().put("work", item));
            }
            if (!MediaNavigation.online(activity)) {
                return;
            }
            try (CatalogStore store = new CatalogStore(activity, kind.equals("slides"))) {
                if (!store.visible(work.optString("id"))) {
                    return;
                }
                for (CatalogStore.Item item : store.copies(work.getString("id"))) {
                    // A catalogue copy opens with no physical copy, its copy and playback keys,
                    // and a position one past the stored frame, so a fresh copy starts at 1.
                    JSONObject payload = new JSONObject(work.toString())
                            .put("copies", new JSONArray()).put("physical_copies", physical)
                            .put("copy_key", item.copyKey)
                            .put("playback_key", item.playbackKey())
                            .put("saved", false).put("usb", false)
                            .put("position", prefs.getInt("frame:" + item.playbackKey(), 0) + 1);
                    String source = item.source.equals("gff") ? "Госфильмофонд"
                            : item.source.equals("rgdb") ? "РГДБ" : "diafilmy.su";
                    row(rows, item.copyKey, source,
                            item.copyKey.equals(work.optString("copy_key")),
                            "open_copy", new JSONObject().put("work", payload));
                }
            }
        }
    }

    /**
     * Uses "physical_copies" when present and "copies" otherwise; null when the work has neither.
     */
    private static JSONArray physicalCopies(JSONObject work) {
        JSONArray stored = work.optJSONArray("physical_copies");
        return stored == null ? work.optJSONArray("copies") : stored;
    }

    /**
     * Theatre plays are stored as "theatre:<id>" in "favorites", hand plays as "md:<id>" in
     * "handsFavorites", and other works go through EditionState with the playback key falling back
     * to the id.
     */
    void favorite(JSONObject work, boolean chosen) throws Exception {
        String id = work.getString("id");
        String kind = work.getString("kind");
        if (kind.equals("theatre") || kind.equals("hands")) {
            // Hand plays share the hands library's set, keyed "md:<id>" as it keys them.
            id = (kind.equals("theatre") ? "theatre:" : "md:") + id;
            String set = kind.equals("theatre") ? "favorites" : "handsFavorites";
            // The set is copied before editing and the read-modify-write is done while holding the
            // prefs lock, so two callers locking prefs cannot drop each other's change.
            synchronized (prefs) {
                Set<String> items = new LinkedHashSet<>(
                        prefs.getStringSet(set, Collections.emptySet()));
                if (chosen)
                    items.add(id);
                else
                    items.remove(id);
                prefs.edit().putStringSet(set, items).commit();
            }
        } else {
            EditionState.favorite(activity, id, work.optString("playback_key", id), chosen);
        }
    }

    /**
     * Deletes one listed copy: the path must appear among the work's copies, then either the file
     * or a matching film library directory is removed.
     */
    private void delete(JSONObject work, String path) throws Exception {
        JSONArray physical = physicalCopies(work);
        boolean found = false;
        for (int index = 0; physical != null && index < physical.length(); index++)
            if (path.equals(physical.getJSONObject(index).optString("path")))
                found = true;
        if (!found)
            throw new IOException("Копия больше недоступна.");
        File file = MediaShelf.resolve(activity, path);
        if (file.isFile()) {
            if (!file.delete())
                throw new IOException("Не удалось удалить выбранную копию.");
        } else {
            FilmLibrary library = FilmLibrary.open(activity.getFilesDir());
            FilmLibrary.Film selected = null;
            // When the path is not a file, it must equal the directory path of a library film, and
            // that film is removed through the library.
            for (FilmLibrary.Film item : library.list())
                if (item.directory.getPath().equals(path))
                    selected = item;
            if (selected == null || !library.remove(selected))
                throw new IOException("Не удалось удалить выбранную копию.");
        }
        // For theatre, a managed entry pointing at this path is cleared and pending theatre
        // updates for it are dropped.
        if (work.optString("kind").equals("theatre")) {
            SharedPreferences managed = activity.getSharedPreferences("theatre-managed", Activity.MODE_PRIVATE);
            String id = work.getString("id");
            if (path.equals(managed.getString(id, "")))
                managed.edit().remove(id).commit();
            theatreUpdates.removeFor(id, path);
        }
        // The host gets id, kind and path of the deleted copy.
        send(new JSONObject().put("id", work.getString("id"))
                .put("kind", work.getString("kind")).put("path", path), "work_deleted");
    }

    /**
     * Only the catalog page shows catalogue status, so other pages are not rebuilt.
     */
    void catalogChanged() {
        JSONObject request = latest;
        if (request != null && request.optString("page").equals("catalog"))
            refresh();
    }

    void checkUpdates() {
        activity.runOnUiThread(() -> updates.check(false));
    }

    /**
     * Replays the stored request; after a successful command it has no command left, so this only
     * rebuilds the page.
     */
    void refresh() {
        JSONObject request = latest;
        if (request != null)
            request(request.toString());
    }

    /**
     * Adds the event name to the payload and sends it; any failure while sending is dropped.
     */
    private void send(JSONObject payload, String event) {
        try {
            events.accept(payload.put("event", event).toString());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() {
        // closed is set first so observers and the narration refresh stop before the worker is
        // shut down; pending worker tasks are interrupted by shutdownNow.
        closed = true;
        watchFilmVoice(null);
        worker.shutdownNow();
        updates.forget(updateChanged);
        updates.dismiss(activity);
    }
}
