package ru.melredor.shadowlantern;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** UI translation packages (.teny-lang) as UiLanguages.install validates them. */
final class LanguageFixtures {
    private LanguageFixtures() { }

    /**
     * A valid .teny-lang at target: manifest teny-ui-language-1 for catalogue teny-ui 1, with id,
     * version (x.y.z), language tag, native name, author "Тест", licence CC0-1.0, and
     * values/strings.xml holding the strings given as key, text pairs.
     */
    static File pack(File target, String id, String version, String language, String name,
                     String... strings) throws Exception {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (int i = 0; i + 1 < strings.length; i += 2)
            xml.append("    <string name=\"").append(strings[i]).append("\">")
                    .append(strings[i + 1]).append("</string>\n");
        return zip(target, manifest(id, version, language, name), xml.append("</resources>\n").toString());
    }

    /** The manifest pack() writes; tests change a field of it to make a damaged package. */
    static JSONObject manifest(String id, String version, String language, String name) throws Exception {
        return new JSONObject().put("schema", "teny-ui-language-1").put("standard_version", "1.0.0")
                .put("catalog_id", "teny-ui").put("catalog_version", 1)
                .put("id", id).put("version", version).put("language", language)
                .put("name_native", name).put("author", "Тест")
                .put("license", new JSONObject().put("id", "CC0-1.0"))
                .put("resources", new JSONArray().put("values/strings.xml"));
    }

    /** A .teny-lang ZIP of this manifest and values/strings.xml. */
    static File zip(File target, JSONObject manifest, String stringsXml) throws Exception {
        target.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("values/strings.xml"));
            zip.write(stringsXml.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return target;
    }

    /** The same package on the languages site: site/languages/<id>-<version>.teny-lang. */
    static File onSite(Path site, String id, String version, String language, String name,
                       String... strings) throws Exception {
        Files.createDirectories(site.resolve("languages"));
        return pack(site.resolve("languages/" + id + "-" + version + ".teny-lang").toFile(),
                id, version, language, name, strings);
    }
}
