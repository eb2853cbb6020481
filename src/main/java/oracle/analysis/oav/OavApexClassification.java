package oracle.analysis.oav;

/**
 * A classification (name and value) of a dimension level.
 */
public class OavApexClassification {
	private final String name;
	private final String value;

	public OavApexClassification(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
