/*
 * Prepares one pluggable database and the root on the emulator, then serves a configuration whose
 * default pool connects to the root with database logon on. start() installs into PDBMAP, seeds HR
 * there with a schema-scoped site.name property and a published module, then installs into the
 * root and creates a schema that exists only there, and only after that starts the server. The
 * tests read the seeded values back through /pdbmap/hr/ paths to show that requests reach the
 * pluggable database, and check that unmapped combinations give 404.
 */
package oracle.dbtools.url.mapping.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.PipelineServer;

/**
 * A pool whose connection is the root maps {@code /ords/<pdb>/<schema>/} to that pluggable database and schema:
 * the schema is installed and enabled in the pluggable database PDBMAP, then installed in the root, where the pool
 * connects.
 */
class PluggableDatabaseMappingTest {
    private static final String PDB = "PDBMAP";
    private static final Map<String, String> HR = Map.of("Authorization",
        "Basic " + Base64.getEncoder().encodeToString("hr:secret".getBytes()));
    @TempDir
    static Path conf;
    private static PipelineServer server;

    @BeforeAll
    static void start() throws Exception {
        PipelineServer.install(conf, PDB);
        PipelineServer.sql(PDB, PipelineServer.HR);
        // The value is bound as "in PDBMAP", which the public-properties test looks for.
        PipelineServer.sql(PDB, "insert into ords_metadata.ords_properties (\"KEY\", \"VALUE\", scope, visibility, "
            + "created_by) values ('site.name', ?, 'SCHEMA', 'PUBLIC', 'HR')", "in " + PDB);
        // The module title is bound as "emp of PDBMAP"; the modules test finds it only if the
        // query runs in the pluggable database.
        PipelineServer.sql(PDB, "insert into ords_metadata.user_ords_modules (id, name, uri_prefix, status) "
            + "values (1, ?, '/emp/', 'PUBLISHED')", "emp of " + PDB);
        PipelineServer.install(conf, "CDB$ROOT");
        // rootonly exists only in the root, so the logon test can show that credentials are
        // checked in the pluggable database.
        PipelineServer.sql("CDB$ROOT", List.of("create schema rootonly"));
        // With database logon on, HR's Basic credentials are checked as a database user.
        PipelineServer.settings(conf.resolve("databases/default/pool.xml"), Map.of("jdbc.auth.enabled", "true"));
        server = PipelineServer.serve(conf);
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void pathNamesThePluggableDatabaseThenItsSchema() throws Exception {
        final HttpURLConnection properties = server.open("/pdbmap/hr/_/public-properties/", "GET", HR);
        assertEquals(200, properties.getResponseCode());
        final String body = PipelineServer.body(properties);
        assertTrue(body.contains("\"value\":\"in PDBMAP\""), body);
    }

    /** A database user logs on in the pluggable database, where its queries run; a user only the root has may not. */
    @Test
    void databaseLogonIsMadeInThePluggableDatabase() throws Exception {
        final HttpURLConnection modules = server.open("/pdbmap/hr/rt/modules/", "GET", HR);
        assertEquals(200, modules.getResponseCode());
        final String body = PipelineServer.body(modules);
        assertTrue(body.contains("\"title\":\"emp of PDBMAP\""), body);
        // rootonly's credentials give 401 on the pluggable database path, because that user does
        // not exist there.
        assertEquals(401, server.open("/pdbmap/hr/rt/modules/", "GET", Map.of("Authorization",
            "Basic " + Base64.getEncoder().encodeToString("rootonly:secret".getBytes()))).getResponseCode());
    }

    @Test
    void unknownPluggableDatabaseRootOrSchemaIsNotMapped() throws Exception {
        // An unknown pluggable database, the root named as a database, an unknown schema, and a
        // path with no database segment all give 404.
        for (String path : List.of("/nopdb/hr/", "/cdb$root/hr/", "/pdbmap/nohr/", "/hr/")) {
            assertEquals(404, server.open(path + "_/public-properties/", "GET", HR).getResponseCode(), path);
        }
    }
}
