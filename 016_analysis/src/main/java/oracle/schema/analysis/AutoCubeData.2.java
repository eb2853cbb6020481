package oracle.schema.analysis;
import java.util.ArrayList;

public class AutoCubeData {

    public enum DimDesignationMode {
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        DIM_DESIGNATION_MODE_OAV(5),
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        CONVERT_TO_CSV(4),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

        DimDesignationMode(int val) {
        }
    };

    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;

    public int nf;

    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<>();
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<>();
    public int alternate[];
    public int attribute[];
    public boolean measure[];
    public boolean noChild[];
    public boolean noParent[];
    public boolean none[];
    public boolean ignore[];
    public boolean remove[];
    public boolean assigned[];
    public int dimcnt = 0; // Number of dimensions
    public int base[]; // dimension base column id for each index (column id) if it's a dimension
    public int baseRef[]; // base ID reference for each index (column id)
    public int dimbase[]; // column ID for each dimension
    public ArrayList<String> headerText;
    public int uniqCount[];
    public TableFormatScanner tableFormatScanner;

    public int PKColumnId = 0;

    private ArrayList<Integer> constraintColumnsId;

    /**
     * Generate a list containing the most pertinent potential
     * top parent for each base line column id
     * @param baseList List of basline column IDs
     * @return Array containing for each column ID  it's
     *  top parent.
     */
    private int[] generateTopParentsList(ArrayList<Integer> baseList) {
        int numberOfDecendents[] = new int[nf + 1];
        int tempTopParent[] = new int[nf + 1];
        int topParent[] = new int[nf + 1];
        int baseCount[] = new int[nf + 1];
        
        for (int baseColumnId: baseList) {
            tempTopParent[baseColumnId] = getTopParent(baseColumnId);
            numberOfDecendents[baseColumnId]
                    = childColumnCount(tempTopParent[baseColumnId]);
            baseCount[tempTopParent[baseColumnId]]++;
        }
        
        for (int baseColumnId: baseList) {
            int topId = tempTopParent[baseColumnId];
            int bestCommonSize = 0;
            if (baseCount[topId] > 1) {
                int bestBaseColumnId = baseColumnId;
                for (int Id = 1; Id <= nf; Id++) {
                    if (tempTopParent[Id] == topId) {
                        int commonSize = AutoCubeBuild.greatestCommonPrefix(
                                headerText.get(topId),
                                headerText.get(Id)).length();
                        if (commonSize > bestCommonSize) {
                            bestCommonSize = commonSize;
                            bestBaseColumnId = baseColumnId;
                        }
                        tempTopParent[Id] = 0;
                    }
                }
                baseCount[topId] =- 1;
                topParent[bestBaseColumnId] = topId;
            } else if (baseCount[topId] == 1) {
                topParent[baseColumnId] = topId;
            }
        }
        
        for (int baseColumnId: baseList) {
            int topId = tempTopParent[baseColumnId];
            if ((baseCount[topId] == -1)
                    && (topParent[baseColumnId] == 0)) {
                topParent[baseColumnId] = getTopParent(baseColumnId, topParent, baseCount);
            }
        }
        return topParent;
    }
  
    private void reorderHierarchyAndAttributes(ArrayList<Integer> _hierColumns,
            ArrayList<Integer> _attrColumns) {
        if (isHierarchyValid(_hierColumns, _attrColumns)) {
            return;
        }
        ArrayList<Integer> columns = new ArrayList<>();
        ArrayList<Integer> aColumns = new ArrayList<>();
        ArrayList<Integer> gColumns = new ArrayList<>();

        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        
        String dimName = getDimensionName(
                getDimensionId(columns.get(0)));
        int maxId;
        int maxChildCountId;
        int origDimId = 0;
        int origBaseId = 0;

        if (_hierColumns.size() > 0) {
             origDimId = base[origBaseId = _hierColumns.get(0)];
        }

        if (columns.size() <= 1) {
            return;
        }

        // Get max Dimension generation
        maxId = origBaseId;
        for (int columnId : columns) {
            if (uniqCount[maxId] < uniqCount[columnId]) {
                maxId = columnId;
            }
        }
        gColumns.add(maxId);

        // Get max attribute referenced column
        if (!_hierColumns.isEmpty()) {
            maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
        } else {
            maxChildCountId = _attrColumns.get(0);
        }
        
        for (int columnId : columns) {
            if ((childColumnCount(columnId, true)
                    > childColumnCount(maxChildCountId, true))
                    && ((tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName))
                    || (!tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName)
                    && !tableFormatScanner.hint[maxChildCountId].getReferenceObjectName().equalsIgnoreCase(dimName)))) {
                maxChildCountId = columnId;
            }
        }
        
        if (maxId != maxChildCountId) {
            gColumns.add(maxChildCountId);
        }
        
        // Put many to one columns in the generation list and the others
        // in the attributes list
        for (int columnId : columns) {
            if (maxChildCountId == columnId || columnId == maxId) {
                continue;
            }

            if (!tableFormatScanner.hint[0].isHardAttributeHint(columnId)
                    && !tableFormatScanner.hint[0].isHeaderHintAttribute(columnId)
                    && isM2O(columnId, maxChildCountId)) {
                gColumns.add(columnId);
                  
                // Sort m2O column
                for (int y = gColumns.size() - 1; y > 0; y--) {
                   int c1 = gColumns.get(y - 1);
                   int c2 = gColumns.get(y);
                   if (isO2M(c1, c2)) {
                       swapArr(gColumns, y, y - 1);
                   } else if (isM2M(c1, c2)) {
                       if (uniqCount[c1] < uniqCount[c2]) {
                           swapArr(gColumns, y, y - 1);
                       }
                   } else {
                       break;
                   }
                }
                
            } else {
                aColumns.add(columnId);
            }
        }

        // Identify one to one columns that is not original ones and put them
        // in the attributes list
        if (gColumns.size() > 2) {
            for (int y = gColumns.size() - 1; y > 0; y--) {
                int c1 = gColumns.get(y - 1);
                int c2 = gColumns.get(y);
                if (isO2O(c1, c2)) {
                    if (!tableFormatScanner.hint[0].isHardHint(c2)) {
                        aColumns.add(c2);
                        gColumns.remove(y);
                    }
                } else if (isM2M(c1, c2) && y > 1) {
                    int c0 = gColumns.get(y - 2);
                    int index = y;
                    int cn = c2;
                    if (isM2M(c1, c0)) {
                        cn = c1;
                        index = y - 1;
                    }

                    if (!tableFormatScanner.hint[0].isHardHint(cn)
                            && !tableFormatScanner.hint[0].isHeaderHintGeneration(cn)) {
                        aColumns.add(cn);
                        gColumns.remove(index);
                    }
                }
            }
        }

        // If no dimension generation left then original one.
        if (gColumns.isEmpty()) {
            int index = aColumns.indexOf(origBaseId);
            if (index >= 0) {
                aColumns.remove(index);
            }
            gColumns.add(origBaseId);
        }
        if (gColumns.size() == 1 && aColumns.size() > 0) {
            for (int columnId : aColumns) {
                if (tableFormatScanner.hint[0].isHardAttributeHint(columnId)) {
                    continue;
                }
                gColumns.add(columnId);
                aColumns.remove(aColumns.indexOf(columnId));
                break;
            }
        }
        
        int baseId = gColumns.get(0);
        base[baseId] = origDimId;
        for (int columnId : columns) {
            attribute[columnId] = aColumns.contains(columnId)?baseId:0;
            baseRef[columnId] = baseId;
        }

        _hierColumns.clear();
        _hierColumns.addAll(gColumns);
        _attrColumns.clear();
        _attrColumns.addAll(aColumns);        
        
        
        // Add missing attributes and move diamond.
        ArrayList<Integer> removed = fixDimondHierarchy(_hierColumns); // Remove duplicate diamond relation element
        {
            ArrayList<Integer> removed2 = fixDimondHierarchy(_hierColumns); // Remove duplicate diamond relation element
            removed.addAll(removed2);
        }
          
        for (int columnId : removed) {
            attribute[columnId] = baseId;
            assigned[columnId] = true;
            baseRef[columnId] = baseId;
        }

        _attrColumns.addAll(removed);
    }
    
    private boolean isHierarchyValid(ArrayList<Integer> _hierColumns, ArrayList<Integer> _attrColumns) {
        if (_hierColumns.isEmpty() && _attrColumns.isEmpty()) {
            return true;
        } else if (_hierColumns.size() <= 1) {
            if (_attrColumns.size() > 0) {
                return false;
            }
        }
        
        ArrayList<Integer> columns = new ArrayList<>();
        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        
        int maxChildCountId;
        int lastId = 0;
        if (!_hierColumns.isEmpty()) {
            maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
        } else {
            maxChildCountId = _attrColumns.get(0);
        }
        for (int columnId : columns) {
            if (childColumnCount(columnId, true) > childColumnCount(maxChildCountId, true)) {
                maxChildCountId = columnId;
            }
        }
        if (maxChildCountId != _hierColumns.get(_hierColumns.size() - 1)) {
            return false;
        }
        for (int columnId: _hierColumns) {
            if (lastId == 0) {
                lastId = columnId;
            } else if (uniqCount[lastId] < uniqCount[columnId]) {
                return false;
            } else if (isM2O(columnId, lastId)) { // Diamond relation
                return false;
            } else if (isM2O(maxChildCountId, lastId)) { // Diamond relation
                return false;
            }
            lastId = columnId;
        }
        
        if (lastId == 0) {
            return false;
        }
        
        lastId = _hierColumns.get(0);
        for (int columnId : _attrColumns) {
            if (uniqCount[lastId] < uniqCount[columnId]
                    || (isM2O(columnId, lastId))) {
                return false;
            }
        }
        return true;
    }
 
    private boolean between(int baseColumnId, int columnId, int topParent) {
        if (isM2O(columnId, topParent)
                && isO2M(columnId, baseColumnId)) {
            return true;
        }
        return false;
    }
    
    private boolean isConstrainsHierarachy() {
        if (constraintColumnsId == null || constraintColumnsId.size() <= 2) {
            return false;
        }
        for (int sId = 0;
                sId < constraintColumnsId.size() - 1;
                sId++) {
            int cId1 = constraintColumnsId.get(sId);
            int cId2 = constraintColumnsId.get(sId + 1);
            if (!isM2O(cId1, cId2)) {
                return false;
            }
        }
        return true;
    }
    
    private void sortConstrains() {
        if (constraintColumnsId == null || constraintColumnsId.size() <= 2) {
            return;
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int sId = 0;
                    sId < constraintColumnsId.size() - 1;
                    sId++) {
                int sUniqCnt = uniqCount[constraintColumnsId.get(sId)];
                int nUniqCnt = uniqCount[constraintColumnsId.get(sId + 1)];
                if (sUniqCnt < nUniqCnt) {
                    int tmp = constraintColumnsId.get(sId);
                    constraintColumnsId.set(sId, constraintColumnsId.get(sId + 1));
                    constraintColumnsId.set(sId + 1, tmp);
                    changed = true;
                }
            }
        }
    }
    
    public boolean isConstarain() {
        if (constraintColumnsId == null || constraintColumnsId.size() <= 1) {
            return false;
        }
        return true;
    }
    
    public boolean isConstarain(int colId) {
        if ((isConstarain())
                && constraintColumnsId.contains(colId)) {
            return true;
        }
        return false;
    }
    
    private void generateBasicDimensions() {
        boolean attributesFound = false;
        int cId = 0;
        for (;;) {
            analyzeUpdateOneMany(true);
            analyzeModifyOneMany();
            ArrayList<Integer> bases = getBaseColumnList();
            int baseTopParent[] = generateTopParentsList(bases);
            attributesFound = false;
            for (int baseColumnId : bases) {
                int topParent = getTopParent(baseColumnId, baseTopParent);                
                if (assigned[baseColumnId]) {
                    continue;
                }
                boolean dimondHierarchy = false;
                dimcnt++;
                
                // Start assignment of a new generation starting from base
                // column
                base[baseColumnId] = dimcnt;
                dimbase[dimcnt] = baseColumnId;
                this.baseRef[baseColumnId] = baseColumnId;
                assigned[baseColumnId] = true;
                boolean hasText = aliasChainHasText(baseColumnId);                
                ArrayList<Integer> hierColumns = new ArrayList<>();
                hierColumns.add(baseColumnId);
                
                assigned[topParent] = true;
                this.baseRef[topParent] = baseColumnId;
                if (!hasText) {
                   hasText = aliasChainHasText(topParent);
                }
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if (assigned[columnId]) {
                        continue;
                    }
                    if (between(baseColumnId, columnId, topParent)
                        && !ignore[columnId] && !remove[columnId]
                        && ((!none[columnId] && (!noChild[columnId] || isOAVDim())
                        && (!noParent[columnId] || isOAVDim()))
                        || tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId))
                        && (!tableFormatScanner.hint[0].isHardAttributeHint(columnId))) {
                        
                        if (!hasText) {
                            hasText = aliasChainHasText(columnId);
                        }
                        hierColumns.add(columnId);
                        assigned[columnId] = true;
                        this.baseRef[columnId] = baseColumnId;
                        
                        for (int y = hierColumns.size() - 1; y > 1; y--) {
                            int c1 = hierColumns.get(y - 1);
                            int c2 = hierColumns.get(y);
                            if (isO2M(c1, c2)) {
                                swapArr(hierColumns, y, y - 1);
                            } else if (isM2M(c1, c2)) {                                
                                if (uniqCount[c1] < uniqCount[c2]) {
                                    swapArr(hierColumns, y, y - 1);
                                }
                                dimondHierarchy = true;
                            } else {
                                break;
                            }
                        }                      
                    }
                }
               
                if (isConstrainsHierarachy()) {
                    hierColumns = constraintColumnsId;
                    fixHeirarchyAssign(hierColumns);
                    topParent = hierColumns.get(hierColumns.size() - 1);
                } else if (topParent != baseColumnId) {
                    hierColumns.add(topParent);
                }
                
                dimGenColumns.set(dimcnt, hierColumns);
                if (dimondHierarchy) {
                    fixDimondHierarchy(dimGenColumns.get(dimcnt)); // Remove duplicate diamond relation element
                }
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if ((isO2M(columnId, baseColumnId)
                            || (isO2O(baseColumnId, columnId) && !none[columnId] && !noChild[columnId])
                            || tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId))
                            && !ignore[columnId] && !assigned[columnId] && !remove[columnId]) {                       
                        if ((tableFormatScanner.hint[0].isIntrinsicHints()
                                && !tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId))
                                || ((dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV
                                   || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS)
                                && isTypeNumericHinttedAsMeasure(columnId))
                                || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
                            continue;
                        }
                        if (!hasText) {
                            hasText = aliasChainHasText(columnId);
                        }
                        attr.get(dimcnt).add(columnId);
                        if (attribute[columnId] == 0) {
                            attribute[columnId] = baseColumnId;
                        }

                        assigned[columnId] = true;
                        this.baseRef[columnId] = baseColumnId;

                        attributesFound = true;
                    }
                }
                if (!hasText) {
                    for (int columnId1 = 1; columnId1 <= nf; columnId1++) {
                        if ((isO2M(columnId1, baseColumnId) || isO2O(baseColumnId, columnId1))
                                && !none[columnId1] && !noChild[columnId1]
                                && (this.baseRef[columnId1] == baseColumnId) && !remove[columnId1]) {
                            hasText = aliasChainHasText(columnId1);
                            if (hasText) {
                                break;
                            }
                        }
                    }
                }
                // In case of OAV_AS_DIM, use one dimension and only one.
                // In snowflake OAV_AS_DIM, use only one dimension chain, having
                // multiple chains, means leaving some dimension unnormalized.
                if (!hasText && !isDimWithDimHint(dimcnt)
                    && dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
                    && dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {  // Discard dimension without text
                    for (int columnId : hierColumns) {
                        measure[columnId] = true;
                        base[columnId] = this.baseRef[columnId] = 0;
                        moveAliasesToMeasures(columnId);
                        attribute[columnId] = 0;
                    }
                    
                    ArrayList<Integer> attrColumns = attr.get(dimcnt);
                    for (int columnId : attrColumns) {
                        measure[columnId] = true;
                        this.baseRef[columnId] = 0;
                        moveAliasesToMeasures(columnId);
                        attribute[columnId]= 0;
                    }
                    
                    dimGenColumns.remove(dimcnt);
                    attr.remove(dimcnt);
                    dimcnt--;
                }
            }
            if (!attributesFound || dimDesignationMode 
                    != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
                fillAttributeAndbaseRefArray();
                break; // We finished dimension modification
            }
        }
        isOAVDim();
    }

    private void fixHeirarchyAssign(ArrayList<Integer> hier) {
        for (int columnId: hier) {
            clearColumnAssignment(columnId);
            moveColumnToDimension(columnId, 1, 0);
        }
    }
    
    private void fillAttributeAndbaseRefArray() {
        alternate = new int[nf + 1];
        int j, k;
        int gen = 0;

        for (int dId = 1; dId <= dimcnt; dId++) {
            ArrayList<Integer> dimColumns = dimGenColumns.get(dId);
            if (dimColumns.size() == 0) {
                continue;
            }
            int baseCol = dimColumns.get(0);
            dimbase[dId] = baseCol;
            gen = dimColumns.size() - 1;
            ArrayList<Integer> attrColumns = attr.get(dId);
            
            for (j = 0; attrColumns.size() > j && attrColumns.get(j) != 0; j++) {
                for (k = gen; k >= 0; k--) {
                    if (isO2M(attrColumns.get(j), dimColumns.get(k))
                        || isO2O(attrColumns.get(j), dimColumns.get(k))) {
                        attribute[attrColumns.get(j)] = dimColumns.get(k);
                        baseRef[attrColumns.get(j)] = baseCol;
                        break;
                    }
                }
            }
            
            // Check if some attributes are not assigned yet.
            for (j = 0; attrColumns.size() > j && attrColumns.get(j) != 0; j++) {
                if (attribute[attrColumns.get(j)] == 0) {
                    assigned[attrColumns.get(j)] = false;
                    attr.get(dId).remove(j);
                }
            }

            for (gen = 0; gen < dimColumns.size() && dimColumns.get(gen) != 0; gen++) {
                baseRef[dimColumns.get(gen)] = baseCol;
            }
        }
    }

    private void verifyAndSwitchLargestColumnToGeneration() {
        for (int dId = 1; dId <= dimcnt; dId++) {
            ArrayList<Integer> dim = dimGenColumns.get(dId);
            for (int cId: dim) {
                verifyAndSwitchLargestColumnToGeneration(cId);
            }
        }
    }
    /**
     * If a generation has an attribute with more unique values, replace it
     * with its largest attribute (in case having more than one).
     * @param columnId  Candidate column
     */
    private void verifyAndSwitchLargestColumnToGeneration(int columnId) {
        int maxColId;
        int dimId = getDimensionId(columnId);
        
        if (dimId == 0) {
            return;
        }
        // This column is an attribute other than the key column, skip it.
        if ((attribute[columnId] != 0) && (columnId != PKColumnId)) {
            return;
        }
        int baseColumnId = baseRef[columnId];
        // Skip this generation if a hard base hint is set for its base.
        if (tableFormatScanner.hint[0].isHardBase(baseColumnId)) {
            return;
        }
        maxColId = columnId;
        for (int colId = 1; colId <= nf; colId++) {
            if ((attribute[colId] != columnId)
                    || (uniqCount[colId] <= uniqCount[maxColId])) {
                continue;
            }
            maxColId = colId;
        }
        
        if (maxColId != columnId) {
            attribute[columnId] = maxColId;

            int index = 0;
            ArrayList<Integer> attrColumns = attr.get(dimId);
            for (int cId : attrColumns) {
                if (cId == maxColId) {
                    attr.get(dimId).set(index, columnId);
                    if (base[columnId] != 0) {
                        for (int i = 1; i <= nf; i++) {
                            if (baseRef[i] == columnId) {
                                baseRef[i] = maxColId;
                            }
                        }
                        base[columnId] = 0;
                        base[maxColId] = dimId;
                        dimbase[dimId] = maxColId;
                    }
                    attribute[maxColId] = 0;
                } else {
                    index++;
                }
            }

            index = 0;
            ArrayList<Integer> genColumns = dimGenColumns.get(dimId);
            for (int cId : genColumns) {
                if (cId == columnId) {
                    dimGenColumns.get(dimId).set(index, maxColId);
                    break;
                } else {
                    index++;
                }
            }
        }
    }
}
