package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.schema.analysis.log.AnalysisLogger;

/// <summary>
/// InputMetaData content ---- all column numbers start from 1.
/// </summary>
public class AutoCubeData {

    public int nf;                 // count of columns
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>(); //array of arrays of column IDs for generations (sequences)
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();   //array of arrays of column IDs for attributes
    public int[] attribute;         // parent-role for column
    public int[] alias;             // parent-role for column alias
    public int[] uda;               // parent-role for uda column
    public boolean[] measure;       // True if column can be a fact measure 
    public boolean[] remove;        // True if column to be removed from load analysis
    public boolean[] assigned;      // True if column already has a role
    public int dateColumnId = 0;    // column holding the dates, 0 if none
    public String dateDimString;      // Define time dimension based on date in input file
    public int dimcnt = 0;          // total dimensions
    public int[] base;              // dimension role for column
    public int[] baseRef;           // base column ID of the dimension the column belongs to
    public boolean[] used;          // helper used to check if all columns in dimensions
    public int[] dimbase;           // base column ID for each dimension, starting with 1
    private int[] widthMergeCount;  //array of counts of merge widths in columns
    public ArrayList<String> headerText;    // array list to access column text
    public ArrayList<String> attNames = new ArrayList<String>();  // array of maped names, they can be not unique or can be blank 
    public ArrayList<String> dimNames = new ArrayList<String>();  // array of dimension names, can be not unique or blank 
    public ArrayList<String> genNames = new ArrayList<String>();  // array of generation names for columns
    public TableFormatScanner tableFormatScanner;
    public AutoCubeBuild autoCubeBuild;
    private boolean enforeceIntrinsicHints = true;

    private String dateFormatString;

    public ArrayList<AutoCubeDim> autoCubeDimList; //array of dimensions (OSM structure)

	private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();


    private void addMeasure(int cId) {
        clearColumnAssignment(cId);
        measure[cId] = true;
        assigned[cId] = true;
        used[cId] = true;
        attribute[cId] = 0;
    }




    private void createMissingIntrinsicDimensions() {
        if (!tableFormatScanner.hint[0].isIntrinsicHints())
            return;
        // spot flat dimesions
        for (int cId = 1; cId <= nf; cId++) {
            if (!measure[cId] && alias[cId] <= 0) {

                String intrinsicDimeNmae = tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId);
                if (intrinsicDimeNmae != null && intrinsicDimeNmae != "") {
                    int dIdNew = 0;
                    if (this.dimNames.size() > 0)
                        for (dIdNew = 0; dIdNew <= this.dimcnt && !intrinsicDimeNmae.equalsIgnoreCase(this.getDimensionName(dIdNew)); dIdNew++)
                            ;
                    if (dIdNew > this.dimcnt) {
                        int dId = this.addNewFlatDimension(cId, true);
                        if (dIdNew <= this.dimNames.size() + 1) {
                            if (dId == this.dimcnt)
                                this.dimNames.add(dId, intrinsicDimeNmae);
                            else
                                this.dimNames.set(dId, intrinsicDimeNmae);

                        }
                    }

                }
            }
        }
    }

    private void mergeIntrinsicMixedWithForcedHints() {
        if (this.dimNames.size() == 0)
            return;
        for (int cId = 1; cId < this.nf; cId++) {
            if (this.attribute[cId] == 0) {
                int dimId = this.getDimensionId(cId);
                this.getDimensionName(dimId);
                for (int dId = 1; dId <= this.dimcnt; dId++) {
                    int baseColId = this.dimbase[dId];
                    if (dId != dimId && this.tableFormatScanner.hint[0].isIntrinsicHints(cId, baseColId, false) && !this.tableFormatScanner.hint[0].isHardHint(cId)) {
                        this.moveColumnToDimension(cId, dId, dimId);
                    }
                }
            }
        }
    }

    /// <summary>
    /// merge dimensions based on dot in column header, in addition double check column name as is was measure
    /// </summary>
    private void mergeIntrinsicDotHints() {
        boolean redo = true;

        this.mergeIntrinsicMixedWithForcedHints();

        if (!this.tableFormatScanner.hint[0].isIntrinsicHints())
            return;
        StringBuilder sbLog = new StringBuilder(" ---> Intrinsic Header");

        for (int colId = 1; colId <= this.nf; colId++) {
            if (this.measure[colId]) {
                String intrinsicName = this.tableFormatScanner.hint[0].getIntrisicDimensionNmae(colId);
                if (intrinsicName != null && !intrinsicName.equals("")) {
                    boolean hasText = this.tableFormatScanner.isColText(colId);
                    for (int cId = 1; cId <= this.nf; cId++) {
                        if (this.tableFormatScanner.hint[0].isIntrinsicHints(cId, colId))
                            if (hasText)
                                break;
                            else
                                hasText = this.tableFormatScanner.isColText(cId);
                    }
                    if (hasText) {
                        this.measure[colId] = false; // move measure
                        this.assigned[colId] = false;
                    }
                }
            }
        }
        this.createMissingIntrinsicDimensions();
        int redoCount = 0;
        while (redo) {
            sbLog.append(" ---> Intrinsic redo");
            redo = false;
            for (int colId = 1; colId <= this.nf; colId++) {
                if (this.remove[colId])
                    continue;
                int dimId = this.getDimensionId(colId);
                int baseId = this.dimbase[dimId];
                for (int cId = 1; cId <= this.nf; cId++) {
                    int dId = this.getDimensionId(cId);
                    if (dId == dimId || cId == colId)
                        continue;
                    if (!this.tableFormatScanner.hint[0].isIntrinsicHints(cId, colId))
                        continue;
                    if (dimId == 0 && !this.measure[colId])
                        continue;
                    if (!this.enforeceIntrinsicHints) {
                        if (!this.measure[colId] || dId == 0)
                            if (!this.isO2M(cId, baseId) && !this.isM2O(cId, baseId))
                                continue;
                    }
                    String intrinsicName = this.tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId);
                    if (intrinsicName.equals("") || this.dimNames.size() <= 0)
                        continue;
                    if (intrinsicName.equalsIgnoreCase(this.getDimensionName(dimId))) {
                        if (dimId == 0 && tableFormatScanner.isColText(cId)) {
                            this.moveColumnToDimension(colId, dId, dimId);
                            dimId = dId;
                            baseId = this.dimbase[dimId];
                            this.dimNames.set(dimId, "Dim" + cId);
                            redo = true;
                            redoCount++;
                            break;
                        } else {
                            this.moveColumnToDimension(cId, dimId, dId);
                        }
                    } else {
                        if (intrinsicName.equalsIgnoreCase(this.getDimensionName(dId))) {
                            if (dId == 0 && tableFormatScanner.isColText(cId)) {
                                moveColumnToDimension(cId, dimId, dId);

                            } else {
                                this.moveColumnToDimension(colId, dId, dimId);
                                dimId = dId;
                                baseId = this.dimbase[dimId];
                            }
                        } else {
                            int dIdNew;
                            for (dIdNew = 1; dIdNew <= this.dimcnt && !intrinsicName.equalsIgnoreCase(this.getDimensionName(dIdNew)); dIdNew++)
                                ;
                            if (dIdNew <= this.dimcnt) {
                                this.moveColumnToDimension(cId, dIdNew, dId);          // -- merge dimensions 
                                this.moveColumnToDimension(colId, dIdNew, dimId);
                            }
                        }
                    }

                }
                if (redoCount > this.nf * this.nf) {
                    sbLog.append("\n Intrinsic redo internal issue - breaking loop");
                    break;
                }
                if (redo)
                    break;

            }

        }
        AnalysisLogger.log(sbLog.toString());
        // we want to check level name as baem colname + sequence for all tables
        for (int dimId = 1; dimId <= this.dimcnt; dimId++) {
            ArrayList<Integer> genList = this.checkSequenceInLevelNames(dimId);
            if (genList != null && genList.size() > 0 && this.dimNames.size() > 1) {
                this.dimGenColumns.set(dimId, genList);

                // move elements from attr[dimId] to generations
                for (int cId : this.attr.get(dimId)) {
                    this.attribute[cId] = 0;
                }
                this.attr.set(dimId, new ArrayList<Integer>());
            } else
                this.reorderHierarchyAndAttributes(this.dimGenColumns.get(dimId), this.attr.get(dimId));

        }


    }

    /// <summary>
    /// Orders the dimension columns by their names when all names share a common prefix and form a parent chain
    /// </summary>
    private ArrayList<Integer> checkSequenceInLevelNames(int dimId) {
        Map<String, Integer> levelColumnNames = new TreeMap<String, Integer>();
        ArrayList<Integer> dim = new ArrayList<Integer>();
        ArrayList<String> sList = new ArrayList<String>();
        String common = null;


        int cId;
        for (int i : Stream.concat(this.dimGenColumns.get(dimId).stream(), this.attr.get(dimId).stream()).collect(Collectors.<Integer>toList())) {
            cId = i;

            if (tableFormatScanner.hint[0].isHardHint(cId))
                return null;
            String name = this.getDimensionColName(cId);
            levelColumnNames.put(name, cId);
            if (common == null)
                common = name;
            else
                common = AutoCubeBuild.greatestCommonPrefix(common, name);
            if (common.length() == 0)
                return null;
        }
        if (levelColumnNames.size() == 0)
            return null;
        // we have commonColumn Name and segnents
        for (String s : levelColumnNames.keySet())
            sList.add(s);
        Collections.sort(sList);
        cId = 0;
        int lastCId;
        boolean reverse = false;
        boolean found = true;
        while(true) {
            for (String colName : sList)  {
                lastCId = cId;
                cId = levelColumnNames.get(colName);
                dim.add(cId);
                if (lastCId == 0)
                    continue;
                if (!canBeParent(lastCId, cId)) {
                    dim.clear();
                    Collections.reverse(sList);
                    reverse = true;
                    found = false;
                    break;
                }
            }
            if (found || reverse)
                break;
        }
        if (dim.size() > 0) {
            Collections.reverse(dim);
            return dim;
        }
        return null;
    }

    private boolean canBeParent(int lastCId, int cId) {
        if (this.isO2M(lastCId, cId) || this.isO2O(cId, lastCId))
            return true;  // after order is swaped
        return false;
    }

    private boolean areIntrinsicHintsInDimension(int dimId) {
        ArrayList<Integer> dim = new ArrayList<Integer>();
        dim.addAll(this.dimGenColumns.get(dimId));
        dim.addAll(this.attr.get(dimId));
        for (int colId1 : dim) {
            for (int colId2 : dim) {
                if (!this.tableFormatScanner.hint[0].isIntrinsicHints(colId1, colId2))
                    continue;
                if (colId1 != colId2)
                    return true;
            }
        }
        return false;

    }

    /// <summary>
    ///  Function process hard hints before AutoCube
    /// 1) Implement and resolve Measure
    /// 2) Implement and resolve Base levels, Alias and other attributes it will be assigned to generations
    /// </summary>
    public void generateHardHintedColumnsDesignation(boolean fromDesignations) throws Exception {
        setWidthMergeCount(this.tableFormatScanner.getWidthMergeCount());
        this.tableFormatScanner.hint[0].analyzeHeaderHints(this.tableFormatScanner.getHeaderText(), this.tableFormatScanner);
        this.tableFormatScanner.hint[0].validateHeaderHints(this);
        this.tableFormatScanner.hint[0].executeHeaderHints(this);
        if (this.tableFormatScanner.areAllHardHints())
            Arrays.fill(this.alias, 0);
        if (this.dateColumnId <= 0)

            for (int dateColumnId = 1; dateColumnId <= this.nf; dateColumnId++) {
                if (this.tableFormatScanner.hint[0].isHardTimeHint(dateColumnId) && !this.assigned[dateColumnId]) {
                    this.dateColumnId = dateColumnId;
                    break;
                }
            }
        if (this.dateColumnId > 0) {
            if (dateDimString == null || dateDimString.isEmpty())
                dateDimString = this.tableFormatScanner.hint[0].getName(dateColumnId);
            if (dateFormatString == null || dateFormatString.isEmpty()) {
                setDateFormatString(tableFormatScanner.getDateFormatString());
            }
            if (dateDimString != null && !dateDimString.isEmpty() && dateDimString != null && !dateDimString.equalsIgnoreCase("[time]")) {
                AnalysisLogger.log("Create Time Dim based on " + dateDimString);
                this.createDateDimension();
            } else {
            	if(dateDimString != null && dateDimString.equalsIgnoreCase("[time]")) {
            		dateFormatString="";
            	}else {
					// no time dimension name, drop the date column
            		dateColumnId = 0;
				}
            }
        }

        // Hard measure and Hard Formula
        for (int columnId = 1; columnId <= this.nf; columnId++) {
            if (this.tableFormatScanner.hint[0].isHardMeasureHint(columnId) || this.tableFormatScanner.hint[0].isHardFormulaHint(columnId)) {
                this.assigned[columnId] = true;
                this.measure[columnId] = true;
                this.attribute[columnId] = 0;
            }
        }
        if (isOAVDim()) {
            return;
        }
        int baseColumnId;

        for (int baseCId = 1; baseCId <= this.nf; baseCId++) {
            baseColumnId = this.tableFormatScanner.hint[baseCId].getBaseLevelColumnId();

            if (baseColumnId < 1 || this.base[baseColumnId] > 0)
                continue;

            if (!(this.tableFormatScanner.hint[0].isHardDimensionHint(baseColumnId) || (this.tableFormatScanner.hint[0].getObjectName(baseColumnId) != null && !this.tableFormatScanner.hint[0].getObjectName(baseColumnId).equals(""))))
                continue;
            if (this.tableFormatScanner.hint[0].getGenerationNumber(baseColumnId) != 0)
                continue;
            if (this.assigned[baseColumnId])
                continue;

            if (this.tableFormatScanner.hint[0].isHardAliasHint(baseColumnId))
                continue;
            if (this.tableFormatScanner.hint[0].isHardAttributeHint(baseColumnId))
                continue;

            dimcnt = dimcnt + 1;
            this.base[baseColumnId] = dimcnt;
            this.baseRef[baseColumnId] = baseColumnId;
            this.dimbase[dimcnt] = baseColumnId;
            ArrayList<Integer> hierColumns = new ArrayList<Integer>();
            ArrayList<Integer> attrColumns = new ArrayList<Integer>();
            int cId = baseColumnId;
            do {
                this.baseRef[cId] = baseColumnId;
                this.assigned[cId] = true;
                if (hierColumns.contains(cId)) {

                    AnalysisLogger.log("Recursive definition for column " + cId);
                    break;
                }
                hierColumns.add(cId);
                for (int colId = 1; colId <= this.nf; colId++) {
                    if (this.tableFormatScanner.hint[0].getReferenceObjectId(colId) == cId) {
                        if (this.tableFormatScanner.hint[0].isHardAliasHint(colId)) {
                            this.alias[colId] = cId;
                        } else if (this.tableFormatScanner.hint[0].isHardAttributeHint(colId)) {
                            attrColumns.add(colId);
                            this.attribute[colId] = cId;
                        } else if (this.tableFormatScanner.hint[0].isHardUDAHint(colId)) {
                            this.uda[colId] = this.tableFormatScanner.hint[0].getReferenceObjectId(colId);
                        } else {
                            // other columns are not assigned here
                            continue;
                        }
                        this.baseRef[colId] = baseColumnId;
                        this.assigned[colId] = true;
                    }
                }
            } while ((cId = this.tableFormatScanner.hint[0].getReferenceObjectId(cId)) > 0);
            this.dimGenColumns.set(dimcnt, hierColumns);
            // referred attribute
            cId = baseColumnId;
            int round = 0;
            do {
                for (int colId = 1; colId <= this.nf; colId++) {
                    if (this.tableFormatScanner.hint[0].getReferenceObjectId(colId) == cId && !this.assigned[colId]) {
                        if (this.tableFormatScanner.hint[0].isHardDimensionHint(colId)) {
                            if (attrColumns.contains(colId)) {
                                AnalysisLogger.log("Recursive definition for column " + colId);
                                break;
                            }
                            attrColumns.add(colId);
                            this.attribute[colId] = cId;
                            this.baseRef[colId] = baseColumnId;
                            this.assigned[colId] = true;
                        }
                    }
                }
            } while (round++ <= 10000 && (cId = this.tableFormatScanner.hint[0].getReferenceObjectId(cId)) > 0);
            this.attr.set(dimcnt, attrColumns);
        }


        this.addDefinitMeasures();
        if (this.tableFormatScanner.areAllHardHints() || fromDesignations) {
            this.autoCubeBuild = new AutoCubeBuild(this);
            this.autoCubeBuild.generateColumnNames();
            this.tableFormatScanner.hint[0].analyzeHeaderHintsRelations(this.tableFormatScanner.getHeaderText());
            this.forceHardHints(this.autoCubeBuild);
            this.addPostfixToGenerationsAndDimensionNames();
        }

    }

    private String getAliasTableName(int colId) {
        if (!this.tableFormatScanner.hint[colId].isHardAliasHint())
            return null;
        String objName = this.tableFormatScanner.hint[0].getObjectName(colId);
        String refObjName = this.tableFormatScanner.hint[0].getReferenceObjectName(colId);
        String aliasTableName = objName;
        if (refObjName.equals(""))
            aliasTableName = "Default";
        String fullName = refObjName;
        fullName += "." + objName;
        int firstColId = this.headerText.indexOf(fullName);
        int lastColId = this.headerText.lastIndexOf(fullName);
        if (firstColId > 0 && firstColId != lastColId)
            aliasTableName = "Default";
        return aliasTableName;
    }

    private String checkAliases() {
        String errors = "";
        for (int cId = 1; cId <= this.nf; cId++) {
            int aId = this.alias[cId];
            if (aId == 0)
                continue;
            String aliasTableName = this.getAliasTableName(cId);
            for (int i = cId + 1; i <= this.nf; i++) {
                if (this.alias[i] == aId && aliasTableName.equals(this.getAliasTableName(i))) {
                    errors += "Column " + aId + " has two refrences (" + cId + ", " + i + ") to the same alias table (" + aliasTableName + "), this may cause warnings while loading dimensions.\n";
                }
            }
        }
        return errors;
    }

    /// <summary>
    /// move hard hint column to upper level in dimension
    /// </summary>
    /// <param name="columnId">Child column id</param>
    /// <param name="gen">Generation number of hard parent</param>
    private void exchangeColumnWithGeneration(int columnId, int gen) {
        int dimId = this.getDimensionId(columnId);
        ArrayList<Integer> hier = this.dimGenColumns.get(dimId);
        int level = hier.size() - gen;
        if (level < 0 || level >= hier.size())
            return;
        int origColumn = hier.get(level);
        if (this.attribute[columnId] != 0) {
            this.attribute[origColumn] = this.attribute[columnId];
            if (this.attribute[origColumn] == origColumn)
                this.attribute[origColumn] = columnId;
            this.attribute[columnId] = 0;
            int ind = this.attr.get(dimId).indexOf(columnId);
            if (ind >= 0) this.attr.get(dimId).set(ind, origColumn);
        } else {
            int ind = hier.indexOf(columnId);
            hier.set(ind, origColumn);
        }
        hier.set(level, columnId);
    }

    /// <summary>
    /// Implement rest of hard hint rules, intrisic hints should already be processed
    /// </summary>
    private void forceHardHints(AutoCubeBuild autoCubeBuild) {
        for (int cId = 1; cId <= this.nf; cId++) {
            if (!this.tableFormatScanner.hint[0].isHardHint(cId))
                continue;

            int refObjId = this.tableFormatScanner.hint[0].getReferenceObjectId(cId);
            if (refObjId == 0) {// we have no designed reference
                String refObjName = this.tableFormatScanner.hint[0].getReferenceObjectName(cId);
                int dId = this.findSimilarDimNameIdByName(refObjName);
                if (dId > 0)
                    refObjId = this.dimbase[dId];
            }

            if (this.tableFormatScanner.hint[0].isHardAliasHint(cId) && this.alias[cId] != refObjId && refObjId > 0) {
                this.clearColumnAssignment(cId);
                this.alias[cId] = refObjId;
                this.assigned[cId] = true;
            } else if (this.tableFormatScanner.hint[0].isHardAttributeHint(cId) && refObjId != 0 && this.attribute[cId] != refObjId) {
                this.clearColumnAssignment(cId);
                this.attribute[cId] = refObjId;
                this.assigned[cId] = true;
            } else if (this.tableFormatScanner.hint[0].isHardTimeHint(cId)) {
                System.out.printf("Column %d Dates are not implementd yet\n", cId);
            } else if (this.tableFormatScanner.hint[0].isHardDimensionHint(cId) && this.getDimensionId(cId) != 0 && this.attribute[cId] != 0) {
                this.exchangeColumnWithGeneration(cId, this.tableFormatScanner.hint[0].getGenerationNumber(cId));
            } else if ((this.tableFormatScanner.hint[0].isHardMeasureHint(cId)
                    || this.tableFormatScanner.hint[0].isHardFormulaHint(cId)) && !this.measure[cId]) {
                this.clearColumnAssignment(cId);
                this.measure[cId] = true;
                this.assigned[cId] = true;
                this.attribute[cId] = 0;
            } else if (this.tableFormatScanner.hint[0].isHardUDAHint(cId) && this.uda[cId] != refObjId) {
                this.clearColumnAssignment(cId);
                this.uda[cId] = refObjId;
                this.assigned[cId] = true;
            } else if (this.tableFormatScanner.hint[0].isHardUnKnownHint(cId)) {
                continue;
            }
        }

    }

    private int findSimilarDimNameIdByName(String dimName1) {
        this.dimNames.indexOf(dimName1);
        for (int dId2 = 1; dId2 <= this.dimcnt; dId2++) {
            String dimName2 = this.dimNames.get(dId2);
            if (dimName1.equals(dimName2))
                continue;
            String commonName = AutoCubeBuild.greatestCommonPrefix(dimName1, dimName2);
            if (commonName.equals("") || commonName.length() < 3)
                continue;
            return dId2;
        }
        return 0;
    }

	public void fixDuplicateNames() {
		if (autoCubeDimList == null || autoCubeDimList.isEmpty())
			return;

		this.nameManager = new AutoCubeUniqNameManager();
		updateNameArrayList(this.dimNames, this.dimcnt, 0);
		updateNameArrayList(this.genNames, this.nf, -1);
		updateNameArrayList(this.attNames, this.dimcnt, -2);

		for (AutoCubeDim autoCubeDim : this.autoCubeDimList) {
			autoCubeDim.fixDuplicateNames(this.nameManager);
		}
		this.nameManager = null;
		
	}
	
	private void updateNameArrayList(ArrayList<String> names, int count, int tableId) {
		
		for (int id = 1; id <= count && id < names.size(); id++) {
			String name = names.get(id);
			if (name == null || name.isEmpty())
				continue;
			
			String newName = this.nameManager.add(name, tableId, id);
			if(!newName.equals(name))
				names.set(id,newName);
		}
	}

    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String dateFormatString) {
        this.dateFormatString = dateFormatString;
    }

    private int getWidthMergeCount(int colId) {
        return widthMergeCount[colId];
    }

    private void setWidthMergeCount(int[] widthMergeCount) {
        if (widthMergeCount == null)
            this.widthMergeCount = new int[this.nf + 1];
        else
            this.widthMergeCount = widthMergeCount;
    }

	private static double BSOMaxBlockCount = Math.pow(2, 52);
}
