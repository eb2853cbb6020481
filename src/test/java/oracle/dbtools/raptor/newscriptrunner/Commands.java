/*
 * Wraps a SQL string and a subtype in a dynamic proxy of ISQLCommand that answers only three
 * methods; every other call throws UnsupportedOperationException naming the method, so a command
 * that asks for anything more fails at once.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.lang.reflect.Proxy;
import java.util.Locale;

/**
 * Parsed statements for command tests: an ISQLCommand answering the text questions the commands ask.
 */
public final class Commands {
    private Commands() {
    }

    public static ISQLCommand of(String sql, SQLCommand.StmtSubType subType) {
        return (ISQLCommand) Proxy.newProxyInstance(ISQLCommand.class.getClassLoader(), new Class<?>[] {ISQLCommand.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getSql":
                        return sql;
                    case "getLoweredTrimmedNoWhitespaceSQL":
                        // For example " TOSUB a = :b " becomes "tosuba=:b"; Locale.US keeps
                        // lower-casing free of locale-specific case rules.
                        return sql.trim().toLowerCase(Locale.US).replaceAll("\\s+", "");
                    case "getStmtSubType":
                        return subType;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }
}
