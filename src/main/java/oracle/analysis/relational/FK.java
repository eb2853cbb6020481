/*
 * Holds one candidate foreign key column: where it lives, its type and nullability, its grade, and
 * the Bloom mask and hit counts found for it. Flags record how it was identified. setAlternateList
 * turns the mask into "column.table" names of the primary keys it may reference.
 */
package oracle.analysis.relational;

import java.util.ArrayList;

import oracle.schema.analysis.util.BloomFilter2;

public class FK {
    public boolean FKColumnNullAble;
    public String FKColumnType;
    public int FKColumnId;
    public String FKColumnName;
    public int FKCompetitors;
    public double FKGrade;
    public long[] FKMasks;
    public long[] hits;
    public String FKTableName;
    public String FKSchema;
    public double accuracy = 1.0;
    public boolean idByPLSQL = false;
    public boolean idByBloom = false;
    public boolean idByConstraint = false;
    private ArrayList<String> alternateList;
    public boolean wasNotInOriginalList = false;

    public FK() {
    };

    public FK(String tableName, String columnName) {
        FKColumnName = columnName;
        FKTableName = tableName;
    }

    public FK(String tableName, String columnName, int fkColId, String columnType, boolean columnNullAble) {
        this(tableName, columnName, fkColId);
        FKColumnType = columnType;
        FKColumnNullAble = columnNullAble;

    }

    public FK(String tableName, String columnName, int fkColId) {
        this(tableName, columnName);
        FKColumnId = fkColId;

    }

    @Override
    public String toString() {
        // The trailing letters S, B and C show which identification flags are set.
        return "FK [FKColumnId=" + FKColumnId + ", FKColumnName=" + FKColumnName + ", FKTableName=" + FKTableName + " "
                + (idByPLSQL ? "S" : "") + (idByBloom ? "B" : "") + (idByConstraint ? "C" : "")
                + "]";
    }

    /**
     * Builds the list of PK columns whose bits are set in the FK mask
     */
    public void setAlternateList(SchemaBrowseData data) {
        alternateList = new ArrayList<>();
        int bit = -1;
        // Walks the set bits from position -1 upward until nextBitLocation returns -1; each bit
        // indexes data.pk, so a mask with bits 0 and 3 set lists data.pk[0] and data.pk[3].
        while ((bit = BloomFilter2.nextBitLocation(FKMasks, bit)) != -1) {
            PK pk = data.pk[bit];
            alternateList.add(pk.PKColumnName + "." + pk.PKTableName);
        }
    }

    /**
     * @return the alternateList
     */
    public ArrayList<String> getAlternateList() {
        return alternateList;
    }

}
