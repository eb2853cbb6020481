package oracle.dbtools.rest.versioning;

import java.util.Set;

import oracle.dbtools.http.versioning.APIVersion;

/**
 * The versions of the REST API.
 */
public interface APIVersions {
	/** The newest version. */
	APIVersion latest();

	/** The version of <em>versionNumber</em>, or null if there is none. */
	APIVersion version(CharSequence versionNumber);

	/** The versions, newest first. */
	Set<APIVersion> versions();
}
