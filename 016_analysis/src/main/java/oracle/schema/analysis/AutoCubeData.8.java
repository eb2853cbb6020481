package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

public class AutoCubeData {

	/**
	 * Helping tool. Users can facilitate the AutoCube processing by providing
	 * intrinsic hints
	 */

	private boolean enforeceIntrinsicHints = true;

	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;

	/**
	 * number of columns and rows
	 */
	public int nf;
	public long nr;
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
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
	public int[] alternate;
	public int[] attribute;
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
	 * x[0] is resolved as alias of x[1]
	 */
	public int[] alias;

	/**
	 * x[0] is resolved as uda of x[1]
	 */
	public int[] uda;

	/**
	 * contains identifier b which was used to indetify this column is alias of
	 * another column
	 */
	public int[] wasAlias;
	/**
	 * column z was indicated to be measure
	 * 
	 */
	public boolean[] measure;
	/**
	 * This column contains duplicted measures - therefore pick up first measure
	 * 
	 */
	public boolean[] measureSumDuplicate;
	/**
	 * columns to be ignored (due to excessive names length)
	 */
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
	 * Column to be ignored (removed from model) like generation cycles
	 */
	public boolean[] ignore;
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
	 * table contains date dimension string used within AW
	 */
	public int dateColumnId = 0;
	public String dateDimString;
	private ArrayList<Integer> timeHierrarchy;

	/**
	 * number of dimensions on the cube
	 */
	public int dimcnt = 0;

	/**
	 * array of column id considered as base columns (level below measures level)
	 * 
	 * */
	public int[] base;

	/**
	 * base column expressed as refs (level based id)
	 */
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

	public ArrayList<String> attNames = new ArrayList<String>();
	private ArrayList<String> deletedDimNames = new ArrayList<String>();

	public ArrayList<String> dimNames = new ArrayList<String>();
	public ArrayList<String> colNames = new ArrayList<String>();
	public ArrayList<String> genNames = new ArrayList<String>();

	public HashMap<String, Integer> columnsValues[];


	private int extremeCount;



	public TableFormatScanner tableFormatScanner;


	public AutoCubeBuild autoCubeBuild;

	private String dateFormatString;
	private boolean generatedByCompactDesignations = false;

	private MemberTree measureRoot;
	private ArrayList<String> dateDimensionLeaves;
	private MemberTree dateDimension;

	private Calendar maxDate;

	private Calendar minDate;

	private AutoCubeData.NamingPriority namingPriority;
	public enum NamingPriority{
		NONE(0),GENERATIONS(1),DIMENSIONS(2);
		NamingPriority(int val){
		}

	}

	private static double BSOMaxBlockCount = Math.pow(2.0, 52.0);

	/**
	 * Estimate cube size from the unique counts of each dimension's columns
	 *
	 * @return cube size that will be generated by selected dimension structure
	 */
	public double cubeSize() {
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
	 * primary key column name
	 */
	public String pKColumnName = null;

	/** table name */
	private String tableName = null;

	public int PKColumnId = 0;

	/**
	 * foreign key column name
	 */
	public String fKColumnName;

	/**
	 * Base column of dimension originated from orphaned alias values
	 */
	private int baseColumnOfOAVDim;

	public ArrayList<AutoCubeDim> autoCubeDimList;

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

	/**
	 * name manager to track unique names
	 */
	private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();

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

	private String query;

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

	/**
	 * keeps original column names coming from user datasets
	 */
	public ArrayList<String> originalHeaderText;

	public boolean supportOAV;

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

	private ArrayList<Integer> constraintColumnsId;
	public long nulCount[];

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

	public void reOrderAliasBase() {
		this.wasAlias = this.alias;
		reOrderWasAliasBase();
		this.alias = this.wasAlias;
	}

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
