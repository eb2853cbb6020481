/*
 * Describes one dimension built from a tabular source. The constructor copies column metadata,
 * hierarchies and statistics from an AutoCubeData. It then aligns the hierarchies so they share
 * one leading column, and builds a select query over the hierarchy and attribute columns unless a
 * query is passed in. Column ids are 1-based indexes into headerText, colNames, nulCount and the
 * other per-column arrays, and 0 means none. Callers can then rename generation and attribute
 * names through fixDuplicateNames, ask whether a column holds too many nulls, or print the layout
 * with toString.
 */
package oracle.schema.analysis;

import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.JoinString;

public class AutoCubeDim {

    /**
     * Set to colNames.size() + 1 in the constructor, it bounds the ids renamed by
     * fixDuplicateNames; it stays 0 after the no-argument constructor, so renaming then does
     * nothing.
     */
    private int nf = 0;
    public String query;
    public String essbaseConnection;
    public ArrayList<String> genNames;
    public ArrayList<String> colNames;
    /**
     * Slot 0 is skipped by toString and fixDimGenColumns; each later entry is one hierarchy of
     * column ids, whose first column toString labels with the highest generation number.
     */
    public ArrayList<ArrayList<Integer>> dimGenColumns;
    /**
     * attribute[a] == c means column a is emitted right after column c in the generated query.
     */
    public int[] attribute;
    public int[] wasAlias;
    public String dimJoin;
    public String dimName;
    public int FKColumnNumber;
    public ArrayList<String> attNames;
    public ColumnType[] columnTypes;
    public int[] uniqCount;
    public ArrayList<String> headerText;
    private String tableName;
    /**
     * Nonzero marks the dimension as parent-child in toString.
     */
    public int parentColumnId = 0;
    public ArrayList<AutoCubeDim> autoCubeDimList;
    public boolean isConstarain = false;
    private boolean isDuplicateDim;
    public String essbaseTopDimensionMemberName;
    /**
     * Null count per column id, read with nr and accuracy only by isColumnWithNulls.
     */
    private long[] nulCount;
    private long nr;
    private double accuracy;
    private boolean hierFormat = false;

    public AutoCubeDim(AutoCubeData autoCubeData, String joinCondition, int fkColumn, String qwry) {
        // Overwritten below once the remaining fields are set; only the later assignment survives.
        query = qwry == null ? autoCubeData.excelSheetName : qwry;
        nulCount = autoCubeData.nulCount;

        accuracy = autoCubeData.getAccuracy();
        nr = autoCubeData.nr;
        essbaseConnection = autoCubeData.excelFile;
        dimGenColumns = autoCubeData.dimGenColumns;
        // Runs on the list object taken from autoCubeData, not a copy, so the prepended base
        // columns show up there as well.
        fixDimGenColumns();
        attribute = autoCubeData.attribute;
        wasAlias = autoCubeData.wasAlias;

        colNames = autoCubeData.colNames;
        headerText = autoCubeData.headerText;
        genNames = autoCubeData.genNames;
        dimName = autoCubeData.getTableName();
        tableName = autoCubeData.getTableName();
        attNames = autoCubeData.getAttDimensionNames();
        dimJoin = joinCondition;
        FKColumnNumber = fkColumn;
        columnTypes = autoCubeData.columnTypes;
        uniqCount = autoCubeData.uniqCount;
        nf = colNames.size() + 1;
        // generateOrderedQuery reads dimGenColumns, attribute, headerText and tableName, so it
        // must run after those are assigned above.
        query = qwry == null ? generateOrderedQuery() : qwry;
        parentColumnId = autoCubeData.parentColumnId;
        autoCubeDimList = autoCubeData.autoCubeDimList;
        isConstarain = autoCubeData.isConstarain();
        // Duplicate when the join does not reference the FK column as ".<fk>="; with FK column
        // CUST_ID, the join a.CUST_ID=b.ID is not a duplicate.
        isDuplicateDim = !joinCondition.contains(new StringBuilder(".").append(autoCubeData.getFKColumn()).append("=").toString());
        essbaseTopDimensionMemberName = autoCubeData.essbaseTopDimensionMemberName;
    }

    public boolean isColumnWithNulls(String colName) {
        int colId = columnNameToId(colName);
        // 0 is columnNameToId's not-found result, because header slot 0 is never matched.
        if (colId == 0) {
            AnalysisLogger.log(new StringBuilder("Did not match ").append(colName).append(" in ").append(headerText).toString());
            return false;
        }
        // Too many nulls means more than nr * (1 - accuracy): with 1000 rows and accuracy 0.95, 60
        // nulls gives true and 40 gives false; an accuracy of 0 or less disables the check.
        if ((accuracy > 0.0) && (nulCount[colId] > (nr * (1 - accuracy)))) {
            return true;
        } else {
            return false;
        }
    }

    private int columnNameToId(String colName) {
        int colId = 0;
        // Case-insensitive search from slot 1; the first matching header wins.
        for (int cId = 1; cId < headerText.size(); cId++) {
            if (colName.equalsIgnoreCase(headerText.get(cId))) {
                colId = cId;
                break;
            }
        }
        return colId;

    }

    private void fixDimGenColumns() {
        int i, baseColId;
        ArrayList<Integer> hierarchy;
        // Needs slot 0 plus at least two hierarchies; with a single hierarchy there is nothing to
        // align.
        if (dimGenColumns.size() < 3) {
            return;
        }
        // Example: hierarchies [5,3,7] and [4,9] become [5,3,7] and [5,4,9], so every nonempty
        // hierarchy starts with the same base column.
        baseColId = dimGenColumns.get(1).get(0);
        for (i = 1; i < dimGenColumns.size(); i++) {
            hierarchy = dimGenColumns.get(i);
            if (hierarchy.size() > 0) {
                if (hierarchy.get(0) != baseColId) {
                    hierarchy.add(0, baseColId);
                }
            }
        }
    }

    public boolean isDuplicateDim() {
        return isDuplicateDim;
    }

    /**
     * Changes only the field; the query built in the constructor keeps the old name, and
     * getTableName does not read this field.
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Walks every hierarchy, slot 0 included, from its last column to its first, and after each
     * column appends the columns whose attribute entry points at it. Example: hierarchy [2,5] with
     * attribute[7] == 5 gives "select H5,H7,H2 from T", where Hn is headerText.get(n).
     */
    private String generateOrderedQuery() {
        int i, h, cId, aId;
        String q = "select ";
        String comma = "";
        for (h = 0; h < dimGenColumns.size(); h++) {
            for (i = dimGenColumns.get(h).size() - 1; i >= 0; i--) {
                cId = dimGenColumns.get(h).get(i);
                q = new StringBuilder(q).append(comma).append(headerText.get(cId)).toString();
                comma = ",";
                for (aId = 1; aId < attribute.length; aId++) {
                    if (attribute[aId] == cId) {
                        q = new StringBuilder(q).append(comma).append(headerText.get(aId)).toString();
                    }
                }
            }
        }
        q = new StringBuilder(q).append(" from ").append(tableName).toString();
        return q;
    }

    /**
     * Leaves every field at its default; attribute must be set before toString, which reads its
     * length.
     */
    public AutoCubeDim() {
    }

    @Override
    public String toString() {
        int h, j, n;
        int gen;
        String dim = "";
        // Shadows the field: here nf is the attribute array length, the range of attribute ids
        // scanned below.
        int nf = attribute.length;
        dim = new StringBuilder(dim).append(" (").append(isDuplicateDim() ? "Duplicate " : "").append(dimName).append(parentColumnId == 0 ? "" : " Parent-Child").append(") Using Query: ").append(query).append(" {\n").toString();
        for (h = 1; h < dimGenColumns.size(); h++) {
            // hierFormat wraps each hierarchy in its own brace block and indents its lines by one
            // extra space.
            if (hierFormat == true) {
                dim = new StringBuilder(dim).append(h == 1 ? "  {\n" : "  }{\n").toString();
            }
            // A column id of 0 ends a hierarchy early.
            for (j = 0; j < dimGenColumns.get(h).size() && dimGenColumns.get(h).get(j) != 0; j++) {
                // Generations count down: in a three-column hierarchy, positions 0, 1 and 2 print
                // as generation2, generation1 and generation0.
                gen = dimGenColumns.get(h).size() - j - 1;
                dim = new StringBuilder(dim).append(hierFormat ? " " : "").append("  generation").append(gen).append("(").append(genNames.get(dimGenColumns.get(h).get(j))).append(")").append(" Column ").append(PF(dimGenColumns.get(h).get(j))).toString();
                for (n = 1; n < nf; n++) {
                    // Column n is listed beside this generation column when
                    // AutoCubeBuild.getfirstColumnInChain maps it there; a nonzero wasAlias entry
                    // switches the label to the WasAlias form.
                    if (AutoCubeBuild.getfirstColumnInChain(attribute, n) == dimGenColumns.get(h).get(j)) {
                        dim = new StringBuilder(dim).append((wasAlias != null && wasAlias[n] != 0) ? " Att(WasAlias(" + wasAlias[n] + ")) " : " attribute ").append(PF(n)).toString();
                    }
                }
                dim = new StringBuilder(dim).append("\n").toString();
            }
            if (hierFormat == true && h == dimGenColumns.size() - 1) {
                dim = new StringBuilder(dim).append("  }\n").toString();
            }
        }
        return dim;
    }

    /* given a column id returns a printable label: type prefix, id, unique count and column name
     */
    private String PF(int colId) {
        String tmp;
        // A missing type array or type entry gives the "?" prefix.
        if (columnTypes == null || columnTypes[colId] == null) {
            tmp = new StringBuilder("?").append(colId).toString();
        } else {
            switch (columnTypes[colId]) {
                case TEXT:
                    tmp = new StringBuilder("t").append(colId).toString();
                    break;
                case INTEGER:
                    tmp = new StringBuilder("n").append(colId).toString();
                    break;
                case FLOAT:
                    tmp = new StringBuilder("f").append(colId).toString();
                    break;
                case DATE:
                    tmp = new StringBuilder("D").append(colId).toString();
                    break;
                case BOOLEAN:
                    tmp = new StringBuilder("B").append(colId).toString();
                    break;
                case EMPTY:
                    tmp = new StringBuilder("E").append(colId).toString();
                    break;
                case UNKNOWN:
                    tmp = new StringBuilder("U").append(colId).toString();
                    break;
                default:
                    tmp = new StringBuilder("?").append(colId).toString();
                    break;
            }
        }
        // Example: an INTEGER column 4 with 12 unique values named Year prints as n4[12](Year).
        if (uniqCount != null) {
            tmp = tmp + "[" + uniqCount[colId] + "]";
        }

        return new StringBuilder(tmp).append("(").append(colNames.get(colId)).append(")").toString();
    }

    public void fixDuplicateNames(AutoCubeUniqNameManager nameManager) {
        // Generation names are registered with the manager before attribute names.
        updateNameArrayList(genNames, nf, FKColumnNumber, nameManager);
        updateNameArrayList(attNames, nf, FKColumnNumber, nameManager);
    }

    private void updateNameArrayList(ArrayList<String> names, int count, int tableId, AutoCubeUniqNameManager nameManager) {
        int id;
        String name, newName;
        // Ids run from 1 to count, capped by the list size; slot 0 and null or empty names are
        // skipped.
        for (id = 1; id <= count && id < names.size(); id++) {
            name = names.get(id);
            if (name == null || name.isEmpty()) {
                continue;
            }
            // Each name goes to the manager with the FK column number as tableId and its own id;
            // the list is updated only when the manager returns a different name.
            newName = nameManager.add(name, tableId, id);
            if (!newName.equals(name)) {
                names.set(id, newName);
            }
        }
    }

    /**
     * @return the query
     */
    public String getQuery() {
        return query;
    }

    /**
     * @return the essbaseConnection
     */
    public String getEssbaseConnection() {
        return essbaseConnection;
    }

    /**
     * @return the genNames
     */
    public ArrayList<String> getGenNames() {
        return genNames;
    }

    /**
     * @return the colNames
     */
    public ArrayList<String> getColNames() {
        return colNames;
    }

    /**
     * @return the dimGenColumns
     */
    public ArrayList<ArrayList<Integer>> getDimGenColumns() {
        // Returns the same list object shared with the AutoCubeData this dimension came from.
        return dimGenColumns;
    }

    /**
     * @return the attribute
     */
    public int[] getAttribute() {
        return attribute;
    }

    /**
     * @return the dimJoin
     */
    public String getDimJoin() {
        return dimJoin;
    }

    /**
     * @return the dimName
     */
    public String getDimName() {
        return dimName;
    }

    /**
     * @return the attNames
     */
    public ArrayList<String> getAttDimensionNames() {
        return attNames;
    }

    /**
     * @return the FKColumnNumber
     */
    public int getFKColumnNumber() {
        return FKColumnNumber;
    }

    /**
     * @return the columnTypes
     */
    public ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    /**
     * @param columnTypes the columnTypes to set
     */
    public void setColumnTypes(ColumnType[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    /**
     * @return the uniqCount
     */
    public int[] getUniqCount() {
        return uniqCount;
    }

    /**
     * @param uniqCount the uniqCount to set
     */
    public void setUniqCount(int[] uniqCount) {
        this.uniqCount = uniqCount;
    }


    public String getTableName() {
        String tableName = null;
        // Takes the name from the join condition, not from the tableName field; returns null when
        // there is no join or it has no "=".
        if (dimJoin != null && dimJoin.contains("=")) {
            tableName = JoinString.getTable2(dimJoin);
        }
        return tableName;
    }
}
