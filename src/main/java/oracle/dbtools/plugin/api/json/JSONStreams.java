/*
 * Writes JSON text event by event straight to a Writer. Each value or container start first calls
 * separate, which uses a stack of per-container flags and an after-name flag to decide whether a
 * comma goes before it. Strings are escaped by Jackson's encoder and wrapped in quotes. Every I/O
 * failure is rethrown as the unchecked JSONIOException.
 */
package oracle.dbtools.plugin.api.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import com.fasterxml.jackson.core.io.JsonStringEncoder;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Creates {@link JSONWriter}s. The writers write straight through to the given {@link Writer}, with no buffer
 * of their own.
 */
@Provides
@ApplicationScoped
public class JSONStreams {

    /**
     * @param out Where the JSON text goes.
     * @return A writer of JSON text to <em>out</em>.
     */
    public JSONWriter jsonWriter(final Writer out) {
        return new StreamWriter(out);
    }

    private static final class StreamWriter implements JSONWriter {
        private final Writer out;
        /** One entry per open object or array: true once it holds a member. */
        private final Deque<Boolean> members = new ArrayDeque<>();
        /**
         * Set by propertyName so that the value following the name gets no comma; the next
         * separate call clears it.
         */
        private boolean afterName;

        StreamWriter(final Writer out) {
            this.out = out;
        }

        @Override
        public JSONWriter startObject() {
            return open('{');
        }

        @Override
        public JSONWriter endObject() {
            return close('}');
        }

        @Override
        public JSONWriter startArray() {
            return open('[');
        }

        @Override
        public JSONWriter endArray() {
            return close(']');
        }

        @Override
        public JSONWriter propertyName(final String name) {
            // In {"a":1,"b":2}, writing "b" pops true and writes a comma, then the value 2 sees
            // afterName and writes none.
            separate();
            string(name);
            write(":");
            afterName = true;
            return this;
        }

        @Override
        public JSONWriter property(final String name, final String value) {
            return propertyName(name).value(value);
        }

        @Override
        public JSONWriter value(final String value) {
            separate();
            if (value == null) {
                write("null");
            } else {
                string(value);
            }
            return this;
        }

        @Override
        public JSONWriter value(final boolean value) {
            separate();
            write(String.valueOf(value));
            return this;
        }

        @Override
        public JSONWriter value(final Number value) {
            separate();
            // String.valueOf gives the text "null" for a null Number, so null becomes the JSON
            // literal null.
            write(String.valueOf(value));
            return this;
        }

        @Override
        public JSONWriter flush() {
            try {
                out.flush();
            } catch (IOException e) {
                throw new JSONIOException(e);
            }
            return this;
        }

        @Override
        public void close() {
            try {
                out.close();
            } catch (IOException e) {
                throw new JSONIOException(e);
            }
        }

        private JSONWriter open(final char c) {
            separate();
            write(String.valueOf(c));
            // A new container starts with no members, so its first element gets no comma.
            members.push(false);
            return this;
        }

        private JSONWriter close(final char c) {
            // No separate call here, because a closing bracket never takes a comma; with no open
            // container ArrayDeque.pop throws NoSuchElementException.
            members.pop();
            write(String.valueOf(c));
            return this;
        }

        /** Writes the comma before a member, except after a property name or for the first member. */
        private void separate() {
            if (afterName) {
                afterName = false;
            } else if (!members.isEmpty()) {
                // The current container's flag is popped and pushed back as true, so every member
                // after the first gets a comma; at top level the stack is empty and nothing is
                // written.
                if (members.pop()) {
                    write(",");
                }
                members.push(true);
            }
        }

        private void string(final String text) {
            write("\"");
            // quoteAsString escapes quotes, backslashes and control characters but adds no
            // surrounding quotes, which the writes around it supply.
            write(new String(JsonStringEncoder.getInstance().quoteAsString(text)));
            write("\"");
        }

        private void write(final String text) {
            try {
                out.write(text);
            } catch (IOException e) {
                throw new JSONIOException(e);
            }
        }
    }
}
