/*
 * Holds a fixed chain of API versions and answers lookups by number, the latest version and the
 * full listing. The constructor registers every version through addVersion, which links each new
 * entry to the one the set currently sorts last. It then indexes the finished set by version
 * number. The index is built only after all additions, because each addition replaces the previous
 * entry with a relinked copy.
 */
package oracle.dbtools.rest.versioning;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.http.versioning.APIVersion;
import oracle.dbtools.http.versioning.APIVersionLifecycle;

public class APIVersionsImpl implements APIVersions {
	
	public APIVersionsImpl() {
		addVersion("19.1.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2021-06-01T00:00:00.00Z"));
		addVersion("19.2.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2021-09-01T00:00:00.00Z"));

		addVersion("19.3.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2021-12-01T00:00:00.00Z"));

		addVersion("19.4.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2022-03-01T00:00:00.00Z"));
		addVersion("20.1.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2022-06-01T00:00:00.00Z"));
		
		addVersion("20.2.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2022-09-01T00:00:00.00Z"));
		addVersion("20.3.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2022-12-01T00:00:00.00Z"));		

        addVersion("20.4.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2023-03-01T00:00:00.00Z"));
        addVersion("21.1.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2023-06-01T00:00:00.00Z"));

		addVersion("21.2.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2023-09-01T00:00:00.00Z"));
		addVersion("21.3.0", APIVersionLifecycle.DEPRECATED, Instant.parse("2023-12-01T00:00:00.00Z"));		

        // This is the only ACTIVE entry, and it has no termination date. Its lifecycle is left at
        // whatever the builder assigns by default.
        addVersion("21.4.0", APIVersionLifecycle.ACTIVE, null);
        
		// Filled after chaining, so the map holds the final relinked instances rather than the
		// copies that were replaced.
		versionLookup = new HashMap<>();

		for (APIVersion version : versions) {
			versionLookup.put(version.versionNumber(), version);
		}

	}

	private final Map<String, APIVersion> versionLookup;

	
	@Override
	public APIVersion latest() {
		// The constructor always adds versions, so the set is never empty here.
		return versions.last();
	}

	@Override
	public APIVersion version(CharSequence versionNumber) {
		// A null argument returns null. Unknown text also returns null, because the map needs an
		// exact string match.
		if (versionNumber == null) {
			return null;
		}
		String text = versionNumber.toString();
		return versionLookup.get(text);
	}

	@Override
	public Set<APIVersion> versions() {
        // Returns a copy ordered newest first. The LinkedHashSet keeps that order, and changes to
        // the copy leave the internal set untouched.
        Set<APIVersion> copyVersions = new LinkedHashSet<>();
		copyVersions.addAll(versions.descendingSet());
		return copyVersions;
	}
	
	private void addVersion(String versionNumber, APIVersionLifecycle lifecycle, Instant terminationDate) {
		
		APIVersion previous = versions.isEmpty()? null : versions.last();
		APIVersion newVersion = null;
		// A lifecycle other than ACTIVE or DEPRECATED leaves newVersion null, and nothing is
		// added.
		if (lifecycle == APIVersionLifecycle.ACTIVE) {
			newVersion = APIVersion.valueOf(versionNumber).modify().previous(previous).build();
		} 
		if (lifecycle == APIVersionLifecycle.DEPRECATED) {
			newVersion = APIVersion.valueOf(versionNumber).modify().lifecycle(lifecycle).terminationDate(terminationDate).previous(previous).build();
		}
		if (newVersion != null) {
			versions.add(newVersion);
			// The predecessor is rebuilt with its next link pointing at the new entry, then
			// swapped into the set. For example, adding "19.2.0" replaces the "19.1.0" entry with
			// a copy whose next is "19.2.0".
			if (null != previous) {
				APIVersion modifiedPrevious = previous.modify().next(newVersion).build();
				versions.remove(previous);
				versions.add(modifiedPrevious);
			}
		}
		
	}

	/**
	 * Field initializers run before the constructor body, so this set already exists when
	 * addVersion is first called.
	 */
	private final TreeSet<APIVersion> versions = new TreeSet<APIVersion>();

}
