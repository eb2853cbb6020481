package oracle.dbtools.common.locale;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resources;

/**
 * The locales a request prefers ({@code Accept-Language}), used to pick the translated variant of a
 * resource: for {@code a/index.html} and the locale {@code de_CH}, the first of
 * {@code a/index_de_CH.html}, {@code a/index_de.html} that exists, trying each preferred locale in
 * turn, else {@code a/index.html} itself.
 */
public final class Localization {
    private final List<Locale> locales;

    private Localization(List<Locale> locales) {
        this.locales = locales;
    }

    public static Localization choose(HttpServletRequest request) {
        final List<Locale> locales = request.getHeader("Accept-Language") == null ? new ArrayList<>()
                : Collections.list(request.getLocales());
        return new Localization(locales);
    }

    public Resources resources(Resources resources) {
        return path -> {
            final int slash = path.lastIndexOf('/');
            final int dot = path.lastIndexOf('.');
            final int split = dot > slash ? dot : path.length();
            for (Locale locale : locales) {
                final List<String> suffixes = new ArrayList<>();
                if (!locale.getCountry().isEmpty()) {
                    suffixes.add("_" + locale.getLanguage() + "_" + locale.getCountry());
                }
                suffixes.add("_" + locale.getLanguage());
                for (String suffix : suffixes) {
                    final URL found = resources.resource(path.substring(0, split) + suffix + path.substring(split));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return resources.resource(path);
        };
    }
}
