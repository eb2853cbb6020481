package oracle.dbtools.common.jdbc.ora.emulator;

import static oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.first;
import static oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.update;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulatorBlock.Routine;

/**
 * The routines of the metadata schema's package <code>ords_services</code> that the program calls: they create,
 * change and delete resource modules (with their templates, handlers and parameters) and privileges (with their
 * roles, modules and patterns) in the <code>ords_metadata.user_ords_*</code> tables, in the caller's transaction. A
 * column takes the value of the parameter <code>p_COLUMN</code>; a new row takes the id after the highest of those
 * tables'.
 */
final class OracleEmulatorServices
{
    private static final String SCHEMA = "ords_metadata.user_ords_";
    private static final String NEXT_ID = "select coalesce(max(id), 0) + 1 from (select id from " + SCHEMA + "modules"
            + " union all select id from " + SCHEMA + "templates union all select id from " + SCHEMA + "handlers"
            + " union all select id from " + SCHEMA + "parameters union all select id from " + SCHEMA + "privileges"
            + " union all select id from " + SCHEMA + "roles"
            + " union all select id from " + SCHEMA + "enabled_objects) ids";
    private static final String MODULE_NAME = "(select name from " + SCHEMA + "modules where id = ?)";
    private static final String[] MODULE = { "name", "uri_prefix", "status", "items_per_page" };
    private static final String[] PRIVILEGE = { "name", "label", "description" };

    /** The routines by name. */
    static final Map<String, Routine> ROUTINES = Map.ofEntries(
        Map.entry("create_module", adding("modules", MODULE)),
        Map.entry("set_module_origins_allowed", new Routine((target, a) -> set(target, "modules", a, "p_module_id",
            "origins_allowed"), "p_module_id", "p_origins_allowed")),
        Map.entry("update_module", new Routine((target, a) ->
        {
            update(target, "update " + SCHEMA + "privilege_modules set module_name = ? where module_name = "
                    + MODULE_NAME, a.get("p_name"), a.get("p_id"));
            return set(target, "modules", a, "p_id", MODULE);
        }, "p_id", "p_name", "p_uri_prefix", "p_status", "p_items_per_page")),
        Map.entry("delete_templates", new Routine((target, a) -> deleteTemplates(target, a.get("p_module_id")),
            "p_module_id")),
        Map.entry("add_template", adding("templates", "module_id", "uri_template", "priority", "etag_type",
            "etag_query")),
        Map.entry("add_handler", adding("handlers", "template_id", "source_type", "method", "source",
            "items_per_page", "mimes_allowed")),
        Map.entry("add_parameter", adding("parameters", "handler_id", "name", "bind_variable_name", "source_type",
            "access_method", "param_type")),
        Map.entry("delete_module", new Routine((target, a) ->
        {
            deleteTemplates(target, a.get("p_id"));
            update(target, "delete from " + SCHEMA + "privilege_modules where module_name = " + MODULE_NAME,
                a.get("p_id"));
            return update(target, "delete from " + SCHEMA + "modules where id = ?", a.get("p_id"));
        }, "p_id")),
        Map.entry("create_privilege", new Routine((target, a) -> links(target,
            insert(target, "privileges", a, PRIVILEGE), a),
            "p_name", "p_label", "p_description", "p_roles", "p_modules", "p_patterns")),
        Map.entry("update_privilege", new Routine((target, a) ->
        {
            set(target, "privileges", a, "p_id", PRIVILEGE);
            unlink(target, a.get("p_id"));
            links(target, a.get("p_id"), a);
            return null;
        }, "p_id", "p_name", "p_label", "p_description", "p_roles", "p_modules", "p_patterns")),
        Map.entry("delete_privilege", new Routine((target, a) ->
        {
            unlink(target, a.get("p_id"));
            return update(target, "delete from " + SCHEMA + "privileges where id = ?", a.get("p_id"));
        }, "p_id")));

    private OracleEmulatorServices()
    {
    }

    /** A function that adds a row to the table of those columns and gives its id. */
    private static Routine adding(final String table, final String... columns)
    {
        return new Routine((target, a) -> insert(target, table, a, columns),
            Arrays.stream(columns).map(column -> "p_" + column).toArray(String[]::new));
    }

    /**
     * Adds a row with the next id to the table.
     *
     * @return The id.
     */
    private static Object insert(final Connection target, final String table, final Map<String, Object> arguments,
            final String... columns) throws SQLException
    {
        final Object id = first(target, NEXT_ID);
        final Object[] values = new Object[columns.length + 1];
        values[0] = id;
        for (int i = 0; i < columns.length; i++)
        {
            values[i + 1] = arguments.get("p_" + columns[i]);
        }
        update(target, "insert into " + SCHEMA + table + " (id, " + String.join(", ", columns) + ") values (?"
                + ", ?".repeat(columns.length) + ")", values);
        return id;
    }

    /** Sets the columns of the row whose id is the argument <em>key</em>. */
    private static Object set(final Connection target, final String table, final Map<String, Object> arguments,
            final String key, final String... columns) throws SQLException
    {
        final Object[] values = new Object[columns.length + 1];
        for (int i = 0; i < columns.length; i++)
        {
            values[i] = arguments.get("p_" + columns[i]);
        }
        values[columns.length] = arguments.get(key);
        return update(target, "update " + SCHEMA + table + " set " + String.join(" = ?, ", columns)
                + " = ? where id = ?", values);
    }

    /** Deletes the templates of a module with their handlers and the handlers' parameters. */
    private static Object deleteTemplates(final Connection target, final Object module) throws SQLException
    {
        final String templates = "select id from " + SCHEMA + "templates where module_id = ?";
        update(target, "delete from " + SCHEMA + "parameters where handler_id in (select id from " + SCHEMA
                + "handlers where template_id in (" + templates + "))", module);
        update(target, "delete from " + SCHEMA + "handlers where template_id in (" + templates + ")", module);
        return update(target, "delete from " + SCHEMA + "templates where module_id = ?", module);
    }

    /**
     * Links the privilege to the roles (by name; a role that does not exist is added), modules (by name) and patterns
     * of the arguments <code>p_roles</code>, <code>p_modules</code> and <code>p_patterns</code>.
     *
     * @return The privilege's id.
     */
    private static Object links(final Connection target, final Object privilege, final Map<String, Object> arguments)
            throws SQLException
    {
        for (final Object role : (Object[]) arguments.get("p_roles"))
        {
            final Object id = first(target, "select id from " + SCHEMA + "roles where name = ?", role);
            update(target, "insert into " + SCHEMA + "privilege_roles (privilege_id, role_id, role_name) values (?, ?, ?)",
                privilege, id != null ? id : insert(target, "roles", Map.of("p_name", role), "name"), role);
        }
        for (final Object module : (Object[]) arguments.get("p_modules"))
        {
            update(target, "insert into " + SCHEMA + "privilege_modules (privilege_id, module_name) values (?, ?)",
                privilege, module);
        }
        for (final Object pattern : (Object[]) arguments.get("p_patterns"))
        {
            update(target, "insert into " + SCHEMA + "privilege_mappings (privilege_id, pattern) values (?, ?)",
                privilege, pattern);
        }
        return privilege;
    }

    /** Deletes the privilege's links to roles, modules and patterns. */
    private static void unlink(final Connection target, final Object privilege) throws SQLException
    {
        for (final String table : new String[] { "roles", "modules", "mappings" })
        {
            update(target, "delete from " + SCHEMA + "privilege_" + table + " where privilege_id = ?", privilege);
        }
    }
}
