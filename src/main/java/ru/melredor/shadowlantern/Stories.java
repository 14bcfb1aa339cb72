package ru.melredor.shadowlantern;

/**
 * The built-in hand-shadow guides: the figure names, in LanternArt's figure order, and how to
 * form each one.
 */
final class Stories {
    static final String[] HANDS = {"Птица", "Заяц", "Собака"};
    static final String[] HAND_TEXT = {
            "Скрестите руки в запястьях ладонями к себе и сцепите большие пальцы: это голова. "
                    + "Остальные пальцы раскройте и плавно машите ими, как крыльями.",
            "Сожмите кулак, поднимите указательный и средний пальцы: это уши. "
                    + "Безымянный палец и мизинец прижмите к большому, чтобы получилась мордочка.",
            "Сложите ладонь ребром, большой палец поднимите вверх: это ухо. "
                    + "Опускайте и поднимайте мизинец, и собака будет открывать пасть.",
    };

    private Stories() { }
}
