package oracle.analysis.oav;

/**
 * One attribute of a level, linked to the next.
 */
public class OavApexLevelAttrsDetails {
	private final String attributeName;
	private final OavApexLevelAttrsDetails next;

	public OavApexLevelAttrsDetails(String attributeName, OavApexLevelAttrsDetails next) {
		this.attributeName = attributeName;
		this.next = next;
	}

	/** Copies the whole list */
	public OavApexLevelAttrsDetails(OavApexLevelAttrsDetails source) {
		attributeName = source.attributeName;
		next = source.next == null ? null : new OavApexLevelAttrsDetails(source.next);
	}

}
