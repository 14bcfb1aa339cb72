/*
 * Maps catalogue rubric display names to ids and to search word stems, both to filter text locally
 * and to build a search query. NAMES, IDS and WORDS are parallel arrays indexed alike, where index
 * 0 is the all-rubrics entry with an empty id and no stems. Unknown names fall back to index 0.
 */
package ru.melredor.shadowlantern;

import java.util.Locale;

/** Catalogue rubrics: display names, ids and search word stems. */
final class Rubrics {
    static final String[] NAMES = {"Все рубрики", "Сказки", "Рассказы и повести",
            "Стихи и басни", "Природа и животные", "История", "Культура и искусство",
            "Учебные и познавательные", "Зима и праздники", "Литература",
            "Для взрослых"};
    static final String[] IDS = {"", "fairy-tales", "prose", "poetry", "nature",
            "history", "arts", "learning", "winter", "literature", "adults"};
    /**
     * Stems are matched as substrings, and some stems appear under several rubrics, so one text
     * can match more than one rubric.
     */
    private static final String[][] WORDS = {{},
            {"сказ", "волшеб"}, {"рассказ", "повест", "проза"},
            {"стих", "басн", "поэз"}, {"природ", "животн", "биолог", "зоолог",
            "растен", "ботан"}, {"истор", "войн", "древн", "революц"},
            {"культур", "искусств", "кино", "театр", "музык", "художник",
            "живопис", "скульптур"},
            {"учеб", "образоват", "познавател", "мастера", "наук", "физик",
            "хими", "математ", "географ", "техник", "астроном"},
            {"зим", "праздник", "новогод", "рождеств"},
            {"литератур", "писател", "сказ", "рассказ", "повест", "стих", "басн", "поэз"},
            {"для взрослых"}};

    static String id(String title) {
        int index = index(title);
        // Unknown titles come back unchanged, and only the exact first name maps to the empty id.
        return index > 0 || title.equals(NAMES[0]) ? IDS[index] : title;
    }

    static String label(String value) {
        // Reverses id; a value with no matching id is returned as given.
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(value)) return NAMES[i];
        return value;
    }

    static int index(String rubric) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(rubric)) return i;
        return 0;
    }

    static String name(String rubric) {
        return NAMES[index(rubric)];
    }

    static boolean matches(String rubric, String fields) {
        int index = index(rubric);
        if (index == 0) return true;
        // Lowercased with Russian rules, and ё is folded to е so a stem matches either spelling.
        String text = fields.toLowerCase(new Locale("ru")).replace('ё', 'е');
        for (String word : WORDS[index]) if (text.contains(word)) return true;
        return false;
    }

    static String query(String rubric) {
        int index = index(rubric);
        if (index == 0) return "";
        // Builds a prefix query; for example, three stems give "rubrica:(a* OR b* OR c*)", and the
        // all-rubrics entry gives an empty query.
        StringBuilder text = new StringBuilder("rubrica:(");
        for (String word : WORDS[index]) {
            // Anything past the "rubrica:(" prefix means a word is already there.
            if (text.length() > 9) text.append(" OR ");
            text.append(word).append('*');
        }
        return text.append(')').toString();
    }
}
