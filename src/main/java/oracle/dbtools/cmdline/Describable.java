package oracle.dbtools.cmdline;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A named part of a command line with a description for the help.
 */
public class Describable {
	private final String name;
	private final Translatable description;

	public Describable(String name, Translatable description) {
		this.name = name;
		this.description = description;
	}

	public String name() {
		return name;
	}

	public Translatable description() {
		return description;
	}
}
