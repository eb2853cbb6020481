/*
 * Describes one function parameter: position, name, PlsqlType, mode, and the NOCOPY and defaulted
 * flags. Two constructors take an already built type; the third maps a data dictionary DATA_TYPE
 * string to a type. getMode substitutes OUT for a missing mode, and toString prints all fields for
 * debug output.
 */
package oracle.dbtools.app.injection;

/**
 * The parameters of functions and their descriptors.
 * 
 */
public class ParmSpec {

	private int pos;
	private String name;
	private PlsqlType type;
	private SqlInjectionGraph.ParameterMode mode;
	/**
	 * Package-private, unlike the other fields, so code in this package can set it after
	 * construction.
	 */
	boolean noCopy;
	boolean defaulted; // has a default value
	
	/**
	 * Create a parameter specification with a simple type
	 * 
	 * @param pos
	 *            the position of the parameter
	 * 
	 * @param name
	 *            identifier used when referring to SQL expressions via this
	 *            parameter
	 * 
	 * @param type
	 *            the type to assign to this parameter
	 * @param mode
	 *            IN, OUT, INOUT
	 */
	ParmSpec(int pos, String name, PlsqlType type, SqlInjectionGraph.ParameterMode mode) {
		// Delegates with noCopy and defaulted both false.
		this(pos, name, type, mode, false, false);
	}
	
	/**
	 * Create a parameter specification with a simple type
	 * 
	 * @param pos
	 *            the position of the parameter
	 * 
	 * @param name
	 *            identifier used when referring to SQL expressions via this
	 *            parameter
	 * 
	 * @param type
	 *            the type to assign to this parameter
	 * @param parameterMode
	 *            IN, OUT, INOUT
	 * @param noCopy
	 *            whether _no_ copy should be made for OUT parameters
	 * @param defaulted
	 *            whether the parameter has a default value
	 */
	ParmSpec(int pos, String name, PlsqlType type,
			SqlInjectionGraph.ParameterMode parameterMode, boolean noCopy, boolean defaulted) {
		this.pos = pos;
		this.name = name;
		this.type = type;
		this.mode = parameterMode;
		this.noCopy = noCopy; 
		this.defaulted = defaulted;
	}

	/**
	 * Used when no PL/SQL type name is available; defaulted is never set here and so stays false.
	 */
	ParmSpec(int pos, String name, String dataType,
			SqlInjectionGraph.ParameterMode parameterMode) {
		this.pos = pos;
		this.name = name;
		this.mode = parameterMode;
		this.noCopy = false;
		switch (dataType) {
		// Both PL/SQL tables and records map to an empty Record, not to a Collection.
		case "PL/SQL TABLE":
		case "PL/SQL RECORD":
			this.type = new PlsqlType.Record();
			break;
		case "VARRAY":
			this.type = new PlsqlType.Collection(null);
			throw new InternalError("Type of collection unread");
		case "TABLE":
		case "OBJECT":
		case "REF":
		case "REF CURSOR":
		// For these names the parameter is kept but getType returns null, so callers must handle
		// an untyped parameter.
		case "UNDEFINED":
		case "OPAQUE/XMLTYPE":
			// type stays unset
			break;
		// Any other name, e.g. NUMBER, fails the analysis; in LoadDbRefs scalar types reach the
		// PlsqlType constructor through PLS_TYPE instead of coming here.
		default:
			throw new SqlInjectionAnalysisFailure("Unrecognized datatype "
					+ dataType);
		}
	}

	/**
	 * Get the IN/OUT mode of the parameter
	 * 
	 * @return the IN/OUT mode defaults to OUT if it's not been set
	 * @see oracle.dbtools.app.injection.SqlInjectionGraph.ParameterMode
	 */
	public SqlInjectionGraph.ParameterMode getMode() {
		// Only this getter substitutes OUT; toString still prints a null mode as null.
		if (mode == null) {
			return SqlInjectionGraph.ParameterMode.OUT;
		}
		return mode;
	}

	/**
	 * Get the name of the parameter
	 * 
	 * @return the parameter name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the position of the parameter in a function's argument list.
	 * 
	 * @return the parameter position
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * Get the type of the parameter
	 * 
	 * @return the parameter type, if it's been set, or null if not
	 *        
	 */
	public PlsqlType getType() {
		return type;
	}

	/**
	 * Get the noCopy flag of the parameter
	 * 
	 * @return true if the noCopy flag is set, false if it's unset or not set
	 */
	public boolean isNoCopy() {
		return noCopy;
	}

	/**
	 * Returns a description of the parameter for debugging.
	 * 
	 * @return the description as a String
	 */
	@Override
	public String toString() {
		// Fields are used as stored, so an unset type or mode prints as null, e.g. 1:P_ID null
		// null.
		return pos + ":" + name + " " + type + " " + mode
				+ (noCopy ? " NOCOPY" : "");
	}
	/**
	 * Returns true if this parameter is defaulted.
	 * 
	 * @return true if this parameter has a default value
	 */
	public boolean isDefaulted() {
		return defaulted;
	}
}
