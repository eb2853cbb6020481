/*
 * Holds the design state of a cube built from one scanned table, and runs the passes that sort its
 * columns into dimensions, generation levels, attributes, aliases and measures. Columns are
 * numbered 1..nf. Parallel per-column arrays (base, baseRef, attribute, measure, assigned, used
 * and others) and the per-dimension lists dimGenColumns and attr are shared state that every pass
 * reads and rewrites. The scanner's o2m matrix drives the relation tests.
 * generateCubeData(Analyze, …) takes counts from Analyze and applies hard hints first. It then
 * calls generateCubeData(ArrayList), which builds, merges and cleans dimensions before
 * AutoCubeBuild regenerates names.
 */
package oracle.schema.analysis;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;


/**
 * The unchecked warnings come from the generic array field columnsValues and from the cast of
 * dimNames.clone() in generateQuery.
 */
@SuppressWarnings("unchecked")
public class AutoCubeData {
    
    /**
     * Chosen by setDimensionGenerationMode. generateCubeData compares it to decide which passes
     * run and whether attributes are kept, flattened or merged. The constructor keeps no field, so
     * the int given to each constant plays no part and only the constant itself is compared.
     */
    public static enum DimDesignationMode {
        
        
        /**
         * Selected by "multilevel". generateBasicDimensions collects no attributes in this mode.
         * convertAliasToAttributeAndDims inserts each alias into the generation list just before
         * the column it aliases, instead of adding it as an attribute.
         */
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        
        
        
        /**
         * The default, selected by "flat". Near the end of generateCubeData,
         * convertAllAttributesToFlatDimensions turns each attribute that is not hard hinted into a
         * measure or into a flat dimension of its own.
         */
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        
        /**
         * Selected by "allflat". It also switches namingPriority to GENERATIONS.
         * convertAllToFlatDimensions then gives each non-measure, non-hard-hinted column its own
         * dimension.
         */
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        
        /**
         * Selected by "OAV". It flattens through convertAllToFlatDimensions, and in
         * mergeDimensionIntoDimension it drops alias partners of the target base instead of moving
         * them. generateCubeData gates the large-column and empty-column removals on
         * origDimDesignationMode, not on this field.
         */
        DIM_DESIGNATION_MODE_OAV(5),
        
        /**
         * Together with the snowflake variant, the only modes for which isOAVDim() is true. The PK
         * column becomes the base of dimension 1, flat dimensions are not created, and unless the
         * table is the export case every dimension is merged into dimension 1.
         */
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        
        CONVERT_TO_CSV(4),
        
        /**
         * Selected by "attribute". In generateBasicDimensions, numeric columns with a measure
         * vocabulary hint are not taken as attributes. Aliases converted by
         * convertAliasToAttributeAndDims hang from the column they alias rather than from its
         * base.
         */
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);
        
        
        
        
        private DimDesignationMode(int val){
            
        }
        
    }
    
    /**
     * Read only by addPostfixToGenerationsAndDimensionNames. The names handled first keep their
     * spelling, and the second set gets "_Gen" or "_Dim" suffixes wherever it clashes with the
     * first. NONE falls into the same branch as DIMENSIONS.
     */
    public static enum NamingPriority {
        NONE(0),
        GENERATIONS(1),
        DIMENSIONS(2);
        NamingPriority(int val){
        }
    }


	/**
	 * Helping tool. Users can facilitate the AutoCube processing by providing
	 * intrinsic hints
	 */

	private boolean enforeceIntrinsicHints = true;
    
    /**
     * Looked up first as a system property and then, only if that is absent, as an environment
     * variable. Its value is matched case-insensitively against the constants below, and an
     * unmatched value keeps the default mode.
     */
    private static final String ENV_DIM_DESIGNATION_MODE = "DIM_DESIGNATION_MODE";
    
    private static final String ENV_DIM_DESIGNATION_VAL_ML = "multilevel";
    
    private static final String ENV_DIM_DESIGNATION_VAL_FLAT = "flat";
    private static final String ENV_DIM_DESIGNATION_VAL_ALL_FLAT = "allflat";
    private static final String ENV_DIM_DESIGNATION_VAL_ATTRIB = "attribute";
    private static final String ENV_DIM_DESIGNATION_OAV = "OAV";
    private static final String ENV_DIM_DESIGNATION_OAV_DIM = "OAV_DIM";
    private static final String ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM = "OAV_SNOWFLAKE_DIM";
    /**
     * Only dimDesignationMode is set from the property. This class never assigns
     * origDimDesignationMode; it only reads it to gate ignoreLargeCDcolumns and
     * removeEmptyColumns.
     */
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    public DimDesignationMode origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    /**
     * In the two isOAVDim modes, a table name that starts with this prefix sets isEssbaseExport.
     * generateCubeData then rebuilds the hierarchy from the column names instead of merging every
     * dimension into dimension 1.
     */
    private static final String EssbaseToAVExportPrefix = "AV_ESSBASE_";
    
    private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);

	// Result tuples
	public int nf; // Number of fields in the table
	/**
	 * The constructor sets nr to the scanner's nr minus one. The null checks, the extreme-value
	 * tests and removeEmptyColumns all compare counts against this value. nrh is copied unchanged.
	 */
	public long nr; // Number of rows in the table
    public long nrh;
	/**
	 * one to many relationship matrix
	 */
	public boolean o2m[][];


	/**
	 * table of dimension base columns idx= dimension id, value column id being
	 * dimension flat dim array of dim's levels, columns associated with
	 * respective level columns,
	 */
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
    // attributes that hang of the columns with the same number
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
    
    /**
     * fillAttributeAndbaseRefArray replaces this with a fresh zeroed array, and no other code here
     * writes to it.
     */
    public int[] alternate;
    /**
     * Holds a column id, not a dimension id. getDimensionId follows attribute before baseRef, so a
     * nonzero entry decides which dimension the column belongs to.
     */
    public int attribute[]; 		//specify for each column that is attribute what dimension column specify which hierarchy it belongs, 0 - not assigned
    /**
     * analyzeUpdateOneMany stores in o2o[j] the lower-numbered partner i of a one-to-one pair.
     * aliasChainHasText starts from it when looking for a text column along the pair.
     */
    public int[] o2o;

	/**
	 * many to one relation column m[1] contains index of one side of
	 * relationship for m[0] column
	 */

	private int[] many;

	/**
	 * one to many relation column m[1] contains index of many columns of c[0]
	 * column
	 */
	private int[] one;
    /**
     * Filled from hard alias hints in generateHardHintedColumnsDesignation and by forceHardHints.
     * convertAliasToAttributeAndDims copies it to wasAlias first, and cleanLeftOvers later clears
     * every entry that has no hard alias hint.
     */
    public int alias[]; 			//specify for each column that is alias what dimension column specify which hierarchy it belongs, 0 - not assigned
    /**
     * Filled from hard UDA hints in the same way as alias. cleanUp zeroes it for every generation
     * column.
     */
    public int uda[]; 			//specify for each column that is UDA what dimension column specify which hierarchy it belongs, 0 - not assigned

	/**
	 * contains identifier b which was used to indetify this column is alias of
	 * another column
	 */
	public int[] wasAlias;
    /**
     * Measure columns are also listed in dimGenColumns.get(0) by
     * convertFlatMeasureToHierarchyMeasure. Columns dropped from a dimension by
     * convertDimColumnsToMeasures are appended there only when that list already has entries.
     */
    public boolean measure[];		//dimension columns that need to become measures in TM
	/**
	 * This column contains duplicted measures - therefore pick up first measure
	 * 
	 */
	public boolean[] measureSumDuplicate;
    // column has extreme number of values, either 1 or more then half, eliminate duplicates
    public boolean[] extreme;

	/**
	 * column.colId,1 indicates that column has o2o link with following column,
	 * and 2 indicates o2o with precending column
	 * 
	 */
	private boolean[] o2oFlag;

	/**
	 * column z is marked as one without dependency of any child
	 * 
	 */
	public boolean[] noChild;

	/**
	 * column z is marked with no parent for cannot parent columns (many as
	 * child we are able to identify)
	 *
	 */
	public boolean[] noParent;
	/**
	 * Not to be accounted in dimensions (currently attributes)
	 */
	public boolean[] none;
    /**
     * Most passes skip ignored columns. childColumnCount(…, true) still counts those that are also
     * extreme.
     */
    public boolean ignore[];		//columns that are ignored for some reason. They could be measures can't be treaded as columns
	/**
	 * Column that are in fact duplicate (uses sum/hint) are not used for
	 * dimension purpose. They will be moved as measure later.
	 */
	public boolean[] remove;
	/**
	 * Column has been assigned as dimension generation
	 */
	public boolean[] assigned;
    /**
     * 0 means no date column. generateHardHintedColumnsDesignation picks the first unassigned
     * column with a hard time hint, and resets this to 0 when no time dimension name is found.
     */
    public int dateColumnId = 0;	//number of column for automatic Date Dimension generation
    public String dateDimString;	//type of time dimension that needs to be created time/calendar
    private ArrayList<Integer> timeHierrarchy;	//hierarchical structure of the date dimension

	/**
	 * number of dimensions on the cube
	 */
	public int dimcnt = 0;

	/**
	 * array of column id considered as base columns (level below measures level)
	 * 
	 * */
	public int[] base;
    // points to the base of the attr or base of first of dim, so attr->ref = first col of attr->attr
    // and column-> attref = column->column
    public int[] baseRef;

	/**
	 * whether base column was used within model (ensure duplicates)
	 */
	public boolean[] used;

	/**
	 * dimension to base column (column id of dimension base)
	 */
	public int dimbase[];

	/**
	 * measure exists
	 */
	private boolean measureExists;


	/**
	 * extreme columns
	 */
	public boolean extremeColumnExists = false;
    /**
     * Indexed by column id like the other arrays. AutoCubeBuild.PF and isTimeColumn check the
     * length before reading it.
     */
    public ColumnType[] columnTypes = null;
    private int columnOffset = 0;
	/**
	 * These three arrays and extremeCount are the arrays computed by
	 * Analyze.prepareAnalyzeTabularData. generateCubeData copies them through the private setters,
	 * so isHardExtremeMultiValue and isSoftExtremeMultiValue need that call to have run first.
	 */
	private int[] o2mCnt; // Number of o2m columns that relate to this column
	private int[] m2oCnt; // Number of m2o columns that relate to this column
	private int[] o2oCnt; // Number of o2o columns that relate to this column
	private boolean[] emptyCells; // Indicates column have empty cells
    private int[] widthMergeCount;  //array of counts of merge widths in columns
    public ArrayList<String> headerText;    // array list to access column text
	/**
	 * setColumnsCounts fills this with the size of each column's value map, that is, the number of
	 * distinct values. Most of the ordering rules compare these counts.
	 */
	public int[] uniqCount;// number of different values in the column
    
    
    public String excelFile;
    
    public String excelSheetName;
    /**
     * Sized 2·nf+1 by the constructor. moveColumnToDimension writes an attribute's column name at
     * the attribute's column id.
     */
    public ArrayList<String> attNames = new ArrayList<String>();  // array of maped names, they can be not unique or can be blank 
    // names of dimensions that were emptied
    private ArrayList<String> deletedDimNames = new ArrayList<String>();
    /**
     * Entry 0 is the measures dimension; AutoCubeBuild.generateColumnNames names it "Measures"
     * when it is empty. Entries 1..dimcnt follow the dimension ids used in dimGenColumns and attr.
     */
    public ArrayList<String> dimNames = new ArrayList<String>();  // array of dimension names, can be not unique or blank 
	public ArrayList<String> colNames = new ArrayList<String>();// table of the column names
    public ArrayList<String> genNames = new ArrayList<String>();  // array of generation names for columns
	/**
	 * One map per column, keyed by cell value, with a count per value. Its size gives uniqCount.
	 * cleanMemoryFromDimStructure sets it to null.
	 */
	public HashMap<String, Integer>[] columnsValues; // table of hash counters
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

	private AutoCubeData.NamingPriority namingPriority;

	/**
	 * primary key column name
	 */
	public String pKColumnName = null;

	/** table name */
	private String tableName = null;
	// define PK column
	public int PKColumnId = 0;

	/**
	 * foreign key column name
	 */
	public String fKColumnName;

	/**
	 * Base column of dimension originated from orphaned alias values
	 */
	private int baseColumnOfOAVDim;

    /**
     * findExternalDim matches each entry's FK column number against a column id. fixDuplicateNames
     * lets each entry rename its own members.
     */
    public ArrayList<AutoCubeDim> autoCubeDimList; //array of dimensions (OSM structure)

	/**
	 * name manager to track unique names
	 */
	private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();
    private String query;

	/**
	 * keeps original column names coming from user datasets
	 */
	public ArrayList<String> originalHeaderText;
    public boolean supportOAV;
    public int parentColumnId;
    /**
     * Set through setConstraint and kept by reference, so sortConstrains reorders the caller's
     * list in place.
     */
    private ArrayList<Integer> constraintColumnsId;
    
    private boolean isEssbaseExport = false;
    
    /**
     * 0 or less turns ignoreLargeCDcolumns off.
     */
    private long maxAlowedDimRows;
    public String essbaseTopDimensionMemberName;
    /**
     * Copied from the scanner's analysis in generateCubeData. isColumnWithNulls and
     * removeEmptyColumns compare it with nr.
     */
    public long[] nulCount;
    
    /**
     * Used twice. isColumnWithNulls tolerates up to nr·(1−accuracy) nulls.
     * verifyAndMoveToAttributeSmallDiffLevels treats a level as too close to the level below it
     * when the ratio of their distinct counts is above accuracy.
     */
    private double accuracy;

	/**
	 * 2^52, the limit that cubeExceedsBSOLimits compares cubeSize against. cubeSize also logs its
	 * result as a percentage of this value.
	 */
	private static double BSOMaxBlockCount = Math.pow(2.0, 52.0);
    
    public double getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }
    
    /**
     * Returns false when accuracy is 0 or less. For example, with accuracy 0.9 and nr 1000 a
     * column needs more than 100 nulls to count.
     */
    private boolean isColumnWithNulls(int colId){
        if (accuracy>0){
            if (nulCount[colId]>(nr*(1-accuracy))){
                return true;
            }
        }
        return false;
    }
    
    /**
     * The name is matched case-insensitively against headerText through columnNameToId. An unknown
     * name is logged and gives false.
     */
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
    
    /**
     * Starts at 1 because slot 0 of headerText is not a column. The first match wins, and 0 means
     * not found.
     */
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
    
    /**
     * Returns the first dimension whose FK column number equals colId, or null when the list is
     * null, empty or has no match.
     */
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

    /**
     * Every per-column array gets nf+1 slots so that column ids index it directly. dimbase and the
     * dimension lists get 2·nf+1, because dimensions are created one per column in several passes.
     */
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
        // The bound is inclusive. With nf = 5 this creates 11 lists, so dimension ids 0..10 can be
        // used without growing the lists.
        for (int i=0;i<= nf*2; i ++) {
            dimGenColumns.add(new ArrayList<>());
            attr.add(new ArrayList<>());
            attNames.add("");
            deletedDimNames.add("");
        }
        measure = new boolean[nf + 1]; measureSumDuplicate = new boolean[nf+1];base = new int[nf + 1];baseRef = new int[nf+1];used = new boolean[nf+1];dimbase = new int[nf*2 +1];attribute =new int[nf+1];alternate =new int[nf+1];
        assigned = new boolean[nf+1];
        // Runs last, so the chosen mode is in place before any analysis call reads it.
        setDimensionGenerationMode();
    }
    
    /**
     * namingPriority is reset to DIMENSIONS on every call. Only "allflat" changes it to
     * GENERATIONS.
     */
    private void setDimensionGenerationMode(){
        String mode = System.getProperty(ENV_DIM_DESIGNATION_MODE);
        if (mode==null){
            mode = System.getenv(ENV_DIM_DESIGNATION_MODE);
        }
        namingPriority = NamingPriority.DIMENSIONS;
        if (mode != null){
            
            if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ML)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_FLAT)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ATTRIB)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_DIM)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
            } else if (mode.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ALL_FLAT)){
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT;
                namingPriority = NamingPriority.GENERATIONS;
            }
        }
    }
    
    
    /**
     * Swaps two positions in place. The insertion loops use it to move a newly added column toward
     * the front of a level list, one step at a time.
     */
    private void swapArr(ArrayList<Integer> a, int ind1, int ind2){
        Integer t = a.get(ind1);
        Integer b = a.get(ind2);
        a.set(ind1, b);
        a.set(ind2, t);
    }
    
    private int childColumnCount(int colId){
        return childColumnCount(colId, false);
    }
    
    /**
     * Counts the columns i for which isO2M(colId, i) holds, which getTopParent treats as the
     * children of colId. Ignored columns are skipped unless withExtreme is set and they are
     * extreme. Diagonal entries count as well if the matrix marks them.
     */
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
        // Picks, among the columns above the base, the one with the most children. It starts from
        // baseId, so a base with no qualifying parent is its own top.
        int i=baseId;
        int maxCC = -1;
        int maxCCColId = baseId;
        
        // A precomputed entry from generateTopParentsList is returned as it is, without rechecking
        // the filters.
        if ((topParent!=null) && (topParent[baseId] != 0)){
            return topParent[baseId];
        }
        
        // When the base is the PK column, the none, noParent and multi-base checks below are
        // relaxed.
        boolean isBasePK = isOAVDim(i);
        boolean isMultiBaseNames = tableFormatScanner.hint[0].areMultiBaseNames() && isBasePK;
        for (int j=1;j <=nf; j++){
            // Without a table, candidates must be flagged noParent. With a table, only columns
            // whose baseCount is −1 qualify; generateTopParentsList sets −1 on tops that several
            // bases shared.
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
                // The comparison is strict, so on a tie the lowest-numbered candidate stays. For
                // example, candidates 5 with two children and 7 with four give 7.
                if (maxCC<tmp) {
                    maxCC = tmp;
                    maxCCColId = j;
                }
            }
            
        }
        return maxCCColId;
    }

    /**
     * Compares the reference object names of the two columns exactly.
     */
    private boolean isIntrinsicNameMatch(int topId, int baseId) {
        return tableFormatScanner.hint[0].getReferenceObjectName(baseId).equals(tableFormatScanner.hint[0].getReferenceObjectName(topId));
    }
    private int getTopParent(int baseColumnId){
        return getTopParent(baseColumnId,null,null);
    }
    private int getTopParent(int baseColumnId, int [] topParent) {
        return getTopParent(baseColumnId, topParent, null);
    }
    /**
     * Walks adjacent level pairs from the end of the list down to the pair at positions 1 and 2,
     * so the base is never removed. When a pair is many-to-many, one column is dropped: c2 when c1
     * is many-to-one with c3, or c1 when c0 is many-to-one with c2, each unless the column has a
     * generation hint. Otherwise the one with an attribute vocabulary hint goes, and failing that
     * c2.
     */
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
    
    /**
     * The removed column is left unassigned, so the caller or a later pass can place it again, for
     * example as an attribute.
     */
    private void removeIndFromTmpHierArray(ArrayList<Integer> hierColumns,ArrayList<Integer> removed, int y, int c2) {
        hierColumns.remove(y);
        removed.add(c2);
        assigned[c2] =false;
    }
    /**
     * The four predicates split every pair of columns by the two matrix cells. Both cells set
     * gives M2M, only o2m[a][b] gives O2M(a,b), only o2m[b][a] gives M2O(a,b), and neither gives
     * O2O. isM2O(a,b) therefore equals isO2M(b,a).
     */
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
    /**
     * Takes the first entry as the base (0 when the list is empty). Every column that is free, not
     * ignored, not removed and tied to the base by O2M, by a linked O2O or by an intrinsic hint
     * becomes its attribute. The columns are also marked assigned, and are returned.
     */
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
    
    /**
     * Runs only for columns that took part in a one-to-one pair. Every column whose alias points
     * at columnId becomes a finished measure and loses its attribute link.
     */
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
    /**
     * Looks only at pairs i < j in which neither column is extreme or already assigned. For an O2M
     * pair it records many[child] = parent and one[parent] = child. Later pairs overwrite earlier
     * ones, so each slot keeps the last partner found. o2oFlag is only set, never cleared, even
     * when clear is true.
     */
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
        
        // none marks a column with no link at all. noChild marks a column with a parent link but
        // no child link, which makes it a base candidate. noParent marks the reverse, which makes
        // it a top candidate. These flags are only ever set here, so they accumulate over the
        // rounds of generateBasicDimensions.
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

    /**
     * When every candidate is a numeric column with a measure hint, the first call returns
     * nothing. The second call ignores that hint, so such columns can still become bases.
     */
    private ArrayList<Integer> getBaseColumnList() {
        ArrayList<Integer> baseList = getBaseColumnList(true);
        if (baseList.size() <=0){
            baseList = getBaseColumnList(false);
        }
        return baseList;
    }
    /**
     * A base candidate is a leaf (noChild) that is not used, not flagged none, not assigned, not
     * ignored and not skip-hinted.
     */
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

    /**
     * Generate a list containing the most pertinent potential
     * top parent for each base line column id
     * @param baseList List of basline column IDs
     * @return Array containing for each column ID  it's
     *  top parent.
     */
    private int[] generateTopParentsList(ArrayList<Integer> baseList) {
        // The first pass finds each base's top and counts how many bases share each top. In the
        // second pass a shared top goes to the base whose header shares the longest prefix with
        // the top's header. For example, with top "Region", base "Region Code" (prefix 7) beats
        // "Store" (prefix 0). The losing bases get no entry, and the third pass looks up their top
        // again.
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
                        // The comparison is strict. When all prefixes are empty the current base
                        // keeps the top; otherwise the lowest column id with the longest prefix
                        // wins.
                        if (commonSize > bestCommonSize) {
                            bestCommonSize = commonSize;
                            bestBaseColumnId = Id;
                        }
                        tempTopParent[Id] = 0;
                    }
                }
                // Sets baseCount to −1 to mark a shared top as settled. That value is what lets
                // getTopParent accept the column again for the remaining bases.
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
  
    /**
     * Does nothing when isHierarchyValid accepts the lists. Otherwise it pools generations and
     * attributes and rebuilds both lists. The pooled column with the most distinct values comes
     * first, followed by the one with the most children and by every column that is many-to-one
     * with it, kept in parent order. All other columns become attributes.
     */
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
        
        // The dimension name is taken from the first pooled column. Both lists cannot be empty
        // here, because isHierarchyValid accepts that case.
        String dimName = getDimensionName(
                getDimensionId(columns.get(0)));
        int maxId;
        int maxChildCountId;
        int origDimId = 0;
        int origBaseId = 0;

        if (_hierColumns.size() > 0) {
             // The nested assignment stores the current base in origBaseId and its dimension id in
             // origDimId. Both are handed to the new base at the end.
             origDimId = base[origBaseId = _hierColumns.get(0)];
        }

        if (columns.size() <= 1) {
            return;
        }

        // Get max Dimension generation
        maxId = origBaseId;
        // Starts from the original base. A column replaces it only with strictly more distinct
        // values, so on a tie the base keeps first place.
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
        
        // A column becomes the new top only if it has more children and either its reference
        // object name is the dimension name or neither its name nor the current top's name is.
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

            // Columns that are not attribute-hinted and are many-to-one with the top join the
            // generations. Every other column becomes an attribute.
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
        // A single remaining level is joined by the first attribute that has no hard attribute
        // hint, so the dimension gets at least two levels when it can.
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
        
        // The new base takes the old dimension id. Every pooled column's baseRef points to it, and
        // its attribute entry is set to the base only for columns left in the attribute list.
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
            removed.addAll(fixDimondHierarchy(_hierColumns)); // Remove duplicate diamond relation element
        }
          
        for (int columnId : removed) {
            attribute[columnId] = baseId;
            assigned[columnId] = true;
            baseRef[columnId] = baseId;
        }

        _attrColumns.addAll(removed);
    }
    
    /**
     * Accepts empty lists. It rejects attributes without at least two generations, and a last
     * level that does not have the most children. Each level must have no more distinct values
     * than the one before it, and no level may be many-to-one with the previous level or the top
     * with it. No attribute may have more values than the base or be many-to-one with it.
     */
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
 
    /**
     * True when the column is a child of the top and a parent of the base, using the same O2M
     * direction as getTopParent.
     */
    private boolean between(int baseColumnId, int columnId, int topParent) {
        if (isM2O(columnId, topParent)
                && isO2M(columnId, baseColumnId)) {
            return true;
        }
        return false;
    }
    
    /**
     * Needs more than two constraint columns, each many-to-one with the next, so the list reads
     * from base to top.
     */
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
    
    /**
     * Bubble sort by distinct count, largest first, repeated until a pass makes no swap. For
     * example, counts 10, 50, 5 end as 50, 10, 5. Lists of two or fewer are left alone.
     */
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
    
    /**
     * Two constraint columns are enough here, while the hierarchy checks above need three.
     */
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
    
    /**
     * Each round recomputes the link flags, the base candidates and their tops. It then opens one
     * dimension per unassigned base, fills in the levels between base and top and attaches
     * attributes. A dimension is dropped again when no text column can be reached from it.
     */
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
                // Takes the table entry, or runs the full getTopParent scan when the table has 0
                // for this base.
                int topParent = getTopParent(baseColumnId, baseTopParent);                
                // A base may already have been taken as a level or top of an earlier base in this
                // round.
                if (assigned[baseColumnId]) {
                    continue;
                }
                boolean dimondHierarchy = false;
                // dimcnt is raised before the dimension is known to survive. The text check below
                // undoes the increment when the dimension is dropped.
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
                
                // The top is marked even when it equals the base, so it cannot become a level of a
                // later base.
                assigned[topParent] = true;
                this.baseRef[topParent] = baseColumnId;
                if (!hasText) {
                   hasText = aliasChainHasText(topParent);
                }
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if (assigned[columnId]) {
                        continue;
                    }
                    // A level candidate lies between base and top, is free, and has both links (or
                    // the mode is isOAVDim). An intrinsic hint to the base also qualifies. Columns
                    // with a hard attribute hint are excluded.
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
                        
                        // Stops at index 1 so the base stays first. O2M parents, and many-to-many
                        // columns with fewer values, move toward the end. A many-to-many step
                        // marks the list for the diamond fix.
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
               
                // A valid constraint chain replaces the collected levels. Each constraint column
                // is moved into dimension 1, and the chain's last column becomes the top.
                if (isConstrainsHierarachy()) {
                    hierColumns = constraintColumnsId;
                    fixHeirarchyAssign(hierColumns);
                    topParent = hierColumns.get(hierColumns.size() - 1);
                } else if (topParent != baseColumnId) {
                    // The top is appended last, so index 0 is the base and the last index is the
                    // top.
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
                        // Attribute candidates are skipped when intrinsic hints exist but do not
                        // link them to the base, or when they are numeric measure-hinted columns
                        // in OAV or attribute mode. In multilevel mode every candidate is skipped.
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
                // A last search for text among columns already pointing at this base through
                // baseRef.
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
                    // The dimension becomes measures: its levels and attributes are turned into
                    // measures, and so are the aliases that point at them.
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
                    
                    // Removing the entry at dimcnt and decrementing lets the next base reuse this
                    // dimension id.
                    dimGenColumns.remove(dimcnt);
                    attr.remove(dimcnt);
                    dimcnt--;
                }
            }
            // A further round is possible only in multilevel mode after attributes were found. Any
            // other exit first settles attribute and baseRef links.
            if (!attributesFound || dimDesignationMode 
                    != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
                fillAttributeAndbaseRefArray();
                break; // We finished dimension modification
            }
        }
        isOAVDim();
    }

    /**
     * Each column is cleared and then placed through moveColumnToDimension into dimension 1, so
     * constraint chains always end up in that dimension.
     */
    private void fixHeirarchyAssign(ArrayList<Integer> hier) {
        for (int columnId: hier) {
            clearColumnAssignment(columnId);
            moveColumnToDimension(columnId, 1, 0);
        }
    }
    
    /**
     * For each non-empty dimension the base is written back to dimbase. Each attribute is attached
     * to the first level, scanning from the top down, that it is O2M or O2O with. Attributes that
     * match no level are removed from the dimension and left unassigned.
     */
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
            
            // Both attribute loops stop at the first 0 entry as well as at the end of the list.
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
                    // Stepping j back after a removal makes the loop read the entry that moved
                    // into the freed slot.
                    j--;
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
        // Swaps a level with its direct attribute that has strictly the most distinct values above
        // the level's own. For example, level 4 with 20 values and attributes 7 (35) and 8 (50) is
        // replaced by 8, and 4 becomes an attribute of 8. If 4 was the base, base, dimbase and
        // every baseRef move to 8.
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
                    // The promoted column's slot in the attribute list is taken over by the
                    // demoted level, so the list keeps its length.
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

    
    /**
     * Returns true if the column is Text Data Type , or if aliased TO a column that is Text Data Type
     */
    
     private boolean aliasChainHasText(int _columnId) {
        // Follows one-to-one partners, because a numeric key paired with a text name still gives
        // the dimension readable members. A column outside any pair is judged by its own type
        // alone; otherwise the check restarts from its partner. workAroundBug caps the walk at
        // nf+1 rounds.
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
        // For an attribute, the column is taken out of attr. For a level, it is taken out of the
        // level list. When the base goes and other levels remain, the next level becomes the base
        // and inherits baseRef. When the list becomes empty, the dimension's name moves to
        // deletedDimNames and the base links are zeroed. measure, used and assigned are all
        // cleared; alias and uda are left as they are.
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
                    // Attributes of the removed base are moved to the new base only when the
                    // removed column's hint name is "UI".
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
                // All three indexes are evaluated before any zero is stored. With baseRef[c] = c
                // and base[c] = 3, the statement zeroes dimbase[3], base[c] and baseRef[c].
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
        // After the per-dimension clear, every copy of the column is also removed from all level
        // and attribute lists 0..dimcnt, which includes the measures list at 0.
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
        // A free column gets its own dimension when it is a leaf, or extreme text, and is also a
        // top or unrelated, and has a suitable type. An integer column that is extreme and
        // multi-valued qualifies when definite measures exist. A column with an intrinsic hint to
        // another column is left for the intrinsic merge.
        int j;
        // Computed once before the loop, so dimensions added here do not change the answer.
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
        // The lowest dimension id with no levels and no attributes, or −1 when there is none.
        // addNewFlatDimension reuses it.
        int dId;
        for (dId = 1; dId <= dimcnt; ++dId) {
            if (dimGenColumns.get(dId).size() == 0 && attr.get(dId).size() == 0)
                return dId;
        }
        return -1;
    }

    /**
     * True when a measure already exists, or when some free numeric column with more than one
     * value could become one. That column must not be in a one-to-one pair, not extreme, and not
     * hinted as part of a dimension.
     */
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
        // Measures found by name before any dimension is built. A free numeric column qualifies
        // when its header's vocabulary hint says measure, or when it has a measure hint and a
        // multiple-count name, unless it is hinted as part of a dimension. A hard measure hint
        // always qualifies.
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
        // Counts the measures that already exist. It then adds free integer columns and float
        // columns whose names are not base, time or dimension words. Columns in a one-to-one pair
        // qualify only when the name says measure. When none exist, three fallbacks run in order.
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
        // First fallback: extreme integer columns with more than one value are pulled out of their
        // dimensions and become measures.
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
        
        // Second fallback: extreme integer columns with a single value.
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
        // Last fallback: any numeric column with a measure type hint that is not the base of its
        // own dimension.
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
        // Attributes that sit in a run of measures become measures. A dimension made of one column
        // with no attributes is converted whole when its column does.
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

    /**
     * Needs nf ≥ 11. The window reaches up to 10 columns each side and is cut at the first
     * non-numeric column, which still counts if it is a measure. The column qualifies when the
     * window spans at least 10 columns and holds at least 9 measures. For example, column 15 in a
     * numeric stretch 5..25 with 9 measures gives a span of 21, so it qualifies.
     */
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
    
    /**
     * Plain OAV mode is not included; only the dimension and snowflake variants are.
     */
    boolean isOAVDim(){
        if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
                || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM)
            return true;
        else
            return false;
    }
    
    /**
     * In the isOAVDim modes, true when the PK column is a date. It is also true when some column
     * below nf is a date and either aliases the PK or has the same number of distinct values.
     */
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
    
    /**
     * Places every column no earlier pass took. Extreme columns become measures when numeric, or
     * unknown with a measure hint or a name overlapping the measures, are ignored when empty or
     * unknown, and otherwise get a flat dimension. A hard alias is only marked. In isOAVDim modes
     * the column goes to dimension 1. Otherwise an intrinsic hint joins it to a placed column's
     * dimension, a numeric measure-hinted column becomes a measure, and anything else gets a flat
     * dimension.
     */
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
                        // Joins the first placed column with an intrinsic hint to it, unless the
                        // two are many-to-many.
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
        // Takes one of two routes. When the column or the target base is extreme and multi-valued,
        // the column either becomes the new base or an attribute of the target base, and the
        // dimension may be renamed. Otherwise the column is placed by generation hint or by
        // distinct counts, and dimension 0 makes it a measure. Either way the column ends up
        // assigned.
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
        // The extreme route is taken when the column is extreme and multi-valued but the target
        // base is not, or when the PK column joins a dimension whose base is extreme and
        // multi-valued.
        if (isHardExtremeMultiValue(colId) && !isHardExtremeMultiValue(newDimBaseColumnId)
                || isExtremeMultiValue(colId) && !isExtremeMultiValue(newDimBaseColumnId)
                || isExtremeMultiValue(newDimBaseColumnId) && colId == PKColumnId) {
            // An extreme multi-valued column takes over as base at index 0, and every baseRef that
            // pointed at the old base is moved to it.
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
            // A hinted generation number g is used as the list index. A column with a higher hint
            // than the one at g is appended. A column with a lower hint, or with the same hint and
            // more distinct values, is inserted at g. Generation 0 makes the column the base.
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
                // Without a generation hint, an empty dimension takes the column as base. With one
                // level, the column with more distinct values goes first; for example, base 100
                // values and column 300 puts the column at index 0. Otherwise the column becomes a
                // new level only if it has fewer values than the current top and is related to it,
                // and else becomes an attribute of the base.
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
            // Dimension 0 stands for the measures, so the column becomes a measure.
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

    /**
     * extreme with exactly one distinct value.
     */
    public boolean isHardExtremeSingleValue(int colId) {
        if (extreme[colId] && uniqCount[colId] == 1)
            return true;
        return false;
    }

    /**
     * extreme with exactly two distinct values.
     */
    public boolean isSoftExtremeSingleValue(int colId) {
        if (extreme[colId] && uniqCount[colId] == 2)
            return true;
        return false;
    }

	/**
	 * True for the PK column, or when distinct values or map entries reach nr (with nr 1000, 1000
	 * distinct values is enough). It is also true for an extreme column whose O2M and O2O counts
	 * add up to nf. This relies on o2mCnt and o2oCnt having been copied in by generateCubeData.
	 */
	public boolean isHardExtremeMultiValue(int colId) {
		if ((extreme[colId] && (o2mCnt[colId] + o2oCnt[colId]) == nf) || (uniqCount[colId] >= nr)
				|| (columnsValues[colId].size() >= nr) || (colId == PKColumnId)) {
			return true;
		}
		return false;
	}

	/**
	 * Needs extreme, and either its parents, one-to-one partners and the number of extreme columns
	 * together reach nf, or more than 99.9% of rows carry distinct values (with nr 10000, over
	 * 9990).
	 */
	public boolean isSoftExtremeMultiValue(int colId) {
		if ((extreme[colId]) &&
				(((m2oCnt[colId] + o2oCnt[colId] + extremeCount) >= nf) ||
						(columnsValues[colId].size() > nr * 0.999))) {
			return true;
		}
		return false;
	}

	//////
	// This section deals with Cuttlefish
	//////

	/**
	 * @@@ CUTTLEFISH FUNCTION
	 * 
	 *      Merge Extremes to Existing Dimensions
	 */

	public void mergeExtremeColumnsToExistingDimensions() {

		// Reconvert CSV dimension from previous runs - entire purpose might be of no use
		// anymore
		if ((!dimDesignationMode.equals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM)
				&& (!dimDesignationMode.equals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM)))) {
			// Outside the isOAVDim modes, dimensions with no text, no dimension hint and an
			// extreme column that repeats values are turned into measures first.
			for (int dimId = 1; dimId <= dimcnt; dimId++) {
				// check if no dim with name text or hint
				if (dimId > 0 && !isDimWithTextColumn(dimId) && !isDimWithDimHint(dimId)) {
					if (isDimWithExtremeMultiValueWithDuplicates(dimId)) {
						convertDimColumnsToMeasures(dimId);
					}
				}
			} // end I dim
		}

		for (int i = 1; i <= nf; i++) {
			// skip measures
			if (!(measure[i])) {
				if ((extreme[i]) && !remove[i]) {
					// fields with same leading name are added to this dimension
					if (tableFormatScanner.hint[0].isHardHint(i)) {
						continue;
					}
					// PK dim id or 0
					int origDimId = getDimensionId(i);
					// for each dim > 1 except the one of the I field
					for (int newDimId = 1; newDimId <= dimcnt; newDimId++) {
						// if the column is not assigned and it is not part of dim id
						if (!(assigned[i]) && newDimId != origDimId) {
							// if the common prefix of the current I field and the dim is enough to call it
							// merge
							String newDimName = getDimensionName(newDimId);
							String commonName = AutoCubeBuild.greatestCommonPrefix(newDimName,
									origDimId > 0 ? getDimensionName(origDimId) : getDimensionColName(i));
							// Three shared leading characters count as a match. For example,
							// "Cust_ID" and "Customer" share "Cust". The name compared is the
							// column's dimension name, or the column's own name when it has no
							// dimension.
							if (commonName.length() >= 3) {
								// moving the field
								moveColumnToDimension(i, newDimId, origDimId);

								// Move the attributes left in the original dim while it has no columns anymore
								int deadLock = 0;
								// Attributes left behind in a dimension whose levels are all gone
								// follow the column, with at most 10000 moves.
								while ((dimGenColumns.get(origDimId).size() == 0) // No columns in the dim left
										&& (attr.get(origDimId).size() > 0) // But attributes are left
										&& (deadLock++ < 10000)) { // Dead lock protection

									// This process only works if many attributes are inside the base (flat: with
									// matching prefixes), but this is generally wrong as we support
									// snowflaked designs
									moveColumnToDimension(attr.get(origDimId).get(0), newDimId, origDimId);
								}

								for (int j = 1; j <= nf; j++) { // Look for any column that was not assigned yet or
																																// that is not a candidate to become a measure
									if (!(measure[j]) && (!(extreme[j]) || remove[j])) {
										int inermediateDimId = getDimensionId(j);
										// if the field is not part of the current dim id and not part of the current
										// column
										if ((inermediateDimId != newDimId) && (i != j)) {
											// if the common prefix of the current I field and the current dim is enough
											// to call it merge
											commonName = AutoCubeBuild.greatestCommonPrefix(newDimName,
													getDimensionColName(j));
											// A column from a one-column dimension with no
											// attributes also joins when its name shares the
											// prefix with the target and it has no more distinct
											// values than the extreme column.
											if (commonName.length() >= 3
													// Different measure has at least as many unique values while being
													// in a single column dim with no attributes
													&& uniqCount[j] <= uniqCount[i]
													// TODO: measure in an extreme dim?
													&& dimGenColumns.get(getDimensionId(j)).size() == 1
													&& (attr.get(getDimensionId(j)) == null
															|| attr.get(getDimensionId(j)).size() == 0)) {

												LOG.debug("merge column " + j + " with column " + i
														+ " into dim " + newDimId);
												// We move all the columns from different other column which is
												// extreme with the existing dim
												clearColumnAssignment(j, inermediateDimId);
												moveColumnToDimension(j, newDimId, inermediateDimId);
											}
										}
									}
								}

								// ### Section ##
								// find pairs of dims which have a common prefix
								// if any two of those dims are mergeable then move go over the po of dims if
								// one of them is included inside other dims.
								// do I care? I do not think so. but this still have to be debugged as you can
								// do I need to use the PO of functional dependencies for real to resolve what
								// if any of those are included in other.TBD
								// ###
								for (int dimId = 1; dimId <= dimcnt; dimId++) {
									// if the current dim has more than one column and is different than the current one
									if ((dimGenColumns.get(dimId).size() > 1) && (dimId != newDimId)) {
										commonName = AutoCubeBuild.greatestCommonPrefix(newDimName,
												getDimensionName(dimId));
										if (commonName.length() >= 3) {
											mergeDimensionIntoDimension(dimId, newDimId);
										}
									}
								}
								// Only the first matching dimension is used for each extreme
								// column.
								break;
							}
						}
					} // end I dim
				}
			}
		} // END ### Section ### for (int i = 1; i <= nf; i++)
			// / Done processing all fields
	}

	// end merge extreme columns to existing dimensions

	// OK now let look for merges if possible similar to above - but we can not control what will join the main
	// extreme it is sad;-(
	private void mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions() {
		// TBD if commonName not {user,account,car} or similar we want to group entire dime into the extreme dim
		// this is used to identify that dimension into which we want to unite.
		// Need to exclude dim with date TBD:
		int dimId = 0;
		// The target is the last dimension whose base is hard extreme and multi-valued, or, when
		// there is none, the first soft one. One-column dimensions without attributes whose base
		// carries an attribute header hint are merged into it.
		for (int dId = 1; dId <= dimcnt; dId++) {
			if (dimGenColumns.get(dId).size() == 0) {
				continue;
			}
			int baseId = dimbase[dId];
			if (baseId == 0)
				continue;
			if (isHardExtremeMultiValue(baseId)) {
				dimId = dId;
			} else
			{
				if (isSoftExtremeMultiValue(baseId)) {
					if (dimId == 0)
						dimId = dId;
				}
			}
		}

		if (dimId > 0) {
			for (int dId = 1; dId <= dimcnt; dId++) {
				if (dimGenColumns.get(dId).size() == 0) {
					continue;
				}
				int cId = dimbase[dId];
				// if this is simple flat dim with single column bas and any attributes AND the base is defined by the
				// header hint - geographical location for example
				// then treat is as flat dim merge candidate and check if it is grouping one into other. We do not care
				// which one is grouped. The name of a dim which will be eaten source dim is already in hint etc.
				if ((dimGenColumns.get(dId).size() == 1) && (attr.get(dId).size() == 0)
						&& tableFormatScanner.hint[0].isHeaderHintAttribute(cId)) {
					if (dId != dimId) {
						mergeDimensionIntoDimension(dId, dimId);
					}
				}
			} // END ### Section ### for (int dId = 1; dId <= dimcnt; dId++)
		} // END ### Section ###if (dimId > 0)
	} // end Attribute hinted

	/**
	 * @@@ CUTTLEFISH FUNCTION
	 *      Merge the second half into the first these are critical hacks because the PO are broken.
	 */
	private void mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions() {
		// Collects the dimensions with hard and soft extreme bases. The target xDimId is the last
		// hard one, or else the first soft one. Matching dimensions are merged in and free columns
		// are placed by shared name prefix. At the end every free, non-removed column without a
		// measure hint goes into xDimId.
		int xDimId = 0;
		ArrayList<Integer> extremeHardDims = new ArrayList<Integer>();
		ArrayList<Integer> extremeSoftDims = new ArrayList<Integer>();
		// Collect all the extremes
		for (int dId = 1; dId <= dimcnt; dId++) {
			if (dimGenColumns.get(dId).size() == 0) {
				continue;
			}
			int baseId = dimbase[dId];
			if (baseId == 0)
				continue;
			if (isHardExtremeMultiValue(baseId)) {
				extremeHardDims.add(dId);
			} else if (isSoftExtremeMultiValue(baseId))
				extremeSoftDims.add(dId);
		}

		if (extremeHardDims.size() <= 0 && extremeSoftDims.size() <= 0) { // early exit
			return;
		}

		// TBD - this is hack as I do not understand all the rules of the expected PO. Therefore I push as much as
		// possible into possible latest last extreme if there are two or more.
		xDimId = (extremeHardDims.size() > 0) ? extremeHardDims.get(extremeHardDims.size() - 1)
				: extremeSoftDims.get(0);

		// IDEA: if one dim more extreme if the second more if the date do not use
		if (xDimId > 0
				&& !dimGenColumns.get(xDimId).isEmpty()
				&& dimGenColumns.get(xDimId).contains(dateColumnId)) {
			// When the target holds the date column, a second hard dimension is used instead. Two
			// hard dimensions give the first; more give the second. For example, [2, 5] gives 2
			// and [2, 5, 8] gives 5. With fewer than two hard dimensions the method stops here.
			if (extremeHardDims.size() <= 1) {
				return;
			} else {
				xDimId = extremeHardDims.get(extremeHardDims.size() == 2 ? 0 : 1);
			} // not empty but have a date inside
		} // contains date

		// Move over all dims where the x dim is composed from (the last one which
		// according to my observation is the dimension which we want to have as a
		// container, it is like imperative programming paradigm ad hoc like.

		// Homogenise the extremes - with XOR ^ it will be messed up.
		extremeHardDims.addAll(extremeSoftDims);
		// this state is a totally wrong and idea but it works by some magic - not work
		// anymore.
		for (int dId = 1; dId <= dimcnt; dId++) {
			for (int dimId : extremeHardDims) {
				// skip not applicable
				if ((dimGenColumns.get(dId).size() == 0) ||
						(dimGenColumns.get(dimId).size() == 0) ||
						(dId == dimId)) {
					continue;
				}
				// if the current dim is not empty and is different thant the current 1
				// if the common prefix of the current I field and the current dim is enough to
				// call it merge
				String newDimName = getDimensionName(dimId);
				String commonName = AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionName(dId));
				if (dimGenColumns.get(dId).size() == 1
						&& (attr.get(dId).size() == 0)
						&& (commonName.length() >= 3)) {

					// A one-column dimension holding the date column is never merged, but it still
					// ends the search for that dimension.
					if (dateColumnId != dimGenColumns.get(dId).get(0)) {
						mergeDimensionIntoDimension(dId, dimId);
					}
					break;
				}
			} // end over dim which are extreme
		} // end for (int dId = 1; dId <= dimcnt; dId++)

		// process very ad-hoc non-assigned.
		for (int cId = 1; cId < nf; cId++) {
			if ((assigned[cId]) || (remove[cId] && cId != dateColumnId)) {
				continue;
			}
			for (int dimId : extremeHardDims) {
				// skip not applicable
				if (dimGenColumns.get(dimId).size() == 0) {
					continue;
				}
				// if the current dim is not empty and is different than the current 1
				// if the common prefix of the current I field and the current dim is enough to
				// call it merge
				String newDimName = getDimensionName(dimId);
				String commonName = AutoCubeBuild.greatestCommonPrefix(newDimName,
						getDimensionColName(cId));
				if (commonName.length() >= 3) {

					moveColumnToDimension(cId, dimId, 0);
					break;
				}
			}
		} // END ### Section ### for (int cId = 1; cId < nf; cId++)

		// ### Section ##
		// We move all possible other dims into x dim by related names
		for (int dId = 1; dId <= dimcnt; dId++) {
			if ((dimGenColumns.get(dId).size() == 0) ||
					(dimGenColumns.get(xDimId).size() == 0) ||
					(dId == xDimId)) {
				continue;
			}

			// if the current dim is a single column flat dim without the date column
			// and its name relates to the x dim name then merge it
			if ((dimGenColumns.get(dId).size() == 1)
					&& (attr.get(dId).size() == 0)
					&& dateColumnId != dimGenColumns.get(dId).get(0)
					&& HeaderHint.nameRelates(getDimensionNameStrip_Dim(xDimId), getDimensionNameStrip_Dim(dId))) {

				mergeDimensionIntoDimension(dId, xDimId);
			}
		}

		// process very ad-hoc non-assigned.
		// Generally this add fact columns to extreme dim, but it MUST be no risk for
		// the dim to become a fact - hence the messed up condition.
		for (int cIc = 1; cIc < nf; cIc++) {
			if ((assigned[cIc]) ||
					(remove[cIc]) ||
					(tableFormatScanner.hint[0].getTypeVocabularyHint(cIc) == HintType.MEASURE)) {
				continue;
			}
			moveColumnToDimension(cIc, xDimId, 0);
		}
	} // END mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions

	/**
	 * @@@ CUTTLEFISH FUNCTION
	 * 
	 * @param dimId
	 * @param newDimId
	 */
	private void mergeDimensionIntoDimension(int dimId, int newDimId) {
		// Moves the attributes and then the levels of dimId one by one through
		// moveColumnToDimension. Each move also removes the column from dimId, which is what ends
		// the two loops. In OAV mode the call is ignored when the target is empty.
		boolean oavFact = dimDesignationMode.equals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV);

		if (dimId == newDimId || (oavFact
				&& (dimGenColumns.get(newDimId) == null | dimGenColumns.get(newDimId).isEmpty()))) {
			return;
		}

		if (oavFact) {
			// in OAV mode the dims swap roles when the merged base is an alias of the
			// target base and carries the vocabulary base hint
			int colId = dimGenColumns.get(dimId).get(0);
			int baseColumnId = dimGenColumns.get(newDimId).get(0);
			// When the merged base is alias-related to the target base and has a base vocabulary
			// hint, the two dimensions swap roles, so the hinted column's dimension is kept.
			if ((wasAlias[baseColumnId] == colId ||
					wasAlias[colId] == baseColumnId) &&
					tableFormatScanner.hint[0].isVocabularyHeaderHintBase(colId)) {
				int d = newDimId;
				newDimId = dimId;
				dimId = d;
			}
		}

		// all attributes one by one
		for (; attr.get(dimId).size() > 0;) {
			int colId = attr.get(dimId).get(0);
			// move all columns from the first found dim to the o dim
			moveColumnToDimension(colId, newDimId, dimId);
		}

		// all columns one by one - remember posiple aliases...
		int baseColumnId = dimGenColumns.get(newDimId).get(0);
		while (dimGenColumns.get(dimId).size() > 0) {
			int colId = dimGenColumns.get(dimId).get(0);
			// move all columns from the first found dim to the o dim
			if (oavFact) {
				if (wasAlias[baseColumnId] == colId ||
						wasAlias[colId] == baseColumnId) {
					dimGenColumns.get(dimId).remove(0);
				} else {
					moveColumnToDimension(colId, newDimId, dimId);
				}
			} else {
				moveColumnToDimension(colId, newDimId, dimId);
			}
		}

	} // end mergeDimensionIntoDimension

	/**
	 * Checking if the dimension has at least one text column.
	 * 
	 * @param dimId
	 */
	private boolean isDimWithTextColumn(int dimId) {
		// Any level or attribute with a text column somewhere along its one-to-one chain counts.
		boolean hasText = false;
		// NEW: if the dimension has a natural base column or a text column remove from measures
		// all dup dim columns are moved to fact and attr
		ArrayList<Integer> hierColumns = dimGenColumns.get(dimId);
		for (int columnId : hierColumns) {
			// TODO: Duplicated column is not removed above when it is not a real alias
			hasText = (aliasChainHasText(columnId));
			if (hasText)
				break;
		}

		if (!hasText) {
			ArrayList<Integer> attrColumns = attr.get(dimId);
			for (int columnId : attrColumns) {
				hasText = aliasChainHasText(columnId);
				if (hasText)
					break;
			}
		}
		return hasText;
	}

	/**
	 * Checking if the dimension has a dim hint.
	 * 
	 * @param dimId
	 */
	private boolean isDimWithDimHint(int dimId) {
		// A part-of-dimension hint on any level or attribute counts. So does a one-column
		// dimension whose column has a width merge count above 0.
		boolean hasHint = false;
		// NEW: if the dimension has a natural base column or a text column remove from measures
		// all dup dim columns are moved to fact and attr
		ArrayList<Integer> hierColumns = dimGenColumns.get(dimId);
		for (int columnId : hierColumns) {
			// TODO: Duplicated column is not removed above when it is not a real alias
			hasHint = (tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId));
			if (hasHint)
				break;
		}

		if (!hasHint) {
			// Same logic for summary attrs
			ArrayList<Integer> attrColumns = attr.get(dimId);
			for (int columnId : attrColumns) {
				hasHint = tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId);
				if (hasHint)
					break;
			}
		}

		if (!hasHint) {
			hasHint = (hierColumns.size() == 1 && (getWidthMergeCount(hierColumns.get(0)) > 0));
		}

		return hasHint;
	}

	/**
	 * m2oCnt counts a column's parents and o2oCnt its one-to-one partners, itself included.
	 * Reaching nf means every column stands above it or beside it, so it acts as a key.
	 */
	private boolean isColumnWithExtremeMultiValueNoDuplicates(int columnId) {
		if (((m2oCnt[columnId] + o2oCnt[columnId]) >= nf)) // // TODO: Use PE (len >= nf) (?)
		{
			return true;
		}
		return false;
	}

	/**
	 * Checking if the dimension has an extreme column with duplicate values
	 * 
	 * @param dimId
	 */
	private boolean isDimWithExtremeMultiValueWithDuplicates(int dimId) {
		// True when some level or attribute is extreme, has more than one value and is not a key
		// in the sense above.
		boolean withExtremeMultiValueWithDuplicates = false;
		// NEW: if the dimension has a natural base column or a text column remove from measures
		// all dup dim columns are moved to fact and attr
		ArrayList<Integer> hierColumns = dimGenColumns.get(dimId);
		for (int columnId : hierColumns) {
			withExtremeMultiValueWithDuplicates = (
					extreme[columnId] &&
							(uniqCount[columnId] > 1) &&
							(!isColumnWithExtremeMultiValueNoDuplicates(columnId)));

			if (withExtremeMultiValueWithDuplicates)
				break;
		}

		if (!withExtremeMultiValueWithDuplicates) {
			// Same check for the attribute columns
			ArrayList<Integer> attrColumns = attr.get(dimId);
			for (int columnId : attrColumns) {
				withExtremeMultiValueWithDuplicates = (extreme[columnId] && (uniqCount[columnId] > 1))
						&& (!isColumnWithExtremeMultiValueNoDuplicates(columnId));
				if (withExtremeMultiValueWithDuplicates)
					break;
			}
		}
		return withExtremeMultiValueWithDuplicates;
	}

	/**
	 * Convert dim columns to measures with aliases removal on flag.
	 * 
	 * @param dimId
	 */
	private void convertDimColumnsToMeasures(int dimId) {
		// Walks from the top level down, so each clear removes the last entry and the base goes
		// last without the base-shift branch. Removed columns that are not flagged remove become
		// measures, along with their aliases.
		ArrayList<Integer> hierColumns = dimGenColumns.get(dimId);

		for (int hierId = hierColumns.size() - 1; hierId >= 0; hierId--) {
			int columnId = hierColumns.get(hierId);
			clearColumnAssignment(columnId, dimId);
			if (!remove[columnId]) {
				measure[columnId] = true;
				moveAliasesToMeasures(columnId);
				assigned[columnId] = true;
				used[columnId] = true;
				attribute[columnId] = 0;
				if (dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains(columnId))
					dimGenColumns.get(0).add(columnId);
			}
		}

		// clear attributes
		ArrayList<Integer> attrColumns = attr.get(dimId);
		for (int hierId = attrColumns.size() - 1; hierId >= 0; hierId--) {
			int columnId = attrColumns.get(hierId);
			clearColumnAssignment(columnId, dimId);
			if (!remove[columnId]) {
				measure[columnId] = true;
				moveAliasesToMeasures(columnId);
				assigned[columnId] = true;
				used[columnId] = true;
				attribute[columnId] = 0;
				if (dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains(columnId))
					dimGenColumns.get(0).add(columnId);
			}
		}

	} // end convert to measures

	/**
	 * Convert the columns of all dimensions without text columns and dimension hints to measures
	 * 
	 * @param forece
	 */
	public void convertAllNumericWithOutDimensionHintsToMeasures(boolean forece) {
		// Every dimension with neither text nor a dimension hint becomes measures. With forece set
		// and still no measure, dimensions without text are also converted in the three OAV modes,
		// whatever their hints.
		for (int dimId = 1; dimId <= dimcnt; dimId++) {
			// check if no dim with name text or hint
			if (isDimWithTextColumn(dimId) || isDimWithDimHint(dimId)) {
				continue;
			}
			convertDimColumnsToMeasures(dimId);
		} // end I dim

		if (forece && !doesMeasureExist()) {
			for (int dimId = 1; dimId <= dimcnt; dimId++) {
				// check if no dim with name text
				if (!isDimWithTextColumn(dimId)) {
					if ((dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV ||
							dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM ||
							dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM)) {
						convertDimColumnsToMeasures(dimId);
					}
				}
			}
		}
	} // end convert all numbers

	private boolean doesMeasureExist() {
		for (int cId = 1; cId <= nf; cId++) {
			if (measure[cId])
				return true;
		}
		return false;
	}

	// END CUTTLEFISH SECTION

	public void setColumnsCounts(HashMap<String, Integer>[] columnsValues) {
		// Replaces uniqCount with a new array. Slot 0 stays 0 and slots 1..nf take each map's
		// size.
		uniqCount = new int[nf + 1];
		this.columnsValues = columnsValues;
		for (int i = 1; i <= nf; i++)
			uniqCount[i] = columnsValues[i].size();

	}

	public String getDimensionName(int dimId) {
		return dimNames.size() > dimId ? dimNames.get(dimId) : "";
	}

	/**
	 * For example, "Region_Dim" gives "Region". Any other name is returned unchanged.
	 */
	private String getDimensionNameStrip_Dim(int dimId) {
		String name = getDimensionName(dimId);
		if (name.endsWith("_Dim")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	public int getDimensionId(int colId) {
		// baseRef leads to the base column and base gives its dimension id. An attribute goes
		// through the column it hangs from, and when that column is not a base, through its
		// baseRef. For example, attribute 9 hanging from level 4, with baseRef[4] = 2 and base[2]
		// = 3, gives 3. An unplaced column reads slot 0, which no dimension uses.
		int baseColId = baseRef[colId];
		if (attribute[colId] != 0) {
			baseColId = attribute[colId];
			if (base[baseColId] == 0) // Fact-to-many	ref
				baseColId = baseRef[baseColId];
		}
		return base[baseColId];
	}

	public ArrayList<String> getAttDimensionNames() {
		return attNames;
	}

	public String getDimensionColName(int colId) {
		return colNames.size() > colId ? colNames.get(colId) : "";
	}

	public String getDimensionGenName(int colId) {
		return genNames.size() > colId ? genNames.get(colId) : "";
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	public void setColumnOffset(int columnOffset) {
		this.columnOffset = columnOffset;
	}

	/**
	 * Setting the o2m counts of the columns
	 * 
	 * @param o2mCnt
	 */
	private void seto2mCnt(int[] o2mCnt) {
		this.o2mCnt = o2mCnt;
	}

	/**
	 * Setting the m2o counts of the columns
	 * 
	 * @param m2oCnt
	 */
	private void setm2oCnt(int[] m2oCnt) {
		this.m2oCnt = m2oCnt;
	}

	/**
	 * Setting the o2o counts of the columns
	 * 
	 * @param o2oCnt
	 */
	private void seto2oCnt(int[] o2oCnt) {
		this.o2oCnt = o2oCnt;
	}

	/**
	 * The function receives an id of a column and returns an id of a dimension which relates to it
	 * 
	 * @param columnId
	 * @return
	 */
	// TODO: This function needs rewrite
	public int getMatchingDimId(int columnId) {
		// First looks for a dimension whose name shares at least three leading characters with the
		// column and whose base is O2M with it. Failing that, it takes the first dimension with a
		// non-extreme base in that relation. The loop variable ends past dimcnt when nothing
		// matched, which turns into 0.
		int dimId = 0;
		// logic: first look for a dim with a common name prefix whose base is o2m with the column
		for (dimId = 1; dimId <= dimcnt; dimId++) {
			String columnName = getDimensionColName(columnId);
			// This is bad logic - will merge with the first dim we
			// meet too long names are bad - do not use them to merge?
			String commonName = AutoCubeBuild.greatestCommonPrefix(columnName,
					getDimensionName(dimId));
			if (commonName.length() >= 3) {
				int baseColumnId = dimbase[dimId];
				if ((columnId != 0) && isO2M(baseColumnId, columnId)) {
					// find the one to combine with
					break;
				}
			}
		}
		if (dimId > dimcnt) // not found yet on the loop
		{
			for (dimId = 1; dimId <= dimcnt; dimId++) {
				int baseColumnId = dimbase[dimId];
				if (!(extreme[baseColumnId])
						&& (columnId != 0)
						&& isO2M(baseColumnId, columnId)) {
					// find the one to combine with
					break;
				}
			}
		}

		return dimId > dimcnt ? 0 : dimId;
	}

	/**
	 * Create new independent hierarchy column representing a single dimension
	 * relocate into that dim by movign dim if s required by flag
	 * 
	 * @param colId
	 * @return
	 */

	public int addNewFlatDimension(int colId, boolean relocateDim) {
		// fix the current association of a column
		clearColumnAssignment(colId);
		// create a new dim
		int dId = 0;
		// With relocateDim the column may fill an empty dimension left by earlier moves;
		// otherwise, or when none exists, a new id is opened.
		if (relocateDim) {
			dId = findEmptyDimId();
		}
		if (dId <= 0) {
			dId = ++dimcnt;
		}
		// assign the column
		dimGenColumns.get(dId).add(colId);

		// TBD - WE CAN CREATE SUB COLUMNS FOR DIM IF THERE IS A LEADING WORD

		// assign the columns as base of a dimension
		dimbase[dId] = colId;
		base[colId] = dId;
		baseRef[colId] = colId;
		assigned[colId] = true;
		used[colId] = true;

		return dId;
	}

	/**
	 * Clean duplicate left overs aliasses and dims without the base
	 */
	private void cleanLeftOvers() {
		// Attributes still listed in a dimension with no levels are taken out of it, and may be
		// re-listed under the dimension getDimensionId gives them. Then every alias link without a
		// hard alias hint is cleared.
		for (int dimId = 1; dimId <= dimcnt; dimId++) {
			if (dimGenColumns.get(dimId).size() == 0) {
				while (attr.get(dimId).size() > 0) {
					int cId = attr.get(dimId).get(0);
					int dId = getDimensionId(cId);
					if (!((dId == dimId) || attr.get(dId).contains(cId))
							|| dimGenColumns.get(dId).contains(cId)) {
						attr.get(dId).add(cId);
					}
					attr.get(dimId).remove(0);

				}
			}
		}
		// clean unuesd alias
		for (int i = 1; i <= nf; i++) {
			if (!tableFormatScanner.hint[0].isHardAliasHint(i)) {
				alias[i] = 0;
			}
		}
	}

	/**
	 * Setting the flag for columsn with empty cells
	 * 
	 * @param emptyCells
	 */
	private void setEmptyCells(boolean[] emptyCells) {
		this.emptyCells = emptyCells;
	}

	/**
	 * Debug function *
	 */
	private String PF(int colId) {
		return AutoCubeBuild.PF(colId, false, this);
	}

	// TODO Fix bad source classification by this function - with new fixes false
	// counting elements.
	private int dimWithMaxRelationsTo(int columnId) {
		// Counts, per dimension, the non-extreme, non-removed columns that are O2M or M2O with the
		// column, and returns the dimension with the most, the first on a tie. −2 means the column
		// is extreme or has no such relation. Relations to unplaced columns land in slot 0, which
		// is not compared.
		int dimId = -2;
		int maxRelationsInDim = 0;
		int[] relationSCount = new int[dimcnt + 1];
		if (!extreme[columnId]) {
			for (int cId = 1; cId <= nf; cId++) {
				if ((cId != columnId) &&
						(!extreme[cId]) &&
						(!remove[cId]) &&
						(isO2M(columnId, cId) || isM2O(columnId, cId))) {
					int dId = getDimensionId(cId);
					relationSCount[dId]++;
				}
			}
			for (int dId = 1; dId <= dimcnt; dId++) {
				if (relationSCount[dId] > maxRelationsInDim) {
					maxRelationsInDim = relationSCount[dId];
					dimId = dId;
				}
			}
			return dimId;
		}
		return dimId;
	}
	
	private int bestMatchedDimensionName(int columnId) {
		// Returns −1 for empty, unknown or skip-hinted columns, 0 for a measure and a dimension id
		// otherwise, with −2 left when no rule decides. The rules are tried in order: measure
		// hints, the dimension with most relations, the longest name prefix among related
		// dimensions, then measure-like names.
		int dimId = -2;
		int commonLen = 0;
		
		// we dont want empty columns
		if (tableFormatScanner.isColEmpty(columnId) || tableFormatScanner.isColUnknown(columnId) || tableFormatScanner.hint[0].isHeaderHintSkip(columnId))
			dimId = -1; // do not assign to any dimension
		
		String columnName = headerText.get(columnId).toLowerCase();
		
		if (dimId == -2) {
			if (tableFormatScanner.isColNumeric(columnId)) {
				if (extreme[columnId]) {
					if (tableFormatScanner.hint[0].isHeaderHintMeasure(columnId))
						dimId = 0; // measure dimension
				}		
			} else {
				if (tableFormatScanner.hint[0].isHeaderHintMeasure(columnId) && HeaderHint.multipleCountHint(columnName))
					dimId = 0; // measure dimension
			}			
		}
		
		int dId = dimWithMaxRelationsTo(columnId);		
		
		if (dimId == -2 && dId > 0) {
			dimId = dId;
		}
		
		if (dimId == -2) {
			for(int i = 1; i <= dimcnt; i++) {
				int baseId;
				baseId = dimbase[i];
				if (isO2M(columnId, baseId) || isM2O(columnId, baseId) || (extreme[baseId] && uniqCount[baseId] > 1)) {
					String common = AutoCubeBuild.greatestCommonPrefix(dimNames.get(i).toLowerCase(), columnName);
					// The prefix must be longer than two characters. On equal length the column's
					// current dimension wins. For example, "Store City" matches "Store" (5) over
					// "St" (2).
					if (common.length() > 2 && (common.length() > commonLen || (common.length() == commonLen && i == getDimensionId(columnId)))) {
						commonLen = common.length();
						dimId = i;
					}
				}
			}			
		}

		// numeric with a count or measure hint but no PART_OF hint becomes a measure
		if (dimId == -2 && tableFormatScanner.isColNumeric(columnId) && !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId)) {
			if (HeaderHint.multipleCountHint(columnName) || tableFormatScanner.hint[0].isHeaderHintMeasure(columnId))
				dimId = 0; // measure dimension
		}
		
		// if it begins with the measure name the make it measure too
		if (dimId == -2 && tableFormatScanner.isColNumeric(columnId)	&& !tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId)) {			
			for (int cId = 1; cId <= nf; cId++) {
				if (measure[cId] || remove[cId]) {
					String common = AutoCubeBuild.greatestCommonPrefix(headerText.get(cId).toLowerCase(), columnName);
					if (common.length() > 2) {
						dimId = 0;
						break;
					}
				}
			}
		}
		
		
		return dimId;
	}


	/**
	 * wasAlias keeps a copy of the alias links before they are cleared here. Each free alias is
	 * placed next to the base of the column it aliases. When that base has no dimension and is not
	 * a hard measure, a dimension is opened for it.
	 */
	private void convertAliasToAttributeAndDims() {
		wasAlias = alias.clone();

		for (int i = 1; i <= nf; i++) {
			if (alias[i] != 0 && !used[i]	&& !assigned[i] && !tableFormatScanner.hint[0].isHardAliasHint(i)) {
				
				int baseAlias = alias[i];
				int baseColumnId = baseRef[baseAlias];
				int dimId = getDimensionId(baseColumnId);
				// base column that is not a hard measure gets its own dimension
				if (dimId == 0 && !tableFormatScanner.hint[0].isHardMeasureHint(baseAlias)) {
					dimcnt++;
					dimId = dimcnt;
					dimGenColumns.get(dimId).add(baseColumnId);
					base[baseColumnId] = dimId;
					used[baseColumnId] = true;
					assigned[baseColumnId] = true;
				}
				baseRef[i] = baseColumnId;				
				used[i] = true;
				assigned[i] = true;
				alias[i] = 0; // resolve using baseRef 
				// Skipped when the aliased column's base is the alias itself. In multilevel mode
				// the alias is inserted before the aliased column in the level list. Otherwise it
				// becomes an attribute of the aliased column (OAV and attribute modes) or of its
				// base.
				if (baseRef[baseAlias] != i) {	
					if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
						// put it at he right level
						int index = dimGenColumns.get(dimId).indexOf(baseAlias);
						if (index >= 0){
							if (baseAlias != i) {
								dimGenColumns.get(dimId).add(index, i);
							}
						}
					} else {
						if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS)
							attribute[i] = wasAlias[i];
						else
							attribute[i] = baseColumnId;

						attr.get(dimId).add(i);
					}
				}
			}
		}
	}

	/**
	 * False when neither header has a dot, or when the two are intrinsically hinted to each other;
	 * true otherwise.
	 */
	private boolean columnNameUnRelates(int cId1, int cId2)
	{
	  String name1 = tableFormatScanner.getHeaderText(cId1);
	  String name2 = tableFormatScanner.getHeaderText(cId2);
	  if (!name1.contains(".") && !name2.contains("."))
		  return false;
	  
	  if (tableFormatScanner.hint[0].isIntrinsicHints(cId1, cId2)) {
		  return false;
	  } else {
		  return true;
	  }
	}

	public void setExtremeCount(int extremeCount) {
		this.extremeCount = extremeCount;
	}


	/**
	 * The entry point. It copies the relation counts from Analyze, applies hard hints, and runs
	 * the full design pass unless every column is hard hinted. It then names the columns, resolves
	 * name clashes and builds the measure tree, and logs alias conflicts.
	 */
	public AutoCubeBuild generateCubeData(Analyze analyzeExcel, TableFormatScanner tableFormatScanner, boolean createResultFile) throws Exception {
		this.tableFormatScanner = tableFormatScanner;
		tableFormatScanner.setExcelRowount();
		nulCount = tableFormatScanner.saxExcelAnalysis.nulCount;
		
		// get from Analyze class
		setExtremeCount(analyzeExcel.getExtremeCount());
		seto2mCnt(analyzeExcel.geto2mCnt());
		setm2oCnt(analyzeExcel.getm2oCnt());
		seto2oCnt(analyzeExcel.geto2oCnt());
		setEmptyCells(tableFormatScanner.emptyCells);

		// Constraints are sorted before any dimension is built, because isConstrainsHierarachy
		// checks adjacent pairs in this order.
		sortConstrains();
		
		boolean OAVDim = dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;  

		// Only the isOAVDim modes look at the table name prefix.
		isEssbaseExport = (tableName != null && OAVDim ? tableName.startsWith(EssbaseToAVExportPrefix) : false );

		// designate hard hinted columns
		generateHardHintedColumnsDesignation(false);

		// analyze the remaining columns unless every column is hard hinted
		if (!tableFormatScanner.areAllHardHints()) {
			// null marks a first run. A list of FK columns requests a rerun that sets them aside.
			generateCubeData(null);
		}
		
		if (origDimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV) {
			// remove columns with too many distinct values
			ignoreLargeCDcolumns();						
		}

		// re-Create column names
		autoCubeBuild.generateColumnNames();

		// add postfixes to generation and dimension names
		addPostfixToGenerationsAndDimensionNames();

		// Flat Measure Column to hierarchy of measure
		convertFlatMeasureToHierarchyMeasure();
		
		String errors = checkAliases();
		
		if (!errors.isEmpty())
			AnalysisLogger.log(errors);
		
		return autoCubeBuild;
	}
	

	public void generateCubeData(ArrayList<String> fKColumns) throws Exception {

		// Does nothing on a first run. On a rerun it clears earlier placements and sets the FK
		// columns aside.
		clearDesignationsAndRemoveFKColumns(fKColumns);
		generateBasicDimensions();
		
		boolean OAVDim = dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;  

		if (!OAVDim && fKColumns == null) {
			// Basic measures are added only on a first run outside the isOAVDim modes.
			addMeasures(); // make some basic designation of measures
		}
				
		convertAliasToAttributeAndDims();

		// create designations for rest of columns to flat dims
		if (!OAVDim) 
			addFlatDimensions();
		else
		  convertExtremeBaseAliasToAttribute();
		
		autoCubeBuild = new AutoCubeBuild(this);
		// Names are regenerated before each merge, because the merges compare names.
		autoCubeBuild.generateColumnNames();
		
		// Intrinsic Hints
		mergeIntrinsicDotHints();
		
		autoCubeBuild.generateColumnNames();
		
		if (!OAVDim) {
		   convertAllNumericWithOutDimensionHintsToMeasures(false); 
		   addEmptyColumnsToMeasureByName();
		}
		
		// merge columns that related to others using relations
		mergeExtremeColumnsToExistingDimensions();
		mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions();
		mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions();
		assignLeftOvers(autoCubeBuild);
		
		// re create column names
		autoCubeBuild.generateColumnNames();

		// Intrinsic Hints and declarations
		mergeIntrinsicDotHints();
		
		// Levels are first swapped with larger attributes. Then levels too close in size to the
		// level below become attributes.
		verifyAndSwitchLargestColumnToGeneration();
				
		verifyAndMoveToAttributeSmallDiffLevels();		

		if (OAVDim) {
		    setPKBaseOfHierarchy();
		}
		
		cleanLeftOvers();
		
		// Outside the isOAVDim modes, the last resort when no measure exists: dimensions without
		// text are converted with force.
		if (!doesMeasureExist() && !OAVDim) {
			convertAllNumericWithOutDimensionHintsToMeasures(true);		    
		}
		
		tableFormatScanner.setMeasureSumDuplicate(measureSumDuplicate);
		// Flat attribute mode flattens attributes. All-flat and OAV modes flatten every column.
		if( dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS) {
			convertAllAttributesToFlatDimensions();	
		} else {
			if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV) {
				convertAllToFlatDimensions();
			}
		}
		
		verifyAttributeGeneration();

		convertFlatDimensionsWithCommonMeasurePrefix();
		
		if (origDimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV) 
			removeEmptyColumns();	
		
		if (isEssbaseExport) {
			resetHierarchyForEssbaseExport();
		} else {
			if (OAVDim) 
				mergeAllDimsAsAttributesToOneDim();
		}
		
		if (isOAVDateDim()) {
		    AutoCubeDateDim autoCubeDateDim = new AutoCubeDateDim(this);
		    autoCubeDateDim.reAnalyzeForDateDim();
		    setBestGenerationFromAllColumns();
		    AnalysisLogger.log(tableName + " is Date base Dimension: " + headerText);
        }
				
		// FK columns set aside at the start come back as flat dimensions of their own.
		addFKColumnnsDims(fKColumns);
		
		// final rename
		autoCubeBuild.generateColumnNames();
		
		// Hard hints are applied last, so they override whatever the automatic passes decided.
		tableFormatScanner.hint[0].analyzeHeaderHintsRelations(tableFormatScanner.getHeaderText());
		forceHardHints(autoCubeBuild);
		cleanUp();
		if( !OAVDim && fKColumns != null)
			convertFlatMeasureToHierarchyMeasure();
	}


	// a level with too many values compared to the level above becomes an attribute
	private void verifyAndMoveToAttributeSmallDiffLevels() {
		// For example, with accuracy 0.8, a base of 100 values and a next level of 90, the ratio
		// 0.9 is above the limit. That level becomes an attribute and the scan of the dimension
		// restarts. With accuracy 0, every level with a positive count is demoted until only the
		// base is left.
		int dId = 1;
		
		while(dId <= dimcnt) {
			ArrayList<Integer> dim = dimGenColumns.get(dId);
			boolean redo = false;
			do {
				redo = false;
				int prevCId = -1;
				for (int cId: dim) {
					if (prevCId == -1) {
						prevCId = cId;
						continue;
					}
					
					if ((double)uniqCount[cId]/(double)uniqCount[prevCId] > accuracy) {
						redo = changeColumnToAttribute(cId);
						if (redo) {
							break;
						}
					}
					
					prevCId = cId;
				}
			} while(redo);
			
			dId++;
		}
	}
	

	/**
	 * The column leaves the level list and becomes an attribute of the level just below it, or of
	 * the new first level if it was the base. Its baseRef is left unchanged. Returns false only
	 * when the column has no dimension.
	 */
	private boolean changeColumnToAttribute(int cId) {
		int dId = getDimensionId(cId);
		if (dId <= 0)
			return false;
		
		ArrayList<Integer> dim = dimGenColumns.get(dId);
		int index = dim.indexOf(cId);
		dim.remove(index); // index of cId
		
		if (index > 0)
			index--;
		
		int baseColumnId = dim.get(index);
		
		attribute[cId] = baseColumnId;
		attr.get(dId).add(cId);
				
		return true;
	}

	 
	/**
	 * Each column whose header appears in the list gets a new flat dimension of its own.
	 */
	private void addFKColumnnsDims(ArrayList<String> fKColumns) {
		if (fKColumns == null)
			return;
		
		for(int index = 1; index <= nf; index++){
			String colName = headerText.get(index);
			if (fKColumns.contains(colName)) {				
				assigned[index] = used[index] = true;
				dimcnt++;
				dimGenColumns.get(dimcnt).add(index);
				dimbase[dimcnt] = index;
				base[index] = dimcnt;
				baseRef[index] = index;
				attribute[index] = 0;
			}
		}
	}
	
	/**
	 * Clears every non-measure column. FK columns are then marked assigned, used, ignored and
	 * removed, so the rerun passes over them. dimcnt is reset to 1.
	 */
	private void clearDesignationsAndRemoveFKColumns(ArrayList<String> fKColumns) {
		if (fKColumns == null)
			return;
		
		for(int index = 1; index <= nf; index++){
			String colName = headerText.get(index);
			if (!measure[index])
				clearColumnAssignment(index);
			if (fKColumns.contains(colName)) {				
				assigned[index] = used[index] = true;
				ignore[index] = remove[index] = true;	
			}
		}
		
		dimcnt = 1;
	}




	private void setBestGenerationFromAllColumns() {
		for(int dId = 1; dId <= dimcnt; dId++) {
			ArrayList<Integer> dim = dimGenColumns.get(dId);
			if (dim != null && dim.size() > 0) {
				setBestGenerationFromAllColumns(dim);
			}
		}
	}


	/**
	 * For each level other than the PK column, looks for an attribute with a higher grade and at
	 * least as many distinct values, and lets it take the level's place.
	 */
	private void setBestGenerationFromAllColumns(ArrayList<Integer> dim) {
		for(int genCId : dim) {
			if(genCId == PKColumnId)
				continue;
			
			int bestGenColID = genCId;
			long uc = uniqCount[bestGenColID];
			int bestGrade = gradeColumnIdForGeneration(bestGenColID);
			for(int cId = 1; cId < nf; cId++) {
				if (attribute[cId] == genCId) {
					int grade = gradeColumnIdForGeneration(cId);
					if (bestGrade < grade && uc <= uniqCount[cId]) {
						bestGrade = grade;
						bestGenColID = cId;
					}
				}
			}
			
			if(genCId != bestGenColID) {
				moveColIdToBaseGeneration(bestGenColID, dim);
			}			
		}
	}


	/**
	 * The old level's attributes, and the old level itself, now hang from the new column, which
	 * takes the old level's slot in the list.
	 */
	private void moveColIdToBaseGeneration(int bestGenColID,	ArrayList<Integer> dim) {
		int origGen = attribute[bestGenColID];
		int ind = dim.indexOf(origGen);
		for(int i = 1; i < nf; i++)
			if (attribute[i] == origGen)
				attribute[i] = bestGenColID;
		attribute[origGen] = bestGenColID;
		attribute[bestGenColID] = 0;
		dim.set(ind, bestGenColID);
	}


	/**
	 * BASE vocabulary scores 2, GENERATION 1, and a name ending in "_id" adds 2. For example,
	 * "store_id" with a BASE hint scores 4.
	 */
	private int gradeColumnIdForGeneration(int bestGenColID) {
		String name = headerText.get(bestGenColID);
		int grade = 0;
		HintType type = tableFormatScanner.hint[bestGenColID].getTypeVocabularyHint(bestGenColID);
		if (type == HintType.BASE)
			grade = 2;
		if (type == HintType.GENERATION)
			grade = 1;
		if (name.toLowerCase().endsWith("_id")) {
			grade += 2;
		}	
		return grade;
	}


	/**
	 * A column whose every row is null and which has no external dimension is cleared and ignored.
	 */
	private void removeEmptyColumns() {	
		for(int cId = 1; cId <= nf; cId++) {
			if (nulCount[cId] == nr && findExternalDim(cId) == null) {
				AnalysisLogger.log("Empty column " + headerText.get(cId) + " was removed from model");
				clearColumnAssignment(cId);
				ignore[cId] = true;
				assigned[cId] = true;	
			}
		}
	}


	// merge all dimensions into the first one
	private void mergeAllDimsAsAttributesToOneDim() {
		// The merges run in id order, so every dimension from 2 up is folded into dimension 1.
		if (dimcnt == 1)
			return;
		
		for(int dId = 2; dId <= dimcnt; dId++)
			mergeDimensionIntoDimension(dId, 1);
	}





	/**
	 * The sampled count is scaled up first. The exact distinct count is fetched from the reader
	 * only when the estimate is over the limit, and the column is dropped only when that count
	 * confirms it.
	 */
	private void ignoreLargeCDcolumns() {
		for(int cId = 1; cId <= nf; cId++) {
			if (maxAlowedDimRows > 0) {
				if (!measure[cId] && sample2RealMaxRowCount(uniqCount[cId]) > maxAlowedDimRows) {
					long actualRows = tableFormatScanner.excelReader.getRealUniqCount(headerText.get(cId));
					if (actualRows > maxAlowedDimRows) {
				      AnalysisLogger.log("Removing column " + headerText.get(cId) + "(" + actualRows + ") to avoid AV performance issue");
				      clearColumnAssignment(cId);
				      ignore[cId] = true;
				      assigned[cId] = true;
				      used[cId] = true;
					}
				}
			}
		}		
	}



	public void setMaxAlowedDimRows(long maxAlowedDimRows) {
		this.maxAlowedDimRows = maxAlowedDimRows;
	}



	/**
	 * Scales by the ratio of real rows to sampled rows. For example, 300 distinct values in a
	 * 1000-row sample of 50000 rows gives 15000.
	 */
	private long sample2RealMaxRowCount(long count) {
		long realRowCount = tableFormatScanner.excelReader.getRowCount();
		long sampleRowCount = tableFormatScanner.excelRowCount;
		double sample2RealRowCountFactor = (double)realRowCount/(double)sampleRowCount;
		return (long)((double)count * sample2RealRowCountFactor);
	}

	/**
	 * An attribute with more distinct values than the column it hangs from is taken out and placed
	 * again by moveColumnToDimension in the same dimension.
	 */
	private void verifyAttributeGeneration() {
		for(int cId = 1; cId <= nf; cId++) {
			if (attribute[cId] > 0 && uniqCount[cId] > uniqCount[attribute[cId]]) {
				int dId = getDimensionId(cId);
				clearColumnAssignment(cId, dId);
				moveColumnToDimension(cId, dId, 0);				
			}
		}
	}

	/**
	 * Applies only when the first header is "MBR" and the last is "TOP". The columns between are
	 * named H<h>GEN<g>. Each hierarchy list starts as [1, nf], gets one 0 placeholder per column,
	 * and then has column H<h>GEN<g> stored at index g−1. For example, H1GEN2 and H1GEN3 turn [1,
	 * 0, 0, nf] into [1, c2, c3, nf].
	 */
	private void resetHierarchyForEssbaseExport() {
		//TOP/MBR
		if ("MBR".equals(headerText.get(1)) && "TOP".equals(headerText.get(nf))) {
			
			// set essbaseTopDimensionMemberName
			if (columnsValues[nf].keySet().size() == 1) {
				// A TOP column with a single value supplies the top member name.
				for (String s: columnsValues[nf].keySet())
				  essbaseTopDimensionMemberName = s;
			}
			
			// Three header entries (slot 0 plus MBR and TOP) leave no hierarchy columns to parse.
			if (headerText.size() == 3)
				return;
			
			// column names look like H8GEN5
			
			dimGenColumns = new ArrayList<ArrayList<Integer>>();
			
			// parse H and GEN numbers
			int hierarchyCount = 0;
			for(int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
				// Any name that does not fit the pattern is logged and ends the rebuild.
				if (name.matches("H\\d+GEN\\d+")==false) {
					AnalysisLogger.log("Error in export format " + name + " does not match 'H\\d+GEN\\d+'");
					return;
				}

				int gen = name.indexOf("GEN");
				
				int h = Integer.parseInt(name.substring(1, gen));
				int g = Integer.parseInt(name.substring(gen+3));
				
				if (h > hierarchyCount)
					hierarchyCount = h;
			}
			
			
			for(int i = 0; i <=hierarchyCount; i++) {
				ArrayList<Integer> hier = new ArrayList<Integer>();
				dimGenColumns.add(hier);
				if (i>0) {
					hier.add(1);
					hier.add(nf);		
				}
			}
			
			for(int cId = 2; cId < nf; cId++) {				
				String name = headerText.get(cId);				
				int gen = name.indexOf("GEN");				
				int h = Integer.parseInt(name.substring(1, gen));
				int g = Integer.parseInt(name.substring(gen+3));
				
				dimGenColumns.get(h).add(1, 0);
			}
			
			for(int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
				int gen = name.indexOf("GEN");				
				int h = Integer.parseInt(name.substring(1, gen));
				int g = Integer.parseInt(name.substring(gen+3));
				dimGenColumns.get(h).set(g-1, cId);
			}
			
			Arrays.fill(attribute, 0);
			Arrays.fill(alias, 0);
			Arrays.fill(wasAlias, 0);
			
			for(ArrayList<Integer> a: attr)
				a.clear();
			
			dimcnt = hierarchyCount;
		}
	}

	/**
	 * A base of dimension 1 that is not the PK column but has at least as many distinct values is
	 * cleared. The PK column is then moved into dimension 1, and attributes of the old base that
	 * are unrelated to it are moved to the PK column.
	 */
	private void setPKBaseOfHierarchy() {
		int baseId = 0;
		if (dimGenColumns != null && dimGenColumns.size() > 1 && dimGenColumns.get(1) != null && dimGenColumns.get(1).size() > 0) {
			baseId = dimGenColumns.get(1).get(0);
			
			// no other generation level like of CD type should have greater uniqCount then PK column
			if (baseId != 0 && baseId != PKColumnId && uniqCount[baseId] >= uniqCount[PKColumnId]) {
				clearColumnAssignment(baseId);
			}
		}
		
		if (baseId != PKColumnId) {
		  // move PK column to base of hierarchy and attach other column to it
		  moveColumnToDimension(PKColumnId, 1, 0);
		  
		  for(int cId: attr.get(1))
			  if (attribute[cId] == baseId && !areColumnsRelated(cId, baseId))
		         attribute[cId] = PKColumnId;
		}
	}

    private void convertExtremeBaseAliasToAttribute() {

        if(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM  ||
                dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {
            baseColumnOfOAVDim = PKColumnId;
        }
        
        // Single-valued ignored columns compete for the top of dimension 1 through isBetterForTop.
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
                    // A better column is appended as a new top when it has fewer values and no
                    // parentColumnId is set. Otherwise it replaces the top, and the old top
                    // becomes its attribute. A column that is not better becomes an attribute of
                    // the top.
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

    /**
     * Rules in order: fewer distinct values, then constraint membership, then the "TOP" header in
     * the export case, then a BASE and then a DIMENSION vocabulary hint that the current top
     * lacks.
     */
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

    /**
     * The first pass gives every non-measure, non-hard-hinted column its own dimension, reusing
     * empty ones. The second turns the dimension of every float column into measures.
     */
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

    /**
     * Builds the common prefix of the object names of all measures. It stops as soon as the prefix
     * is 3 characters or shorter. For example, "Sales Q1" and "Sales Q2" give "Sales Q". Numeric
     * columns whose names start with it, and which are unplaced or alone in a dimension, then
     * become measures.
     */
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

    /**
     * Empty columns that were ignored, have no type hint and reference the measures dimension by
     * name become measures again.
     */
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

    /**
     * The prefix must equal both names, so only dimensions with identical names of at least three
     * characters are merged, the earlier one into the later.
     */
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

    /**
     * For dimensions whose base is in the list, any later dimension whose base header shares at
     * least three leading characters with this one and is related to it is merged into the earlier
     * one.
     */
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


    /**
     * True for a date column that forms a flat dimension of its own, without attributes.
     */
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

    /**
     * False only for a many-to-many pair in which neither column is extreme.
     */
    private boolean areColumnsRelated(int cId1, int cId2) {
        if (isM2M(cId2, cId1)) {
            if (!extreme[cId1] && !extreme[cId2]) {	
                return false;
            } 
        }
        return true;
    }

    /**
     * Builds the measure tree. A measure hangs under its reference object only when it has a hard
     * measure or formula hint and a non-empty reference; otherwise it hangs under the measures
     * dimension. Unique names are used where object names repeat, and every measure id is added to
     * dimGenColumns.get(0).
     */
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

    /**
     * Needs a time dimension name, a date column, and either leaf names or column values. The date
     * format comes from the scan or, failing that, from a search over the values. Each date's path
     * is added below the dimension root, each part as the child of the one before it.
     */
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

    /**
     * With a "[time]" hint, the given leaves are parsed one by one and unparsable ones are
     * skipped. Otherwise the list is filled day by day from the minimum date to the maximum
     * inclusive; for example, a range of two days gives three entries.
     */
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
        // Whatever the hint-derived step, the walk advances one calendar day per entry.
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

    /**
     * Generation columns lose any attribute, alias or UDA mark. A column found in two lists is
     * logged. The local used array shadows the field, so the field is left unchanged.
     */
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

    /**
     * Each column that is not an attribute, alias or UDA gets its hint object name. A clash adds
     * "_Gen", then "_Gen1", "_Gen2" and so on. For example, a third "Year" becomes "Year_Gen1".
     * Clashes with names in upperGenNames are checked in upper case.
     */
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

    /**
     * A dimension name that clashes is cut to 25 characters and given "_Dim". If another dimension
     * holds that name, solveDisputeOverDimName decides which one is renamed, and a losing flat
     * dimension falls back to its column's name. A number is then appended until the name is free;
     * for example, "Region_Dim" may become "Region_Dim0".
     */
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

    /**
     * The duplicate dimension is renamed only when its single column's name does not start the
     * disputed name but dId's column name does. In that case dId takes the name at once.
     */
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

    /**
     * A dotted header that references something other than the measures dimension stays out of the
     * measures.
     */
    private boolean canBeConvertedToMeasure(int colId) {
        String refName = tableFormatScanner.hint[0].getReferenceObjectName( colId );
        if (refName!=null && ! refName.equals(dimNames.get(0)) && headerText.get(colId).contains(".")) {
            return false;
        }
        return true;
    }

    /**
     * Attributes with a measure vocabulary hint and a numeric type become measures. Every other
     * attribute becomes a flat dimension, except those with a hard attribute hint.
     */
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


    private void addMeasure(int cId) {
        clearColumnAssignment(cId);
        measure[cId] = true;
        assigned[cId] = true;
        used[cId] = true;
        attribute[cId] = 0;
    }




    /**
     * Each non-measure, non-alias column whose intrinsic dimension name matches no existing
     * dimension opens a flat dimension under that name.
     */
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

    /**
     * A non-attribute column without a hard hint is moved to any other dimension whose base it is
     * intrinsically hinted with.
     */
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
        // Measures whose intrinsic group holds text become free again, and missing intrinsic
        // dimensions are created. The loop then moves columns until hinted partners share the
        // dimension their intrinsic name gives, restarting after each rename. Finally each
        // dimension is reordered, by level names when they form a sequence.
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
                            // A measure joining a text partner's dimension renames that dimension
                            // "Dim" plus the partner's id, for example "Dim7".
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
                // The restarts are capped at nf·nf, for example 100 for ten columns.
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
        // Returns null when any column is hard hinted, when the names share no prefix, or when
        // there are no columns. The TreeMap keeps one id per name. For example, "Geo1 Country",
        // "Geo2 Region" and "Geo3 City" sort into a parent chain and come back base first: City,
        // Region, Country. The reversed order is tried once before giving up.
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
            cId = 0;
            found = true;
            for (String colName : sList)  {
                lastCId = cId;
                cId = levelColumnNames.get(colName);
                dim.add(cId);
                if (lastCId == 0)
                    continue;
                if (!canBeParent(lastCId, cId)) {
                    dim.clear();
                    Collections.reverse(sList);
                    found = false;
                    break;
                }
            }
            if (found || reverse)
                break;
            reverse = true;
        }
        if (dim.size() > 0) {
            Collections.reverse(dim);
            return dim;
        }
        return null;
    }

    /**
     * True when lastCId is O2M with cId, or the two are one-to-one.
     */
    private boolean canBeParent(int lastCId, int cId) {
        if (this.isO2M(lastCId, cId) || this.isO2O(cId, lastCId))
            return true;  // after order is swaped
        return false;
    }

    /**
     * True when any two different columns of the dimension are intrinsically hinted to each other.
     */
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
        // Applies hard hints before any automatic pass. It picks the date column and builds its
        // time dimension, and turns hard measures and formulas into measures. Outside the isOAVDim
        // modes it builds dimensions by following reference chains up from each base-level hint.
        // Naming runs here only when every column is hard hinted or fromDesignations is set.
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
            // A time dimension name other than "[time]" builds the date dimension. "[time]" keeps
            // the column but clears the format. With no name the date column is dropped.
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

            // A chain starts only from a free base-level column that has a dimension hint or an
            // object name, generation 0, and no alias or attribute hint.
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
            // Each step adds the current column as the next level. Hard alias, attribute and UDA
            // columns that reference it are attached. A column seen twice ends the chain.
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
            // A second walk up the same chain attaches free, dimension-hinted columns that
            // reference it as attributes, for at most about 10000 rounds.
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

    /**
     * null for columns without a hard alias hint. "Default" when there is no reference name, or
     * when the full dotted name appears in more than one header. Otherwise the alias's object
     * name.
     */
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

    /**
     * Reports each pair of columns that alias the same column under the same alias table name.
     */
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
        // The target index counts from the top: with four levels, generation 1 means index 3. An
        // attribute column swaps roles with the level at that index. A level column swaps places
        // with it.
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
        // The reference id comes from the hint, or, when absent, from the base of the first
        // dimension with a similar name. Only the first matching rule is applied to each
        // hard-hinted column.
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

    /**
     * Returns the first dimension whose name differs from the given one but shares at least three
     * leading characters with it; for example, "Product" and "Products". Returns 0 when none does.
     */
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

	/**
	 * Registers dimension, generation and attribute names under table ids 0, −1 and −2 in a fresh
	 * manager, and writes back any renamed ones. Each external dimension then fixes its own names
	 * with the same manager.
	 */
	public void fixDuplicateNames() {
		if (autoCubeDimList == null || autoCubeDimList.isEmpty())
			return;

		this.nameManager = new AutoCubeUniqNameManager();
		updateNameArrayList(this.dimNames, this.dimcnt, 0);
		updateNameArrayList(this.genNames, this.nf, -1);
		updateNameArrayList(this.attNames, this.nf, -2);

		for (AutoCubeDim autoCubeDim : this.autoCubeDimList) {
			autoCubeDim.fixDuplicateNames(this.nameManager);
		}
		this.nameManager = null;
		
	}
	
	private void updateNameArrayList(ArrayList<String> names, int count, int tableId) {
		
		// Starts at id 1, so the measures dimension name at 0 is not registered.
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
        // A missing array is replaced by zeros, so isDimWithDimHint reads 0 instead of failing.
        if (widthMergeCount == null)
            this.widthMergeCount = new int[this.nf + 1];
        else
            this.widthMergeCount = widthMergeCount;
    }

	/**
	 * Estimate cube size from the unique counts of each dimension's columns
	 *
	 * @return cube size that will be generated by selected dimension structure
	 */
	public double cubeSize() {
		// Multiplies, over the dimensions, 1 plus the sum of the distinct counts of the levels.
		// For example, dimensions with levels of 10 and 2 values and of 5 values give (1+12)·(1+5)
		// = 78. Without counts the result is 1.
		double virtualCubeSize = 1;
		if (uniqCount == null) {
			return virtualCubeSize;
		}
		int levelCnt = 0;
		for (int dId = 1; dId <= this.dimcnt; dId++) {
			levelCnt = 1;
			for (int cId : this.dimGenColumns.get(dId)) {
				levelCnt += uniqCount[cId];
			}
			virtualCubeSize *= levelCnt;
		}
		AnalysisLogger
				.log("virtualCubeSize/max[%]=" + virtualCubeSize / BSOMaxBlockCount * 100);
		return virtualCubeSize;
	}

	/**
	 * Does cube size exceed limits assuming BSO
	 * 
	 * @return true when virtual cube size exceed {BSOMaxBlockCount}
	 */
	public boolean cubeExceedsBSOLimits() {
		if (cubeSize() > BSOMaxBlockCount) {
			return true;
		}
		return false;
	}

	/**
	 * @return true when the dimension consists of a single column
	 */
	private boolean isFlatDim(int dId) {
		if (dimGenColumns != null && dimGenColumns.get(dId) != null && dimGenColumns.get(dId).size() == 1) {
			return true;
		}
		return false;
	}

	public AutoCubeData.NamingPriority getNamingPriority() {
		return namingPriority;
	}

	public void setNamingPriority(AutoCubeData.NamingPriority namingPriority) {
		this.namingPriority = namingPriority;
	}

	public MemberTree getDateDimension() {
		return dateDimension;
	}

	public void setDateDimensionLeaves(ArrayList<String> dateDimensionLeaves) {
		this.dateDimensionLeaves = dateDimensionLeaves;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}

	/**
	 * Each header is double-quoted by SQLOperations before the comparison, and the last match
	 * wins. Without headers only the name is stored.
	 */
	public void setPKColumn(String columnName) {
		this.pKColumnName = columnName;
		if (headerText == null) {
			return; // will be handled at later point
		}
		for (int cId = 1; cId < headerText.size(); cId++) {
			String name = SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
			if (name.equals(columnName)) {
				this.PKColumnId = cId;
			}
		}
	}

	public void setFKColumn(String fKColumnName) {
		this.fKColumnName = fKColumnName;
	}

	public String getFKColumn() {
		return this.fKColumnName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/**
	 * Lists the level columns of each dimension in dimension-name order, then the measures wrapped
	 * in trunc. For example, "Geo" [C,D], "Time" [B] and measure E on table T give "select
	 * C,D,B,trunc(E) from T". The original headers are used when they cover nf.
	 */
	public String generateQuery() {
		if (dimGenColumns == null || headerText == null || tableName == null) {
			return null;
		}
		ArrayList<String> header = headerText;
		if (originalHeaderText != null && originalHeaderText.size() >= nf) {
			header = originalHeaderText;
		}
		this.query = "select ";
		String comma = "";
		ArrayList<String> sorttedDimNames = (ArrayList<String>) dimNames.clone();
		sorttedDimNames.remove(0);
		Collections.sort(sorttedDimNames);
		for (String dimName : sorttedDimNames) {
			int dimId = dimNames.indexOf(dimName);
			for (int cId : dimGenColumns.get(dimId)) {
				this.query += comma + header.get(cId);
				comma = ",";
			}
		}
		for (int cId : dimGenColumns.get(0)) {
			this.query += comma + "trunc(" + header.get(cId) + ")";
			comma = ",";
		}
		this.query += " from " + tableName;
		return this.query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	@Override
	public String toString() {
		return "AutoCubeData [enforeceIntrinsicHints=" + enforeceIntrinsicHints + ", dimDesignationMode="
				+ dimDesignationMode + ", nf=" + nf + ", nr=" + nr + ", nrh=" + nrh + ", o2m="
				+ Arrays.toString(o2m) + ", dimColumns=" + dimGenColumns + ", attr=" + attr + ", alternate="
				+ Arrays.toString(alternate) + ", attribute=" + Arrays.toString(attribute) + ", o2o="
				+ Arrays.toString(o2o) + ", many=" + Arrays.toString(many) + ", one=" + Arrays.toString(one)
				+ ", alias=" + Arrays.toString(alias) + ", uda=" + Arrays.toString(uda) + ", wasAlias="
				+ Arrays.toString(wasAlias) + ", measure=" + Arrays.toString(measure) + ", measureSumDuplicate="
				+ Arrays.toString(measureSumDuplicate) + ", extreme=" + Arrays.toString(extreme) + ", o2oFlag="
				+ Arrays.toString(o2oFlag) + ", noChild=" + Arrays.toString(noChild) + ", noParent="
				+ Arrays.toString(noParent) + ", none=" + Arrays.toString(none) + ", ignore=" + Arrays.toString(ignore)
				+ ", remove=" + Arrays.toString(remove) + ", assigned=" + Arrays.toString(assigned)
				+ ", dateColumnId=" + dateColumnId + ", dateDimString=" + dateDimString + ", timeHierrarchy="
				+ timeHierrarchy + ", dimcnt=" + dimcnt + ", base=" + Arrays.toString(base) + ", baseRef="
				+ Arrays.toString(baseRef) + ", used=" + Arrays.toString(used) + ", dimbase="
				+ Arrays.toString(dimbase) + ", measureExists=" + measureExists + ", extremeColumnExists="
				+ extremeColumnExists + ", columnTypes=" + Arrays.toString(columnTypes) + ", columnOffset="
				+ columnOffset + ", o2mCnt=" + Arrays.toString(o2mCnt) + ", m2oCnt=" + Arrays.toString(m2oCnt)
				+ ", o2oCnt=" + Arrays.toString(o2oCnt) + ", emptyCells=" + Arrays.toString(emptyCells)
				+ ", widthMergeCount=" + Arrays.toString(widthMergeCount) + ", headerText=" + headerText
				+ ", uniqCount=" + Arrays.toString(uniqCount) + ", excelFile=" + excelFile + ", excelSheetName="
				+ excelSheetName + ", attNames=" + attNames + ", deletedDimNames=" + deletedDimNames + ", dimNames="
				+ dimNames + ", colNames=" + colNames + ", genNames=" + genNames + ", columnsValues="
				+ Arrays.toString(columnsValues) + ", extremeCount=" + extremeCount + ", tableFormatScanner="
				+ tableFormatScanner + ", autoCubeBuild=" + autoCubeBuild + ", dateFormatString=" + dateFormatString
				+ ", generatedByCompactDesignations=" + generatedByCompactDesignations + ", measureRoot=" + measureRoot
				+ ", dateDimensionLeaves=" + dateDimensionLeaves + ", dateDimension=" + dateDimension + ", maxDate="
				+ maxDate + ", minDate=" + minDate + ", namingPriority=" + namingPriority + ", pKColumnName="
				+ pKColumnName + ", tableName=" + tableName + ", PKColumnId=" + PKColumnId + ", fKColumnName="
				+ fKColumnName + ", baseColumnOfOAVDim=" + baseColumnOfOAVDim + ", autoCubeDimList=" + autoCubeDimList
				+ ", nameManager=" + nameManager + ", query=" + query + ", originalHeaderText=" + originalHeaderText
				+ ", supportOAV=" + supportOAV + "]";
	}

	/**
	 * Stores the ids of the constraint columns
	 */
	public void setConstraint(ArrayList<Integer> constraintColumnsId) {
		this.constraintColumnsId = constraintColumnsId;

	}

	/**
	 * Collects non measure columns that are not entirely null and have no
	 * external dimension, merges hinted ones by name and removes fact base
	 * leaf columns with nulls from the dimensions
	 * 
	 */
	public void resturcturEFKCWithNonFKC() {
		// Collects the non-measure columns that are not entirely null and have no external
		// dimension. Related ones are merged by name, the bases with nulls are removed, and then
		// the names are regenerated.
		ArrayList<Integer> nonFKList = new ArrayList<>();
		for (int cId = 1; cId <= this.nf; cId++) {
			if (!measure[cId] && nulCount[cId] < nr && findExternalDim(cId) == null) {
				nonFKList.add(cId);
			}
		}
		mergeHintedColumnsByName(nonFKList);
		removeFactBaseLeafColumnsWithNull(nonFKList);
		if(autoCubeBuild!=null) {
				autoCubeBuild.generateColumnNames();
		}else {
			AnalysisLogger.logWarn("autoCubeBuild is null at resturcturEFKCWithNonFKC");
		}
			

	}

	/**
	 * wasAlias is pointed at the alias array itself. reOrderWasAliasBase therefore rewrites alias
	 * in place, and both fields share one array afterwards.
	 */
	public void reOrderAliasBase() {
		this.wasAlias = this.alias;
		reOrderWasAliasBase();
		this.alias = this.wasAlias;
	}

	/**
	 * For each alias group whose root is not text, the first text member becomes the root. Every
	 * member then points at it and it points at nothing. For example, with 6 (text) aliasing 3
	 * (numeric), the result is wasAlias[3] = 6 and wasAlias[6] = 0.
	 */
	private void reOrderWasAliasBase() {
		boolean[] done = new boolean[this.nf + 1];
		int bId = 0;
		int cId = 0;
		for (int i = 1; i < this.nf; i++) {
			cId = getAliasBase(i);
			if (cId <= 0 || done[cId]) {
				continue;
			}
			done[cId] = true;
			if (tableFormatScanner.isColText(cId)) {
				continue; // a text column already is a suitable base
			}
			boolean found = false;
			for (int j = 1; j < this.nf; j++) {
				bId = getAliasBase(j);
				if (bId == cId && tableFormatScanner.isColText(j)) {
					found = true;
					bId = j;
					break;
				}
			}
			if (found) {
				for (int j = 1; j < this.nf; j++) {
					if (this.wasAlias[j] == cId || j == cId) {
						this.wasAlias[j] = (j == bId ? 0 : bId);
					}
				}
			}

		}
	}

	/**
	 * The base of a non-FK column's dimension that has too many nulls (see isColumnWithNulls) is
	 * cleared. It becomes a measure when it is a numeric measure-hinted column, and is ignored
	 * otherwise.
	 */
	private void removeFactBaseLeafColumnsWithNull(ArrayList<Integer> nonFKList) {
		for (int cId : nonFKList) {
			int dId = getDimensionId(cId);
			if (dId == 0 || measure[cId]) {
				continue;
			}
			ArrayList<Integer> dim = dimGenColumns.get(dId);
			if (dim == null || dim.size() <= 0) {
				continue;
			}
			int baseCId = dim.get(0);
			if (!isColumnWithNulls(baseCId)) {
				continue;
			}
			clearColumnAssignment(baseCId);
			if (isTypeNumericHinttedAsMeasure(baseCId)) {
				this.measure[baseCId] = true;
			} else {
				AnalysisLogger.log("Fact column " + this.headerText.get(baseCId) + " has nulls - removed from model");
				this.ignore[baseCId] = true;
			}
			assigned[baseCId] = true;
		}

	}

	public void cleanMemoryFromDimStructure() {
		cleanMemoryFromDimStructure(true);
	}

	/**
	 * Drops the value maps and, if asked, the o2m matrices, here and in the scanner. Any method
	 * that reads o2m or columnsValues afterwards finds null.
	 */
	public void cleanMemoryFromDimStructure(boolean cleanO2m) {
		if(cleanO2m) {
			this.o2m=null;
		}
		this.columnsValues = null;
		
		/**Free scanner memory*/
		if(cleanO2m) {
			this.tableFormatScanner.o2m = null;
		}
		this.tableFormatScanner.columnsValues = null;
		this.tableFormatScanner.saxExcelAnalysis.setColumnsValues(null);
		if(cleanO2m) {
			this.tableFormatScanner.saxExcelAnalysis.o2m=null;
		}
		this.tableFormatScanner.saxExcelAnalysis.setO2mTransposed(null);
		System.gc();

	}

	/**
	 * Columns representing alias values
	 * 
	 * @return true when given column is an alias or is referenced as alias
	 *         base
	 */
	public boolean isAlias(int colId) {
		// True when the column aliases another column or is aliased by one.
		if (this.wasAlias == null || colId < 1 || colId >= this.wasAlias.length) {
			return false;
		}
		if (this.wasAlias[colId] != 0) {
			return true;
		}
		for (int i = 1; i < this.wasAlias.length; i++) {
			if (this.wasAlias[i] == colId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return alias base that is not alias, 0 when column is not an alias
	 */
	public int getAliasBase(int colId) {
		// Follows wasAlias up to nf steps. For example, 4 → 7 → 2 with wasAlias[2] = 0 gives 2. A
		// root returns itself, and a column outside any alias group gives 0.
		if (isAlias(colId)) {
			int base = colId;
			int cnt = this.nf;
			while (this.wasAlias[base] > 0 && cnt-- > 0) {
				base = this.wasAlias[base];
			}
			return base;
		}
		return 0;
	}
}
