package oracle.schema.analysis;
import java.util.ArrayList;

public class AutoCubeData {
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    public int nf;
    // a list of columns that generate the key of the first dimension and the genid's vary
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
    // attributes that hang of the columns with the same number
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
    // this is the column that holds the value that this column is attributable
    public int[] attribute;
    public int[] o2o;
    public int[] wasAlias;
    // column is a measure
    public boolean[] measure;
    // if measure the is also summed when duplicated
    public boolean[] measureSumDuplicate;
    // column has extreme number of values, either 1 or more then half, eliminate duplicates
    public boolean[] extreme;
    private boolean[] o2oFlag;
    public boolean[] noChild;
    public boolean[] noParent;
    public boolean[] none;
    public boolean[] ignore;
    public boolean[] remove;
    public boolean[] assigned;
    public int dimcnt = 0;
    // points to first of dim, first has base = 0
    public int[] base;
    // points to the base of the attr or base of first of dim, so attr->ref = first col of attr->attr
    // and column-> attref = column->column
    public int[] baseRef;
    public boolean[] used;
    // dimbase[dim] -> column number
    public int[] dimbase;
    public boolean extremeColumnExists = false;
    public ColumnType[] columnTypes = null;
    public ArrayList<String> headerText;
    public int[] uniqCount;
    public ArrayList<String> attNames = new ArrayList<String>();
    // names of dimensions that were emptied
    private ArrayList<String> deletedDimNames = new ArrayList<String>();
    public ArrayList<String> dimNames = new ArrayList<String>();// name of each dimension
    public ArrayList<String> colNames = new ArrayList<String>();

    public TableFormatScanner tableFormatScanner;
    public int PKColumnId = 0;

    public enum DimDesignationMode { 
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS (2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        DIM_DESIGNATION_MODE_ALL_FLAT (3),
        DIM_DESIGNATION_MODE_OAV (5),
        DIM_DESIGNATION_MODE_OAV_DIM (6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM (7),
        CONVERT_TO_CSV (4),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

        private DimDesignationMode(int value) {
        }
    };

    
    /**
     * Returns true if the column is Text Data Type , or if aliased TO a column that is Text Data Type
     */
    
     private boolean aliasChainHasText(int _columnId) {
        int columnId, j, workAroundBug = 0;
        boolean hasText, reDo = false;

        hasText = tableFormatScanner.isColText(columnId = _columnId);
        if (!o2oFlag[columnId])
            return hasText;
        if (o2o[columnId] != 0)
            columnId = o2o[columnId];
        hasText = tableFormatScanner.isColText(columnId);
        do {
            reDo = false;
            for (j = 1; j <= nf; ++j) {
                if (isO2O(j, columnId)) {
                    columnId = j;
                    reDo = true;
                    if (!hasText)
                        hasText = tableFormatScanner.isColText(j);
                    if (hasText)
                        break;
                }
            }
        } while (reDo && !hasText && workAroundBug++ < nf);
        return hasText;
    }

    /**
     * <pre>
     * Clears the column assignment where the column is currently assigned to the
     * dimension origDimId. If origDimId is 0 the dimension is looked up from the column.
     * </pre>
     * @param columnId
     * @param origDimId
     */    

    public void clearColumnAssignment(int columnId, int origDimId){
        int index, cId; 
        if (measure[columnId]) measure[columnId] = false;
        if (origDimId == 0) origDimId = getDimensionId(columnId);
        if (attribute[columnId] != 0) {
            index = attr.get(origDimId).indexOf(columnId);
            if (index >= 0) {
                attr.get(origDimId).remove(index);
            }
            attribute[columnId] = 0;
        } else if (baseRef[columnId] != 0) {
            index = dimGenColumns.get(origDimId).indexOf(columnId);
            if (index >= 0) {
                dimGenColumns.get(origDimId).remove(index);
            }
            if (index == 0 && dimGenColumns.get(origDimId).size() > 0) { // column for the base, shift base down to new first entry
                int newBase = dimGenColumns.get(origDimId).get(0);
                // do a little more bookkeeping here
                for (cId = 1; cId <= nf; ++cId) {
                    if (cId != columnId && baseRef[cId] == columnId) baseRef[cId] = newBase;
                    if (cId != columnId && attribute[cId] == columnId && this.tableFormatScanner.hint[columnId].getName().equals("UI")) {
                        attribute[cId] = newBase;
                    }
                }
                base[newBase] = origDimId;
                base[columnId] = 0;
                dimbase[origDimId] = newBase;
            } else if (dimGenColumns.get(origDimId).size() == 0) {
                if (attr.get(origDimId).size() > 0) {
                }
            }
            if (dimGenColumns.get(origDimId).size() == 0) {
                if (dimNames.size() > origDimId) {
                    deletedDimNames.set(origDimId, dimNames.get(origDimId));
                    dimNames.set(origDimId, "");
                }
                dimbase[base[baseRef[columnId]]] = base[baseRef[columnId]] = baseRef[columnId] = 0;
            }
        }
        used[columnId] = false;
        assigned[columnId] = false;
    }
    
    /**
     * Clears all column assignment data structure arrays
     * 
     * @param columnId
     */
        public void clearColumnAssignment(int columnId){
        int dimId, index, origDimId;
        origDimId = getDimensionId(columnId);
        clearColumnAssignment(columnId, origDimId); // will clear base or attribute
        for (dimId = 0; dimId <= dimcnt; ++dimId) {
            while ((index = dimGenColumns.get(dimId).indexOf(columnId)) >= 0)
                dimGenColumns.get(dimId).remove(index);
        }
        for (dimId = 0; dimId <= dimcnt; ++dimId) {
            while ((index = attr.get(dimId).indexOf(columnId)) >= 0)
                attr.get(dimId).remove(index);
        }
    }
    
    /**
     * Creates a new flat dimension for each qualifying column that is not yet assigned
     * and has no intrinsic hint to another column.
     */

    private void addFlatDimensions() {
        int j;
        boolean definitMeasures = areDefinitMeasures();
        boolean skip;
        for (int i = 1; i <= nf; ++i) {
            if (!(!assigned[i] && !remove[i] && attribute[i] == 0
                    && ((noChild[i] || tableFormatScanner.isColText(i) && extreme[i]) && (noParent[i] || getTopParent(i) == i) || none[i])
                    && (tableFormatScanner.isColText(i)
                            || tableFormatScanner.isColInteger(i) && !tableFormatScanner.hint[0].isHeaderHintMeasure(i)
                            || tableFormatScanner.isColFloat(i) && tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i))
                    || tableFormatScanner.isColInteger(i) && isHardExtremeMultiValue(i) && definitMeasures))
                continue;
            skip = false;
            for (j = 1; j <= nf; ++j) {
                if (j != i && tableFormatScanner.hint[0].isIntrinsicHints(i, j)) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                ++dimcnt;
                dimGenColumns.get(dimcnt).add(i);
                dimbase[dimcnt] = i;
                base[i] = dimcnt;
                baseRef[i] = i;
                assigned[i] = used[i] = true;
                attribute[i] = 0;
            }
        }
    }

    // finds next dimension that is empty without columns

    private int findEmptyDimId() {
        int dId;
        for (dId = 1; dId <= dimcnt; ++dId) {
            if (dimGenColumns.get(dId).size() == 0 && attr.get(dId).size() == 0)
                return dId;
        }
        return -1;
    }

    private boolean areDefinitMeasures() {
        for (int i = 1; i <= nf; ++i) {
            if (!used[i] && !assigned[i] && !o2oFlag[i] && uniqCount[i] > 1 && !extreme[i] && tableFormatScanner.isColNumeric(i)
                    && !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i)) {
                return true;
            }
            if (measure[i]) {
                return true;
            }
        }
        return false;
    }
    
    /** 
     * determine measures prior to pass which would move those 
     * numeric columns into dimensions or dimension attributes
     * check for obvious measures names, handle special cases
     */    
    private void addDefinitMeasures() {
        int cId;
        String colName;
        for (cId = 1; cId <= nf; ++cId) {
            colName = headerText.get(cId);
            if (!used[cId] && !assigned[cId] && !remove[cId] && tableFormatScanner.isColNumeric(cId) // integer or float
                    && ((!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(cId) && (HeaderHint.vocabularyHint(colName) == HintType.MEASURE || tableFormatScanner.hint[0].isHeaderHintMeasure(cId) && HeaderHint.multipleCountHint(colName))) || tableFormatScanner.hint[0].isHardMeasureHint(cId))) {
                measure[cId] = true;
                measureSumDuplicate[cId] = tableFormatScanner.hint[0].getMeasureSumDuplicates(cId);
                assigned[cId] = used[cId] = true;
                attribute[cId] = 0;
            }
        }
    }

    /**
     * Figures out if a column is a measure Column, called
     * to get measures from remaining columns.
     * Also handle special case where no measures, need to move an extreme measure
     * found in a dimension back and assign it as measure.
     */
    
    public void addMeasures() {
        int i, measureCnt = 0;
        String colName;
        // first do a simple loop to see if any measures exist already
        for (i = 1; i <= nf; ++i) {
            if (measure[i]) {
                measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
                ++measureCnt;
            }
        }
        for (i = 1; i <= nf; ++i) {
            colName = headerText.get(i);
            if (!used[i] && !assigned[i] && (!o2oFlag[i] || HeaderHint.vocabularyHintAll(colName) == HintType.MEASURE) && !remove[i]
                    && (tableFormatScanner.isColInteger(i) && !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i) || tableFormatScanner.isColFloat(i)
                            && HeaderHint.vocabularyHint(colName) != HintType.BASE && HeaderHint.vocabularyHint(colName) != HintType.TIME && HeaderHint.vocabularyHint(colName) != HintType.DIMENSION)
            ) {
            	measure[i] = true;
                measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
                assigned[i] = true;
                attribute[i] = 0;
                ++measureCnt;
            }
        }
        if (extremeColumnExists && measureCnt == 0) {
            for (i = 1; i <= nf; ++i) {
                if (extreme[i] && tableFormatScanner.isColInteger(i) && !remove[i] && uniqCount[i] > 1  && !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i)) {
                    clearColumnAssignment(i);
                    measure[i] = true;
                    measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
                    assigned[i] = true;
                    ++measureCnt;
                }
            }
        }
        
        if (extremeColumnExists && measureCnt == 0) {
            for (i = 1; i <= nf; ++i) {
                if (extreme[i] && tableFormatScanner.isColInteger(i) && !remove[i] && uniqCount[i] == 1  && !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i)) {
                    clearColumnAssignment(i);
                    measure[i] = true;
                    measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
                    assigned[i] = true;
                    attribute[i] = 0;
                    ++measureCnt;
                }
            }
        }
        if (measureCnt == 0) {
            for (i = 1; i <= nf; ++i) { // now add in other intuitive numeric column measures
                if (tableFormatScanner.isColNumeric(i) && !remove[i] && tableFormatScanner.hint[0].getTypeHint(i) == HintType.MEASURE && baseRef[i] != i) {
                    clearColumnAssignment(i);
                    measure[i] = true;
                    measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
                    assigned[i] = true;
                    ++measureCnt;
                }
            }
        }
        checkForClusteredMeasures();
    }


    /**
     * Loops through all measure and dimension column assignments once more to see if the related data could be a
     * clustered measure
     */
    
    private void checkForClusteredMeasures() {
        int cId, dId, colId;
        for (cId = 1; cId <= nf; ++cId) {
            if (attribute[cId] == 0)
                continue;
            if (isColumnPartOfClusteredMeasure(cId)) {
                clearColumnAssignment(cId);
                measure[cId] = true;
                assigned[cId] = true;
            }
        }
        for (dId = 1; dId <= dimcnt; ++dId) {
            if (dimGenColumns.get(dId).size() == 1 && attr.get(dId).size() == 0) {
                colId = dimGenColumns.get(dId).get(0);
                if (isColumnPartOfClusteredMeasure(colId)) {
                    convertDimColumnsToMeasures(dId);
                }
            }
        }
    }

    private boolean isColumnPartOfClusteredMeasure(int testCId) { // it means a column that neighbors other measures
        int cId, measureCount = 0, startId, endId;
        if (nf < 11)
            return false;
        if (!tableFormatScanner.isColNumeric(testCId) || tableFormatScanner.hint[0].isHeaderHintPartOfDimension(testCId))
            return false;
        startId = testCId - 10;
        endId = testCId + 10;
        if (startId < 1)
            startId = 1;
        if (endId > nf)
            endId = nf;
        for (cId = testCId + 1; cId <= endId; ++cId) {
            if (measure[cId])
                ++measureCount;
            if (!tableFormatScanner.isColNumeric(cId)) {
                endId = cId;
                break;
            }
        }
        for (cId = testCId - 1; cId >= startId; --cId) {
            if (measure[cId])
                ++measureCount;
            if (!tableFormatScanner.isColNumeric(cId)) {
                startId = cId;
                break;
            }
        }
        if (endId - startId + 1 >= 10 && measureCount >= 9)
            return true;
        return false;
    }
    
    boolean isOAVDim(){
        if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
                || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM)
            return true;
        else
            return false;
    }
    
    private boolean isOAVDateDim() {
        int cId;
        long pKUniqCount;
        if (!isOAVDim())
            return false;
        if (columnTypes[PKColumnId] == ColumnType.DATE)
            return true;
        pKUniqCount = uniqCount[PKColumnId];
        for (cId = 1; cId < nf; ++cId) {
            if (wasAlias[cId] != PKColumnId && uniqCount[cId] != pKUniqCount)
                continue;
            if (columnTypes[cId] != ColumnType.DATE)
                continue;
            return true;
        }
        return false;
    }

    private boolean isOAVDim(int colId){
        if (PKColumnId == colId)
            return true;
        else
            return false;
    }
    
    public void assignLeftOvers(AutoCubeBuild autoCubeBuild) {
        boolean[] traced = new boolean[nf + 1];
        boolean skip;
        int i, j;
        for (i = 1; i <= nf; ++i) {
            if (assigned[i] || remove[i] || used[i])
                continue;
            if (extreme[i] && !isOAVDim()) {
                if (tableFormatScanner.isColNumeric(i) || (tableFormatScanner.isColUnknown(i) && (tableFormatScanner.hint[0].getTypeVocabularyHint(i) == HintType.MEASURE || autoCubeBuild.isPartOfColumnNameOverlapsMeasureDimension(i)))) {
                    measure[i] = assigned[i] = used[i] = true;
                    attribute[i] = 0;
                }else if (tableFormatScanner.isColEmpty(i) || tableFormatScanner.isColUnknown(i)) {
                    ignore[i] = assigned[i] = used[i] = true;
                } else {
                    ++dimcnt;
                    dimGenColumns.get(dimcnt).add(i);
                    dimbase[dimcnt] = i;
                    base[i] = dimcnt;
                    baseRef[i] = i;
                    assigned[i] = used[i] = true;
                }
            } else if (tableFormatScanner.hint[0].isHardAliasHint(i)) {
                assigned[i] = used[i] = true;
            } else if (isOAVDim()) {
                moveColumnToDimension(i, 1, 0 /* newDimId, origDimId */);
            } else {
                skip = false;
                if (!tableFormatScanner.isColNumeric(i) || tableFormatScanner.hint[0].getTypeVocabularyHint(i) != HintType.MEASURE) {
                    for (j = 1; j <= nf; ++j) {
                        if (!assigned[j] || j == i || !tableFormatScanner.hint[0].isIntrinsicHints(i, j) || isM2M(i, j)) {
                            continue;
                        }
                        moveColumnToDimension(i, getDimensionId(j),0 /* newDimId, origDimId */);
                        skip = true;
                        break;
                    }
                } else {
                    measure[i] = assigned[i] = used[i] = true;
                    attribute[i] = 0;
                    continue;
                }
                if (skip) {
                    continue;
                }
                ++dimcnt;
                dimGenColumns.get(dimcnt).add(i);
                dimbase[dimcnt] = i;
                base[i] = dimcnt;
                baseRef[i] = i;
                assigned[i] = used[i] = true;
            }
        }
    }

    /**
     * Used when a column, or the base assignment of one dimension, is moved into another dimension.
     * 
     * @param colId
     * @param newDimId
     * @param origDimId
     */
    
    public void moveColumnToDimension(int colId, int newDimId, int origDimId) {
        int newDimBaseColumnId, i, gen, currentGenColId, currentGenHint, cBaseId, top;
        String newDimName, commonName = "";
        ArrayList<Integer> newDim;
        boolean isAttr;
        char c;
        if (origDimId == 0)
            origDimId = getDimensionId(colId);
        newDimBaseColumnId = dimbase[newDimId];
        // special rule for OAV dims
        if (newDimBaseColumnId == 0 && isOAVDim()) {
            dimbase[newDimId] = newDimBaseColumnId = PKColumnId;
            if (dimcnt == 0)
                ++dimcnt;
        }
        // clear assignment cleans up all assignment, making easy to set base
        // of new dimension with chosen column.
        clearColumnAssignment(colId);
        if (isHardExtremeMultiValue(colId) && !isHardExtremeMultiValue(newDimBaseColumnId)
                || isExtremeMultiValue(colId) && !isExtremeMultiValue(newDimBaseColumnId)
                || isExtremeMultiValue(newDimBaseColumnId) && colId == PKColumnId) {
            if (isExtremeMultiValue(colId)) {
                for (i = 1; i <= nf; ++i)
                    if (baseRef[i] == newDimBaseColumnId)
                        baseRef[i] = colId;
                base[newDimBaseColumnId] = 0;
                base[colId] = newDimId; // the column becomes the new base
                baseRef[colId] = colId;
                dimbase[newDimId] = colId;
                dimGenColumns.get(newDimId).add(0, colId);
            } else { // capture the column as an attribute
                baseRef[colId] = dimbase[newDimId];
                attribute[colId] = dimbase[newDimId];
                attr.get(newDimId).add(colId);
                attNames.set(colId, getDimensionColName(colId));
            }
            assigned[colId] = true;
            newDimName = getDimensionName(newDimId);
            commonName = AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionName(origDimId));
            // use the common prefix of both dimension names, without a trailing ".", "_" or " "
            if (!commonName.equals("")) {
                c = commonName.charAt(commonName.length() - 1);
                if (c == '.' || c == '_' || c == ' ')
                    commonName = commonName.substring(0, commonName.length() - 1);
                if (commonName.length() > 3 && !commonName.equals(newDimName))
                    dimNames.set(newDimId, commonName);
            }
            if (origDimId != 0 && origDimId != newDimId && dimGenColumns.get(origDimId).contains(colId)) {
                dimGenColumns.get(origDimId).remove(0);
                deletedDimNames.set(origDimId, dimNames.get(origDimId));
                dimNames.set(origDimId, "");
                assigned[colId] = true;
            }
            return;
        }
        clearColumnAssignment(colId, origDimId);
        if (tableFormatScanner.hint[0].isHeaderHintSkip(colId))
            return;
        if (dimGenColumns.get(newDimId).contains(colId))
            return;
        if (newDimId != 0) {
            if (tableFormatScanner.hint[0].isHeaderHintGeneration(colId)) {
                gen = tableFormatScanner.hint[0].getGenerationNumber(colId);
                if (gen >= dimGenColumns.get(newDimId).size()) {
                    dimGenColumns.get(newDimId).add(colId);
                } else {
                    currentGenColId = dimGenColumns.get(newDimId).get(gen);
                    currentGenHint = tableFormatScanner.hint[0].getGenerationNumber(currentGenColId);
                    if (currentGenHint < gen) { // ex gen 1 and gen 3 was already placed
                        dimGenColumns.get(newDimId).add(gen, colId);
                    } else if (currentGenHint == gen && uniqCount[currentGenColId] < uniqCount[colId]) { // ex gen 1 and gen 1
                        dimGenColumns.get(newDimId).add(gen, colId);
                    } else if (currentGenHint > gen && gen < dimGenColumns.get(newDimId).size()) {
                        dimGenColumns.get(newDimId).add(gen, colId);
                    } else {
                        dimGenColumns.get(newDimId).add(colId);
                    }
                }
                baseRef[colId] = dimGenColumns.get(newDimId).get(0);
                if (gen == 0) {
                    base[colId] = newDimId;
                    dimbase[newDimId] = colId;
                    baseRef[colId] = colId;
                }
            } else {
                newDim = dimGenColumns.get(newDimId);
                isAttr = tableFormatScanner.hint[0].isHeaderHintAttribute(colId);
                if (newDim.size() < 1 && !isAttr) { /* new dimension so base goes here */
                    newDim.add(colId);
                } else if (newDim.size() == 1 && !isAttr) {
                    cBaseId = newDim.get(0);
                    if (uniqCount[cBaseId] < uniqCount[colId]) {
                        newDim.add(0, colId);
                    } else {
                        newDim.add(colId);
                    }
                } else if (newDim.size() < 1) { // no base column yet
                    newDim.add(colId);
                } else {
                    // pick "last" or lowest column to compare to determine if attrib
                    top = newDim.get(newDim.size() - 1);
                    if (uniqCount[top] > uniqCount[colId] && areColumnsRelated(top, colId)) {
                        newDim.add(colId);
                    } else {
                        attribute[colId] = dimbase[newDimId];
                        attr.get(newDimId).add(colId);
                        if (colNames != null && colNames.size() > colId)
                            attNames.set(colId, getDimensionColName(colId));
                    }
                }
                baseRef[colId] = dimbase[newDimId]; // same as having dimension gen 0 as base in list here
            }
        } else {
            measure[colId] = true;
            attribute[colId] = 0;
        }
        assigned[colId] = true;
    }
    
    /**
     * Returns true if the column has a hard or soft extreme number of values.
     * @param colId
     */
    
    private boolean isExtremeMultiValue(int colId) {
        if (isHardExtremeMultiValue(colId) || isSoftExtremeMultiValue(colId))
            return true;
        return false;
    }

    public boolean isHardExtremeSingleValue(int colId) {
        if (extreme[colId] && uniqCount[colId] == 1)
            return true;
        return false;
    }

    public boolean isSoftExtremeSingleValue(int colId) {
        if (extreme[colId] && uniqCount[colId] == 2)
            return true;
        return false;
    }
}
