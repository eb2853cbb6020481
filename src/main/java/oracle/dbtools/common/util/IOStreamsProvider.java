/*
 * Supplies the IOStreams service: copying byte and character streams with the JDK's transferTo,
 * and reading a whole byte stream as UTF-8 text. A static instance serves callers that do not go
 * through the @Provides and @ApplicationScoped registration.
 */
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.io.IOStreams;

/**
 * The {@link IOStreams} implementation.
 */
@Provides
@ApplicationScoped
public class IOStreamsProvider implements IOStreams {
    private static final IOStreamsProvider INSTANCE = new IOStreamsProvider();

    public static IOStreamsProvider getInstance() {
        return INSTANCE;
    }

    @Override
    public long copy(InputStream in, OutputStream out) throws IOException {
        // Returns the number of bytes copied; neither stream is closed.
        return in.transferTo(out);
    }

    @Override
    public long copy(Reader in, Writer out) throws IOException {
        return in.transferTo(out);
    }

    @Override
    public String asString(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
