package oracle.dbtools.common.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.locale.Localization;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.tash.TashResources;
import oracle.dbtools.sdw.resources.SDWStaticResources;

class ResourcesRulesTest {
    /** Resources holding the given paths, each at a URL naming it. */
    private static Resources of(String... paths) {
        final Set<String> known = Set.of(paths);
        return path -> {
            try {
                return known.contains(path) ? new URL("file:/" + path) : null;
            } catch (MalformedURLException e) {
                throw new IllegalStateException(e);
            }
        };
    }

    private static HttpServletRequest acceptLanguage(String header, Locale... locales) {
        return (HttpServletRequest) Proxy.newProxyInstance(ResourcesRulesTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> m.getName().equals("getHeader") ? header : Collections.enumeration(List.of(locales)));
    }

    @Test
    void pathsResolveInsideTheBaseOnly() {
        final Resources res = ResourcesContainer.builder(of("www/visualizations/index.html", "secret.txt")).base("www").build();
        assertEquals("file:/www/visualizations/index.html", res.resource("/charts/../visualizations/index.html").toString());
        assertNull(res.resource("../secret.txt"));
        assertNull(res.resource("visualizations/../../secret.txt"));
    }

    @Test
    void localizedVariantPreferredInTheRequestsOrder() {
        final Resources res = of("v/index.html", "v/index_de.html", "v/index_fr_CA.html");
        assertEquals("file:/v/index_fr_CA.html", Localization.choose(acceptLanguage("fr-CA, de", Locale.CANADA_FRENCH, Locale.GERMAN))
                .resources(res).resource("v/index.html").toString());
        assertEquals("file:/v/index_de.html", Localization.choose(acceptLanguage("de-CH", new Locale("de", "CH")))
                .resources(res).resource("v/index.html").toString());
        assertEquals("file:/v/index.html", Localization.choose(acceptLanguage(null, Locale.getDefault()))
                .resources(res).resource("v/index.html").toString());
    }

    @Test
    void templateValuesAreEscapedAndMissingOnesEmpty() throws Exception {
        final Resources res = ResourcesContainer.builder(path -> SDWStaticResources.class.getResource(path)).base("/").build();
        assertEquals("<title>a &amp; &lt;b&gt;</title>\n<meta property=\"og:type\" content=\"website\">\n"
                + "<meta property=\"og:url\" content=\"\">\n<meta property=\"og:title\" content=\"a &amp; &lt;b&gt;\">\n"
                + "<meta property=\"og:description\" content=\"&quot;q&quot;\">\n<meta property=\"og:image\" content=\"\">\n",
                new TashResources(FallbackLog.log(), res).template("visualizations/open_graph_template.html")
                        .render(Map.of("title", "a & <b>", "description", "\"q\"")));
    }
}
