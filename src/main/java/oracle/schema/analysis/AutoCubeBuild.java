package oracle.schema.analysis;

import java.util.ArrayList;

/**
 * Names of the cube design held by an {@link AutoCubeData}: outline names of the columns,
 * generation names of the hierarchy columns and dimension names (0 is the measures
 * dimension), plus the naming helpers the design uses. A dimension is named after its top
 * column unless it was given a name of its own (one that is no column name).
 */
public class AutoCubeBuild {
    private static final String RESTRICTED = "\"[]\t\r\n";
    private static final String RESTRICTED_FIRST = "@\\{},-=<().+'_|";
    public final AutoCubeData data;

    public AutoCubeBuild(AutoCubeData data) {
        this.data = data;
    }

    public void generateColumnNames() {
        ArrayList<String> names = new ArrayList<>();
        names.add("");
        for (int cId = 1; cId <= data.nf; cId++) {
            String name = "";
            HeaderHint[] hint = data.tableFormatScanner == null ? null : data.tableFormatScanner.hint;
            if (hint != null && cId < hint.length && hint[cId] != null) {
                name = hint[cId].getObjectName();
            }
            if (name == null || name.isEmpty()) {
                name = data.headerText.get(cId);
            }
            names.add(removeRegularOtlRestrictedChars(name).trim());
        }
        data.colNames.clear();
        data.colNames.addAll(names);
        data.genNames.clear();
        for (int cId = 0; cId <= data.nf; cId++) {
            data.genNames.add("");
        }
        while (data.dimNames.size() <= data.dimcnt) {
            data.dimNames.add("");
        }
        if (data.dimNames.get(0).isEmpty()) {
            data.dimNames.set(0, "Measures");
        }
        for (int dId = 1; dId <= data.dimcnt && dId < data.dimGenColumns.size(); dId++) {
            ArrayList<Integer> columns = data.dimGenColumns.get(dId);
            for (int cId : columns) {
                data.genNames.set(cId, names.get(cId));
            }
            if (columns.isEmpty()) {
                data.dimNames.set(dId, "");
            } else if (data.dimNames.get(dId) == null || data.dimNames.get(dId).isEmpty() || names.contains(data.dimNames.get(dId))) {
                data.dimNames.set(dId, names.get(columns.get(columns.size() - 1)));
            }
        }
    }

    /**
     * Whether the column's name points into the measures: it names the measures dimension,
     * or shares its dotted prefix ("Sales.Q1") with a measure column.
     */
    public boolean isPartOfColumnNameOverlapsMeasureDimension(int colId) {
        String name = data.getDimensionColName(colId).toLowerCase();
        String measures = data.getDimensionName(0).toLowerCase();
        if (!measures.isEmpty() && name.contains(measures)) {
            return true;
        }
        int dot = name.indexOf('.');
        for (int cId = 1; dot > 0 && cId <= data.nf; cId++) {
            if (cId != colId && data.measure[cId] && data.getDimensionColName(cId).toLowerCase().startsWith(name.substring(0, dot + 1))) {
                return true;
            }
        }
        return false;
    }

    public static String greatestCommonPrefix(String a, String b) {
        if (a == null || b == null) {
            return "";
        }
        int i = 0;
        while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
            i++;
        }
        return a.substring(0, i);
    }

    /** Drops characters an outline name may not hold, and those it may not start with */
    public static String removeRegularOtlRestrictedChars(String name) {
        StringBuilder sb = new StringBuilder();
        for (char c : name.toCharArray()) {
            if (RESTRICTED.indexOf(c) < 0) {
                sb.append(c);
            }
        }
        while (sb.length() > 0 && (RESTRICTED_FIRST.indexOf(sb.charAt(0)) >= 0 || sb.charAt(0) == ' ')) {
            sb.deleteCharAt(0);
        }
        return sb.toString();
    }

    /** The column an attribute column finally hangs from, following attributes of attributes; 0 for no attribute */
    public static int getfirstColumnInChain(int[] attribute, int colId) {
        int cId = attribute[colId];
        for (int steps = 0; cId != 0 && attribute[cId] != 0 && steps < attribute.length; steps++) {
            cId = attribute[cId];
        }
        return cId;
    }

    /** A printable label of a column: type letter, id, distinct count and (unless brief) name */
    public static String PF(int colId, boolean brief, AutoCubeData data) {
        ColumnType type = data.columnTypes == null || colId >= data.columnTypes.length ? null : data.columnTypes[colId];
        String letter = "?";
        if (type != null) {
            switch (type) {
                case TEXT: letter = "t"; break;
                case INTEGER: letter = "n"; break;
                case FLOAT: letter = "f"; break;
                case DATE: letter = "D"; break;
                case BOOLEAN: letter = "B"; break;
                case EMPTY: letter = "E"; break;
                case UNKNOWN: letter = "U"; break;
                default: break;
            }
        }
        String label = letter + colId + (data.uniqCount != null && colId < data.uniqCount.length ? "[" + data.uniqCount[colId] + "]" : "");
        if (brief) {
            return label;
        }
        String name = data.colNames.size() > colId ? data.colNames.get(colId) : data.headerText.get(colId);
        return label + "(" + name + ")";
    }
}
