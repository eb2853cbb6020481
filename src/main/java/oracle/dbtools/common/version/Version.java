/*
 * Holds this program's product name, abbreviation and version in one shared immutable instance;
 * the private constructor keeps it the only one.
 */
package oracle.dbtools.common.version;

/**
 * The name and version of this program.
 */
public final class Version {
    /**
     * Created when the class loads; callers read these fixed values through the getters.
     */
    public static final Version INSTANCE = new Version("dbtools", "dbtools", "1.0-SNAPSHOT");

    private final String productName;
    private final String productAbbreviation;
    private final String version;

    private Version(String productName, String productAbbreviation, String version) {
        this.productName = productName;
        this.productAbbreviation = productAbbreviation;
        this.version = version;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductAbbreviation() {
        return productAbbreviation;
    }

    public String getVersion() {
        return version;
    }
}
