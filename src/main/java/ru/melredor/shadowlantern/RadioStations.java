package ru.melredor.shadowlantern;

/** Internet radio stations offered as background sound; URLS and NAMES are parallel. */
final class RadioStations {
    static final String[] URLS = {
            "https://stream.srg-ssr.ch/m/rsc_de/mp3_128",
            "https://icecast.radiofrance.fr/fip-midfi.mp3",
            "https://stream.radioparadise.com/mp3-128",
    };
    static final String[] NAMES = {"Radio Swiss Classic", "FIP", "Radio Paradise"};

    private RadioStations() { }
}
