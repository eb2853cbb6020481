/*
 * Turns a handler's query into response parameters by preparing it on the ords connection and
 * reading its result set metadata, without running it. Named binds are rewritten to positional
 * form first, with the names gathered into a set that is then dropped, so the statement can be
 * prepared unbound. Each column gives one OUT parameter, in column order. The column's JDBC type
 * maps to a simple type name, and other types keep the database type name.
 */
package oracle.dbtools.rest.metadata.catalog.swagger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Named;

import oracle.dbtools.common.stmt.jdbc.BindableStatement;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.metadata.catalog.swagger.model.Parameter;

/**
 * The columns of a handler's query as the response values of the handler: the query is described (not run) on the
 * <code>ords</code> connection, its binds left unbound.
 */
@Provides
public class SQLParameters {
    /**
     * Injected as optional, so this can be null.
     */
    private final Connection conn;

    @Inject
    public SQLParameters(@Optional @Named("ords") Connection conn) {
        this.conn = conn;
    }

    public List<Parameter> getSQLParameters(String source) throws SQLException {
        final List<Parameter> parameters = new ArrayList<>();
        // Try-with-resources closes the prepared statement once the columns are read.
        try (PreparedStatement ps = conn.prepareStatement(BindableStatement.positional(source, new LinkedHashSet<>()))) {
            final ResultSetMetaData columns = ps.getMetaData();
            // JDBC allows getMetaData to return null when the driver cannot describe the query;
            // then no parameters are made and the list is empty.
            for (int i = 1; columns != null && i <= columns.getColumnCount(); ++i) {
                final Parameter p = new Parameter();
                // Lower-cased with the ROOT locale, so EMP_ID becomes emp_id on any platform; the
                // bind name is the same.
                p.name = columns.getColumnLabel(i).toLowerCase(Locale.ROOT);
                p.bindName = p.name;
                p.sourceType = "RESPONSE";
                p.accessMethod = "OUT";
                p.paramType = type(columns, i);
                // The order is zero-based: the first column is 0.
                p.order = i - 1;
                parameters.add(p);
            }
        }
        return parameters;
    }

    private static String type(ResultSetMetaData columns, int i) throws SQLException {
        switch (columns.getColumnType(i)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return "INT";
            case Types.NUMERIC:
            case Types.DECIMAL:
                // Whole numbers by scale: NUMBER(10,0) gives INT and NUMBER(10,2) gives DOUBLE.
                return columns.getScale(i) == 0 ? "INT" : "DOUBLE";
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.BIT:
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "TIMESTAMP";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
                return "STRING";
            default:
                // Other types such as CLOB keep the driver's type name, which ORDSTypes then
                // treats as complex.
                return columns.getColumnTypeName(i);
        }
    }
}
