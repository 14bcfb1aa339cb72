/*
 * Shows and edits the catalog settings for one content kind. The kind comes from the "contentKind"
 * intent extra and defaults to "film", and every preference is read and written through a view of
 * the "lantern" file scoped to that kind. show() builds the main page. Each option opens a subpage
 * method that redraws the rows through page(...) and marks subpage. Each saving action writes to
 * prefs and then either rebuilds the main page or redraws the same subpage. While the activity is
 * resumed, an observer registered on CatalogUpdates keeps the catalog status line current.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CatalogSettingsActivity extends ProtectedSettingsActivity {
    /**
     * Kind-scoped preferences; changeKind replaces this, so every later read and write follows the
     * newly chosen kind.
     */
    private SharedPreferences prefs;
    /**
     * Reassigned on each main-page build, so updateStatus writes into the latest status line; it
     * stays null only before the first show().
     */
    private TextView catalogStatus;
    private String kind;
    /**
     * Computed once in onCreate; changeKind only switches between "film" and "slides", and its
     * tabs exist only when this is false.
     */
    private boolean theatre;
    /**
     * True while a subpage is displayed, so onBackPressed returns to the main page instead of
     * closing the activity.
     */
    private boolean subpage;
    /** The updater observed since onResume, so onPause forgets on that same instance. */
    private CatalogUpdates observed;
    /**
     * Looks the updater up again on each run and passes its status through UiTexts, so the label
     * is shown in the interface language.
     */
    private final Runnable updateStatus = () -> {
        if (catalogStatus != null) {
            catalogStatus.setText(UiTexts.text(this, CatalogUpdates.get(this).status()));
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        observed = CatalogUpdates.get(this);
        observed.observe(updateStatus);
        // Run once right away so a status that changed while the activity was paused is shown
        // without waiting for the next notification.
        updateStatus.run();
    }

    @Override
    protected void onPause() {
        observed.forget(updateStatus);
        super.onPause();
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        kind = getIntent().getStringExtra("contentKind");
        if (kind == null) {
            kind = "film";
        }
        // The shared "lantern" file is wrapped per kind, so film and slides keep separate rubric
        // settings under the same keys.
        prefs = CatalogScope.forKind(getSharedPreferences("lantern", MODE_PRIVATE), kind);
        theatre = "theatre".equals(kind);
        show();
    }

    private void show() {
        subpage = false;
        page("Каталоги и рубрики", MediaNavigation.title(kind));
        // Kind tabs are offered only outside the theatre; tapping one re-scopes prefs and redraws
        // this page for the other kind.
        if (!theatre) {
            LinearLayout tabs = new LinearLayout(this);
            rows.addView(tabs);
            MediaNavigation.collectionTab(this, tabs, "Диафильмы", kind.equals("film"), () -> changeKind("film"));
            MediaNavigation.collectionTab(this, tabs, "Слайды", kind.equals("slides"), () -> changeKind("slides"));
        }
        // Theatre rubrics come from the theatre catalog labels; other kinds map the stored default
        // topic to its name through Rubrics.
        String defaultName = theatre ? theatreDefaultLabel()
                : Rubrics.name(CatalogPreferences.defaultTopic(prefs));
        if (theatre) {
            option(UiTexts.text(this, "Рубрика по умолчанию")
                    + " · " + UiTexts.text(this, defaultName), this::defaultTopic);
        } else {
            String location = UiTexts.text(this,
                    CatalogPreferences.kidsAtStart(prefs) ? "Детские" : "Все произведения");
            // "Все рубрики" means no specific default rubric, so only a real rubric is appended;
            // for example, kids at start with default rubric X reads "Детские → X".
            if (!defaultName.equals("Все рубрики")) {
                location += " → " + UiTexts.text(this, defaultName);
            }
            option(UiTexts.text(this, "При входе показывать") + " · "
                    + UiTexts.text(this, location), this::startLocation);
            option("Рубрики детской подборки", () -> kidsRubrics(""));
        }
        boolean onlySelected = CatalogPreferences.onlySelected(prefs);
        option("Режим · " + (onlySelected ? "Показывать только выбранные" : "Скрывать выбранные"), this::mode);
        // The count is the size of whichever set CatalogPreferences.selection returns for the
        // active mode.
        option((onlySelected ? "Показываемые рубрики" : "Скрытые рубрики") + " · "
                + CatalogPreferences.selection(prefs).size(), () -> selection(""));
        rows.addView(text(onlySelected
                ? "Показываются ленты хотя бы из одной выбранной рубрики. Ленты без рубрики скрыты."
                : "Ленты из выбранных рубрик скрываются, даже если у них есть другие рубрики.", 15));
        rows.addView(text("Скрытие не удаляет скачанное. Избранное и поиск используют те же ограничения.", 15));
        // A forced check; its progress reaches the status line through the observer registered in
        // onResume.
        option("Обновить каталог", () -> CatalogUpdates.get(this).check(true));
        catalogStatus = text(CatalogUpdates.get(this).status(), 15);
        rows.addView(catalogStatus);
        option("Защита настроек", () -> startActivity(new Intent(this, SecuritySettingsActivity.class)));
    }

    private void changeKind(String target) {
        kind = target;
        prefs = CatalogScope.forKind(getSharedPreferences("lantern", MODE_PRIVATE), kind);
        show();
    }

    private void startLocation() {
        subpage = true;
        page("При входе показывать", MediaNavigation.title(kind));
        // An explicitly saved "catalogEntry" wins; otherwise the value is derived from the default
        // topic and the kids flag, e.g. an empty topic with kids at start gives "kids", and a
        // topic with id "x" without kids gives "topic:x".
        String entry = prefs.getString("catalogEntry", CatalogPreferences.defaultTopic(prefs).isEmpty()
                ? (CatalogPreferences.kidsAtStart(prefs) ? "kids" : "all")
                : (CatalogPreferences.kidsAtStart(prefs) ? "kids-topic:" : "topic:")
                + Rubrics.id(CatalogPreferences.defaultTopic(prefs)));
        selectedOption("Все произведения", entry.equals("all"),
                () -> saveEntry("all"));
        selectedOption("Детские", entry.equals("kids"),
                () -> saveEntry("kids"));
        for (String topic : Rubrics.NAMES) {
            // Names with index 0 or below are skipped here because the two fixed options above
            // cover the unfiltered views.
            if (Rubrics.index(topic) <= 0) {
                continue;
            }
            String id = Rubrics.id(topic);
            // A rubric appears only if the current filter allows it, and separately as a kids
            // variant if it is in the kids set, so one rubric can yield two rows.
            if (CatalogPreferences.allowed(prefs, topic)) {
                selectedOption(topic, entry.equals("topic:" + id),
                        () -> saveEntry("topic:" + id));
            }
            if (CatalogPreferences.kidsTopics(prefs).contains(topic)) {
                String kidsTopic = UiTexts.text(this, "Детские")
                        + " → " + UiTexts.text(this, topic);
                selectedOption(kidsTopic, entry.equals("kids-topic:" + id),
                        () -> saveEntry("kids-topic:" + id));
            }
        }
    }

    private void saveEntry(String value) {
        // After persisting, the main page is rebuilt so its summary line shows the new entry.
        CatalogPreferences.entry(prefs, value);
        show();
    }

    /**
     * focusTopic puts focus back on the toggled row after the page is rebuilt; an empty string
     * focuses nothing.
     */
    private void kidsRubrics(String focusTopic) {
        subpage = true;
        page("Детские рубрики", "Выберите рубрики для подборки «Детские». Отдельную ленту можно добавить в подборку долгим ОК на её карточке.");
        Set<String> kids = CatalogPreferences.kidsTopics(prefs);
        for (String topic : Rubrics.NAMES) {
            // The index-0 entry and the rubric with id "adults" are never offered for the kids
            // collection.
            if (Rubrics.index(topic) == 0 || Rubrics.id(topic).equals("adults")) {
                continue;
            }
            TextView option = option((kids.contains(topic) ? "✓  " : "○  ") + topic, () -> {
                // The set is read again at click time rather than reusing kids, so several toggles
                // without a rebuild in between still accumulate; remove-or-add flips membership.
                Set<String> values = CatalogPreferences.kidsTopics(prefs);
                if (!values.remove(topic)) {
                    values.add(topic);
                }
                prefs.edit().putStringSet("filmKidsTopics", values).apply();
                kidsRubrics(topic);
            });
            if (topic.equals(focusTopic)) {
                option.requestFocus();
            }
        }
    }

    private void defaultTopic() {
        if (theatre) {
            theatreDefault();
            return;
        }
        subpage = true;
        page("Рубрика по умолчанию",
                "При новом входе в раздел. Поиск и разовые фильтры будут сброшены.");
        for (String topic : Rubrics.NAMES) {
            if (!CatalogPreferences.allowed(prefs, topic)) {
                continue;
            }
            // Matching by index rather than by name lets the index-0 entry count as selected as
            // well.
            selectedOption(topic,
                    Rubrics.index(topic) == Rubrics.index(CatalogPreferences.defaultTopic(prefs)),
                    () -> {
                        // Index 0 or below is stored as an empty string, which means no default
                        // rubric.
                        prefs.edit().putString("defaultRubric",
                                Rubrics.index(topic) <= 0 ? "" : topic).apply();
                        show();
                    });
        }
    }

    private String theatreDefaultLabel() {
        String topic = CatalogPreferences.theatreDefaultTopic(prefs);
        // A default that is no longer among the allowed theatre rubrics still gets a label through
        // Rubrics.label.
        return topic.isEmpty() ? "Все рубрики"
                : theatreRubrics().getOrDefault(topic, Rubrics.label(topic));
    }

    private void theatreDefault() {
        subpage = true;
        page("Рубрика по умолчанию", "Театр теней");
        String current = CatalogPreferences.theatreDefaultTopic(prefs);
        selectedOption("Все рубрики", current.isEmpty(), () -> saveTheatreDefault(""));
        Map<String, String> rubrics = theatreRubrics();
        List<String> ids = new ArrayList<>(rubrics.keySet());
        // Ids are ordered by their displayed labels with a Collator for the interface language, so
        // sorting follows that language's alphabet rather than code points.
        Collator collator = Collator.getInstance(Locale.forLanguageTag(UiTexts.language(this)));
        ids.sort((left, right) -> collator.compare(rubrics.get(left), rubrics.get(right)));
        for (String id : ids) {
            selectedOption(rubrics.get(id), id.equals(current), () -> saveTheatreDefault(id));
        }
    }

    /**
     * Collects id → label for the rubrics of theatre entries that TheatrePolicy allows, keeping
     * only non-empty topics that pass the rubric filter. The map keeps first-seen order.
     */
    private Map<String, String> theatreRubrics() {
        Map<String, String> values = new LinkedHashMap<>();
        String language = UiTexts.language(this);
        try {
            for (TheatreLibrary.Entry entry : TheatreLibrary.catalog(this)) {
                if (!TheatrePolicy.allowed(this, entry)) {
                    continue;
                }
                for (String topic : TheatrePolicy.topics(this, entry)) {
                    if (topic.isEmpty() || !CatalogPreferences.allowed(prefs, topic)) {
                        continue;
                    }
                    String label = entry.topicLabel(topic, language);
                    // Seed a generic label first; a non-empty localized label from any entry then
                    // overwrites it, so the last such entry wins.
                    values.putIfAbsent(topic, Rubrics.label(topic));
                    if (!label.isEmpty()) {
                        values.put(topic, label);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return values;
    }

    private void saveTheatreDefault(String topic) {
        prefs.edit().putString("theatre.defaultRubric", topic).apply();
        show();
    }

    private void mode() {
        subpage = true;
        page("Режим рубрик",
                "Одновременно действует один режим. Выбор рубрик каждого режима сохраняется.");
        selectedOption("Скрывать выбранные рубрики", !CatalogPreferences.onlySelected(prefs), () -> {
            // Mode 0 hides the selected rubrics and mode 1 shows only them; each mode keeps its
            // own set key, so switching modes loses neither selection.
            prefs.edit().putInt("rubricMode", 0).apply();
            show();
        });
        selectedOption("Показывать только выбранные рубрики", CatalogPreferences.onlySelected(prefs), () -> {
            prefs.edit().putInt("rubricMode", 1).apply();
            show();
        });
    }

    private void selection(String focusTopic) {
        subpage = true;
        boolean onlySelected = CatalogPreferences.onlySelected(prefs);
        page(onlySelected ? "Показываемые рубрики" : "Скрытые рубрики",
                "ОК — изменить выбор. Назад — сохранить и вернуться.");
        Set<String> selected = CatalogPreferences.selection(prefs);
        // Focus goes to focusTopic if given; otherwise, on a fresh open, it goes to the first
        // selected rubric in Rubrics.NAMES order.
        TextView focus = null;
        for (String topic : Rubrics.NAMES) {
            if (Rubrics.index(topic) == 0) {
                continue;
            }
            TextView option = option((selected.contains(topic) ? "✓  " : "○  ") + topic, () -> {
                Set<String> values = CatalogPreferences.selection(prefs);
                if (!values.remove(topic)) {
                    values.add(topic);
                }
                // The key is chosen from onlySelected as captured when the page was built, so
                // toggles go into the set of the mode that was shown.
                prefs.edit().putStringSet(onlySelected ? "shownRubrics" : "hiddenRubrics", values).apply();
                selection(topic);
            });
            if (topic.equals(focusTopic) || (focusTopic.isEmpty() && focus == null && selected.contains(topic))) {
                focus = option;
            }
        }
        option("Выбрать все", () -> {
            // Every rubric name except "Все рубрики" is written into the active mode's set.
            Set<String> all = new LinkedHashSet<>(Arrays.asList(Rubrics.NAMES));
            all.remove("Все рубрики");
            prefs.edit().putStringSet(onlySelected ? "shownRubrics" : "hiddenRubrics", all).apply();
            selection("");
        });
        option("Снять все отметки", () -> {
            // Clearing writes an empty set under the active mode's key rather than removing the
            // key.
            prefs.edit().putStringSet(onlySelected ? "shownRubrics" : "hiddenRubrics", Collections.emptySet()).apply();
            selection("");
        });
        if (focus != null) {
            focus.requestFocus();
        }
    }

    @Override
    public void onBackPressed() {
        // On a subpage, Back only rebuilds the main page; edits have already been saved by each
        // action.
        if (subpage) {
            show();
        } else {
            super.onBackPressed();
        }
    }
}
