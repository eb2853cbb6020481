package oracle.dbtools.common.resources;

import java.net.URL;

/**
 * A tree of named resources, such as files packaged with the program.
 */
public interface Resources {
    /**
     * The resource at {@code path} (slash separated, relative to the root of this tree; a leading
     * slash is ignored), or null when there is none.
     */
    URL resource(String path);
}
