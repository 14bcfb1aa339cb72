package ru.melredor.shadowlantern;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Site packages of diafilmy.su copies: GET https://catalog-host.example/films/<source>-<id>/package.cbz
 * (a CBZ of frame images with an optional film.json, see FilmPackages). They are kept in the film
 * library's folder as <source>-<id>.cbz.
 */
final class SiteFilmPackages {
    private SiteFilmPackages() { }

    static boolean available(CatalogStore.Item copy) {
        return copy != null && "su".equals(copy.source) && copy.id != null && !copy.id.isEmpty();
    }

    static CatalogStore.Item copy(Context context, String copyKey, boolean slides) {
        if (copyKey == null) return null;
        try (CatalogStore store = new CatalogStore(context, slides)) {
            CatalogStore.Item copy = store.copy(copyKey);
            return copy != null && copyKey.equals(copy.copyKey) ? copy : null;
        } catch (Exception unavailable) {
            return null;
        }
    }

    /** The package of the copy, downloaded unless it is already kept (or refresh asks anew). */
    static FilmLibrary.Film obtain(Context context, CatalogStore.Item copy, boolean refresh,
                                   TheatreLibrary.Progress progress) throws Exception {
        String id = copy.source + "-" + copy.id;
        File target = new File(FilmLibrary.open(context.getFilesDir()).root, id + ".cbz");
        if (refresh || !target.isFile())
            FrameCache.fetch(NetworkAccess.current(), ArchiveCatalog.SITE + "/films/"
                    + Uri.encode(id) + "/package.cbz", target, progress);
        return FilmPackages.read(target);
    }

    static boolean owned(File packageFile) {
        return FilmLibrary.holds(packageFile.getParentFile())
                && packageFile.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".cbz");
    }
}
