/*
 * Reads the legacy url-mapping.xml through PoolConfigs and turns each base-URL and base-path rule
 * into plain-text hostnames and paths files in its pool's folder under localPath/databases.
 * migrate first sorts the rules by pool and counts which pools claim each host or path; it logs
 * and skips any rule whose pool folder is missing or whose pattern gives no host or path.
 * baseUrlMapping then runs before basePathMapping, so the base-path output can merge with a paths
 * file that a base URL already wrote for the same pool. A host or path claimed by more than one
 * pool is logged and written for none of them. Legacy pool names are renamed through the pools map
 * set by the Builder.
 */
package oracle.dbtools.installer.migrate;

import static oracle.dbtools.common.util.NullOrEmpty.nullOrEmpty;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.xml.JAXBContexts;
import oracle.dbtools.common.xml.JAXBContextsProvider;
import oracle.dbtools.common.xml.XMLSerializers;
import oracle.dbtools.common.xml.XMLSerializersProvider;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.file.PoolConfigs;
import oracle.dbtools.url.mapping.file.PoolMapping;

/**
 * Migrate legacy base path and base url mappings to per pool hostnames and paths
 * files below localPath/databases. Non migrate-able patterns can be found on the log.
 */
public class UrlMapping {
	/**
	 * The context root, always with a leading separator: null gives /ords and ords gives /ords.
	 * Base-URL child paths are taken from whatever follows it.
	 */
	private final String context;
	private final Path legacyPath;
	private final Path localPath;
	private final Log log;

	private static final String DATABASES_FOLDER = "databases";
	private static final String DEFAULT_CONTEXT = "/ords";
	

	private static final String HOSTNAMES_FILENAME = "hostnames";
	private static final String HOSTNAME_KEY = "host";
	
	private static final String PATHS_FILENAME = "paths";
	private static final String PATH_KEY = "path";
	private static final String PATH_SEPARATOR = "/";
	
	private static final String URL_MAPPING_FILE = "url-mapping.xml";
	/**
	 * Maps a legacy pool name to its migrated name and is filled by Builder.build. Names missing
	 * from it stay as they are, so one legacy pool can be renamed while the others keep their
	 * names.
	 */
	private final Map<String, String> pools = new HashMap<>();

	public UrlMapping(final Log log, final Path legacyPath,
			final Path localPath, final String contextPath) {
		this.log = log;
		this.legacyPath = legacyPath;
		this.localPath = localPath;
		this.context = contextPath == null 
				? DEFAULT_CONTEXT // default context is /ords
				: contextPath.startsWith(PATH_SEPARATOR)
					? contextPath
					: PATH_SEPARATOR + contextPath;
	}
	
	public void migrate() throws IOException {
		
		// mappings are contained in the legacy url-mapping.xml file
		Path urlMappingPath = legacyPath.resolve(URL_MAPPING_FILE);
		// With no url-mapping.xml there is nothing to migrate and no file is written; this is
		// logged at info level, not as an error.
		if (!Files.exists(urlMappingPath)) {
			log.info(InstallCommandLineMessages.format("INFO_FILE_NOT_EXIST", urlMappingPath.toString()));
			return;
		}
		
		XMLSerializers serializers = new XMLSerializersProvider();
		JAXBContexts xml = new JAXBContextsProvider(log, serializers);
		PoolConfigs legacyUrlMappings = new PoolConfigs(log, legacyPath, xml);
		
		// basePathMap and baseUrlMap collect the rules to write for each migrated pool name.
		// pathPoolMap and hostnamePoolMap record every pool that claims a path or host, which is
		// how the writers later tell a unique value from a duplicate.
		ImmutableMap.Builder<String, List<PoolMapping>> basePathMap = Immutables.maps().builder();
		ImmutableMap.Builder<String, List<PoolMapping>> baseUrlMap = Immutables.maps().builder();
		ImmutableMap.Builder<String, Set<String>> pathPoolMap = Immutables.maps().builder();
		ImmutableMap.Builder<String, Set<String>> hostnamePoolMap = Immutables.maps().builder();
		
		Iterable<PoolMapping> poolMappings = legacyUrlMappings.read();	
		for (PoolMapping poolMapping : poolMappings) {
			log.fine(poolMapping.toString());
			// The name is renamed before any lookup, so the folder check and all four maps use the
			// migrated name.
			String poolName = poolName(poolMapping);
			String pattern = poolMapping.pattern();
			
			if (poolExists(poolName, localPath)) {
				if (poolMapping.type() == PoolMapping.MappingType.BASE_URL) {
					Map<String, String> hostPathMap = getBaseUrlHostAndPath(pattern);

					// If the pattern yields no host, the rule is logged as invalid and not
					// written.
					String hostname = (hostPathMap == null) ? null : hostPathMap.get(HOSTNAME_KEY);
					if (!nullOrEmpty(hostname)) {
						List<PoolMapping> baseUrlMappingList = addPoolMapping(baseUrlMap.get(poolName), poolMapping);
						baseUrlMap.add(poolName,  baseUrlMappingList);
						
						// The set of pools claiming this host grows here; if two pools name the
						// same host, its set has size 2, which baseUrlMapping reports as a
						// duplicate.
						Set<String> pools = addPool(hostnamePoolMap.get(hostname), poolName);
						hostnamePoolMap.add(hostname, pools);
					} else {
						log.severe(InstallCommandLineMessages.format("MIGRATE_INVALID_BASE_URL", poolName, pattern));
					}
				} else if (poolMapping.type() == PoolMapping.MappingType.BASE_PATH) {
					// get path, refer getRevisedPath for details
					String path = getRevisedPath(pattern);
					// An empty result, for example from the pattern /, is logged as invalid.
					if (!nullOrEmpty(path)) {
						List<PoolMapping> basePathMappingList = addPoolMapping(basePathMap.get(poolName), poolMapping);
						basePathMap.add(poolName,  basePathMappingList);
						
						Set<String> pools = addPool(pathPoolMap.get(path), poolName);
						pathPoolMap.add(path, pools);
					} else {
						log.severe(InstallCommandLineMessages.format("MIGRATE_INVALID_BASE_PATH", poolName, pattern));
					}
				} else {
					// currently not supported
					log.severe(InstallCommandLineMessages.format("MIGRATE_UNSUPPORTED_TYPE", 
							poolMapping.type(), pattern, poolName));
				}
			} else {
				log.severe(InstallCommandLineMessages.format("MIGRATE_POOL_NOT_EXIST", 
						poolName, poolMapping.type(), pattern));
			}
		}
		
		// map base urls to hostnames files
		baseUrlMapping(localPath, baseUrlMap.build(), hostnamePoolMap.build());
		
		// map base paths to paths files
		basePathMapping(localPath, basePathMap.build(), pathPoolMap.build());
	}
	
	/**
	 * Adds the pool to the given set, creating the set when it is null, and returns it so the
	 * caller can store it back under the same key.
	 */
	private Set<String> addPool(final Set<String> dbPool, final String poolName) {
		Set<String> pool = dbPool;
		if (pool == null) {
			pool = new HashSet<String>();
		}
		pool.add(poolName);
		return pool;
	}
	
	/**
	 * Works like addPool but for a pool's list of rules; the list keeps the order in which the
	 * rules were read.
	 */
	private List<PoolMapping> addPoolMapping(final List<PoolMapping> poolMappingList, 
			final PoolMapping poolMapping) {
		List<PoolMapping>  mappingList = poolMappingList;
		if (mappingList == null) {
			mappingList = new ArrayList<PoolMapping>();
		}
		mappingList.add(poolMapping);
		return mappingList;
	}
	
	/**
	 * Writes a paths file for each pool whose base-path rules gave at least one path that only
	 * that pool claims. A path claimed by several pools is logged once for each claiming pool, the
	 * first time it is met, and is left out for all of them; duplicatePaths stops a duplicate from
	 * being logged again from another pool's rules.
	 */
	private void basePathMapping(final Path localPath, 
			final Map<String, List<PoolMapping>> basePathMap, final Map<String, Set<String>> pathMap) throws IOException {

		if (basePathMap.isEmpty()) {
			return;
		}

		Set<String> duplicatePaths = new LinkedHashSet<>();
		for (String legacyPoolName : basePathMap.keySet()) {
			List<PoolMapping> poolMappingList = basePathMap.get(legacyPoolName);
			if ( poolMappingList != null) {
				ImmutableSet.Builder<String> paths = Immutables.sets().builder();
				
				for (PoolMapping poolMapping : poolMappingList) {
					String poolName = poolName(poolMapping);
					String poolPattern = poolMapping.pattern();
					if (!nullOrEmpty(poolPattern)) {
						String path = getRevisedPath(poolPattern);
						Set<String> pools = pathMap.get(path);
						if (pools != null) {
							if (pools.size() == 1 && pools.contains(poolName)) {
								paths.add(path);
							} else {
								// duplicate paths
								if ( pools.size() > 1 && !duplicatePaths.contains(path)) {
									// log duplicate path
									duplicatePaths.add(path);
									for (String dupLegacyPool : pools) {
										log.severe(InstallCommandLineMessages.format("MIGRATE_DUPLICATE_BASE_PATH", 
												dupLegacyPool, poolPattern));
									}
								}
							}
						} else {
							// no base path for this pool
							log.severe(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_PATH",
									poolName));
						} 
					}
				}
			
				if (!paths.isEmpty()) {
					// keep the paths already written for this pool by the base url mappings
					Path pathsFile = localPath.resolve(DATABASES_FOLDER).resolve(legacyPoolName).resolve(PATHS_FILENAME);
					if (Files.exists(pathsFile)) {
						for (String existing : java.nio.file.Files.readAllLines(pathsFile)) {
							if (!nullOrEmpty(existing)) {
								paths.add(existing);
							}
						}
					}
					createPathsFile(legacyPoolName, paths.build()); 
				} 
			} else {
				log.severe(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_PATH", 
						legacyPoolName));
			}
		}
	}
	/**
	 * A pattern with a single segment is returned without a leading path separator,
	 * a pattern with two or more segments is returned with a leading path separator
	 * and without a trailing one.
	 * 
	 * For example:
	 * legacy pattern = /sales/order --> pool=sales_pool
	 * legacy pattern = /sales/order/foo/bar --> pool=sales_pool2
	 * legacy pattern = dbapi --> pool=sales_pool3
	 * 
	 * revised legacy pattern = /sales/order, sales_pool
	 * revised legacy pattern = /sales/order/foo/bar, sales_pool2
	 * revised legacy pattern = dbapi, sales_pool3
	 * 
	 * @param pattern legacy path pattern
	 * @return the revised path, or null if the pattern has no segments
	 */
	private String getRevisedPath(final String pattern) {
		// Example: /sales/order/ loses its first separator to become sales/order/, which splits
		// into two segments, so the original pattern has its trailing separator cut and gives
		// /sales/order. By contrast, /dbapi/ splits into one segment and gives dbapi.
		if (!nullOrEmpty(pattern)) {
			String path = (pattern.startsWith(PATH_SEPARATOR)) 
					? pattern.substring(1)
					: pattern;
			// String.split drops trailing empty strings, so a trailing separator adds no segment.
			// The pattern / leaves only the empty string, which counts as one segment and is
			// returned empty.
			String[] segments = path.split(PATH_SEPARATOR);
			if (segments.length == 1) {
				return segments[0];
			} else if (segments.length > 1) {
				// 2 or more
				String newPath = pattern;
				if (!pattern.startsWith(PATH_SEPARATOR)) {
					newPath = PATH_SEPARATOR + newPath;
				}
				if (pattern.endsWith(PATH_SEPARATOR)) {
					newPath = newPath.substring(0, newPath.length() - 1);
				}
				return newPath;
			}
		}
		return null;
	}
	
	/**
	 * Writes, for each pool, a hostnames file of the hosts that only that pool claims and, when
	 * any of those rules had a path, a paths file of those paths. A host claimed by several pools
	 * is logged once for each claiming pool and kept out of every hostnames file, and the path of
	 * a rule whose host was a duplicate is dropped with it.
	 */
	private void baseUrlMapping(final Path localPath, 
			final Map<String, List<PoolMapping>> baseUrlMap, final Map<String, Set<String>> hostMap) throws IOException {
		if (baseUrlMap.isEmpty()) {
			return;
		}

		Set<String> duplicateHosts = new LinkedHashSet<>();
		for (String legacyPoolName : baseUrlMap.keySet()) {
			List<PoolMapping> poolMappingList = baseUrlMap.get(legacyPoolName);
			if ( poolMappingList != null) {
				ImmutableSet.Builder<String> hosts = Immutables.sets().builder();
				ImmutableSet.Builder<String> paths = Immutables.sets().builder();
				
				for (PoolMapping poolMapping : poolMappingList) {
					String poolName = poolName(poolMapping);
					String poolPattern = poolMapping.pattern();
					if (!nullOrEmpty(poolPattern)) {
						Map<String, String> hostPathMap = getBaseUrlHostAndPath(poolPattern);
						// The pattern is not empty here, so getBaseUrlHostAndPath returns a map
						// rather than null.
						String host = hostPathMap.get(HOSTNAME_KEY);
						if (!nullOrEmpty(host)) {
							Set<String> pools = hostMap.get(host);
							if (pools != null) {
								if (pools.size() == 1 && pools.contains(poolName)) {
									hosts.add(host);
									
									// path property is optional
									String path = hostPathMap.get(PATH_KEY);
									if (!nullOrEmpty(path)) {
										paths.add(path);
									}
								} else {
									// duplicate hosts
									if ( pools.size() > 1 && !duplicateHosts.contains(host)) {
										// log duplicate host
										duplicateHosts.add(host);
										for (String dupLegacyPool : pools) {
											log.severe(InstallCommandLineMessages.format("MIGRATE_DUPLICATE_BASE_URL", 
													dupLegacyPool, poolPattern));
										}
									}
								}
							} else {
								// invalid base url
								log.severe(InstallCommandLineMessages.format("MIGRATE_INVALID_BASE_URL", 
										poolName, poolPattern));
							}
						} else {
							// no host name for this pool
							log.severe(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_URL", 
									poolName));
						} 
					}
				}
			
				if (!hosts.isEmpty()) {
					createHostnamesFile(legacyPoolName, hosts.build());
					if (!paths.isEmpty()) {
						// the path is optional
						createPathsFile(legacyPoolName, paths.build()); 
					}
				}
			} else {
				log.severe(InstallCommandLineMessages.format("MIGRATE_EMPTY_BASE_URL", 
						legacyPoolName));
			}
		}
	}
	
	/**
	 * Splits a base-URL pattern into a host and an optional child path: a pattern starting with
	 * http is read as an absolute URI, and any other pattern as a host followed by segments. It
	 * returns null for an empty pattern, and URI.create throws IllegalArgumentException for text
	 * it can't parse, which ends migrate.
	 */
	private Map<String, String> getBaseUrlHostAndPath(final String pattern) {
		if (nullOrEmpty(pattern)) {
			return null;
		}
			
		String hostname = null;
		String path = null;
		URI uri = URI.create(pattern);
		// This is a prefix test, so both http and https patterns take this branch.
		if (pattern.startsWith("http")) {
			hostname = uri.getHost();
			
			// the path is optional and includes child paths
			String pathPattern = uri.getPath();
			pathPattern = (pathPattern != null && pathPattern.endsWith(PATH_SEPARATOR)) 
					? pathPattern.substring(0, pathPattern.length() - 1)
					: pathPattern;
			// 	hostname,ctx
			//  hostname,ctx/dbapi
			//	hostname,ctx/one/two/three
			if (!nullOrEmpty(pathPattern) && pathPattern.contains(context) && !pathPattern.endsWith(context)) {
				int ndxCtx = pathPattern.indexOf(context);
				if (ndxCtx != -1) {
					int pos = ndxCtx + context.length();
					String pathSegments = pathPattern.substring(pos);
					
					/*
					 *  A single child path segment keeps no leading path separator,
					 *  nested child paths keep it.
					 *  For example, http://app.example/ords/sales gives sales and
					 *  http://app.example/ords/sales/orders gives /sales/orders.
					 */

					int lastndx = pathSegments.lastIndexOf(PATH_SEPARATOR);
					path = (lastndx == 0) ? pathSegments.substring(1) : pathSegments;
				} 
			} 
		} else {
			// Without a scheme, the whole text parses as a relative path, so
			// host.example/sales/ords gives the segments host.example, sales and ords. The first
			// segment is the host, and any segment equal to the context name is skipped wherever
			// it falls, leaving sales.
			String hostPattern = uri.getPath();
			if (!nullOrEmpty(hostPattern)) {
				// 	host.example/ords
				//	host.example/sales/ords
				//	host.example/marketing/sales/ords
				String contextP = (context.startsWith(PATH_SEPARATOR)) ? context.substring(1) : context;
				String[] segments = hostPattern.split(PATH_SEPARATOR);
				if (segments.length > 0) {
					int segmentCnt = 0;
					int totalPathSeg = 0;
					StringBuilder sb = new StringBuilder(20);
					for (String segment : segments) {
						// Empty segments from leading, trailing or doubled separators are ignored
						// and are not counted.
						if (!nullOrEmpty(segment)) {
							segmentCnt++;
							if (segmentCnt == 1) {
								hostname = segment;
							} else {
								if (!contextP.equals(segment)) {
									totalPathSeg++;
									if (totalPathSeg == 1) {
										sb.append(segment);
									} else {
										sb.append(PATH_SEPARATOR).append(segment);
									}
								}
							}
						}
					}

					if (sb.length() > 0) {
						// nested paths get a leading path separator
						path = (totalPathSeg > 1) ? sb.insert(0, PATH_SEPARATOR).toString() : sb.toString();
					}
				} 
			}
		}
		return Immutables.maps().builder()
				.add(HOSTNAME_KEY, hostname)
				.add(PATH_KEY, path)
				.build();
	}
	
	/**
	 * Verify existence of a pool. The existence of the directory localPath/databases/<pool name>
	 * is sufficient to indicate the pool exists.
	 * 
	 * @param poolName
	 * @param localPath
	 * @return true if a directory called <poolName> exists in the localPath/databases path
	 */
	/** The pool a legacy mapping names, under the name the pool's migration gave it. */
	private String poolName(final PoolMapping poolMapping) {
		return pools.getOrDefault(poolMapping.poolName(), poolMapping.poolName());
	}

	/**
	 * Any entry at localPath/databases/<pool> counts as the pool; rules for pools not found there
	 * are logged and not migrated.
	 */
	private boolean poolExists(final String poolName, final Path localPath) {
		Path poolPath = localPath.resolve(DATABASES_FOLDER).resolve(poolName);
		if (Files.exists(poolPath)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Writes one path per line, each ended by \n, in the set's order. Both basePathMapping and
	 * baseUrlMapping call it, and basePathMapping first merges the existing file's lines into its
	 * set.
	 */
	private void createPathsFile(final String poolName, final Set<String> paths) throws IOException {
		Path poolPath = localPath.resolve(DATABASES_FOLDER).resolve(poolName).resolve(PATHS_FILENAME);
		try (OutputStream out = Files.outputStream(poolPath)) {
			try (Writer wr = Text.writer(out)) {
				StringBuilder sb = new StringBuilder();
				for (String p : paths) {
					sb.append(p).append("\n");
				}
				wr.write(sb.toString());
			}
		}
	}
	
	/**
	 * Writes one host per line, each ended by \n; only baseUrlMapping calls it.
	 */
	private void createHostnamesFile(final String poolName, final Set<String> hosts) throws IOException {
		Path poolPath = localPath.resolve(DATABASES_FOLDER).resolve(poolName).resolve(HOSTNAMES_FILENAME);
		try (OutputStream out = Files.outputStream(poolPath)) {
			try (Writer wr = Text.writer(out)) {
				StringBuilder sb = new StringBuilder();
				for (String h : hosts) {
					sb.append(h).append("\n");
				}
				wr.write(sb.toString());
			}
		}
	}
	
	public static Builder builder(Log log) throws IOException {
		return new Builder(log);
	}

	/**
	 * Collects the settings for a UrlMapping. Pool renames are kept in the builder's own map and
	 * copied into the built instance, so later calls to pool don't change an instance already
	 * built.
	 */
	public static class Builder {
		private String context;
		private Path legacyPath;
		private Path localPath;
		private final Log log;
		private final Map<String, String> pools = new HashMap<>();

		Builder(Log log) {
			this.log = log;
		}
		
		public UrlMapping build() {
			UrlMapping mapping = new UrlMapping(log,legacyPath, localPath, context);
			mapping.pools.putAll(pools);
			return mapping;
		}

		/** The legacy pool <em>legacyName</em> was migrated as <em>name</em>. */
		public Builder pool(final String legacyName, final String name) {
			pools.put(legacyName, name);
			return this;
		}
		
		public Builder legacyPath(final Path path) {
			this.legacyPath = path;
			return this;
		}
		
		public Builder localPath(final Path path) {
			this.localPath = path;
			return this;
		}
		
		/**
		 * A null context becomes /ords here, and a context without a leading separator is given
		 * one by the constructor.
		 */
		public Builder context(final String context) {
			this.context = (context != null) 
					? context
					: DEFAULT_CONTEXT; 
			return this;
		}
	}
}
