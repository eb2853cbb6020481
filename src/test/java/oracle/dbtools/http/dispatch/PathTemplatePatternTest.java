package oracle.dbtools.http.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.Test;

import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

class PathTemplatePatternTest {
    @Dispatches({@PathTemplate(value = "/files/:path*", overlaps = true), @PathTemplate(value = "/files/", methods = {"GET"})})
    static class Files extends HttpServlet {
        private static final long serialVersionUID = 1L;
    }

    @Dispatches(@PathTemplate(value = "/files/:name"))
    static class Named extends HttpServlet {
        private static final long serialVersionUID = 1L;
    }

    @Test
    void segmentAndRestParameters() {
        final List<ServletDispatcher.Route> routes = ServletDispatcher.routes(List.of(Files.class, Named.class));
        final PathTemplatePattern rest = routes.get(0).pattern;
        assertEquals("a/b.txt", rest.match("/files/a/b.txt").parameters().get("path"));
        assertEquals("", rest.match("/files/").parameters().get("path"));
        assertNull(rest.match("/file"));
        final PathTemplatePattern one = routes.get(2).pattern;
        assertEquals("x", one.match("/files/x").parameters().get("name"));
        assertNull(one.match("/files/x/y"));
    }

    @Test
    void methodsAndPreference() {
        final List<ServletDispatcher.Route> routes = ServletDispatcher.routes(List.of(Files.class, Named.class));
        assertTrue(routes.get(1).pattern.allows("HEAD"));
        assertFalse(routes.get(1).pattern.allows("POST"));
        // a template that does not overlap wins over one that does, whatever their literals
        assertTrue(routes.get(2).preferredTo(routes.get(0)));
    }
}
