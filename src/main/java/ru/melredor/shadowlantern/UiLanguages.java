/*
 * Loads, merges, installs and removes interface translation bundles, each a JSON object with
 * strings, plurals, arrays and literal sections plus a manifest. Built-in bundles are parsed from
 * Android-style resource XML in assets and cached per language. Installed bundles arrive as ZIP
 * archives: the manifest and XML are checked, filtered against the built-in English catalog, and
 * stored as JSON files under root. resolved builds the active bundle by layering built-in English,
 * then built-in Russian for Russian-based languages, then the selected installed bundle; selected
 * reads the saved preference or derives a choice from the device locale.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

final class UiLanguages {
    /**
     * Cache of parsed built-in bundles keyed by language code, touched only inside the
     * synchronized builtin method. Entries are handed out as the same objects, so resolved copies
     * the English one through its string form before merging into it.
     */
    private static final Map<String, JSONObject> builtins = new HashMap<>();
    /**
     * Matches a positional argument such as %1$s or %2$d, capturing the number and the type
     * letter, or an escaped %%; numbering starts at 1, and plain %s or %d is not matched.
     */
    private static final Pattern ARG = Pattern.compile("%([1-9][0-9]*)\\$([sd])|%%");
    /**
     * Allowed resource key: a lowercase letter, then lowercase letters, digits or underscores.
     */
    private static final Pattern NAME = Pattern.compile("[a-z][a-z0-9_]*");

    /**
     * The directory is created on every call and the mkdirs result is ignored; install, installed
     * and remove all locate bundle files here as <id>.json.
     */
    static File root(Context context) {
        File directory = new File(context.getFilesDir(), "ui-languages");
        directory.mkdirs();
        return directory;
    }

    private static String text(InputStream stream) throws IOException {
        return TheatrePackage.text(stream);
    }

    private static String androidText(String raw) {
        String value = raw.trim();
        // The length check covers a value that is a single quote character, which both starts and
        // ends with a quote and would otherwise give substring(1, 0).
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        } else {
            value = value.replaceAll("[\\p{javaWhitespace}\\p{Z}]+", " ");
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char symbol = value.charAt(i);
            if (symbol != '\\' || i + 1 >= value.length()) {
                result.append(symbol);
                continue;
            }
            char next = value.charAt(++i);
            switch (next) {
                case 'n':
                    result.append('\n');
                    break;
                case 't':
                    result.append('\t');
                    break;
                case 'u':
                    if (i + 4 < value.length()) {
                        try {
                            result.append((char) Integer.parseInt(value.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException ignored) {
                            result.append('u');
                            break;
                        }
                    } else {
                        result.append('u');
                        break;
                    }
                default:
                    result.append(next);
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Every bundle starts from these four sections, which merge, literal and install read without
     * null checks.
     */
    private static JSONObject empty() throws JSONException {
        return new JSONObject()
                .put("strings", new JSONObject())
                .put("plurals", new JSONObject())
                .put("arrays", new JSONObject())
                .put("literal", new JSONArray());
    }

    /**
     * Streams one resources document into target, putting each string, plurals map and
     * string-array into its section and recording keys marked formatted="false" in literal. The
     * names set is shared across all files of one bundle, so a key repeated in any file, even in
     * another section, aborts. Depth 1 must be a single resources root, depth 2 a string, plurals
     * or string-array element, depth 3 only an item inside plurals or an array; any other element,
     * including markup inside a string, throws.
     */
    private static void xml(String source, JSONObject target, Set<String> names) throws Exception {
        // Document type declarations are refused by plain text search before parsing, so no entity
        // definition ever reaches the parser.
        if (source.contains("<!DOCTYPE") || source.contains("<!ENTITY")) {
            throw new IOException("DTD и внешние сущности не поддерживаются.");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(source));
        StringBuilder value = new StringBuilder();
        int event = parser.next();
        boolean root = false;
        String kind = "";
        String key = "";
        String quantity = "";
        boolean item = false;
        JSONObject plurals = null;
        JSONArray array = null;
        boolean literal = false;
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                int depth = parser.getDepth();
                if (depth == 1) {
                    if (root || !tag.equals("resources")) {
                        throw new IOException("Нужен корень XML resources.");
                    }
                    root = true;
                } else if (depth == 2) {
                    if (!Arrays.asList("string", "plurals", "string-array").contains(tag)) {
                        throw new IOException("Неизвестный тип перевода.");
                    }
                    key = parser.getAttributeValue(null, "name");
                    if (key == null || !NAME.matcher(key).matches() || !names.add(key)) {
                        throw new IOException("Повторяющийся или неверный ключ перевода.");
                    }
                    value.setLength(0);
                    kind = tag;
                    // Per-element state is reset here; the plurals map and array are fresh for
                    // each element, so forms from one key never leak into the next.
                    literal = "false".equals(parser.getAttributeValue(null, "formatted"));
                    plurals = new JSONObject();
                    array = new JSONArray();
                } else if (depth == 3 && !kind.equals("string") && tag.equals("item")) {
                    item = true;
                    quantity = parser.getAttributeValue(null, "quantity");
                    value.setLength(0);
                    if (kind.equals("plurals") && (!Arrays.asList("zero", "one", "two", "few", "many", "other").contains(quantity) || plurals.has(quantity))) {
                        throw new IOException("Неверная категория plurals.");
                    }
                } else {
                    throw new IOException("Вложенное оформление в переводах не поддерживается.");
                }
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                // Text is gathered only inside a string or an item, so whitespace between items is
                // ignored; kind is empty between resource elements.
                if (!kind.isEmpty() && (kind.equals("string") || item)) {
                    value.append(parser.getText());
                }
            } else if (event == XmlPullParser.END_TAG) {
                // At an end tag the parser reports the depth of the element being closed, so depth
                // 3 finishes an item and depth 2 finishes a resource.
                if (parser.getDepth() == 3) {
                    if (kind.equals("plurals")) {
                        plurals.put(quantity, androidText(value.toString()));
                    } else {
                        array.put(androidText(value.toString()));
                    }
                    item = false;
                } else if (parser.getDepth() == 2) {
                    if (kind.equals("string")) {
                        target.getJSONObject("strings").put(key, androidText(value.toString()));
                    } else if (kind.equals("plurals")) {
                        // Every plurals resource must have other, because installation checks each
                        // translated form against the built-in other form.
                        if (!plurals.has("other")) {
                            throw new IOException("В plurals отсутствует other.");
                        }
                        target.getJSONObject("plurals").put(key, plurals);
                    } else {
                        target.getJSONObject("arrays").put(key, array);
                    }
                    if (literal) target.getJSONArray("literal").put(key);
                    kind = "";
                }
            }
            event = parser.next();
        }
        if (!root) throw new IOException("Пустой XML перевода.");
    }

    /**
     * Parses every .xml asset under ui/values-<language> into one bundle, adds a fixed manifest
     * and caches it, so later calls return the same object. A language with no XML assets still
     * gets the empty sections and a manifest. Synchronization keeps the shared map from concurrent
     * access and parses each language once.
     */
    static synchronized JSONObject builtin(Context context, String language) throws Exception {
        if (builtins.containsKey(language)) return builtins.get(language);
        JSONObject result = empty();
        Set<String> names = new HashSet<>();
        for (String asset : context.getAssets().list("ui/values-" + language)) {
            if (!asset.endsWith(".xml")) continue;
            try (InputStream input = context.getAssets().open("ui/values-" + language + "/" + asset)) {
                xml(text(input), result, names);
            }
        }
        // name_native is the Russian label for ru and the English label for every other code.
        result.put("manifest", new JSONObject()
                .put("id", language)
                .put("language", language)
                .put("name_native", language.equals("ru") ? "Русский" : "English")
                .put("author", "Студия Фонарь")
                .put("version", "1.0.0"));
        builtins.put(language, result);
        return result;
    }

    /**
     * Parses each .json file in root. A file that fails to parse is skipped silently, so a damaged
     * bundle just drops out of the list; a failed directory listing gives an empty list. Order
     * follows listFiles and is not fixed.
     */
    static List<JSONObject> installed(Context context) {
        List<JSONObject> result = new ArrayList<>();
        File[] files = root(context).listFiles(file -> file.isFile() && file.getName().endsWith(".json"));
        if (files == null) return result;
        for (File file : files) {
            try {
                result.add(TheatrePackage.json(file));
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * The saved uiLanguage value is an installed bundle id, ru or en; the default "system" defers
     * to automatic with the device locale tag.
     */
    static String selected(Context context) {
        String saved = context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                .getString("uiLanguage", "system");
        if (!saved.equals("system")) return saved;
        return automatic(Locale.getDefault().toLanguageTag(), installed(context));
    }

    /**
     * Chooses a bundle id for a language tag. Russian, Kazakh and Ukrainian primaries give ru;
     * English, empty or undetermined give en. Otherwise bundles sorted by manifest id are scanned
     * twice, first for a full-tag match, then for a primary-subtag match. Example: bundles a
     * (pt-PT) and b (pt-BR): tag pt-BR gives b on the exact pass, while pt-AO gives a on the
     * second pass because a sorts first. With no match the result is en.
     */
    static String automatic(String tag, List<JSONObject> packages) {
        // pt_BR becomes pt-br. A null tag becomes the empty string, whose split yields one empty
        // element, so primary is empty and en is returned.
        String language = tag == null ? "" : tag.replace('_', '-').toLowerCase(Locale.ROOT);
        String primary = language.split("-", 2)[0];
        if (Arrays.asList("ru", "kk", "uk").contains(primary)) return "ru";
        if (primary.equals("en") || primary.isEmpty() || primary.equals("und")) return "en";
        List<JSONObject> values = new ArrayList<>(packages);
        // Sorting by id makes the choice independent of directory order; a bundle without a
        // manifest sorts first with an empty id and is skipped below.
        values.sort(Comparator.comparing(value ->
                value.optJSONObject("manifest") == null ? "" : value.optJSONObject("manifest").optString("id")));
        for (boolean exact : new boolean[]{true, false}) {
            for (JSONObject value : values) {
                JSONObject info = value.optJSONObject("manifest");
                if (info == null) continue;
                String packageLanguage = info.optString("language").toLowerCase(Locale.ROOT);
                boolean matches = exact ? packageLanguage.equals(language) : packageLanguage.split("-", 2)[0].equals(primary);
                if (matches) return info.optString("id", "en");
            }
        }
        return "en";
    }

    /**
     * Builds the bundle the interface reads. The requested id is looked up among installed
     * manifests; if two files share an id, the last one listed wins. Without a match, ru stays ru
     * and every other id falls back to en. The result also carries the effective language tag, the
     * requested selection and the built-in Russian strings as source_strings.
     */
    static JSONObject resolved(Context context) throws Exception {
        String requested = selected(context);
        JSONObject selectedPackage = null;
        for (JSONObject value : installed(context)) {
            // An installed file without a manifest makes getJSONObject throw and aborts
            // resolution; bundles written by install always have one.
            if (value.getJSONObject("manifest").getString("id").equals(requested)) selectedPackage = value;
        }
        String tag = selectedPackage == null
                ? (requested.equals("ru") ? "ru" : "en")
                : selectedPackage.getJSONObject("manifest").getString("language");
        // The cached English bundle is copied through its string form, so the merges below never
        // change the cache.
        JSONObject result = new JSONObject(builtin(context, "en").toString());
        // For ru or any ru-* tag, built-in Russian is layered first, so keys an installed
        // Russian-variant bundle drops fall back to Russian text rather than English.
        if (tag.toLowerCase(Locale.ROOT).split("-", 2)[0].equals("ru")) {
            merge(result, builtin(context, "ru"));
        }
        if (selectedPackage != null) merge(result, selectedPackage);
        // Without an installed package, tag is ru or en, so the built-in manifest for that
        // language is used.
        result.put("manifest", selectedPackage == null
                ? builtin(context, tag).getJSONObject("manifest")
                : selectedPackage.getJSONObject("manifest"));
        result.put("language", tag).put("selection", requested)
                .put("source_strings", builtin(context, "ru").getJSONObject("strings"));
        return result;
    }

    /**
     * Copies every patch entry over base section by section, replacing whole values, so a patched
     * plurals key loses any base forms it does not repeat. Base literal flags survive for
     * untouched keys; each patched key has its flag removed and restored only if the patch lists
     * it as literal. The LinkedHashSet keeps order and drops duplicates.
     */
    private static void merge(JSONObject base, JSONObject patch) throws Exception {
        Set<String> literals = new LinkedHashSet<>();
        JSONArray baseLiteral = base.optJSONArray("literal");
        for (int i = 0; baseLiteral != null && i < baseLiteral.length(); i++) {
            literals.add(baseLiteral.getString(i));
        }
        for (String section : new String[]{"strings", "plurals", "arrays"}) {
            JSONObject values = patch.getJSONObject(section);
            Iterator<String> keys = values.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                base.getJSONObject(section).put(key, values.get(key));
                literals.remove(key);
                if (literal(patch, key)) literals.add(key);
            }
        }
        JSONArray result = new JSONArray();
        for (String literal : literals) result.put(literal);
        base.put("literal", result);
    }

    /**
     * Maps each positional argument number to its type letter; the TreeMap sorts by number, so two
     * strings using the same arguments in different order compare equal. Literal text yields an
     * empty map. Example: "%2$d of %1$s, 50%%" gives {1=s, 2=d}; "%1$s %1$d" throws for the type
     * clash; "%s" throws because only positional forms are recognised.
     */
    private static Map<Integer, String> signature(String text, boolean literal) throws IOException {
        Map<Integer, String> result = new TreeMap<>();
        if (literal) return result;
        Matcher matcher = ARG.matcher(text);
        int position = 0;
        while (matcher.find()) {
            // Any % in the gap before this token is outside a recognised form.
            if (text.substring(position, matcher.start()).contains("%")) {
                throw new IOException("Неверный позиционный аргумент перевода.");
            }
            if (matcher.group(1) != null) {
                String previous = result.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
                if (previous != null && !previous.equals(matcher.group(2))) {
                    throw new IOException("Неверный тип аргумента.");
                }
            }
            position = matcher.end();
        }
        // The text after the last token must hold no single % either.
        if (text.substring(position).contains("%")) {
            throw new IOException("Литерал процента должен быть %%.");
        }
        return result;
    }

    /**
     * A bundle without a literal array marks no key as literal.
     */
    private static boolean literal(JSONObject bundle, String key) {
        JSONArray array = bundle.optJSONArray("literal");
        for (int i = 0; array != null && i < array.length(); i++) {
            if (key.equals(array.optString(i))) return true;
        }
        return false;
    }

    /**
     * A translation passes only if it is non-empty and its argument map equals the source's. A
     * literal translation is accepted only when the source has no arguments, since its own map is
     * empty. Example: for source "Files: %1$d", "Файлов: %1$d" passes, "%1$s" fails on type and
     * text without the argument fails. Any format error in either string returns false instead of
     * throwing.
     */
    private static boolean validText(String value, String original, boolean sourceLiteral, boolean literal) {
        try {
            if (value.isEmpty()) return false;
            Map<Integer, String> available = signature(original, sourceLiteral);
            return (!literal || available.isEmpty()) && signature(value, literal).equals(available);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Copies source into a temporary ZIP, checks manifest compatibility, id, version, language
     * tag, author and license, parses the listed XML into one bundle, then drops keys that the
     * built-in English catalog lacks in the same section or whose arguments differ. The bundle is
     * saved as <id>.json under root unless an equal or newer version is installed, and returned.
     * Every rejection throws before anything is written, and the temporary archive is deleted in
     * all cases.
     */
    static JSONObject install(Context context, File source) throws Exception {
        File archive = File.createTempFile("ui-language-", ".zip", context.getCacheDir());
        try {
            // ZipFile needs a file with random access, so the stream from StorageTargets.input is
            // copied to the cache first.
            try (InputStream input = StorageTargets.input(source); OutputStream output = new FileOutputStream(archive)) {
                byte[] data = new byte[8192];
                for (int count; (count = input.read(data)) != -1; ) output.write(data, 0, count);
            }
            JSONObject result = empty();
            Set<String> names = new HashSet<>();
            try (ZipFile zip = new ZipFile(archive)) {
                ZipEntry entry = zip.getEntry("manifest.json");
                if (entry == null) throw new IOException("В переводе нет manifest.json.");
                JSONObject manifest;
                try (InputStream input = zip.getInputStream(entry)) {
                    manifest = new JSONObject(text(input));
                }
                if (!manifest.optString("schema").equals("teny-ui-language-1")
                        || !manifest.optString("standard_version").equals("1.0.0")
                        || !manifest.optString("catalog_id").equals("teny-ui")
                        || manifest.optInt("catalog_version") != 1) {
                    throw new IOException("Перевод несовместим с каталогом строк этого приложения.");
                }
                String id = manifest.getString("id");
                String version = manifest.getString("version");
                // The id becomes a file name, so it must start with a letter or digit and use only
                // letters, digits, _, . and -, which excludes path separators. ru, en and system
                // are reserved as they name built-in choices and the preference default. The
                // version must be three numeric parts.
                if (!id.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]*")
                        || Arrays.asList("ru", "en", "system").contains(id.toLowerCase(Locale.ROOT))
                        || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+")) {
                    throw new IOException("Неверные ID или версия перевода.");
                }
                // Locale.Builder.setLanguageTag throws IllformedLocaleException on a malformed
                // tag, aborting installation; the built locale is discarded.
                new Locale.Builder().setLanguageTag(manifest.getString("language")).build();
                if (manifest.optString("name_native").isEmpty() || manifest.optString("author").isEmpty()
                        || manifest.optJSONObject("license") == null
                        || manifest.getJSONObject("license").optString("id").isEmpty()) {
                    throw new IOException("В переводе не указаны язык, автор или лицензия.");
                }
                JSONArray resources = manifest.getJSONArray("resources");
                if (resources.length() == 0) throw new IOException("В переводе нет ресурсов.");
                for (int i = 0; i < resources.length(); i++) {
                    String path = resources.getString(i);
                    // Paths are limited to values/<name>.xml and must exist in the archive. All
                    // files share one names set, so a key repeated across files rejects the whole
                    // package.
                    if (!path.matches("values/[a-zA-Z0-9_-]+\\.xml") || zip.getEntry(path) == null) {
                        throw new IOException("Недопустимый путь XML перевода.");
                    }
                    try (InputStream input = zip.getInputStream(zip.getEntry(path))) {
                        xml(text(input), result, names);
                    }
                }
                // text_path is optional; when given, the license file must exist under licenses/
                // and its text is stored in the manifest as license_text.
                String licensePath = manifest.getJSONObject("license").optString("text_path");
                if (!licensePath.isEmpty()) {
                    if (!licensePath.matches("licenses/[a-zA-Z0-9_.-]+") || zip.getEntry(licensePath) == null) {
                        throw new IOException("Нет текста лицензии перевода.");
                    }
                    try (InputStream input = zip.getInputStream(zip.getEntry(licensePath))) {
                        manifest.put("license_text", text(input));
                    }
                }
                // Keep only keys that exist in the same section of the built-in catalog and match its arguments.
                JSONObject fallback = builtin(context, "en");
                for (String section : new String[]{"strings", "plurals", "arrays"}) {
                    JSONObject values = result.getJSONObject(section);
                    List<String> keys = new ArrayList<>();
                    Iterator<String> iterator = values.keys();
                    while (iterator.hasNext()) keys.add(iterator.next());
                    // Keys are copied into a list first, because values.remove runs during the
                    // loop and would disturb an iterator over the same object.
                    for (String key : keys) {
                        String builtinSection = "";
                        // builtinSection ends as the English section holding the key; a
                        // translation under any other section is removed.
                        for (String candidate : new String[]{"strings", "plurals", "arrays"}) {
                            if (fallback.getJSONObject(candidate).has(key)) builtinSection = candidate;
                        }
                        if (builtinSection.isEmpty() || !builtinSection.equals(section)) {
                            values.remove(key);
                            continue;
                        }
                        boolean sourceLiteral = literal(fallback, key);
                        boolean literalText = literal(result, key);
                        boolean safe;
                        if (section.equals("strings")) {
                            safe = validText(values.getString(key), fallback.getJSONObject(section).getString(key), sourceLiteral, literalText);
                        } else if (section.equals("plurals")) {
                            JSONObject translated = values.getJSONObject(key);
                            Iterator<String> forms = translated.keys();
                            safe = true;
                            while (forms.hasNext()) {
                                // Each translated form, whatever its category, must match the
                                // argument map of the English other form; one failing form drops
                                // the whole plurals key.
                                if (!validText(translated.getString(forms.next()),
                                        fallback.getJSONObject(section).getJSONObject(key).getString("other"),
                                        sourceLiteral, literalText)) {
                                    safe = false;
                                }
                            }
                        } else {
                            JSONArray translated = values.getJSONArray(key);
                            JSONArray original = fallback.getJSONObject(section).getJSONArray(key);
                            // Arrays must keep the English length, and items are checked pairwise
                            // by position.
                            safe = translated.length() == original.length();
                            for (int i = 0; safe && i < translated.length(); i++) {
                                if (!validText(translated.getString(i), original.getString(i), sourceLiteral, literalText)) {
                                    safe = false;
                                }
                            }
                        }
                        // Invalid keys are dropped rather than failing the install; resolved later
                        // fills them from the built-in bundles.
                        if (!safe) values.remove(key);
                    }
                }
                result.put("manifest", manifest);
                File target = new File(root(context), id + ".json");
                // compareVersion at or below zero means the same or an older version, which is
                // refused; an unreadable existing file makes this read throw and stops the
                // install.
                if (target.isFile() && TheatreLibrary.compareVersion(version,
                        TheatrePackage.json(target).getJSONObject("manifest").getString("version")) <= 0) {
                    throw new IOException("Эта или более новая версия перевода уже установлена.");
                }
                // Write to a side file first so a failed save keeps the previous translation.
                File temporary = new File(target.getPath() + ".partial");
                try (FileOutputStream output = new FileOutputStream(temporary)) {
                    output.write(result.toString().getBytes(StandardCharsets.UTF_8));
                    // sync forces the bytes to storage before the rename exposes the file as the
                    // live bundle.
                    output.getFD().sync();
                }
                if (!temporary.renameTo(target)) {
                    throw new IOException("Не удалось сохранить перевод. Прежний перевод доступен.");
                }
            }
            return result;
        } finally {
            archive.delete();
        }
    }

    /**
     * Rejects ru, en and any id outside the install id pattern; a missing file is a no-op. The
     * preference is checked after deletion, so under system mode automatic can no longer return
     * this id and only an explicitly saved id is reset, to ru for ru or ru-* languages and to en
     * otherwise.
     */
    static void remove(Context context, String id) throws Exception {
        if (id.equals("ru") || id.equals("en") || !id.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]*")) {
            throw new IOException("Встроенный язык удалить нельзя.");
        }
        File target = new File(root(context), id + ".json");
        if (target.isFile()) {
            JSONObject manifest = TheatrePackage.json(target).getJSONObject("manifest");
            if (!target.delete()) throw new IOException("Не удалось удалить перевод.");
            if (selected(context).equals(id)) {
                String language = manifest.getString("language").toLowerCase(Locale.ROOT);
                context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
                        .edit()
                        .putString("uiLanguage", language.equals("ru") || language.startsWith("ru-") ? "ru" : "en")
                        .commit();
            }
        }
    }

    /**
     * Fetches the translation catalog and returns its items array as it stands; a status other
     * than 200 or a schema other than 1 throws, and the connection is closed in every case.
     */
    static JSONArray remote() throws Exception {
        HttpURLConnection connection = TheatreLibrary.connection("https://lantern-catalog.example/languages/catalog.json");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Не удалось получить каталог переводов. Можно добавить перевод с флешки.");
            }
            try (InputStream input = connection.getInputStream()) {
                JSONObject catalog = new JSONObject(text(input));
                if (catalog.optInt("schema") != 1) throw new IOException("Формат каталога переводов не поддерживается.");
                return catalog.getJSONArray("items");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only addresses accepted by NetworkAccess.isSiteAddress are fetched. The body is saved to a
     * cache file and passed to install, which does all validation; the file and connection are
     * released in finally whether install succeeds or throws.
     */
    static JSONObject download(Context context, String address) throws Exception {
        if (!NetworkAccess.isSiteAddress(address)) {
            throw new IOException("Неверный адрес пакета перевода.");
        }
        File temporary = File.createTempFile("ui-language-site-", ".teny-lang", context.getCacheDir());
        HttpURLConnection connection = TheatreLibrary.connection(address);
        try {
            // Set before getResponseCode sends the request, so a redirect comes back as a 3xx
            // status and fails the 200 check instead of being followed to another host.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Пакет перевода ещё не появился на сайте. Установленный перевод доступен.");
            }
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            }
            return install(context, temporary);
        } finally {
            temporary.delete();
            connection.disconnect();
        }
    }
}
