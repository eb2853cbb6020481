package oracle.dbtools.raptor.datatypes.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.raptor.datatypes.BindingMode;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Reads the signatures of stored programs from the dictionary.
 */
public final class MetadataUtil {
    private static final String ARGUMENTS = "select package_name, overload, position, argument_name, data_type, in_out,"
        + " type_owner, type_name from all_arguments where owner = ? and object_name = ? and data_level = 0"
        + " order by overload, position";

    private MetadataUtil() {
    }

    /**
     * @param name The program, or its package when <em>call</em> is given.
     * @param owner The owner of the program.
     * @param call The program in the package <em>name</em>, null for a standalone program.
     * @param overload The one overload wanted, null for all.
     * @return The programs found (none when there is no such program), each with its signatures.
     */
    public static Map<ProgMetadata.ProgIdentifier, ProgMetadata> getProgMetadata(final Connection conn, final String name,
            final String owner, final String call, final Integer overload) throws SQLException {
        final String packageName = call == null ? null : name;
        final Map<ProgMetadata.ProgIdentifier, ProgMetadata> programs = new LinkedHashMap<>();
        try (PreparedStatement ps = conn.prepareStatement(ARGUMENTS)) {
            ps.setString(1, owner);
            ps.setString(2, call == null ? name : call);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final String rowOverload = rs.getString("overload");
                    if (!Objects.equals(packageName, rs.getString("package_name"))
                        || overload != null && !overload.toString().equals(rowOverload)) {
                        continue;
                    }
                    final int position = rs.getInt("position");
                    final String mode = rs.getString("in_out");
                    final ArgMetadata argument = new ArgMetadata(rs.getString("argument_name"),
                        position == 0 ? BindingMode.RETURN : "IN/OUT".equals(mode) ? BindingMode.IN_OUT
                            : "OUT".equals(mode) ? BindingMode.OUT : BindingMode.IN,
                        new TypeMetadata(rs.getString("data_type"), rs.getString("type_owner"), rs.getString("type_name")));
                    programs.computeIfAbsent(new ProgMetadata.ProgIdentifier(owner, packageName, call == null ? name : call),
                        p -> new ProgMetadata()).signature(rowOverload == null ? null : Integer.valueOf(rowOverload))
                        .add(position, argument);
                }
            }
        }
        return programs;
    }
}
