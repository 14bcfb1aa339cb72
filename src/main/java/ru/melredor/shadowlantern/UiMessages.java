package ru.melredor.shadowlantern;

/**
 * User-facing texts for failures and for the film narration state. Exceptions thrown by the app
 * carry Russian sentences meant for display; technical messages give way to the caller's text.
 */
final class UiMessages {
    enum Narration { NONE, UNCHECKED, AVAILABLE }

    private UiMessages() {
    }

    static String failure(Exception error, String fallback) {
        String message = error == null ? null : error.getMessage();
        if (message != null && !message.trim().isEmpty()) {
            for (int i = 0; i < message.length(); i++)
                if (Character.UnicodeBlock.of(message.charAt(i)) == Character.UnicodeBlock.CYRILLIC)
                    return message.trim();
        }
        return fallback == null || fallback.isEmpty() ? "Не удалось выполнить действие." : fallback;
    }

    static Narration narration(boolean hasNarration, boolean hasVoiceBase, boolean hasCatalogue,
                               boolean catalogueCheckFailed) {
        if (hasNarration) return Narration.AVAILABLE;
        return hasVoiceBase && (!hasCatalogue || catalogueCheckFailed) ? Narration.UNCHECKED : Narration.NONE;
    }

    static String narrationNote(Narration state) {
        return state == Narration.NONE ? "Для этой работы озвучки нет."
                : state == Narration.UNCHECKED ? "Наличие озвучки ещё не проверено."
                : "";
    }
}
