package ru.melredor.shadowlantern;

import org.json.JSONObject;

/** How a recorded voice was made ("recorded" or "synthesized") and whether a person reviewed it. */
final class VoiceOrigin {
    /** Nothing is known; compared by identity. */
    static final VoiceOrigin UNSPECIFIED = new VoiceOrigin("", false);

    final String method;
    final boolean reviewed;

    VoiceOrigin(String method, boolean reviewed) {
        this.method = method;
        this.reviewed = reviewed;
    }

    /** Reads {method, reviewed} of a voice track; UNSPECIFIED when it names no method. */
    static VoiceOrigin read(JSONObject track) {
        String method = track == null ? "" : track.optString("method").trim();
        return method.isEmpty() ? UNSPECIFIED : new VoiceOrigin(method, track.optBoolean("reviewed"));
    }

    /** Source text for labels, "" when unknown. */
    String label() {
        if (this == UNSPECIFIED) return "";
        String made = method.equals("synthesized") ? "синтез речи"
                : method.equals("recorded") ? "запись диктора" : method;
        return reviewed ? made + ", проверено" : made;
    }
}
