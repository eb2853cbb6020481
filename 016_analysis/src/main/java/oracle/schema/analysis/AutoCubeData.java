package oracle.schema.analysis;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;


public class AutoCubeData {
    
    public static enum DimDesignationMode {
        
        
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        
        
        
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        
        DIM_DESIGNATION_MODE_OAV(5),
        
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        
        CONVERT_TO_CSV(4),
        
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);
        
        
        
        
        private DimDesignationMode(int val){
            
        }
        
    }
    
    public static enum NamingPriority {
        NONE(0),
        GENERATIONS(1),
        DIMENSIONS(2);
        NamingPriority(int val){
        }
    }
    
    
    private boolean enforeceIntrinsicHints = true;
    
    private static final String ENV_DIM_DESIGNATION_MODE = "DIM_DESIGNATION_MODE";
    
    private static final String ENV_DIM_DESIGNATION_VAL_ML = "multilevel";
    
    private static final String ENV_DIM_DESIGNATION_VAL_FLAT = "flat";
    private static final String ENV_DIM_DESIGNATION_VAL_ALL_FLAT = "allflat";
    private static final String ENV_DIM_DESIGNATION_VAL_ATTRIB = "attribute";
    private static final String ENV_DIM_DESIGNATION_OAV = "OAV";
    private static final String ENV_DIM_DESIGNATION_OAV_DIM = "OAV_DIM";
    private static final String ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM = "OAV_SNOWFLAKE_DIM";
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    public DimDesignationMode origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    private static final String EssbaseToAVExportPrefix = "AV_ESSBASE_";
    
    private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);
    
    public int nf;
    public long nr;
    public long nrh;
    public boolean[][] o2m;
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<>();
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<>();
    
    public int[] alternate;
    public int[] attribute;
    public int[] o2o;
    private int[] many;
    private int[] one;
    public int[] alias;
    public int[] uda;
    public int[] wasAlias;
    public boolean[] measure;
    public boolean[] measureSumDuplicate;
    public boolean[] extreme;
    private boolean[] o2oFlag;
    public boolean[] noChild;
    public boolean[] noParent;
    public boolean[] none;
    public boolean[] ignore;
    public boolean[] remove;
    public boolean[] assigned;
    public int dateColumnId = 0;
    public String dateDimString;
    private ArrayList<Integer> timeHierrarchy;
    // Hierarchy stuff
    public int dimcnt = 0;
    public int[] base;
    public int[] baseRef;
    public boolean[] used;
    public int [] dimbase;
    private boolean measureExists;
    public boolean extremeColumnExists = false;
    public ColumnType[] columnTypes = null;
    private int columnOffset = 0;
    private int[] o2mCnt;
    private int[] m2oCnt;
    private int[] o2oCnt;
    private boolean[] emptyCells;
    private int[] widthMergeCount;
    public ArrayList<String> headerText;
    public int[] uniqCount;
    
    
    public String excelFile;
    
    public String excelSheetName;
    
    
    public ArrayList<String> attNames = new ArrayList<>();
    private ArrayList<String> deletedDimNames = new ArrayList<>();
    public ArrayList<String> dimNames = new ArrayList<>();
    public ArrayList<String> colNames = new ArrayList<>();
    public ArrayList<String> genNames = new ArrayList<>();
    public HashMap<String, Integer> [] columnsValues;
    private int extremeCount;
    public TableFormatScanner tableFormatScanner;
    public AutoCubeBuild autoCubeBuild;
    private String dateFormatString;
    private boolean generatedByCompactDesignations = false;
    public void setGeneratedByCompactDesignations(boolean generatedByCompactDesignations) {
        this.generatedByCompactDesignations = generatedByCompactDesignations;
    }
    
    private MemberTree measureRoot;
    
    public MemberTree getMeasureRoot() {
        return measureRoot;
    }
    
    private ArrayList<String> dateDimensionLeaves;
    private MemberTree dateDimension;
    private Calendar maxDate;
    private Calendar minDate;
    private NamingPriority namingPriority;
    public String pKColumnName = null;
    private String tableName = null;
    public int PKColumnId = 0;
    public String fKColumnName;
    private int baseColumnOfOAVDim;
    public ArrayList<AutoCubeDim> autoCubeDimList;
    private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();
    private String query;

    public ArrayList<String> originalHeaderText;
    public boolean supportOAV;
    public int parentColumnId;
    private ArrayList<Integer> constraintColumnsId;
    
    private boolean isEssbaseExport = false;
    
    private long maxAlowedDimRows;
    public String essbaseTopDimensionMemberName;
    public long[] nulCount;
    
    private double accuracy;
    
    public double getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
    
    private boolean isColumnWithNulls(int colId){
        if (accuracy>0){
            if (nulCount[colId]>(nr*(1-accuracy))){
                return true;
            }
        }
        return false;
    }
    
    public boolean isColumnWithNulls(String colName ){
        int colId = columnNameToId(colName);
        if (colId == 0){
            AnalysisLogger.log("Did not match " + colName + " in " + headerText);
            return false;
        }
        if (accuracy>0){
            if (nulCount[colId]>(nr*(1-accuracy))){
                return true;
            }
        }
        return false;
    }
    
    private int columnNameToId(String colName) {
        int colId = 0;
        for (int cId=1;cId<headerText.size();cId++){
            
            if (colName.equalsIgnoreCase(headerText.get(cId))){
                colId = cId;
                break;
            }
        }
        return colId;
    }
    
    public AutoCubeDim findExternalDim(int colId){
        if (autoCubeDimList!=null && autoCubeDimList.size()>0){
            for(AutoCubeDim dim: autoCubeDimList)
            {
                if (dim.getFKColumnNumber()==colId) {
                    return dim;
                }

            }
        }
        return null;
    }

    public AutoCubeData (TableFormatScanner tableFormatScanner, ColumnType[] columnTypes, String excelFile, String excelSheetName) {
        this.tableFormatScanner = tableFormatScanner;
        nf      = tableFormatScanner.nf;             // number of fields
        nr      = tableFormatScanner.nr-1;             // number of rows
        nrh = tableFormatScanner.nrh;
        this.columnTypes = columnTypes;
        o2m = tableFormatScanner.getO2m();
        headerText = tableFormatScanner.getHeaderText();
        this.excelFile = excelFile;
        this.excelSheetName = excelSheetName;
        o2o = new int[nf+1]; many = new int[nf+1]; one = new int[nf+1]; alias = new int[nf+1];
                uda = new int[nf+1];extreme = new boolean[nf+1]; o2oFlag = new boolean[nf+1];
        ignore = new boolean[nf+1];remove = new boolean[nf+1];noChild = new boolean[nf+1];noParent = new boolean[nf+1];none = new boolean[nf+1];
        for (int i=0;i<= nf*2; i ++) {
            ArrayList<Integer> tmp1 = new ArrayList<>();
            dimGenColumns.add( tmp1);
            ArrayList<Integer> tmp2 = new ArrayList<>();
            attr.add( tmp2);
            attNames.add("");
            deletedDimNames.add("");
        }
        measure = new boolean[nf + 1]; measureSumDuplicate = new boolean[nf+1];base = new int[nf + 1];baseRef = new int[nf+1];used = new boolean[nf+1];dimbase = new int[nf*2 +1];attribute =new int[nf+1];alternate =new int[nf+1];
        assigned = new boolean[nf+1];
        setDimensionGenerationMode();
    }
    
    private void setDimensionGenerationMode(){
        String tmp = System.getProperty(ENV_DIM_DESIGNATION_MODE);
        if (tmp==null){
            tmp = System.getenv(ENV_DIM_DESIGNATION_MODE);
        }
        namingPriority = NamingPriority.DIMENSIONS;
        if (tmp != null){
            
            if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ML)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_FLAT)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ATTRIB)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_DIM)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ALL_FLAT)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT;
                namingPriority = NamingPriority.GENERATIONS;
            }
        }
    }
    
    
    private void swapArr(ArrayList<Integer> a, int ind1, int ind2){
        Integer t = a.get(ind1);
        Integer b = a.get(ind2);
        a.set(ind1, b);
        a.set(ind2, t);
    }
    
    private int childColumnCount(int colId){
        return childColumnCount(colId, false);
    }
    
    private int childColumnCount(int colId, boolean withExtreme){
        int j = colId;
        int cnt=0;
        for (int i=1;i <=nf; i++){
            
            if (isO2M(j, i) && (!ignore[i]||((withExtreme)&&extreme[i])) ) {
                cnt++;
            }
            
        }
        return cnt;
    }
    
    private int getHight(int baseId, int colId){
        boolean [] exclude = new boolean[nf+1];
        int [] tree = new int[nf + 1];
        
        for (int i=1; i<=nf; i++){
            exclude[i] = ignore[i] && !extreme[i];
        }
        
        exclude[baseId] = true;
        tree[0] = baseId;
        return getHight(baseId, colId, exclude, tree, 1);
        
    }
    private int getHight(int baseId, int colId, boolean [] exclude, int [] tree, int deep){
        
        int cnt = 0;
        boolean tmp = exclude[colId];
        exclude[colId] = true;
        tree[deep] = colId;
        //find only children
        for (int i=1; i<=nf; i++){
            
            
            
            if (!exclude[i]&& isO2M(colId, i)) {
                
                cnt = getHight(baseId, i, exclude, tree, deep + 1) +1;
                
            }
            
        }
        
        exclude[colId] = tmp;
        tree[deep] = 0;
        return cnt;
        
        
        
        
    }
    
    
    // this one return not first but top relative parent
    private int getTopParent(int baseId, int [] topParent, int [] baseCount){
        int i=baseId;
        int maxCC = -1;
        int maxCCColId = baseId;
        
        if ((topParent!=null) && (topParent[baseId] != 0)){
            return topParent[baseId];
        }
        
        boolean isBasePK = isOAVDim(i);
        boolean isMultiBaseNames = tableFormatScanner.hint[0].areMultiBaseNames() && isBasePK;
        for (int j=1;j <=nf; j++){
            if (
                (isO2M(j, i) || isO2O(i, j)) &&
                (!ignore[j] && !noChild[j] || tableFormatScanner.hint[0].getTypeVocabularyHint(j) == HintType.BASE) && 
                (!none[j] || isBasePK) &&
                tableFormatScanner.isDefinitO2M(j, i) &&
                (noParent[j] && topParent == null ||topParent!=null && baseCount!=null && baseCount[j]==-1 || isBasePK) &&
                (!assigned[j] && isIntrinsicNameMatch(j, baseId) || baseRef[j] == baseId) &&
                !tableFormatScanner.hint[0].isHardAttributeHint(j) &&
                (!tableFormatScanner.isLargeAmountOfEmptyCells(j) || tableFormatScanner.isColText(j) && !tableFormatScanner.areMostCellsEmpty(j))
                &&
                (!tableFormatScanner.hint[0].isIntrinsicHints() || tableFormatScanner.hint[0].isIntrinsicHints(i, j)) &&
                (isMultiBaseNames && tableFormatScanner.hint[0].getTypeVocabularyHint(j)==HintType.BASE || dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
                ) {
                //then choose top parent with biggest subtree
                int tmp = childColumnCount(j);
                if (maxCC<tmp) {
                    maxCC = tmp;
                    maxCCColId = j;
                }
            }
            
        }
        return maxCCColId;
    }

    private boolean isIntrinsicNameMatch(int topId, int baseId) {
        boolean result = tableFormatScanner.hint[0].getReferenceObjectName(baseId).equals(tableFormatScanner.hint[0].getReferenceObjectName(topId));
        return result;
    }
    private int getTopParent(int baseColumnId){
        return getTopParent(baseColumnId,null,null);
    }
    private int getTopParent(int baseColumnId, int [] topParent) {
        return getTopParent(baseColumnId, topParent, null);
    }
    private ArrayList<Integer> fixDimondHierarchy(ArrayList<Integer> hierColumns){
        ArrayList<Integer> removed = new ArrayList<>();
        
        for (int y = hierColumns.size() - 1 ; y>1; y--) {
            
            int c1 = hierColumns.get(y-1);
            int c2 = hierColumns.get(y);
            int c0 = hierColumns.get(0);
            int c3 = hierColumns.get(hierColumns.size() - 1);
            
            if (isM2M(c1, c2)) {
                if (y>1) {
                    c0 = hierColumns.get(y-2);
                }
                if (y < hierColumns.size() - 2) {
                    c3 = hierColumns.get(y+1);
                }
                
                
                if (isM2O(c1, c3) && !tableFormatScanner.hint[0].isVocabularyHeaderHintGeneration(c2)){
                    this.removeIndFromTmpHierArray(hierColumns, removed, y, c2);
                }else if (isM2O(c0, c2)  && !tableFormatScanner.hint[0].isVocabularyHeaderHintGeneration(c1)) {
                    this.removeIndFromTmpHierArray(hierColumns, removed, y-1, c1);
                } else if (tableFormatScanner.hint[0].isVocabularyHeaderHintAttribute(c1)){
                    this.removeIndFromTmpHierArray(hierColumns, removed, y-1, c1);
                } else if (tableFormatScanner.hint[0].isVocabularyHeaderHintAttribute(c2)){
                    this.removeIndFromTmpHierArray(hierColumns, removed, y, c2);
                } else{
                    LOG.info("Both columns "+c1+", "+ c2 + " have long seperated hierarchies paths in dimension");
                    LOG.info("(Column " +c2+ " was randomly removed from hierarchy)");
                    this.removeIndFromTmpHierArray(hierColumns, removed, y, c2);
                }
            }
        }
        return removed;
    }
    
    private ArrayList<String> toNameStrings(ArrayList<Integer> hierColumns){
        ArrayList<String> tmp = new ArrayList<>();
        for (int colId: hierColumns) {
            tmp.add("("+colId+")"+this.headerText.get(colId)+":"+this.uniqCount[colId]+"\n");
        }
        return tmp;
    }
    
    private void removeIndFromTmpHierArray(ArrayList<Integer> hierColumns,ArrayList<Integer> removed, int y, int c2) {
        hierColumns.remove(y);
        removed.add(c2);
        assigned[c2] =false;
    }
    private boolean isM2M(int c1, int c2) {
        if (o2m[c1][c2] && o2m[c2][c1]) {
            return true;
        }
        return false;
    }
    private boolean isO2M(int c1, int c2) {
        if (o2m[c1][c2] && !o2m[c2][c1]) {
            return true;
        }
        return false;
    }
    private boolean isM2O(int c1, int c2) {
        if (!o2m[c1][c2] && o2m[c2][c1]) {
            return true;
        }
        return false;
    }
    private boolean isO2O(int c1, int c2) {
        if (!o2m[c1][c2] && !o2m[c2][c1]) {
            return true;
        }
        return false;
    }
    private ArrayList<Integer> fixHierarchy(ArrayList<Integer> hierColumns) {
        ArrayList<Integer> removed = new ArrayList<>();
        int baseColumnId = 0;
        if (hierColumns.size()>0) {
            baseColumnId = hierColumns.get(0);
        }
        
        for (int columnId = 1; columnId <= nf; columnId ++) {
            
            if ( (isO2M(columnId, baseColumnId) ||
                  (isO2O(baseColumnId, columnId) && !none[columnId]  && !noChild[columnId]) ||
                  tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId) ) &&
                !ignore[columnId] && !assigned[columnId] && !remove[columnId] &&
                (!tableFormatScanner.hint[0].isIntrinsicHints() || tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId) )) {
                if (attribute[columnId] == 0){
                    attribute[columnId] = baseColumnId;
                }
                assigned[columnId] = true;
                baseRef[columnId] = baseColumnId;
                removed.add(columnId);
            }
        }
        
        return removed;

    }
    
    private void moveAliasesToMeasures(int columnId) {
        if (o2oFlag[columnId]) {
            for (int i = 1; i <= nf; i++) {
                if (alias[i] == columnId) {
                    measure[i] = true;
                    assigned[i] = true;
                    used[i] = true;
                    attribute[i] = 0;
                }
            }
        }
    }
    public void analyzeUpdateOneMany(boolean clear){
        int i,j;
        if (clear) {
            
            for (i=1;i<=nf;i++) {
                one[i] = 0; many[i] = 0; o2o[i] = 0;
            }
        }
        for(i=1;i<=nf;i++){
            if (extreme[i] || assigned[i]) continue;
            for(j=i+1;j<=nf;j++) {
                if (extreme[j] || assigned[j]) continue;
                if (isO2O(i, j)) {
                    o2o[j]=i;
                    o2oFlag[i]=true;o2oFlag[j]=true;
                }
                if (isO2M(i, j)&&!ignore[i] && !ignore[j]) {many[j]=i; one[i]=j;}
                if (isM2O(i, j)&&!ignore[i] && !ignore[j]) {many[i]=j; one[j]=i;}
            }
        }
    }
    
    // Flags columns without any relation, without children or without parents
    public void analyzeModifyOneMany() {
        
        for (int i=1;i<=nf;i++) {
            if (one[i]==0 && many[i]==0 && o2o[i]==0 && !extreme[i]) none[i]=true;
            if (one[i]==0 && many[i]!=0 && !extreme[i] && !ignore[i]) noChild[i]=true;
            if (one[i]!=0 && many[i]==0 && !extreme[i] && !ignore[i]) noParent[i]=true;
        }
    }

    private boolean isTypeNumericHinttedAsMeasure(int colId){
        if (tableFormatScanner.isColNumeric(colId)
                && tableFormatScanner.hint[0].getTypeVocabularyHint(colId) == HintType.MEASURE){
            return true;
        }
        return false;
    }

    private ArrayList<Integer> getBaseColumnList() {
        ArrayList<Integer> baseList = getBaseColumnList(true);
        if (baseList.size() <=0){
            baseList = getBaseColumnList(false);
        }
        return baseList;
    }
    private ArrayList<Integer> getBaseColumnList(boolean useHints) {

        ArrayList<Integer> baseList = new ArrayList<>();
        int baseColumnId;
        for (baseColumnId=1;baseColumnId <=nf;baseColumnId++){
            if (
                noChild[baseColumnId] && !used[baseColumnId] &&
                !none[baseColumnId] && !assigned[baseColumnId] && !ignore[baseColumnId] && 
                !tableFormatScanner.hint[0].isHeaderHintSkip(baseColumnId)
                && (!isTypeNumericHinttedAsMeasure(baseColumnId) || !useHints)
                ){
                baseList.add(baseColumnId);
            }
        }
        return baseList;
    }
    
    
}
