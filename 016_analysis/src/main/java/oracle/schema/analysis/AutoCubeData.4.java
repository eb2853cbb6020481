package oracle.schema.analysis;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import oracle.schema.analysis.log.AnalysisLogger;

@SuppressWarnings("unchecked")
public class AutoCubeData {

	public static enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2), DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1), DIM_DESIGNATION_MODE_ALL_FLAT(
				3), DIM_DESIGNATION_MODE_OAV(5), DIM_DESIGNATION_MODE_OAV_DIM(6), DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(
				7), CONVERT_TO_CSV(4), DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

		DimDesignationMode(int val) {
		}
	}

	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
	private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);

	// Result tuples
	public int nf; // Number of fields in the table
	public long nr; // Number of rows in the table
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>(); // Each element points to the
																																										// base column in the attribute itself
	public int[] attribute; // Field -> Explanatory attribute number e.g. 2=China
	public int[] alias; // alias for the dialctical list
	public int[] wasAlias;
	public boolean[] measure; // Explanatory attr -> 1=Yes
	public boolean[] extreme; // Hierarchy dim
	public boolean[] remove; // Field -> Remove flag
	public boolean[] assigned; // Column -> assigned flag
	public int dateColumnId = 0; // Date only column
	public int dimcnt = 0; // Count of dimensions
	public int[] base; // Base field -> Dimension number
	public int[] baseRef; // Field -> base field it is based on. Base : baseRef[x] = x
	public boolean[] used; // Field -> Field used in a dimension or an attribute
	public int[] dimbase; // Position -> base dimension field ID
	private int columnOffset = 0;
	private int[] o2mCnt; // Number of o2m columns that relate to this column
	private int[] m2oCnt; // Number of m2o columns that relate to this column
	private int[] o2oCnt; // Number of o2o columns that relate to this column
	private boolean[] emptyCells; // Indicates column have empty cells
	public int[] uniqCount;// number of different values in the column
	public ArrayList<String> attNames = new ArrayList<String>(); // Field number
	public ArrayList<String> dimNames = new ArrayList<String>(); // finalDimension -> Dimension name
	public ArrayList<String> colNames = new ArrayList<String>();// table of the column names
	public ArrayList<String> genNames = new ArrayList<String>(); // table of the generated column names
	public HashMap<String, Integer>[] columnsValues; // table of hash counters
	private int extremeCount;
	public TableFormatScanner tableFormatScanner;
	public int PKColumnId = 0; // PK column

	public boolean isHardExtremeMultiValue(int colId) {
		if ((extreme[colId] && (o2mCnt[colId] + o2oCnt[colId]) == nf) || (uniqCount[colId] >= nr)
				|| (columnsValues[colId].size() >= nr) || (colId == PKColumnId)) {
			return true;
		}
		return false;
	}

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
							if (commonName.length() >= 3) {
								// moving the field
								moveColumnToDimension(i, newDimId, origDimId);

								// Move the attributes left in the original dim while it has no columns anymore
								int deadLock = 0;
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
			if (extremeHardDims.size() <= 1) {
				return;
			} else {
				xDimId = extremeHardDims.get(1);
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
					if ((dimDesignationMode.equals("OAV") ||
							dimDesignationMode.equals("OAV_SNOWFLAKE_DIM") ||
							dimDesignationMode.equals("OAV_DIM"))) {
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
		uniqCount = new int[nf + 1];
		this.columnsValues = columnsValues;
		for (int i = 1; i <= nf; i++)
			uniqCount[i] = columnsValues[i].size();

	}

	public String getDimensionName(int dimId) {
		return dimNames.size() > dimId ? dimNames.get(dimId) : "";
	}

	private String getDimensionNameStrip_Dim(int dimId) {
		String name = getDimensionName(dimId);
		if (name.endsWith("_Dim")) {
			name = name.substring(0, name.length() - 4);
		}
		return name;
	}

	public int getDimensionId(int colId) {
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

}
