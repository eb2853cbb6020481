/*
 * Turns name/value pairs such as HTTP headers into "Name: value" lines ending in CRLF, replacing
 * sensitive values with a masked form. Each name is looked up case-insensitively in a map of
 * per-name maskers, with a default masker for names that have no entry. The shared instance masks
 * Authorization, Set-Cookie and Cookie and passes every other value through unchanged. Names
 * reported as ignored by IgnoredResponseHeaders are dropped. Instances are not changed after
 * construction; modify() copies the current settings into a Builder whose build() yields a new
 * renderer.
 */
package oracle.dbtools.http;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.headers.HttpHeaderValue;
import oracle.dbtools.common.headers.IgnoredResponseHeaders;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Enables rendering of HTTP headers/name value pairs where selected headers may have their contents masked
 */
public class MaskedRenderer {

    /**
     * Used for any name without its own entry in maskers; the shared instance sets it to
     * NO_MASKING, so unlisted headers are rendered verbatim.
     */
    private final EntryMasker defaultMasker;
    private final Log log;
    /**
     * Keyed by lower-cased name so that lookups in masker() ignore case; only written in the
     * constructor.
     */
    private final Map<String, EntryMasker> maskers;

    private MaskedRenderer(Log log,
                           EntryMasker defaultMasker,
                           Map<? extends CharSequence, EntryMasker> maskers) {
        this.log = log;
        // Every key is lower-cased here, so source keys such as "Cookie" and "COOKIE" collapse
        // into one entry, and the one seen later in the source map's iteration wins.
        final Map<String, EntryMasker> m = new TreeMap<>();
        for (Map.Entry<? extends CharSequence, EntryMasker> entry : maskers.entrySet()) {
            final String key = entry.getKey().toString().toLowerCase();
            final EntryMasker value = entry.getValue();
            m.put(key, value);
        }
        this.defaultMasker = defaultMasker;
        this.maskers = m;
    }

    /**
     * The Builder copies this map, so changes made through it leave this renderer untouched.
     */
    public Builder modify() {
        return new Builder(log, defaultMasker, maskers);
    }

    /**
     * Concatenates the line of each entry in iteration order; an empty iterable gives an empty
     * string.
     */
    public String render(final Iterable<? extends Map.Entry<? extends CharSequence, String>> entries) {
        final StringBuilder b = new StringBuilder();
        for (Map.Entry<? extends CharSequence, String> entry : entries) {
            b.append(render(entry));
        }
        return b.toString();
    }

    /**
     * Consumes the stream with forEach, so the caller cannot reuse it afterwards.
     */
    public String render(final Stream<? extends Map.Entry<? extends CharSequence, String>> entries) {
        final StringBuilder b = new StringBuilder();
        entries.forEach(e -> b.append(render(e)));
        return b.toString();
    }

    /**
     * Produces one "Name: value\r\n" line, or an empty string when the name is ignored. Any
     * Throwable raised here is logged at fine level and swallowed, so one bad entry never stops
     * the others from rendering.
     */
    private String render(final Map.Entry<? extends CharSequence, String> entry) {
        final StringBuilder b = new StringBuilder();
        try {
            final CharSequence name = entry.getKey();
            if (!isIgnored(name)) {
                final String masked = mask(name, entry.getValue());
                b.append(name);
                b.append(": ");
                b.append(masked);
                b.append("\r\n");
            }
        } catch (Throwable t) {
            log.fine(t);
        }
        return b.toString();
    }

    private boolean isIgnored(CharSequence name) {
        return IgnoredResponseHeaders.getInstance().isIgnored(name);
    }

    /**
     * Masking degrades in steps: if the chosen masker throws, FALLBACK_MASKING (Text.mask over the
     * whole value) is tried, and if that also throws, the raw value is returned. When the chosen
     * masker is already NO_MASKING, a failure goes straight to returning the raw value.
     */
    private String mask(CharSequence name, String value) {
        final EntryMasker masker = masker(name);
        try {
            return masker.mask(value);
        } catch (Throwable t) {
            if (NO_MASKING != masker) {
                try {
                    return FALLBACK_MASKING.mask(value);
                } catch (Throwable t2) {
                    return NO_MASKING.mask(value);
                }
            }
            return value;
        }
    }

    private EntryMasker masker(final CharSequence name) {
        // Lower-casing matches the keys stored by the constructor and Builder.set, e.g.
        // "Authorization" and "AUTHORIZATION" both find "authorization".
        final EntryMasker masker = maskers.get(name.toString().toLowerCase());
        if (masker == null) {
            return defaultMasker;
        } else {
            return masker;
        }
    }

    public static MaskedRenderer getInstance() {
        return INSTANCE;
    }

    /**
     * Splits on whitespace and keeps only the first token unmasked; for "Basic abc123" the "Basic"
     * part stays readable and "abc123" goes through param.mask().
     */
    private static class AuthorizationMasking implements EntryMasker {
        @Override
        public String mask(String value) {
            final HttpHeaderValue headerValue = HttpHeaderValue.parse(value, HttpHeaderValue.DelimiterType.WHITESPACE);
            final HttpHeaderValue.Builder masked = HttpHeaderValue.builder(headerValue.delimiterType());
            int position = 0;
            for (HttpHeaderValue.HeaderParameter param : headerValue.parameters()) {
                if (position == 0) {
                    // scheme is first parameter, should not be masked
                    masked.add(param);
                } else {
                    // remaining parameters represent parameter values
                    masked.add(param.mask());
                }
                position++;
            }
            return masked.build().toString();
        }
    }

    private static class CookieMasking implements EntryMasker {

        @Override
        public String mask(String value) {
            // The value is split on semicolons, so each part is judged on its own by its parameter
            // type.
            final HttpHeaderValue headerValue = HttpHeaderValue.parse(value, HttpHeaderValue.DelimiterType.SEMI_COLON);
            final HttpHeaderValue.Builder masked = HttpHeaderValue.builder(headerValue.delimiterType());
            for (HttpHeaderValue.HeaderParameter param : headerValue.parameters()) {
                // unquoted parameters are masked, all others are kept as is
                switch (param.type()) {
                    case UNQUOTED:
                        masked.add(param.mask());
                        break;
                    default:
                        masked.add(param);
                        break;
                }
            }
            return masked.build().toString();
        }
    }

    public interface EntryMasker {
        String mask(String value);
    }

    private static class FallbackMasking implements EntryMasker {

        @Override
        public String mask(String value) {
            return Text.mask(value);
        }
    }

    private static class NoMasking implements EntryMasker {

        @Override
        public String mask(String value) {
            return value;
        }
    }

    public static class Builder {
        private EntryMasker defaultMasker;
        private Log log;
        private final Map<String, EntryMasker> maskers;

        /**
         * Copies the given map into a LinkedHashMap, so the renderer it came from keeps its own
         * map unchanged.
         */
        Builder(Log log,
                EntryMasker defaultMasker,
                Map<String, EntryMasker> maskers) {
            this.log = log;
            this.defaultMasker = defaultMasker;
            this.maskers = new LinkedHashMap<>(maskers);
        }

        public MaskedRenderer build() {
            return new MaskedRenderer(this.log, this.defaultMasker, this.maskers);
        }

        /**
         * Removes all per-name maskers, leaving the default masker in effect for every name.
         */
        public Builder clear() {
            this.maskers.clear();
            return this;
        }

        public Builder defaultMasker(EntryMasker defaultMasker) {
            this.defaultMasker = defaultMasker;
            return this;
        }

        public Builder log(Log log) {
            this.log = log;
            return this;
        }

        /**
         * Lower-cases the key, so a later set that differs only in case replaces the existing
         * entry rather than adding a second one.
         */
        public Builder set(CharSequence key, EntryMasker masker) {
            this.maskers.put(key.toString().toLowerCase(), masker);
            return this;
        }
    }

    public final static EntryMasker FALLBACK_MASKING = new FallbackMasking();
    public final static EntryMasker NO_MASKING = new NoMasking();
    private final static EntryMasker AUTHORIZATION_MASKING = new AuthorizationMasking();
    private static final EntryMasker COOKIE_MASKING = new CookieMasking();

    /**
     * Authorization uses scheme-preserving masking, while Set-Cookie and Cookie share one cookie
     * masker.
     */
    private static final ImmutableMap<CharSequence, EntryMasker> HTTP_HEADER_MASKERS = Immutables
            .maps().<CharSequence, EntryMasker>builder()
            .add(HttpHeader.AUTHORIZATION, AUTHORIZATION_MASKING)
            .add(HttpHeader.SET_COOKIE, COOKIE_MASKING)
            .add(HttpHeader.COOKIE, COOKIE_MASKING)
            .build();

    /**
     * Static fields are initialised in textual order, so this must stay below the maskers and
     * HTTP_HEADER_MASKERS; placed above them, it would be built with null maskers.
     */
    private final static MaskedRenderer INSTANCE = new MaskedRenderer(FallbackLog.log(),
            NO_MASKING,
            HTTP_HEADER_MASKERS);
}
