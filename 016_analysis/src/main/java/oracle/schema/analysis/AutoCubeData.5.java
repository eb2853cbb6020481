package oracle.schema.analysis;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;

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
		private DimDesignationMode(int val) {
		}
	};

	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
	public DimDesignationMode origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
	
	public int nf;
	public long nr;
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
	public int[] attribute;
	public int[] alias;
	public int[] wasAlias; // to be able to reproduce alias 
	public boolean[] measure;	
	public boolean[] measureSumDuplicate;
	public boolean[] extreme;
	public boolean[] ignore;
	public boolean[] remove;
	public boolean[] assigned;
	public int dimcnt=0;
	public int[] base;
	public int[] baseRef;
	public boolean[] used;
	public int[] dimbase;
	public ArrayList<String> headerText;
	public int[] uniqCount;
	public ArrayList<String> dimNames= new ArrayList<String>();
	public HashMap<String,Integer>[] columnsValues;
	private int extremeCount;	
	public TableFormatScanner tableFormatScanner;
	public AutoCubeBuild autoCubeBuild;
	private String tableName = null;
	// define PK column
	public int PKColumnId = 0;
	private boolean isEssbaseExport = false;
	private long maxAlowedDimRows;
    public String essbaseTopDimensionMemberName;
    public long[] nulCount;
    
	private double accuracy;
	
	private int bestMatchedDimensionName(int columnId) {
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
				if (baseRef[alias[i]] != i) {	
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

		sortConstrains();
		
		boolean OAVDim = dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;  

		isEssbaseExport = (tableName != null && OAVDim ? tableName.startsWith("AV_ESSBASE_") : false );

		// designate hard hinted columns
		generateHardHintedColumnsDesignation(false);

		// analyze the remaining columns unless every column is hard hinted
		if (!tableFormatScanner.areAllHardHints()) {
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

		clearDesignationsAndRemoveFKColumns(fKColumns);
		generateBasicDimensions();
		
		boolean OAVDim = dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;  

		if (!OAVDim && fKColumns == null) {
			addMeasures(); // make some basic designation of measures
		}
				
		convertAliasToAttributeAndDims();

		// create designations for rest of columns to flat dims
		if (!OAVDim) 
			addFlatDimensions();
		else
		  convertExtremeBaseAliasToAttribute();
		
		autoCubeBuild = new AutoCubeBuild(this);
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
		
		verifyAndSwitchLargestColumnToGeneration();
				
		verifyAndMoveToAttributeSmallDiffLevels();		

		if (OAVDim) {
		    setPKBaseOfHierarchy();
		}
		
		cleanLeftOvers();
		
		if (!doesMeasureExist() && !OAVDim) {
			convertAllNumericWithOutDimensionHintsToMeasures(true);		    
		}
		
		tableFormatScanner.setMeasureSumDuplicate(measureSumDuplicate);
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
				
		addFKColumnnsDims(fKColumns);
		
		// final rename
		autoCubeBuild.generateColumnNames();
		
		tableFormatScanner.hint[0].analyzeHeaderHintsRelations(tableFormatScanner.getHeaderText());
		forceHardHints(autoCubeBuild);
		cleanUp();
		if( !OAVDim && fKColumns != null)
			convertFlatMeasureToHierarchyMeasure();
	}


	// a level with too many values compared to the level above becomes an attribute
	private void verifyAndMoveToAttributeSmallDiffLevels() {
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
		if (dimcnt == 1)
			return;
		
		for(int dId = 2; dId <= dimcnt; dId++)
			mergeDimensionIntoDimension(dId, 1);
	}





	private void ignoreLargeCDcolumns() {
		for(int cId = 1; cId < nf; cId++) {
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



	private long sample2RealMaxRowCount(long count) {
		long realRowCount = tableFormatScanner.excelReader.getRowCount();
		long sampleRowCount = tableFormatScanner.excelRowCount;
		double sample2RealRowCountFactor = (double)realRowCount/(double)sampleRowCount;
		return (long)((double)count * sample2RealRowCountFactor);
	}

	private void verifyAttributeGeneration() {
		for(int cId = 1; cId < nf; cId++) {
			if (attribute[cId] > 0 && uniqCount[cId] > uniqCount[attribute[cId]]) {
				int dId = getDimensionId(cId);
				clearColumnAssignment(cId, dId);
				moveColumnToDimension(cId, dId, 0);				
			}
		}
	}

	private void resetHierarchyForEssbaseExport() {
		//TOP/MBR
		if ("MBR".equals(headerText.get(1)) && "TOP".equals(headerText.get(nf))) {
			
			// set essbaseTopDimensionMemberName
			if (columnsValues[nf].keySet().size() == 1) {
				for (String s: columnsValues[nf].keySet())
				  essbaseTopDimensionMemberName = s;
			}
			
			if (headerText.size() == 3)
				return;
			
			// column names look like H8GEN5
			
			dimGenColumns = new ArrayList<ArrayList<Integer>>();
			
			// parse H and GEN numbers
			int hierarchyCount = 0;
			for(int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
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
}
