package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The interface decisions shared by TV and handheld screens: home commands and blocks, the
 * transport panel, library plans, navigation labels and D-pad transitions. Titles and labels are
 * Russian source texts; callers translate them.
 */
final class TvInterfaceEngine {
    /** Declaration order is the order of the transport panel (callers fill an EnumMap). */
    enum Transport { CONTINUE, REHEARSE, MODE, VIEW, TEXT, AUDIO, PARAMETERS, RETURN }

    enum Role { COLLECTION, STATUS_FILTER, SEARCH, SETTINGS }

    /** An empty label asks the caller for its default label. */
    static final class Command {
        final String id, label = ""; final Role role;
        Command(String id, Role role) { this.id = id; this.role = role; }
    }

    static final class LibraryPlan {
        final List<Command> locations = new ArrayList<>(), header = new ArrayList<>(),
                content = new ArrayList<>();
        boolean reserveLocations;
    }

    static final class LibraryView {
        final String id, label;
        LibraryView(String id, String label) { this.id = id; this.label = label; }
    }

    static final class HomeCommand {
        final String id, title, action;
        HomeCommand(String id, String title, String action) {
            this.id = id; this.title = title; this.action = action;
        }
    }

    static Iterable<HomeCommand> homeCommands(Context context) {
        return Arrays.asList(new HomeCommand("search_global", "Поиск", "search"),
                new HomeCommand("settings", "Настройки", "settings"),
                new HomeCommand("close_app", "Закрыть", "close_app"));
    }

    static Iterable<String> home(Context context) {
        return Arrays.asList("update", "sections", "resume", "news");
    }

    /**
     * CONTINUE plays, which needs every panel gone; REHEARSE and RETURN leave the player; TEXT
     * toggles in place; AUDIO and PARAMETERS open panels that return to this one.
     */
    static String panelBehavior(Activity activity, Transport key) {
        switch (key) {
            case CONTINUE: return "resume";
            case REHEARSE: case RETURN: return "leave";
            case TEXT: return "stay";
            case AUDIO: case PARAMETERS: return "child";
            default: return "replace";
        }
    }

    /** The same Action objects in enum order, disabled and unlabelled ones included. */
    static Iterable<MediaActions.Action> transport(Activity activity,
                                                   Map<Transport, MediaActions.Action> actions) {
        return actions.values();
    }

    static boolean restorePlaybackOnPanelClose(Activity owner) {
        return true;
    }

    /** A fresh plan each call: the figure bank clears its locations. */
    static LibraryPlan libraryPlan(Context context, String kind, boolean online, boolean film,
                                   boolean theatre, boolean sectioned) {
        LibraryPlan plan = new LibraryPlan();
        if (online) plan.locations.add(new Command("catalog", null));
        for (String id : new String[]{"device", "favorites", "usb"})
            plan.locations.add(new Command(id, null));
        plan.header.add(new Command("search", Role.SEARCH));
        plan.header.add(new Command("filters", null));
        plan.header.add(new Command("settings", Role.SETTINGS));
        // Tab ids are the section ids the libraries store; hands builds its own tabs.
        String[] content = theatre ? new String[]{"all_works", "collections", "topics"}
                : !sectioned ? new String[0] : film
                ? new String[]{"all_works", "kids", "with_sound", "topics"}
                : new String[]{"all_works", "kids", "topics"};
        for (String id : content) plan.content.add(new Command(id, Role.COLLECTION));
        return plan;
    }

    /** Shelf ids equal HandsPackage.Entry.kind; "bank" is the figure bank. */
    static Iterable<LibraryView> handsViews(Context context) {
        return Arrays.asList(new LibraryView("show", "Спектакли"),
                new LibraryView("lesson", "Уроки"), new LibraryView("bank", "Фигуры"));
    }

    static String libraryNavigationLabel(Context context, String id) {
        return id.equals("home") ? "Главная" : id.equals("sources") ? "Библиотека" : "Назад";
    }

    /** Left at the edge opens the source panel; right inside it returns to the origin. */
    static String libraryTransition(Context context, String region, String direction,
                                    boolean leftEdge, boolean hasLocations) {
        if (region.equals("sources")) return direction.equals("right") ? "origin" : "";
        return direction.equals("left") && leftEdge && hasLocations ? "sources" : "";
    }

    static boolean inlineConditions(Context context) {
        return true;
    }

    /** The catalogue alphabet after "А–Я": Cyrillic initials, Latin ones, then digits. */
    static Iterable<String> libraryInitials() {
        List<String> initials = new ArrayList<>();
        for (char letter : "АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЭЮЯ".toCharArray())
            initials.add(String.valueOf(letter));
        initials.add("A–Z");
        initials.add("#");
        return initials;
    }

    static String searchHint(String kind) {
        return "Название произведения";
    }

    /** Bounds and step of the volume sliders. */
    static JSONObject volumeProperty(Context context) {
        return new JSONObject(Map.of("min", 0, "max", 100, "keyboard_step", 5));
    }

    /** Cover height in dp of a TV work card. */
    static int coverHeight(int widthDp) {
        return 130;
    }
}
