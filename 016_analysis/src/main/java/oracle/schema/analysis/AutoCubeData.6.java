package oracle.schema.analysis;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.schema.analysis.log.AnalysisLogger;

public class AutoCubeData {

    public int nf;								//number of analyzed columns
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();		//column ID that specify dimension,parent,grandparent
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>(); 		//column ID that specify dimension attributes
    public int attribute[]; 		//specify for each column that is attribute what dimension column specify which hierarchy it belongs, 0 - not assigned
    public int alias[]; 			//specify for each column that is alias what dimension column specify which hierarchy it belongs, 0 - not assigned
    public int uda[]; 			//specify for each column that is UDA what dimension column specify which hierarchy it belongs, 0 - not assigned
    public int wasAlias[];		//eliminated aliases of dimension
    public boolean measure[];		//dimension columns that need to become measures in TM
    public boolean extreme[];		//dimension columns that are m:1, columns that have unique values for each row
    public boolean ignore[];		//columns that are ignored for some reason. They could be measures can't be treaded as columns
    public boolean remove[];		//columns that needs to be removed from data
    public boolean assigned[];	//columns that are already assigned
    public int dateColumnId = 0;	//number of column for automatic Date Dimension generation
    public String dateDimString;	//type of time dimension that needs to be created time/calendar
    private ArrayList<Integer> timeHierrarchy;	//hierarchical structure of the date dimension
    public int dimcnt = 0;			//number of real dimensions
    public int baseRef[];
    public boolean used[];
    public ColumnType columnTypes[] = null;
    public ArrayList<String> headerText;
    public int[] uniqCount;

    public ArrayList<String> dimNames = new ArrayList<String>();
    public ArrayList<String> colNames = new ArrayList<String>();
    public ArrayList<String> genNames = new ArrayList<String>();
    public HashMap<String, Integer> columnsValues[];
    public TableFormatScanner tableFormatScanner;
    public AutoCubeBuild autoCubeBuild;

    private String dateFormatString;
    private MemberTree measureRoot;
    private ArrayList<String> dateDimensionLeaves;
    private MemberTree dateDimension;
    private Calendar maxDate;
    private Calendar minDate;

    private NamingPriority namingPriority;
    public int PKColumnId = 0;
    private int baseColumnOfOAVDim;
    public int parentColumnId;
    private boolean isEssbaseExport = false;

    private void convertExtremeBaseAliasToAttribute() {

        if(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM  ||
                dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {
            baseColumnOfOAVDim = PKColumnId;
        }
        
        for (int cId=1;cId<=nf;cId++) {					

            if (isHardExtremeMultiValue(cId) && 					
                    ignore[cId] && baseColumnOfOAVDim != PKColumnId) {  

                if ((dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM  ||
                        dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM)
                        && cId!=PKColumnId) {
                    wasAlias[cId] = PKColumnId;
                }
				
				assigned[cId] = true;
				used[cId] = true;
				attribute[cId] = baseColumnOfOAVDim;
            } else if (isHardExtremeSingleValue(cId) && 				//found single value alias column
                    ignore[cId]) {

                int last = dimGenColumns.get(1).size()-1;
                if (last>=0) {

                    int currentTopParrent = dimGenColumns.get(1).get(last);
                    if (isBetterForTop(cId, currentTopParrent)){	//remember best alias
                        if (uniqCount[cId]<uniqCount[currentTopParrent] && parentColumnId == 0) {
                            dimGenColumns.get(1).add(cId);
                        } else {
                            attribute[currentTopParrent] = cId;
                            dimGenColumns.get(1).set(last,cId);
                        }
                    } else {
                        attribute[cId] = currentTopParrent;
                    }

					assigned[cId] = true;
					baseRef[cId] = baseColumnOfOAVDim;
					used[cId] = true;
                }
            }
        }
    }

    private boolean isBetterForTop(int cId, int currentTopParrent) {
        if (uniqCount[cId]<uniqCount[currentTopParrent]) {
            return true;
        } else if (isConstarain(cId) && !isConstarain(currentTopParrent)) {
            return true;
        } else if (!isConstarain(cId) && isConstarain(currentTopParrent)) {
            return false;
        } else if (isEssbaseExport && headerText.get(cId).equals("TOP")) {
            return true;
        } else if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId) == HintType.BASE &&
                tableFormatScanner.hint[0].getTypeVocabularyHint(currentTopParrent) != HintType.BASE) {
            return true;
        } else if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId) == HintType.DIMENSION &&
                tableFormatScanner.hint[0].getTypeVocabularyHint(currentTopParrent) != HintType.DIMENSION) {
            return true;
        }
        return false;
    }

    public enum DimDesignationMode {
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        DIM_DESIGNATION_MODE_OAV(5),
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        CONVERT_TO_CSV(4),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

        DimDesignationMode(int val) {}
    };

    public enum NamingPriority {
        NONE(0),
        GENERATIONS(1),
        DIMENSIONS(2);

        NamingPriority(int val) {}
    };
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;

    public void convertAllToFlatDimensions() {
        for (int cId=1;cId<=nf;cId++) {					// do first pass and create flat dimensions
            if (!measure[cId] && !tableFormatScanner.hint[0].isHardHint(cId)) {
                addNewFlatDimension(cId, true);
            }
        }

        for (int cId=1;cId<=nf;cId++) {
            if (!measure[cId]  && !tableFormatScanner.hint[0].isHardHint(cId) &&
                    columnTypes[cId].equals(ColumnType.FLOAT)) {			// convert float columns to measure

                int dimId = getDimensionId(cId);
                if (dimId>0) {
                    convertDimColumnsToMeasures(dimId);
                }
            }
        }
    }

    private void convertFlatDimensionsWithCommonMeasurePrefix() {
        String common = null;
        for (int cId=1;cId<=nf;cId++) {	
            if (measure[cId] || tableFormatScanner.hint[0].isHardMeasureHint(cId)) {
                if (common == null) {
                    common = tableFormatScanner.hint[cId].getObjectName();
                } else {
                    common = AutoCubeBuild.greatestCommonPrefix(common, tableFormatScanner.hint[cId].getObjectName());
                }
            }
            if (common!=null && common.length()<=3) {
                return;
            } 
        }
        if (common!=null) {
            for (int cId=1;cId<=nf;cId++) {
                if (!measure[cId] && !tableFormatScanner.hint[0].isHardMeasureHint(cId)) {
                    int dimId = getDimensionId(cId);
                    if ((dimId<=0 ||
                            (dimGenColumns.get(dimId).size()==1 && attr.get(dimId).size()==0)) &&
                            common.equals(AutoCubeBuild.greatestCommonPrefix(common, tableFormatScanner.hint[cId].getObjectName()))
                            && (tableFormatScanner.isColInteger(cId) || tableFormatScanner.isColFloat(cId))) {
                        clearColumnAssignment(cId);
                        if (!remove[cId]) {
                            measure[cId] = true;
                            moveAliasesToMeasures(cId);
                            assigned[cId] = true;
                            used[cId] = true;
                            attribute[cId] = 0;
                        }
                    }
                }
            }
        }
    }

    private void addEmptyColumnsToMeasureByName() {
        String measureName = dimNames.get(0);
        for (int cId=1;cId<=nf;cId++) {
            if (		ignore[cId] && assigned[cId] && tableFormatScanner.isColEmpty(cId) &&
                    tableFormatScanner.hint[0].getTypeHint(cId) == HintType.NONE &&
                    tableFormatScanner.hint[0].getReferenceObjectName(cId).equals(measureName)) {
                ignore[cId] = false;
                measure[cId] = true;
            }
        }
    }

    private void mergeHintedDimensionsByName() {
        for (int dId=1;dId<=dimcnt;dId++) {
            String dimName1 = dimNames.get(dId);
            for (int dId2=dId+1;dId2<=dimcnt;dId2++) {
                String dimName2 = dimNames.get(dId2);
                String commonName = AutoCubeBuild.greatestCommonPrefix(dimName1, dimName2);
                if (!commonName.equals("") && commonName.length()>=3 && 
                        commonName.equals(dimName1) && commonName.length() + 3 > dimName2.length()	&&
                        commonName.equals(dimName2) && commonName.length() + 3 > dimName1.length() ) {
                    mergeDimensionIntoDimension(dId, dId2);
                }
            }
        }
    }

    private void mergeHintedColumnsByName(ArrayList<Integer> list) {
        for (int dId=1;dId<=dimcnt;dId++) {
            if (dimGenColumns.get(dId).size()>0 && list.contains(dimGenColumns.get(dId).get(0))) {
                int cId = dimGenColumns.get(dId).get(0);
                String colName1 = headerText.get(cId);
                for (int dId2=dId+1;dId2<=dimcnt;dId2++) {
                    if (dimGenColumns.get(dId2).size()>0 && list.contains(dimGenColumns.get(dId2).get(0))) {
                        int cId2 = dimGenColumns.get(dId2).get(0);
                        String colName2 = headerText.get(cId2);
                        String commonName = AutoCubeBuild.greatestCommonPrefix(colName1, colName2);
                        if (!commonName.equals("") && commonName.length()>=3 && 
                                areColumnsRelated(cId, cId2)	) {
                            mergeDimensionIntoDimension(dId2, dId);
                        }
                    }
                }
            }
        }
    }

    public boolean isTimeExpandColumn(String name) {
        int colId = colNames.indexOf(name);
        if (colId>0) {
            return isTimeExpandColumn(colId);
        }
        return false;
    }


    public boolean isTimeExpandColumn(int colId) {
        if (isTimeColumn(colId)) {
            int dimId = getDimensionId(colId);
            if (dimId>0 ) {
                ArrayList<Integer> dim = dimGenColumns.get(dimId);
                ArrayList<Integer> at = attr.get(dimId);
                if (dim.size()==1 && (at==null || at.size() ==0)) {
                    return true;
                }
            }				
        }
        return false;
    }
    private boolean isTimeColumn(int colId) {
        if (columnTypes!=null && colId>0 && colId<columnTypes.length) {
            if (columnTypes[colId] == ColumnType.DATE) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private boolean areColumnsRelated(int cId1, int cId2) {
        if (isM2M(cId2, cId1)) {
            if (!extreme[cId1] && !extreme[cId2]) {	
                return false;
            } 
        }
        return true;
    }

    public void convertFlatMeasureToHierarchyMeasure() throws Exception {
        if (!tableFormatScanner.hint[0].isColNames()) {
            autoCubeBuild.generateColumnNames();	
        }

        tableFormatScanner.hint[0].analyzeHeaderHintsFormulas(this);	

        String measureDimName = dimNames.get(0);
        measureRoot = new MemberTree(measureDimName);
        for (int cId=1;cId<=nf;cId++) {	
            if (measure[cId]) {
                String objName = tableFormatScanner.hint[0].getObjectName(cId);
                if (!tableFormatScanner.hint[0].isUniqueObjectName(cId)) {
                    objName = tableFormatScanner.hint[0].getUniqueObjectName(cId);
                }

                String refObjName = tableFormatScanner.hint[0].getReferenceObjectName(cId);
                int rId = tableFormatScanner.hint[0].getReferenceObjectId(cId);
                if (rId>0 && !tableFormatScanner.hint[0].isUniqueObjectName(rId)) {
                    refObjName = tableFormatScanner.hint[0].getUniqueObjectName(rId);
                }

                if (refObjName.isEmpty() ||
                        !tableFormatScanner.hint[0].isHardMeasureHint(cId)  && 
                        !tableFormatScanner.hint[0].isHardFormulaHint(cId)) { 
                    refObjName = measureDimName;
                }			
                measureRoot.add(objName, refObjName);

                if (dimGenColumns!=null && dimGenColumns.get(0)!=null &&
                        !dimGenColumns.get(0).contains(cId)) {
                    dimGenColumns.get(0).add(cId);
                }
            }
        }
    }

    public boolean isTimeDimension(int dimId) {
        if (dimId>0) {
            for (int cId:dimGenColumns.get(dimId)) {
                if (tableFormatScanner.hint[0].isHardTimeHint(cId)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void createDateDimension() throws Exception {
        if (dateDimString == null || dateDimString.isEmpty() ||
                dateColumnId <= 0 ||
                (columnsValues == null && dateDimensionLeaves == null)) {
            return;
        }
        ArrayList<String> names;
        if (dateDimensionLeaves!=null) {
            names = dateDimensionLeaves;
        } else {
            names = new ArrayList<String>(columnsValues[dateColumnId].keySet()); 
        }

        if ((dateFormatString==null || dateFormatString.isEmpty()) 
                && tableFormatScanner != null && tableFormatScanner.saxExcelAnalysis != null) {
            dateFormatString = tableFormatScanner.saxExcelAnalysis.getDateFormatString();
        }

        if (dateFormatString==null || dateFormatString.isEmpty()) {
            Set<String> nameSet = new HashSet<String>(names);
            dateFormatString = SaxExcelAnalysis.searchForValidDateFormatString(nameSet);
        }

        ArrayList<String[]> namesArrays;
        boolean expandAndFillDate = true;
        if (expandAndFillDate && dateFormatString!=null && !dateFormatString.isEmpty()) {
            namesArrays = expamdAndFillDateList(names);
        } else {
            Collections.sort(names);
            namesArrays = new ArrayList<String[]>();
            for (String name:names) {
                String aName[] = new String[1];
                aName[0] = name;
                namesArrays.add(aName);
            }
        }

        String timeDimensionName = getDimensionName(getDimensionId(dateColumnId));
        if (timeDimensionName.isEmpty()) {
            timeDimensionName = tableFormatScanner.hint[0].getObjectName(dateColumnId);
        }
        dateDimension = new MemberTree(timeDimensionName);

        for (String aName[]:namesArrays) {
            String parent = timeDimensionName;
            for (int i=0;i<aName.length;i++) {
                dateDimension.add(aName[i], parent);
                parent = aName[i];
            }
        }

        timeHierrarchy = TimeExpandOperations.dateHierarchyTree(tableFormatScanner.hint[dateColumnId].getName(),dateColumnId);
    }

    private ArrayList<String[]> expamdAndFillDateList(ArrayList<String> originalNames) {
        ArrayList<String[]> names = new ArrayList<String[]>();

        String hint = tableFormatScanner.hint[dateColumnId].getName().toLowerCase();

        if (hint!=null && hint.equalsIgnoreCase("[time]")) {
            if (dateDimensionLeaves == null || dateDimensionLeaves.isEmpty()) {
                if (originalNames!=null && ! originalNames.isEmpty()) {
                    dateDimensionLeaves = originalNames;
                }
            }
        }

        if (minDate == null || maxDate == null) {
            if (tableFormatScanner.saxExcelAnalysis != null) {
                minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
                maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
                if (minDate == null || maxDate == null) {
                    tableFormatScanner.saxExcelAnalysis.findDateRangeIfNeeded(dateColumnId, dateFormatString);
                }
            }
        }

        if (minDate == null && tableFormatScanner.saxExcelAnalysis != null) {
            minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
        }
        if (maxDate == null && tableFormatScanner.saxExcelAnalysis != null) {
            maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
        }

        Calendar d = Calendar.getInstance();
        d.setTime(minDate.getTime());
        DateFormat df = new SimpleDateFormat(dateFormatString);
        int stepType = TimeExpandOperations.getMinimalDateStepType(hint);
        int stepAmount = TimeExpandOperations.getMinimalDateStepAmount(hint);
        stepType = Calendar.DATE;	stepAmount = 1;

        if (dateDimensionLeaves!=null && !dateDimensionLeaves.isEmpty() && hint!=null && hint.equalsIgnoreCase("[time]")) {
            for (String baseDate:dateDimensionLeaves) {
                try {
                    d.setTime(df.parse(baseDate));
                } catch (ParseException e) {
                    continue;
                }
                String hier[] = TimeExpandOperations.dateHierarchyTree(d, hint, baseDate);
                names.add(hier);
            }
            return names;
        }

        do {	
            String baseDate = df.format(d.getTime());
            String hier[] = TimeExpandOperations.dateHierarchyTree(d, hint, baseDate);
            names.add(hier);
            d.add(stepType,stepAmount);
        } while(!d.after(maxDate));		
        return names;
    }

    private void cleanUp() {
        boolean used[] = new boolean[nf+1];
        for (ArrayList<Integer> dim:dimGenColumns) {
            for (Integer cId:dim) {
                attribute[cId] = 0;
                alias[cId] = 0;
                uda[cId] = 0;
                if (used[cId]) {
                    AnalysisLogger.log("double assignment " + cId);
                }
                used[cId] = true;
            }
        }
    }

    private void addPostfixToGenerationsAndDimensionNames() {
        ArrayList<String> upperGenNames = new ArrayList<String>();
        if (namingPriority==NamingPriority.GENERATIONS) {
            addPostfixToGenerationsNames(upperGenNames);
            addPostfixToDimensionNames(upperGenNames);
        } else {
            addPostfixToDimensionNames(upperGenNames);
            addPostfixToGenerationsNames(upperGenNames);
        }
    }

    private void addPostfixToGenerationsNames(ArrayList<String> upperGenNames) {
        HashMap<String,Integer> HashGenNames = new HashMap<String,Integer>();
        genNames.clear();
        for (int cId=0;cId<=nf;cId++) {
            genNames.add("");
        }
        for (int cId=1;cId<=nf;cId++) {
            if (attribute[cId] == 0 &&
                    alias[cId]	== 0 &&
                    uda[cId] == 0) {
                String genName = tableFormatScanner.hint[cId].getObjectName();
                genName = AutoCubeBuild.removeRegularOtlRestrictedChars(genName).trim();
                String origGenName = genName;
                int level = 0;
                while ( HashGenNames.containsKey(genName) || upperGenNames.contains(genName.toUpperCase()) ) {
                    if (level==0) {
                        genName = origGenName + "_Gen";
                    } else {
                        genName = origGenName + "_Gen" + level;
                    }
                    level++;
                }
                HashGenNames.put(genName, Integer.valueOf(0));
                genNames.set(cId, genName);
            }

        }
        for (String genName:genNames) {
            upperGenNames.add(genName.toUpperCase());
        }
    }

    private void addPostfixToDimensionNames(ArrayList<String> upperGenNames) {
        for (int dId=1;dId<=dimcnt;dId++) {
            String dimName = dimNames.get(dId);
            if (dimName!=null && !dimName.equals("") && upperGenNames.contains(dimName.toUpperCase())) {	
                if ( dimName.length() > 25 ) {
                    dimName = dimName.substring(0,25);
                }
                dimName = dimName + "_Dim";
                int changedDim = dId;
                int dupDId = dimNames.indexOf(dimName);
                if (dupDId > 0) {
                    changedDim = solveDisputeOverDimName(dId, dupDId, dimName);
                }
                if (changedDim == dupDId && isFlatDim(dupDId)) {
                    dimName = colNames.get(dimGenColumns.get(dupDId).get(0));
                    dimName = AutoCubeBuild.removeRegularOtlRestrictedChars(dimName);
                    if ( dimName.length() > 25 ) {
                        dimName = dimName.substring(0,25);
                    }
                    dimName = dimName + "_Dim";
                }
                int cnt = 0;
                String newDimName = dimName;
                while (dimNames.contains(newDimName) || upperGenNames.contains(newDimName.toUpperCase())) {
                    newDimName = dimName + cnt++;
                }
                dimNames.set(changedDim, newDimName);
            }
        }

        for (String dimName:dimNames) {
            upperGenNames.add(dimName.toUpperCase());
        }
    }

    private int solveDisputeOverDimName(int dId, int dupDId, String dimName) {
        boolean matchDId = false;
        boolean matchDupDId = false;
        if (dimGenColumns != null) {
            if (isFlatDim(dupDId)) {
                matchDupDId = dimName.startsWith(colNames.get(dimGenColumns.get(dupDId).get(0)));
            }
            if (isFlatDim(dId)) {
                matchDId = dimName.startsWith(colNames.get(dimGenColumns.get(dId).get(0)));
            }
            if (!matchDupDId && matchDId) {
                dimNames.set(dId, dimName);
                return dupDId;
            }
        }
        return dId;
    }

    private boolean canBeConvertedToMeasure(int colId) {
        String refName = tableFormatScanner.hint[0].getReferenceObjectName( colId );
        if (refName!=null && ! refName.equals(dimNames.get(0)) && headerText.get(colId).contains(".")) {
            return false;
        }
        return true;
    }

    private void convertAllAttributesToFlatDimensions() {
        for (int cId = 1;cId<=nf;cId++) {					// turn attributes into measures or flat dimensions
            if (attribute[cId]!=0 && !measure[cId] && !tableFormatScanner.hint[0].isHardAttributeHint(cId)) {
                if (	(tableFormatScanner.hint[0].getTypeVocabularyHint(cId) == HintType.MEASURE) &&
                        canBeConvertedToMeasure( cId ) && 
                        (tableFormatScanner.getColType(cId) == ColumnType.FLOAT ||
                        tableFormatScanner.getColType(cId) == ColumnType.INTEGER) ) {
                    addMeasure(cId);
                } else {
                    addNewFlatDimension(cId, true);	
                }
            }
        }
    }

}
