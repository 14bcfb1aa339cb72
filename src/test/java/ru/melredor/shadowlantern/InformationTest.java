/*
 * Robolectric tests that drive the app's information screens by their visible labels: the
 * interface-language page of the settings hub, the about page with its update download and QR link
 * pages, the edition and theatre work pages, and the film narration pages. Each test builds the
 * next activity from the intent the previous screen started, taken from
 * shadowOf(...).getNextStartedActivity(), so control passes from screen to screen as it does in
 * the app. Tests share state through the app's preferences, its files directory and the content
 * directory of the Screens.Site rule, which they fill before opening any screen. Screens.settle
 * follows each action so that screen text is read only after the page has had time to answer.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.melredor.shadowlantern.Screens.*;

/** Information and work pages: interface language, about, edition details and copies, film narration. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; the tests create a "usb"
     * folder in it and point the mediaUsbPath preference at that folder.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The tests write the files the app later lists or downloads into site.content: language
     * packages, an update APK, theatre manifests and voice packs.
     */
    @Rule public final Screens.Site site = new Screens.Site();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Fetched before each test; UiLanguages, UiTexts, FilmVoices and the file checks take this
        // application context.
        app = RuntimeEnvironment.getApplication();
    }

    // ---- Job 30: interface language ----

    @Test
    public void languageIsChosenImportedFromUsbDownloadedFromTheSiteAndRemoved() throws Exception {
        File usb = folder.newFolder("usb");
        // The German package holds one string, under language_remote, which is the key whose label
        // the test reads first in Russian and later in German.
        LanguageFixtures.pack(new File(usb, "languages/de.teny-lang"), "de", "1.0.0", "de", "Deutsch",
                "language_remote", "Übersetzungen auf der Website");
        LanguageFixtures.onSite(site.content, "fr", "1.0.0", "fr", "Français",
                "language_remote", "Traductions sur le site");
        // commit() writes synchronously, so the USB path is stored before the settings hub reads
        // it.
        Screens.prefs().edit().putString("mediaUsbPath", usb.getPath()).commit();
        ActivityController<AppSettingsActivity> hub = settings();
        click(hub.get(), "Язык приложения");
        // Choosing Russian first gives a known label, "Переводы на сайте", to compare against
        // after the switch.
        click(hub.get(), "Русский");
        assertTrue(screen(hub.get()), screen(hub.get()).contains("Переводы на сайте"));

        click(hub.get(), "Добавить перевод с флешки");
        click(hub.get(), "de.teny-lang");
        // Back leaves the import list for the language list, where the imported entry now appears.
        hub.get().onBackPressed();
        Screens.settle(300);
        click(hub.get(), "Deutsch · Тест");
        // Choosing the entry stores its id in uiLanguage, and UiTexts then reports the same id.
        assertEquals("de", Screens.prefs().getString("uiLanguage", ""));
        assertEquals("de", UiTexts.language(app));
        // The chosen row carries two spaces and a check mark after its name.
        assertTrue(screen(hub.get()), screen(hub.get()).contains("Deutsch · Тест  ✓"));
        assertTrue("the interface speaks German:\n" + screen(hub.get()),
                screen(hub.get()).contains("Übersetzungen auf der Website"));

        // With German active, the site entry can only be found by its German label, which confirms
        // that the translated string is in use.
        click(hub.get(), "Übersetzungen auf der Website");
        click(hub.get(), "Français · Тест");
        // A site download is installed as <id>.json under UiLanguages.root, the same place the
        // removal is checked against below.
        assertTrue(new File(UiLanguages.root(app), "fr.json").isFile());
        hub.get().onBackPressed();
        Screens.settle(300);
        assertTrue(screen(hub.get()).contains("Français · Тест"));

        // Removing the chosen translation falls back to a built-in language.
        click(hub.get(), "Remove an installed translation");
        // Removing the active translation also resets uiLanguage to "en", while French stays
        // offered for removal.
        click(hub.get(), "Удалить · Deutsch");
        assertFalse(new File(UiLanguages.root(app), "de.json").exists());
        assertEquals("en", Screens.prefs().getString("uiLanguage", ""));
        assertTrue(screen(hub.get()).contains("Удалить · Français"));
        assertFalse(screen(hub.get()).contains("Deutsch"));
    }

    @Test
    public void damagedOrStaleTranslationsAreRefusedWithTheirReason() throws Exception {
        File usb = folder.newFolder("usb");
        // The manifest names a different catalog_id, so the import is refused as incompatible with
        // this app's string catalogue.
        JSONObject foreign = LanguageFixtures.manifest("pt", "1.0.0", "pt", "Português").put("catalog_id", "other");
        LanguageFixtures.zip(new File(usb, "a-foreign.teny-lang"), foreign, "<resources/>");
        // The id "ru" is the built-in language's id, and the import is refused with the
        // ID-or-version message.
        JSONObject builtin = LanguageFixtures.manifest("ru", "1.0.0", "ru", "Русский 2");
        LanguageFixtures.zip(new File(usb, "b-builtin.teny-lang"), builtin, "<resources/>");
        // The value contains <b> markup, and nested formatting is refused.
        LanguageFixtures.pack(new File(usb, "c-markup.teny-lang"), "it", "1.0.0", "it", "Italiano",
                "language_remote", "<b>Traduzioni</b>");
        // Three bytes are not a readable package, so the test checks only for a generic failure
        // note.
        Files.write(new File(usb, "d-broken.teny-lang").toPath(), new byte[] {1, 2, 3});
        // The extra pair, unknown_key, is a key the app does not have; it is dropped on import and
        // the package is still accepted.
        LanguageFixtures.pack(new File(usb, "e-good.teny-lang"), "nl", "1.0.0", "nl", "Nederlands",
                "language_remote", "Vertalingen op de site", "unknown_key", "Onbekend");
        Screens.prefs().edit().putString("mediaUsbPath", usb.getPath()).putString("uiLanguage", "ru").commit();
        ActivityController<AppSettingsActivity> hub = settings();
        click(hub.get(), "Язык приложения");
        click(hub.get(), "Добавить перевод с флешки");
        click(hub.get(), "a-foreign");
        assertTrue(screen(hub.get()), screen(hub.get()).contains("Перевод несовместим с каталогом строк этого приложения."));
        click(hub.get(), "b-builtin");
        assertTrue(screen(hub.get()).contains("Неверные ID или версия перевода."));
        click(hub.get(), "c-markup");
        assertTrue(screen(hub.get()).contains("Вложенное оформление в переводах не поддерживается."));
        click(hub.get(), "d-broken");
        assertTrue("a damaged package leaves a failure note", screen(hub.get()).contains("Не удалось"));
        // The first four packages were all refused, so nothing is installed yet.
        assertEquals("only the valid package is installed", 0, UiLanguages.installed(app).size());
        click(hub.get(), "e-good");
        // The second import of the same version 1.0.0 is refused because that version is already
        // installed.
        click(hub.get(), "e-good");
        assertTrue(screen(hub.get()).contains("Эта или более новая версия перевода уже установлена."));
        JSONObject installed = UiLanguages.installed(app).get(0);
        // Only language_remote survives out of the two strings in the package, so the count is 1.
        assertEquals("keys unknown to the app are dropped", 1, installed.getJSONObject("strings").length());

        // The site: nothing published yet, then an address off the languages site.
        hub.get().onBackPressed();
        Screens.settle(300);
        click(hub.get(), "Переводы на сайте");
        // No language was published to the site in this test, so the site list is empty.
        assertTrue(screen(hub.get()).contains("Дополнительных переводов нет."));
        // download is called directly with a URL outside the site's languages area; it must throw
        // before any fetch, and the AssertionError is reached only if it returns.
        try {
            UiLanguages.download(app, "https://elsewhere.example/languages/x.teny-lang");
            throw new AssertionError("a foreign address is refused");
        } catch (java.io.IOException expected) {
            assertEquals("Неверный адрес пакета перевода.", expected.getMessage());
        }
    }

    // ---- Job 31: about ----

    @Test
    public void aboutShowsTheVersionFindsAndDownloadsAnUpdateAndShowsLinksAsQrCodes() throws Exception {
        Files.createDirectories(site.content.resolve("updates"));
        // The test expects the about page to offer version 9.9 from this published file and to
        // store the four bytes as updates/update.apk.
        Files.write(site.content.resolve("updates/lantern-99-9.9.apk"), new byte[] {1, 2, 3, 4});
        ActivityController<AppSettingsActivity> hub = settings();
        click(hub.get(), "О приложении");
        // The hub starts AboutActivity, and the test builds it from that same intent.
        Intent intent = shadowOf(hub.get()).getNextStartedActivity();
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        Screens.settle(500);
        assertTrue(screen(about), screen(about).contains("Тени и плёнка · 1.0"));
        click(about, "Проверить обновление");
        // waitFor is used because the update check finishes some time after the click.
        waitFor(about, "Доступна версия 9.9.");
        click(about, "Скачать обновление");
        waitFor(about, "Версия 9.9 загружена и готова к установке.");
        assertTrue(new File(app.getFilesDir(), "updates/update.apk").isFile());
        // Once the file is downloaded, the page offers installation.
        assertTrue(screen(about).contains("Установить обновление"));

        click(about, "Сайт проекта · QR");
        Intent link = shadowOf(about).getNextStartedActivity();
        // The QR button starts a separate LinkQrActivity rather than opening a browser.
        assertEquals(LinkQrActivity.class.getName(), link.getComponent().getClassName());
        Activity qr = Robolectric.buildActivity(LinkQrActivity.class, link).setup().get();
        ImageView code = find(qr.getWindow().getDecorView(), ImageView.class);
        assertNotNull(screen(qr), code);
        // The image's content description carries the encoded URL, so the link can be checked
        // without reading the bitmap.
        assertEquals("https://project.example/", code.getContentDescription());
        assertTrue(screen(qr).contains("Сайт проекта"));

        click(about, "Источники и лицензии");
        assertTrue(screen(about).contains("Госфильмофонд · QR"));
        // This button is checked only through the url extra of the intent it starts.
        click(about, "РГДБ · QR");
        assertEquals("https://nebdeti.ru/diafilms", shadowOf(about).getNextStartedActivity().getStringExtra("url"));
        // Back first leaves the sources list inside the same activity and brings back the main
        // about list.
        about.onBackPressed();
        Screens.settle(300);
        assertTrue("back returns to the about page", screen(about).contains("Сайт проекта · QR"));
    }

    @Test
    public void aLinkTooLongForTheCodeIsSaid() {
        // The URL has 24 + 120 = 144 characters; the page shows a notice instead of a code.
        Intent intent = new Intent(app, LinkQrActivity.class).putExtra("title", "Ссылка")
                .putExtra("url", "https://project.example/" + "x".repeat(120));
        Activity qr = Robolectric.buildActivity(LinkQrActivity.class, intent).setup().get();
        assertTrue(screen(qr).contains("Ссылка слишком длинная для QR-кода."));
    }

    // ---- Job 32: work pages ----

    @Test
    public void editionDetailsListItsCopiesAndOpenTheOneChosen() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(100);
        // Home tiles are found by tag, here section:film, rather than by label.
        home.getWindow().getDecorView().findViewWithTag("section:film").performClick();
        Activity catalogue = Robolectric.buildActivity(CatalogActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        // Catalogue rows contain a middle dot, so its appearance shows that the list has loaded.
        waitFor(catalogue, "·");
        // MENU on the catalogue opens the details of the current edition.
        catalogue.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        Intent intent = shadowOf(catalogue).getNextStartedActivity();
        assertEquals(EditionInfoActivity.class.getName(), intent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(EditionInfoActivity.class, intent).setup().get();
        Screens.settle(500);
        String first = intent.getStringExtra("edition");
        // The title check applies only when the current edition is the tale; otherwise it passes,
        // and the store title check below covers every case.
        String title = first.equals(CatalogFixtures.TALE) ? "Колобок" : null;
        assertTrue(screen(info), title == null || screen(info).contains(title));
        // try-with-resources closes the CatalogStore after the single lookup.
        try (CatalogStore store = new CatalogStore(app)) {
            assertTrue(screen(info), screen(info).contains(store.get(first).title));
        }

        // Kolobok's two copies; choosing one from the viewer hands its key back (request 61).
        Intent choose = new Intent(app, EditionInfoActivity.class).putExtra("edition", CatalogFixtures.TALE)
                .putExtra("choose", true);
        // With choose=true the page returns a copy key instead of opening the copy.
        Activity chooser = Robolectric.buildActivity(EditionInfoActivity.class, choose).setup().get();
        Screens.settle(500);
        assertTrue(screen(chooser), screen(chooser).contains("Толстой А. Н."));
        click(chooser, "Другие копии");
        assertTrue(screen(chooser), screen(chooser).contains("Госфильмофонд"));
        click(chooser, "diafilmy.su");
        // Choosing a copy finishes the page with RESULT_OK and the copy's key in the "copy" extra.
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals("su-101", shadowOf(chooser).getResultIntent().getStringExtra("copy"));

        // Without "choose" the copy opens in the viewer.
        Activity browse = Robolectric.buildActivity(EditionInfoActivity.class,
                new Intent(app, EditionInfoActivity.class).putExtra("edition", CatalogFixtures.TALE)).setup().get();
        Screens.settle(500);
        click(browse, "Другие копии");
        click(browse, "Госфильмофонд");
        Intent viewer = shadowOf(browse).getNextStartedActivity();
        assertNotNull("the copy opens", viewer);
        assertEquals(LanternActivity.class.getName(), viewer.getComponent().getClassName());
        // The chosen copy opens in LanternActivity through the onlineFilm extra.
        assertEquals("gff-201", viewer.getStringExtra("onlineFilm"));
    }

    @Test
    public void theatreWorkPagesOpenTheNextPartPrepareAnUpdateAndDeleteACopy() throws Exception {
        // The theatre pages are read in Russian, so the language is fixed first.
        Screens.prefs().edit().putString("uiLanguage", "ru").commit();
        JSONObject first = part(TheatreFixtures.manifest("skazka-1", "Сказка, часть 1", "1.0.0"), 1);
        // Only the saved package has a full text; the catalogue's newer version has none.
        File saved = TheatreFixtures.install(app, new JSONObject(first.toString()).put("full_text", "Жили-были дед да баба."));
        TheatreFixtures.install(app, part(TheatreFixtures.manifest("skazka-2", "Сказка, часть 2", "1.0.0"), 2));
        // The site offers version 2.0.0 of part 1, which the update step later prepares.
        TheatreFixtures.publish(site.content, new JSONObject(first.toString()).put("version", "2.0.0"));
        // From home to the theatre library, into the collection, then "Сведения" of its first part.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(100);
        home.getWindow().getDecorView().findViewWithTag("section:theatre").performClick();
        Activity library = Robolectric.buildActivity(TheatreLibraryActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(library, "Цикл");
        // A plain click enters the collection; a long press on the part opens its dialog.
        card(library, "Цикл", false);
        card(library, "Сказка, часть 1", true);
        Screens.click(dialog(), "Сведения");
        // The details page is started for a result, which the library receives later through
        // receiveResult.
        Intent pages = shadowOf(library).getNextStartedActivityForResult().intent;
        assertEquals("details", pages.getStringExtra("page"));
        Activity host = Robolectric.buildActivity(NativeOptionsActivity.class, pages).setup().get();
        Screens.settle(400);
        assertTrue(screen(host), screen(host).contains("Версия пакета: 1.0.0"));

        // Next part lists part 2, and choosing it starts TheatreActivity.
        click(host, "Следующая часть");
        click(host, "Сказка, часть 2");
        Intent player = shadowOf(host).getNextStartedActivity();
        assertEquals(TheatreActivity.class.getName(), player.getComponent().getClassName());
        back(host);
        click(host, "Коллекции");
        // part() placed both manifests in one collection, "cycle", with part_count 2, so the
        // collection row reads 2 / 2.
        assertTrue(screen(host), screen(host).contains("Цикл · 2 / 2"));
        // Choosing the collection sets the host's result intent, which is delivered to the library
        // below.
        click(host, "Цикл");
        // The choice goes back to the library, which enters that collection.
        library.onBackPressed();
        Screens.settle(300);
        // Back alone does not enter the collection; the part appears only once the result arrives.
        assertFalse(screen(library), screen(library).contains("Сказка, часть 1"));
        shadowOf(library).receiveResult(pages, Activity.RESULT_OK, shadowOf(host).getResultIntent());
        Screens.settle(300);
        assertTrue(screen(library), screen(library).contains("Сказка, часть 1"));
        click(host, "Полный текст");
        assertTrue(screen(host), screen(host).contains("Жили-были дед да баба."));
        back(host);
        click(host, "В избранное");
        // Favourites are stored in a string set as theatre:<id>.
        assertTrue(Screens.prefs().getStringSet("favorites", null).contains("theatre:skazka-1"));
        assertTrue(screen(host), screen(host).contains("Убрать из избранного"));

        click(host, "Обновить постановку");
        click(host, "Подготовить версию 2.0.0");
        assertTrue(screen(host), screen(host).contains("Начата подготовка обновления. Текущая версия доступна."));
        // Polls at most 60 times, with settle(50) each time, until the shelf's saved entry reaches
        // 2.0.0, since the update is prepared in the background.
        for (int i = 0; i < 60 && !new TheatreShelf(app).select("skazka-1", "saved").optString("version").equals("2.0.0"); i++)
            Screens.settle(50);
        assertEquals("2.0.0", new TheatreShelf(app).select("skazka-1", "saved").optString("version"));

        back(host);
        // The delete dialog lists copies by source; choosing the offline one deletes the file that
        // install returned.
        click(host, "Удалить копию");
        click(host, "Сохранено офлайн");
        assertFalse("the copy is deleted", saved.exists());
        assertTrue(screen(host), screen(host).contains("Выбранная копия удалена."));
        assertFalse(screen(host).contains("Сохранено офлайн"));
    }

    // ---- Job 33: film narration ----

    @Test
    public void narrationPageDownloadsChoosesAndDeletesAVoiceForTheFilmShown() throws Exception {
        CatalogFixtures.install(app, CatalogFixtures.standard());
        FilmFixtures.archiveFilm(site.content, "gff-201", 3, false);
        // The voice pack is published for the tale's copy gff-201, matching the archive film
        // above.
        FilmFixtures.voicePackOnSite(site.content, "kolobok-voice", "1", CatalogFixtures.TALE, "gff-201", "Чтец", 3);
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        CatalogStore.Item copy;
        try (CatalogStore store = new CatalogStore(app)) {
            copy = store.copy("gff-201");
        }
        // FilmOpener is given a message callback that does nothing; it starts the viewer, which
        // the test then builds.
        new FilmOpener(home, message -> { }).openVoicedCopy(copy);
        Activity viewer = Robolectric.buildActivity(LanternActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        Screens.settle(700);
        Dialog offer = ShadowDialog.getLatestDialog();
        // Any dialog the viewer offers is dismissed so that the next latest dialog is the control
        // panel opened by the centre key.
        if (offer != null) offer.dismiss();
        // A down and up pair of DPAD_CENTER is a full press, which opens the panel.
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Screens.settle(300);
        Dialog panel = ShadowDialog.getLatestDialog();
        View audio = panel.getWindow().getDecorView().findViewWithTag("Звук");
        // The Sound control is looked up by tag first, then by its text.
        if (audio == null) audio = find(panel.getWindow().getDecorView(), "Звук");
        assertNotNull(audio);
        audio.performClick();
        Screens.settle(300);
        Intent sound = shadowOf(viewer).getNextStartedActivity();
        Activity options = Robolectric.buildActivity(NativeOptionsActivity.class, sound).setup().get();
        Screens.settle(500);
        click(options, "Озвучка");
        waitFor(options, "Чтец · ru");
        // Before any choice, the film follows the general setting.
        assertTrue(screen(options), screen(options).contains("Как в общих настройках  ✓"));
        click(options, "Чтец · ru");
        // Tapping a voice on the site downloads it; the row then shows "Сохранена" with a check
        // mark.
        waitFor(options, "Сохранена  ✓");
        // Packs are unpacked under film-voices/ in a folder named from the pack id and version.
        File pack = new File(app.getFilesDir(), "film-voices/kolobok-voice-1");
        assertTrue(new File(pack, "frames/1.mp3").isFile());
        FilmVoicePackage.Base base = new FilmVoicePackage.Base(CatalogFixtures.TALE, "gff-201");
        // The selection is keyed by the Base of edition and copy, and a manual download becomes
        // that copy's choice.
        assertEquals("the manual download is the choice", "kolobok-voice/voice@1", FilmVoices.get(app).selection(base));

        click(options, "Выключена");
        assertEquals("off", FilmVoices.get(app).selection(base));
        click(options, "Удалить озвучку");
        // The delete list shows the pack by name and version.
        click(options, "Чтец · 1");
        assertFalse("the track is deleted", pack.exists());
        options.onBackPressed();
        Screens.settle(500);
        // After deletion the pack is listed on the site again.
        assertTrue("it can be downloaded again:\n" + screen(options), screen(options).contains("На сайте"));
    }

    @Test
    public void theArchiveOriginalIsChosenAndSwitchedOffOnTheNarrationPage() throws Exception {
        FilmVoicePackage.Base base = new FilmVoicePackage.Base(CatalogFixtures.TALE, "su-101");
        // archive_sound_id marks a copy whose archive has its own sound, which is what makes the
        // Original row appear.
        JSONObject work = new JSONObject().put("id", "su-101").put("kind", "film")
                .put("voice_base", base.json()).put("copy_key", "su-101").put("archive_sound_id", "su-101");
        Activity page = host("film_voice", work);
        assertTrue(screen(page), screen(page).contains("Как в общих настройках  ✓"));
        click(page, "Оригинал");
        // Choosing Original is recorded through ArchiveFilmSound.preferred for this copy and base.
        assertTrue(ArchiveFilmSound.preferred(app, "su-101", false, base));
        assertTrue(screen(page), screen(page).contains("Оригинал  ✓"));
        click(page, "Выключена");
        // Switching narration off clears the archive preference and stores "off" as the selection.
        assertFalse(ArchiveFilmSound.preferred(app, "su-101", false, base));
        assertEquals("off", FilmVoices.get(app).selection(base));
        assertTrue(screen(page).contains("Выключена  ✓"));
        // Without a voice base only a film with the archive's sound has anything to choose.
        Activity bare = host("film_voice", new JSONObject().put("id", "gff-201").put("kind", "film"));
        assertTrue(screen(bare).contains("Для этой копии диафильма нет озвучки."));
    }

    @Test
    public void narrationDefaultsSetTheModeAndAutomaticDownloads() throws Exception {
        ActivityController<AppSettingsActivity> hub = settings();
        click(hub.get(), "Озвучка диафильмов");
        assertTrue(screen(hub.get()), screen(hub.get()).contains("Автоскачивание озвучки"));
        assertFalse("no per-film inherit row", screen(hub.get()).contains("Как в общих настройках"));
        click(hub.get(), "Выключена");
        // selection(null) reads the general default, not a per-film choice.
        assertEquals("off", FilmVoices.get(app).selection(null));
        // The toggle is checked against its value before the click, so the test does not depend on
        // the default.
        boolean before = FilmVoices.get(app).autoDownload();
        click(hub.get(), "Автоскачивание озвучки");
        assertEquals(!before, FilmVoices.get(app).autoDownload());
        click(hub.get(), "Авто");
        assertEquals("auto", FilmVoices.get(app).selection(null));
    }

    // ---- Helpers ----

    /** Home, then its settings command, as the hub it starts. */
    private ActivityController<AppSettingsActivity> settings() throws Exception {
        // The hub is reached the way a user reaches it: the home view tagged home:settings starts
        // AppSettingsActivity.
        Activity home = Robolectric.buildActivity(LanternActivity.class).setup().get();
        Screens.settle(100);
        home.getWindow().getDecorView().findViewWithTag("home:settings").performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Returning the controller lets tests call get() again after the hub's screen changes.
        ActivityController<AppSettingsActivity> hub = Robolectric.buildActivity(AppSettingsActivity.class, intent).setup();
        Screens.settle(300);
        return hub;
    }

    private static JSONObject part(JSONObject manifest, int number) throws Exception {
        // Replaces any collections in the manifest with a single cycle entry of two parts, and
        // returns the same object with that change.
        return manifest.put("collections", new org.json.JSONArray().put(new JSONObject().put("id", "cycle")
                .put("title", "Цикл").put("part_number", number).put("part_count", 2)));
    }

    /** The UiServices host on a work page, as NativeOptionsActivity.intent opens it. */
    private Activity host(String page, JSONObject work) throws Exception {
        // Builds the page from NativeOptionsActivity.intent, so tests can open a work page
        // directly without going through the library.
        Activity host = Robolectric.buildActivity(NativeOptionsActivity.class,
                NativeOptionsActivity.intent(app, page, work)).setup().get();
        Screens.settle(400);
        return host;
    }

    /** Clicks, or long-presses, the library card that shows this title. */
    private static void card(Activity library, String title, boolean hold) throws Exception {
        android.widget.GridView grid = find(library.getWindow().getDecorView(), android.widget.GridView.class);
        // Only the grid's laid-out children are searched; the child index is passed as both the
        // position and the id.
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            if (find(grid.getChildAt(i), title) == null) continue;
            // A long press goes straight to the grid's long-click listener, while a plain click
            // uses performItemClick.
            if (hold) grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
            else grid.performItemClick(grid.getChildAt(i), i, i);
            Screens.settle(300);
            return;
        }
        // Failing to find the card is an error, and the message lists the whole screen.
        throw new AssertionError(title + " in\n" + screen(library));
    }

    private static void back(Activity host) throws Exception {
        // Back goes through onBackPressed, then waits 400 like click does, so the page it returns
        // to has been redrawn.
        host.onBackPressed();
        Screens.settle(400);
    }

    /** Clicks the text (whole, else its start), then lets the page answer. */
    private static void click(Activity activity, String label) throws Exception {
        // Every click in these tests is followed by settle(400) before the screen is read.
        Screens.click(activity, label);
        Screens.settle(400);
    }
}
