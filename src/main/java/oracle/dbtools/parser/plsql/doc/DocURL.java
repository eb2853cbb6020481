package oracle.dbtools.parser.plsql.doc;

/**
 * Where the documentation of a grammar symbol (its railroad diagram) is found.
 */
public class DocURL {
    public final String url;

    public DocURL(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
