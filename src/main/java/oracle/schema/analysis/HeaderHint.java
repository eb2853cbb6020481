/*
 * Classifies the header columns of a table into cube roles such as dimension level, attribute,
 * alias, UDA, time, measure and formula, and records the parent links and generation numbers
 * between them. Each instance holds the hint for one column, while the hint array shared through
 * the scanner holds every column from index 1 on, so methods that take a column id read and write
 * other columns' entries. analyzeHeaderHints drives the work: it parses bracket hints and dotted
 * names, links columns to their parents, numbers levels from the base upward, fills dimension
 * aliases and formulas from data, rewrites cell references in formulas and settles a shared
 * measure dimension. Word lists loaded once into static fields supply a vocabulary guess kept
 * beside the explicit type, and the many predicates let callers query the result.
 */
package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.Semaphore;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.util.ExcelTypesParsing;

public class HeaderHint {
	/**
	 * Holds the normalized bracket hint of the column, such as "[meas]" or "[=formula]", not the
	 * column title; the predicates, getConsolidation and getFormula read it.
	 */
	private String name;
	/**
	 * Part of the header after the dot that splits it and before any hint, or the whole header
	 * when there is neither; used as the level name when linking columns.
	 */
	private String objectName;
	/**
	 * Part of the header before the splitting dot, naming the parent level or dimension; for a UDA
	 * column it holds the header without its hint.
	 */
	private String referenceObjectName;
	/**
	 * Role set by an explicit hint or by the relation analysis; NONE until something sets it.
	 */
	private HintType type;
	/**
	 * Guess from the word lists, computed in analyzeHeaderHintsTypes and consulted when the
	 * explicit type gives no answer.
	 */
	private HintType vocabularyType;
	private boolean recurring;
	/**
	 * Level number with 0 at the base, counting up toward the top; -1 means unset.
	 */
	private int generationNumber;
	/**
	 * Column id of the parent column, or 0 when there is none; a column pointing at itself marks a
	 * dimension root.
	 */
	private int referenceObjectColumnId;
	/**
	 * Column id of the lowest level reached downward from this column, or 0 when none was found.
	 */
	private int baseLevelColumnId;
	/**
	 * Set by a ",sum]" or "[sum," modifier in the hint.
	 */
	private boolean measureSumDuplicates;
	/**
	 * -1 until analyzeHeaderHintsTypes counts the headers that do not split into exactly one
	 * reference and object by a dot; areMostHeadersWithOneDot compares it with half the array
	 * length.
	 */
	private int countHeadersWithoutOneDot = -1;
	/**
	 * Set when step 2 of analyzeHeaderHintsRelations numbers at least one level chain; a true
	 * value turns off the dot-based intrinsic grouping.
	 */
	private boolean generationsFound = false;
	/**
	 * -1 unless a "[formula" hint carries a solveorder= setting.
	 */
	private int solveOrder = -1;
	private long headerRowNumber;
	/**
	 * Scanner column offset less one; isStringHeaderCellIndex subtracts it from a spreadsheet
	 * column number to get a header column id.
	 */
	private int headerStartColNumber;
	/**
	 * Set only for alias columns without a parent whose data holds exactly one distinct value.
	 */
	private String dimensionAlias;
	private String formula;

	/**
	 * Shared by all instances and null until the second constructor loads them; the single-list
	 * lookups below return UNKNOWN while they are null.
	 */
	private static HashMap<String, HintType> namesVocabularyHash = null;
	/**
	 * Searched front to back and the first entry that matches wins, so list order sets priority.
	 */
	private static ArrayList<HintPair> namesPrefixList = null;
	private static ArrayList<HintPair> namesPostfixList = null;
	private static ArrayList<HintPair> namesContainsList = null;

	
	/**
	 * Column names that analyzeHeaderHintsFormulas reads from entry 0 to replace cell references
	 * in formulas.
	 */
	private ArrayList<String> colNames = null;
	/**
	 * Per-column hints shared with the scanner and indexed by column id from 1; entry 0 serves as
	 * the receiver for several column-indexed queries.
	 */
	public HeaderHint[] hint;
	/**
	 * Prefix taken from the scanner and stripped from a name before the second try of each
	 * vocabulary lookup.
	 */
	private String columnPrefix;

	public void setColNames(ArrayList<String> colNames) {
		this.colNames = colNames;
	}

	public boolean isColNames() {
		if (this.colNames != null && !this.colNames.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Only allow one thread to write - sequentially.
	 */
	private static Semaphore mutex = new Semaphore(1);
	/**
	 * Reference name shared by all measure and formula columns, found by
	 * analyzeHeaderHintsMeasures; null until then and empty when those columns disagree.
	 */
	private String measureName;

	/**
	 * Static Default constructor
	 */
	public HeaderHint(TableFormatScanner tableFormatScanner) {
		// Sets neutral defaults (empty names, generation -1 as unset, NONE types) and shares the
		// scanner's hint array; the word lists are not loaded here.
		name = "";
		objectName = "";
		setGenerationNumber(-1);
		referenceObjectName = "";
		type = HintType.NONE;
		vocabularyType = HintType.NONE;
		recurring = false;
		hint = tableFormatScanner.hint;
	}
	
	/**
	 * Resets the dot count and generation flag on this instance only, so areMostHeadersWithOneDot
	 * sees -1 again until the next type analysis.
	 */
	public void staticInit() {
		setCountHeadersWithoutOneDot(-1);
		generationsFound = false;
	}

	/**
	 * Default constructor
	 * 
	 * @param tableFormatScanner
	 * @param nf
	 */
	public HeaderHint(TableFormatScanner tableFormatScanner, int nf) {
		// Records the header position from the scanner and loads the static word lists once: the
		// semaphore lets one thread load while others wait, and threads arriving after a load find
		// the hash already set and skip it, provided WordLists returned one. Any exception is
		// logged, not thrown.
		try {
			// Stored less one, so a spreadsheet column number minus this value gives a header
			// column id starting at 1.
			this.headerStartColNumber = tableFormatScanner.getColumnOffset() - 1;
			this.headerRowNumber = tableFormatScanner.nrh + 1L;
			mutex.acquire();

			if (namesVocabularyHash == null) {
				loadWordFixedLists();
			}
		} catch (Exception e) {
			AnalysisLogger.log(e.getMessage());
		} finally {
			mutex.release();
		}
		hint = tableFormatScanner.hint;
	}

	/**
	 * Creates a WordLists before reading its static getters, then stores the four lists in this
	 * class's static fields.
	 */
	private void loadWordFixedLists() {
		new WordLists();
		namesVocabularyHash = WordLists.getNamesVocabularyHash();
		namesPrefixList = WordLists.getNamesPrefixList();
		namesPostfixList = WordLists.getNamesPostfixList();
		namesContainsList = WordLists.getNamesContainsList();
	}

	/**
	 * Tries each source in a fixed order (exact vocabulary, then suffix, prefix and substring
	 * lists), and within each source tries the full name before the name stripped of columnPrefix;
	 * the first result other than UNKNOWN wins. With prefix "c_" and header "c_Year", a vocabulary
	 * entry "year" would match on the second try even though "c_year" is missing.
	 */
	public static HintType headerHint(String name, String columnPrefix) {
		String strippedName = name;
		// An empty prefix leaves the stripped name equal to the full name, so each pair of lookups
		// repeats the same test.
		if (columnPrefix.length() > 0) {
			if (name.startsWith(columnPrefix)) {
				strippedName = name.substring(columnPrefix.length());
			}
		}

		HintType res = vocabularyHint(name);

		if (res == HintType.UNKNOWN) {
			res = vocabularyHint(strippedName);
		}
		if (res == HintType.UNKNOWN) {
			res = namesPostfixHint(name);
		}
		if (res == HintType.UNKNOWN) {
			res = namesPostfixHint(strippedName);
		}
		if (res == HintType.UNKNOWN) {
			res = namesPrefixHint(name);
		}
		if (res == HintType.UNKNOWN) {
			res = namesPrefixHint(strippedName);
		}
		if (res == HintType.UNKNOWN) {
			res = namesContainsHint(name);
		}
		if (res == HintType.UNKNOWN) {
			res = namesContainsHint(strippedName);
		}
		return res;
	}

	/**
	 * Only the name is lower-cased, not the list entries, so an entry can match only if it is
	 * stored in lower case; the same holds for the prefix and substring lists.
	 */
	private static HintType namesPostfixHint(String name) {
		if (namesPostfixList == null)
			return HintType.UNKNOWN;
		for (int i = 0; i < namesPostfixList.size(); ++i) {
			if (name.toLowerCase().endsWith(namesPostfixList.get(i).name)) {
				return namesPostfixList.get(i).type;
			}
		}
		return HintType.UNKNOWN;
	}

	private static HintType namesPrefixHint(String name) {
		if (namesPrefixList == null)
			return HintType.UNKNOWN;
		for (int i = 0; i < namesPrefixList.size(); ++i) {
			if (name.toLowerCase().startsWith(namesPrefixList.get(i).name)) {
				return namesPrefixList.get(i).type;
			}
		}
		return HintType.UNKNOWN;
	}

	private static HintType namesContainsHint(String name) {
		if (namesContainsList == null)
			return HintType.UNKNOWN;
		for (int i = 0; i < namesContainsList.size(); ++i) {
			if (name.toLowerCase().contains(namesContainsList.get(i).name)) {
				return namesContainsList.get(i).type;
			}
		}
		return HintType.UNKNOWN;
	}

	/**
	 * Looks up the lower-cased name as an exact key; UNKNOWN when the hash is not loaded or lacks
	 * the key.
	 */
	public static HintType vocabularyHint(String name) {
		if (namesVocabularyHash != null && namesVocabularyHash.containsKey(name.toLowerCase())) {
			return namesVocabularyHash.get(name.toLowerCase());
		}
		return HintType.UNKNOWN;
	}

	/**
	 * Like headerHint but without prefix stripping and without the substring list: exact
	 * vocabulary, then suffix, then prefix, first hit wins.
	 */
	public static HintType vocabularyHintAll(String name) {
		if (namesVocabularyHash != null && namesVocabularyHash.containsKey(name.toLowerCase())) {
			return namesVocabularyHash.get(name.toLowerCase());
		}

		for (int i = 0; i < namesPostfixList.size(); ++i) {
			if (name.toLowerCase().endsWith(namesPostfixList.get(i).name)) {
				return (namesPostfixList.get(i).type);
			}
		}
		for (int i = 0; i < namesPrefixList.size(); ++i) {
			if (name.toLowerCase().startsWith(namesPrefixList.get(i).name)) {
				return (namesPrefixList.get(i).type);
			}
		}

		return HintType.UNKNOWN;
	}

	/**
	 * Treats any name ending in 's' or 'S' as plural: "Units" gives true, "Unit" false.
	 */
	public static boolean multipleCountHint(String name) {
		return name.toLowerCase().endsWith("s") ? true : false;
	}

	/**
	 * Follows parent links upward from colId to the topmost column. The walk stops at a column
	 * that points to itself, on a return to the starting column, or after as many steps as the
	 * array has entries, so a cycle cannot hang it. Example: 3 points to 2, 2 to 1, 1 to 0, so
	 * starting at 3 returns 1.
	 */
	private int headerHintsTopColumnId(int colId) {
		int start = colId;
		int refId;
		int cnt = this.hint.length;
		while (hint[colId].referenceObjectColumnId > 0) {
			refId = hint[colId].referenceObjectColumnId;
			if (refId == colId)
				break;
			if (refId == start)
				break;
			if (cnt-- <= 0)
				break;
			colId = refId;
		}
		return (colId);
	}

	/**
	 * Walks downward from a column to the lowest level that names it as parent, returning 0 when
	 * nothing does.
	 */
	private int headerHintsFindBaseColumnId(int colId) {
		String levelName;

		// An alias or attribute hangs off the level it refers to, so the search starts from its
		// reference name; one that refers to nothing, or to its own object name, has no base.
		if (this.getTypeHint(colId) == HintType.ALIAS || this.getTypeHint(colId) == HintType.ATTRIBUTE) {
			levelName = hint[colId].getReferenceObjectName();
			if (levelName == null || levelName.equals(""))
				return (0);
			if (levelName.equals(hint[colId].getObjectName()))
				return (0);
		} else {
			levelName = hint[colId].getObjectName();
		}
		int baseColumnId = 0;
		boolean found = false;
		int count = 0;
		// Each pass scans the columns for one whose reference name equals the current level,
		// skipping ignored, attribute, alias and UDA columns; a hit becomes the new base and its
		// object name the next level, so one pass can descend several levels when children lie to
		// the right. Example: Year, Year.Quarter, Quarter.Month starting at Year yields column 3.
		// Passes repeat until one finds nothing, capped at 1000.
		do {
			found = false;
			if (count++ > 1000)
				return (0);
			for (int cId = 1; cId < this.hint.length; ++cId) {
				if (hint[cId] == null)
					continue;
				if (hint[cId].getReferenceObjectName() == null)
					continue;
				if (hint[cId].getReferenceObjectName().equals(levelName)) {
					if (this.isHeaderHintSkip(cId))
						continue;
					if (this.isHardAttributeHint(cId))
						continue;
					if (this.isHardAliasHint(cId))
						continue;
					if (this.isHardUDAHint(cId))
						continue;

					// A column naming itself as parent, such as Product.Product, would match on
					// every pass; meeting the current base again ends the pass without setting
					// found, so the loop stops.
					if (baseColumnId == cId) {
						break;
					}

					baseColumnId = cId;
					found = true;
					levelName = hint[cId].getObjectName();
				}
			}
		} while (found);

		return (baseColumnId);
	}

	/**
	 * Alias, UDA and expand columns describe another object rather than being a level themselves.
	 */
	private boolean isObjectRefrence(int colId) {
		if (isHardAliasHint(colId) || isHardUDAHint(colId) || isHardExpandHint(colId))
			return (true);
		return (false);
	}

	/**
	 * Links each column to its parent column, marks parents and flat base levels, then numbers
	 * levels from each base upward. Needs the object and reference names filled by
	 * analyzeHeaderHintsTypes. Returns true only for null header text, otherwise false.
	 */
	public boolean analyzeHeaderHintsRelations(ArrayList<String> headerText) {
		if (headerText == null)
			return (true);

		boolean objectIsRefrence;
		// Index 0 of headerText is not a column, so ids run from 1 to size-1.
		int nf = headerText.size() - 1;

		for (int colId = 1; colId <= nf; ++colId) {

			String referenceObjectName = hint[colId].referenceObjectName;
			String objectName = hint[colId].objectName;

			if (isHeaderHintSkip(colId))
				continue;

			objectIsRefrence = isObjectRefrence(colId);
			/*
			 * 1. Resolve column parent values
			 */
			if (referenceObjectName != null && !referenceObjectName.equals("") && !referenceObjectName.equals(objectName)
					|| objectIsRefrence) {
				/*
				 * 1.1 find parent header
				 */
				int rId = headerText.indexOf(referenceObjectName + "." + objectName);
				// Looks for another column with the same full "reference.object" header; indexOf
				// usually finds this column itself, so lastIndexOf is tried and a self match is
				// discarded. A reference-kind column not found that way falls back to a header
				// equal to its object name.
				if (rId < 0 && objectIsRefrence)
					rId = headerText.indexOf(objectName);
				else if (rId == colId) {
					rId = headerText.lastIndexOf(referenceObjectName + "." + objectName);
					if (rId == colId)
						rId = -1;
				}
				// Only the local copy changes: a reference-kind column with no reference name but
				// a found target then searches by its own object name below.
				if ((referenceObjectName == null || referenceObjectName.equals("")) && (objectIsRefrence && (rId > 0)))
					referenceObjectName = objectName;

				// The name search is used unless a distinct non-reference target header was found
				// for a reference-kind column.
				if (rId <= 0 || isObjectRefrence(rId) || !isObjectRefrence(colId)) {
					/*
					 * find parent columnId referring to this header name
					 */
					for (int cId = 1; cId <= nf; ++cId) {
						if (cId == colId)
							continue;
						if (hint[cId].objectName == null) // Check to see if
															// this header has
															// an
															// objectName
							continue;

						if (isObjectRefrence(cId))
							continue;
						if (isHeaderHintSkip(cId))
							continue;

						// The parent is the first other non-reference, non-skipped column whose
						// object name or full header equals the reference name. When the child's
						// generation is above 0 and the parent's is set, the parent gets one less
						// (child 2 gives parent 1). The parent becomes a dimension unless it is a
						// measure, formula or time column.
						if (referenceObjectName.equals(hint[cId].objectName)
								|| referenceObjectName.equals(headerText.get(cId))) {
							hint[colId].setReferenceObjectId(cId);
							if (hint[colId].getGenerationNumber() > 0 && hint[cId].getGenerationNumber() != -1) {
								hint[cId].setGenerationNumber(hint[colId].getGenerationNumber() - 1);
							}
							if (!isHardMeasureHint(cId) && !isHardFormulaHint(cId) && !isHardTimeHint(cId)) {
								hint[cId].setType(HintType.DIMENSION);
							}
							break;
						}
					}
				} else {
					// Direct header match: the link is set without a name search and without
					// changing the target's type.
					hint[colId].setReferenceObjectId(rId);
					if (hint[colId].getGenerationNumber() > 0 && hint[rId].getGenerationNumber() != -1) {
						hint[rId].setGenerationNumber(hint[colId].getGenerationNumber() - 1);
					}
				}
				/*
				 * If no other column shares this reference name, mark the
				 * column as base level of a flat dimension
				 */
				if (!isHardHint(colId)) {

					// A column whose reference name no other non-reference column shares, such as
					// a lone Product.SKU, is the only level of a flat dimension and becomes its
					// base at generation 0, unless that reference name is a measure in the
					// vocabulary. Only columns without a hard type reach this check.
					boolean isFlatDimension = true;
					for (int cId = 1; cId <= nf; ++cId) {
						if (cId != colId && referenceObjectName.equals(hint[cId].referenceObjectName)
								&& !referenceObjectName.equals(headerText.get(cId))) {
							if (!isObjectRefrence(cId)) {
								isFlatDimension = false;
							}
						}
					}
					if (isFlatDimension && vocabularyHint(referenceObjectName) != HintType.MEASURE) {
						hint[colId].setType(HintType.BASE);/*
															 * setting as base
															 * level attribute
															 * of a flat
															 * dimension
															 */
						hint[colId].setGenerationNumber(0);
					}

				}
			} else if (referenceObjectName != null && !referenceObjectName.equals("")
					&& referenceObjectName.equals(objectName)) {
				// A header such as Region.Region names a dimension root; measure and time columns
				// keep their type.
				if (!isHardMeasureHint(colId) && !isHardTimeHint(colId))
					hint[colId].setType(HintType.DIMENSION);
			}
		}

		/*
		 * 1.2 look for attribute which are used as a level in any of hierarchy
		 * and skip these level references
		 */
		this.setGenerationsFound(false);
		// An attribute's parent is itself a level, so it is promoted to dimension when the
		// hard-hint check on the parent's entry allows it.
		for (int colId = 1; colId <= nf; ++colId) {
			int refId = hint[colId].getReferenceObjectId();
			if (hint[0].isHardAttributeHint(colId) && refId > 0) {
				if (!hint[refId].isHardHint()) // Don't turn Time Expand into
												// Dimension
					hint[refId].setType(HintType.DIMENSION);
			}
		}

		/*
		 * 2. set levels; find base columns
		 */
		for (int colId = 1; colId <= nf; ++colId) {
			// Numbers each chain from its base: the base gets 0, each parent one more, and the
			// column where the links end gets the final count. Example: base 3 points to 2, 2 to
			// 1, 1 to nothing, giving generations 0, 1 and 2. Parents without a hard type become
			// dimensions, and the 10000 cap bounds a cycle.
			int baseLevelColumnId = headerHintsFindBaseColumnId(colId);

			hint[colId].setBaseLevelColumnId(baseLevelColumnId);
			if (baseLevelColumnId > 0) {
				int cId = baseLevelColumnId;
				int genNum = 0;
				while ((hint[cId].getReferenceObjectId() > 0) && (hint[cId].getReferenceObjectId() != cId)) {
					hint[cId].setGenerationNumber(genNum++);
					this.setGenerationsFound(true);
					cId = hint[cId].getReferenceObjectId();
					if (!isHardHint(cId))
						hint[cId].setType(HintType.DIMENSION);
					if (genNum > 10000)
						break;
				}
				if (cId > 0) {
					hint[cId].setGenerationNumber(genNum);
				}
			}
		}
		// A column that counts as a hard dimension (possibly only through a parent link) but got
		// no base becomes its own base at generation 0.
		for (int colId = 1; colId <= nf; ++colId) {
			if (hint[0].isHardDimensionHint(colId) && hint[colId].getBaseLevelColumnId() <= 0) {
				hint[colId].setBaseLevelColumnId(colId);
				hint[colId].setGenerationNumber(0);
			}
		}

		return (false);
	}

	/**
	 * Delegates with the header text and scanner held in autoCubeData.
	 */
	public void analyzeHeaderHints(AutoCubeData autoCubeData) {
		analyzeHeaderHints(autoCubeData.headerText, autoCubeData.tableFormatScanner);
	}

	public void analyzeHeaderHintsFormulas(AutoCubeData autoCubeData) {
		analyzeHeaderHintsFormulas(autoCubeData.headerText);
	}

	/**
	 * Splits each header into a trailing bracket hint, a reference name and an object name, sets
	 * explicit types, and counts headers without a single sensible dot. Example:
	 * "Market.Region[dim]" gives type DIMENSION, reference Market, object Region and name "[dim]".
	 */
	private void analyzeHeaderHintsTypes(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {
		if (headerText == null)
			return;

		columnPrefix = tableFormatScanner.columnPrefix;
		int nf = headerText.size() - 1;

		// Counting starts here, replacing the -1 that means no analysis yet.
		this.setCountHeadersWithoutOneDot(0);
		for (int colId = 1; colId <= nf; ++colId) {
			String name = headerText.get(colId).trim();

			// A hint counts only when the first ']' is the last character, and it then starts at
			// the first '['; "Sales[meas]" gives 5, "A]b" gives -1.
			int hintIndex = name.indexOf("]");
			hintIndex = (hintIndex == name.length() - 1) ? name.indexOf("[") : -1;

			if (hintIndex != -1) {
				// Lower-cased so the tags below match in any case; a formula re-reads its original
				// text below.
				String hintStr = name.substring(hintIndex).toLowerCase();
				// Recurring and sum modifiers are stripped before the type test, and at most one
				// of the four forms is handled per header: "[meas,sum]" becomes "[meas]" with sum
				// duplicates set. Only the trailing recur form also informs the scanner.
				if (hintStr.endsWith(",recur]") || hintStr.endsWith(",recurring]")) {
					hint[colId].setRecurring(true);
					tableFormatScanner.setRecurring(colId, true);
					hintStr = hintStr.substring(0, hintStr.lastIndexOf(",")) + "]";
				} else if (hintStr.startsWith("[recur,") || hintStr.startsWith("[recurring,")) {
					hint[colId].setRecurring(true);
					hintStr = "[" + hintStr.substring(hintStr.indexOf(",") + 1);
				} else if (hintStr.endsWith(",sum]")) {
					hint[colId].setMeasureSumDuplicates(true);
					hintStr = hintStr.substring(0, hintStr.length() - 5) + "]";
				} else if (hintStr.startsWith("[sum,")) {
					hint[colId].setMeasureSumDuplicates(true);
					hintStr = "[" + hintStr.substring(5);
				}

				// Offset test on a packed string: "[+]" is at 0, "[-]" at 3, "[~]" at 6, "[meas]"
				// at 9 and "[measure]" at 15, all multiples of 3. A hint not found gives -1, whose
				// remainder is -1, so false.
				boolean measureHint = "[+][-][~][meas][measure]".indexOf(hintStr) % 3 == 0;

				if (hintStr.equals("[dim]"))
					hint[colId].setType(HintType.DIMENSION);
				else if (hintStr.equals("[time]"))
					hint[colId].setType(HintType.TIME);
				else if (hintStr.equals("[attr]") || hintStr.equals("[attribute]"))
					hint[colId].setType(HintType.ATTRIBUTE);
				else if (hintStr.equals("[base]")) {
					// A base level is generation 0 and its own base column.
					hint[colId].setType(HintType.BASE);
					hint[colId].setGenerationNumber(0);
					hint[colId].setBaseLevelColumnId(colId);
				}

				else if (hintStr.equals("[alias]"))
					hint[colId].setType(HintType.ALIAS);
				else if (measureHint)
					hint[colId].setType(HintType.MEASURE);
				else if (hintStr.equals("[uda]"))
					hint[colId].setType(HintType.UDA);
				else if (hintStr.equals("[remove]") || hintStr.equals("[skip]"))
					hint[colId].setType(HintType.IGNORE);
				else if (hintStr.equals("[recur]"))
					hint[colId].setRecurring(true);
				else if (hintStr.matches("\\[[0-9]+[0-9]*\\]")) {
					// A numeric hint such as "[2]" fixes the generation, and "[0]" also makes the
					// column its own base.
					int levelNumber = Integer.valueOf(hintStr.substring(1, hintStr.length() - 1));
					hint[colId].setGenerationNumber(levelNumber);
					if (levelNumber == 0)
						hint[colId].setBaseLevelColumnId(colId);
					hint[colId].setType(HintType.DIMENSION);
				} else if (hintStr.startsWith("[=") || hintStr.startsWith("[-=") || hintStr.startsWith("[+=")
						|| hintStr.startsWith("[~=") || hintStr.startsWith("[formula")) {
					hint[colId].setType(HintType.FORMULA);
					// Re-reads the hint from the header so the formula keeps its original case.
					hintStr = name.substring(hintIndex); // restore formula to
					// init
					if (hintStr.startsWith("[formula")) {
						// "[formula" becomes "[=formula" so it also passes the "[=" tests
						// elsewhere; a solve order is read only when the text contains lower-case
						// "solveorder".
						hintStr = hintStr.replaceAll("\\[formula", "[=formula");
						if (hintStr.indexOf("solveorder") > 0)
							hint[colId].setSolveOrder(getSolveOrderFromString(hintStr));
					}
				} else if (hintStr.startsWith("[expand:")) // [expand: dim1,
															// dim2, ....]
					hint[colId].setType(HintType.EXPAND);
				else {
					// Any other bracket text: on a known non-date column only "[]" is recognized,
					// as UNKNOWN. When column types are unknown or the column is a date, every
					// letter between the brackets must be one of y, q, m, w or d; "[ymd]" makes a
					// time expansion that is its own base, while any other letter empties the
					// hint. An empty "[]" passes the letter test and also becomes a time
					// expansion.
					if (tableFormatScanner.getColTypes() != null
							&& tableFormatScanner.getColType(colId) != ColumnType.DATE) {
						if (hintStr.equals("[]"))
							hint[colId].setType(HintType.UNKNOWN);
					} else {
						for (int i = 1; i < hintStr.length() - 1; ++i) {
							String ch = hintStr.substring(i, i + 1);
							if ("yqmwd".indexOf(ch) == -1) {
								hintStr = "";
							}
						}
						if (!hintStr.equals("")) {
							hint[colId].setType(HintType.TIME_EXPAND);
							hint[colId].setBaseLevelColumnId(colId);
						}
					}
				}

				// Stores the normalized hint text, which later steps read through getName.
				hint[colId].setName(hintStr);
			}

			// Header text loses its hint only when column types are known.
			if (tableFormatScanner.getColTypes() != null) {
				if (hintIndex > 0) {
					headerText.set(colId, name.substring(0, hintIndex));
				}
			}

			String tmpName = name;
			if (hintIndex > 0) {
				tmpName = name.substring(0, hintIndex);
			}

			// The last dot before the hint splits reference from object, and splitMakesSense can
			// veto it so that a name like "Mr. Smith" stays whole.
			int hintDotIndex = tmpName.lastIndexOf(".");
			/*
			 * Check if there is a dot and its usage makes sense
			 */
			if (hintDotIndex > 0) {
				if (!splitMakesSense(name, hintDotIndex)) {
					hintDotIndex = -1;
				}
			}

			// A UDA keeps its whole header, minus the hint, as the reference name.
			if (hint[colId].getType() == HintType.UDA) {
				String n = hintIndex <= 0 ? name : name.substring(0, hintIndex);
				hint[colId].setReferenceObjectName(n);
				hint[colId].setObjectName("");
			} else if (hintDotIndex >= 1) {
				// Another dot inside the hint part, as in a formula, still counts this header as
				// not having exactly one dot.
				if (hintDotIndex != name.lastIndexOf("."))
					this.setCountHeadersWithoutOneDot(this.getCountHeadersWithoutOneDot() + 1);
				hint[colId].setReferenceObjectName(name.substring(0, hintDotIndex));
				if (hintIndex >= 1)
					hint[colId].setObjectName(name.substring(hintDotIndex + 1, hintIndex));
				else
					hint[colId].setObjectName(name.substring(hintDotIndex + 1));

			} else
				this.setCountHeadersWithoutOneDot(this.getCountHeadersWithoutOneDot() + 1);
			// Without a dot, the object name is the header before its hint.
			if (hintIndex > 0 && hintDotIndex <= 0 && hint[colId].getType() != HintType.UDA)
				hint[colId].setObjectName(name.substring(0, hintIndex));

			// Vocabulary is looked up on the full header, hint included.
			hint[colId].vocabularyType = headerHint(name, columnPrefix);

			// Falls back to the full header, hint included; this also applies to UDA columns,
			// whose object name was emptied above.
			if (hint[colId].objectName == null || hint[colId].objectName.equals(""))
				hint[colId].setObjectName(name);

		}

		/*
		 * 1.1 resolve coordinates with objectName equal to referenceObjectName
		 * - dimensions
		 */
		for (int colId = 1; colId <= nf; ++colId) {
			// Second pass: a header whose reference and object names match is a dimension root
			// linked to itself at generation 0. Measures and formulas are left alone, and
			// reference-kind columns keep their type but still get the self link.
			String referenceObjectName = hint[colId].referenceObjectName;
			String objectName = hint[colId].objectName;
			if (isHeaderHintSkip(colId))
				continue;
			if (objectName != null && !objectName.isEmpty() && referenceObjectName != null
					&& referenceObjectName.equals(objectName)) {
				if (isHardMeasureHint(colId) || isHardFormulaHint(colId))
					continue;

				if (!isObjectRefrence(colId))
					hint[colId].setType(HintType.DIMENSION);
				hint[colId].setReferenceObjectId(colId);
				hint[colId].setGenerationNumber(0);
			}
		}
	}

	/**
	 * Takes the text after "solveorder=" up to, not including, the last character, expected to be
	 * the closing bracket: "...solveorder=3]" gives 3. Returns 0 when the key is absent;
	 * non-numeric text makes Integer.valueOf throw.
	 */
	private int getSolveOrderFromString(String s) {
		String tmp;
		int ind = s.indexOf("solveorder=");
		if (ind >= 0) {
			tmp = s.substring(ind + "solveorder=".length(), s.length() - 1);
			return Integer.valueOf(tmp);
		}
		return 0;
	}

	/**
	 * Runs the steps in dependency order: types fill names and explicit types, relations need
	 * those names, dimension aliases need the parent ids, data formulas rewrite header text and
	 * hint names before formula references are resolved, and measures rely on the parent links.
	 */
	public void analyzeHeaderHints(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {

		analyzeHeaderHintsTypes(headerText, tableFormatScanner);
		analyzeHeaderHintsRelations(headerText);
		analyzeHeaderHintsDimAlias(headerText, tableFormatScanner);
		// Uses the returned list, which is the same list edited in place.
		headerText = analyzeHeaderHintsDataFormula(headerText, tableFormatScanner);
		analyzeHeaderHintsFormulas(headerText);
		analyzeHeaderHintsMeasures(headerText);

	}

	/**
	 * For an alias column with no parent, the dimension alias is the single distinct value in its
	 * data, taken from the scanner's value maps or, when those are absent, from the Excel SAX
	 * analysis; zero or several values are logged instead.
	 */
	private void analyzeHeaderHintsDimAlias(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {
		if (tableFormatScanner == null)
			return;
		for (int colId = 1; colId <= headerText.size() - 1; colId++) {
			if (this.hint[colId].getType() == HintType.ALIAS && this.hint[colId].getReferenceObjectId() == 0) {
				Set<String> valueSet = null;
				HashMap[] columnsValues = tableFormatScanner.columnsValues;
				if (columnsValues == null && tableFormatScanner.saxExcelAnalysis != null
						&& tableFormatScanner.saxExcelAnalysis.getColumnsValues() != null) {
					HashMap<String, Integer> values = tableFormatScanner.saxExcelAnalysis.getColumnsValues()[colId];

					valueSet = values.keySet();
				} else if (columnsValues != null && columnsValues[colId] != null && columnsValues[colId].size() > 0) {
					valueSet = tableFormatScanner.columnsValues[colId].keySet();
				}
				if (valueSet != null && valueSet.size() == 1)
					this.hint[colId].setDimensionAlias(valueSet.iterator().next());
				else {
					AnalysisLogger.log("column " + colId + " contains multiple aliases ("
							+ (valueSet == null ? 0 : valueSet.size()) + ")");

				}
			}
		}
	}

	/**
	 * @param headerText
	 */
	private ArrayList<String> analyzeHeaderHintsDataFormula(ArrayList<String> headerText,
			TableFormatScanner tableFormatScanner) {
		// For each formula column whose hint is a "[formula" or "[=formula" placeholder, takes the
		// real formula from the data: a distinct column value that differs from the header,
		// overridden by the first data row's cell when one is available. The hint becomes "[=" +
		// formula + "]", the header keeps its part before '[' with that hint appended, and the
		// scanner gets the updated list. Returns early if there is no scanner.
		ReaderRow peekedRow;
		for (int colId = 1; colId <= headerText.size() - 1; colId++) {
			String formula = "";
			String f = null;

			if (this.hint[colId].getType() == HintType.FORMULA) {
				if (tableFormatScanner == null)
					return (headerText);
				String hintStr = this.hint[colId].name;
				String header = headerText.get(colId).trim();
				if (hintStr != null && (hintStr.startsWith("[formula") || hintStr.startsWith("[=formula"))) {
					if (tableFormatScanner.columnsValues != null && tableFormatScanner.columnsValues[colId] != null
							&& tableFormatScanner.columnsValues[colId].size() > 0) {
						int size = tableFormatScanner.columnsValues[colId].size();
						if (size > 2) {
							AnalysisLogger.log("column " + colId + " contains multiple formulas (" + size + ")");

						}
						// If several values qualify, the last in the key set's iteration order
						// wins.
						for (String tmp : tableFormatScanner.columnsValues[colId].keySet()) {
							if (tmp != null && !tmp.isEmpty() && !tmp.toLowerCase().equals(header.toLowerCase())) {
								f = tmp;
							}
						}
					}

					peekedRow = tableFormatScanner.getPeekedRow();
					if (peekedRow == null && tableFormatScanner.excelReader != null
							&& tableFormatScanner.excelReader.getExcelReaderInternal() != null
							&& tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis() != null &&
							tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis().getFirstDataRow()!=null) {
						peekedRow = tableFormatScanner.excelReader.getExcelReaderInternal().getSaxExcelAnalysis().getFirstDataRow();
					}
					if (peekedRow != null && peekedRow.getCell(colId) != null) {
						f = peekedRow.getCell(colId).getValue();
					}

					// With no formula found, the placeholder hint stays as it is.
					if (f == null)
						continue;
					formula = "[=" + f + "]";
					this.hint[colId].setName(formula);

					// The index comes from the trimmed header but is applied to the untrimmed
					// text; a header with no hint, or one starting with '[', gets the formula
					// appended to the whole text.
					int hintIndex = header.indexOf("[");
					if (hintIndex <= 0)
						hintIndex = header.length();
					header = headerText.get(colId);
					header = header.substring(0, hintIndex) + formula;
					headerText.set(colId, header);

					tableFormatScanner.setHeaderText(headerText);
				}
			}
		}
		return (headerText);
	}

	/**
	 * Finds a common measure dimension: if every measure or formula column with a non-empty top
	 * reference name shares that name, it becomes measureName, and every other non-skipped column
	 * whose top carries the same name turns into a measure. Example: "Measures.Sales[meas]" and
	 * "Measures.Cost" make Cost a measure. A disagreement sets an empty name and stops.
	 */
	private void analyzeHeaderHintsMeasures(ArrayList<String> headerText) {
		int top;
		String refName;
		for (int colId = 1; colId <= headerText.size() - 1; colId++) {
			if (isHardFormulaHint(colId) || isHardMeasureHint(colId)) {
				top = headerHintsTopColumnId(colId);
				refName = this.hint[0].getReferenceObjectName(top);
				if (measureName == null && !refName.isEmpty()) {
					measureName = refName;
				} else if (!refName.isEmpty() && !measureName.equals(refName)) {
					measureName = "";
					break;
				}
			}
		}
		if (measureName == null || measureName.isEmpty())
			return;
		for (int colId = 1; colId <= headerText.size() - 1; colId++) {
			if (isHardFormulaHint(colId) || isHardMeasureHint(colId)) {
			} else {
				top = headerHintsTopColumnId(colId);
				refName = this.hint[0].getReferenceObjectName(top);
				if (refName.equals(measureName) && !this.hint[0].isHeaderHintSkip(colId))
					this.hint[colId].setType(HintType.MEASURE);
			}
		}
	}

	/**
	 * @param headerText
	 */
	private void analyzeHeaderHintsFormulas(ArrayList<String> headerText) {
		// Needs column names on entry 0; without them, formulas are left as written.
		if (headerText == null || this.hint[0].colNames == null)
			return;

		int nf = headerText.size() - 1;
		for (int colId = 1; colId <= nf; ++colId) {
			if (isHardFormulaHint(colId)) {
				boolean areReferenceInFormula = false;
				EssbaseFormula formula = new EssbaseFormula(this.hint[colId].getName());
				// Each field that is neither an object name nor an object name with a "_" column
				// suffix, but reads as a cell in the header range, is replaced by that column's
				// name in double quotes; the formula text is rebuilt only if something was
				// replaced.
				for (int fId = 0; fId < formula.getFormulaFields().length; fId++) {
					String ref = formula.getFormulaFields(fId).trim();
					if (ref == null)
						continue;
					if (ref.equals(""))
						continue;
					if (findObjectCIdByName(ref) > 0)
						continue;
					if (isStringHeaderCellIndex(ref)) {
						int cId = ExcelTypesParsing.stringToExcelColumnNumber(ref) + 1;
						String val = this.hint[0].colNames.get(cId);
						val = "\"" + val + "\"";
						formula.setFormulaFields(fId, val);

						areReferenceInFormula = true;
					}
				}
				if (areReferenceInFormula) {
					this.hint[colId].setName(formula.getConvertedFormula());
				}
			}
		}
	}

	/**
	 * True when the column read from the reference, less headerStartColNumber, is a valid column
	 * id from 1 to the last index; the parsed row number is not used.
	 */
	private boolean isStringHeaderCellIndex(String ref) {
		int cId = ExcelTypesParsing.stringToExcelColumnNumber(ref) - this.headerStartColNumber;
		ExcelTypesParsing.stringToExcelRowNumber(ref);
		if (cId > 0 && cId < this.hint.length) return (true);
		return (false);
	}

	/**
	 * Tests whether the character's Unicode block is one of the listed CJK blocks.
	 */
	public static boolean isCharCJK(char c) {

		if ((Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION)
				|| (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.ENCLOSED_CJK_LETTERS_AND_MONTHS)) {
			return true;
		}

		return false;
	}

	/**
	 * @param name
	 * @param hintDotIndex
	 */
	public static boolean splitMakesSense(String name, int hintDotIndex) {
		// Decides whether the dot at hintDotIndex really separates reference from object. With a
		// dot followed by a space, the left part needs more than two characters and the right at
		// least two, so "Mr. Smith" stays whole. When either side starts with a CJK character, a
		// side is rejected only if it has at most two characters and starts with neither a letter
		// nor a digit. Otherwise both sides need at least two characters, so "A.B" fails and
		// "Sales.Q1" passes.
		if (name == null || name == "" || hintDotIndex > name.length() || hintDotIndex <= 0) 
			return false;
		
		// The left part is never empty, because hintDotIndex is above 0 here.
		String first = name.substring(0, hintDotIndex);
		char firstHead = first.toCharArray()[0];

		String second = name.substring(hintDotIndex + 1);
		if (second.length() == 0) 
			return false;

		char secondHead = second.toCharArray()[0];

		boolean isAcorn = name.charAt(hintDotIndex) == '.' && secondHead == ' ';
		if (!isAcorn) {
			if (isCharCJK(firstHead) || isCharCJK(secondHead)) {
				if (first.length() <= 2 && !java.lang.Character.isLetterOrDigit(firstHead))
					return false;
				if (second.length() <= 2 && !java.lang.Character.isLetterOrDigit(secondHead))
					return false;
			} else if (first.length() < 2 || second.length() < 2)
				return false;
		} else if (first.length() <= 2 || second.length() < 2)
			return false;
		
		return true;
	}
	
	/**
	 * True when every column from 1 on is a hard hint or skipped; a single NONE column without a
	 * parent link makes it false.
	 */
	public boolean isHardHint() {
		for (int cId = 1; cId < this.hint.length; ++cId) {
			if (!isHardHint(cId) && !isHeaderHintSkip(cId))
				return (false);
		}
		return (true);
	}

	/**
	 * @param colId
	 */
	public boolean isHardHint(int colId) {
		// Any explicit role counts, including UNKNOWN from an empty "[]" hint, and a column with a
		// parent link counts as a dimension, so only types such as NONE without a link are soft.
		if (isHardAttributeHint(colId))
			return true;
		if (isHardDimensionHint(colId))
			return true;
		if (isHardMeasureHint(colId))
			return true;
		if (isHardAliasHint(colId))
			return true;
		if (isHardUDAHint(colId))
			return true;
		if (isHardTimeHint(colId))
			return true;
		if (isHardUnKnownHint(colId))
			return true;
		if (isHeaderHintSkip(colId))
			return (true);
		if (isHardFormulaHint(colId))
			return (true);
		if (isHardExpandHint(colId))
			return (true);

		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardAttributeHint(int colId) {
		if (this.hint[colId].type == HintType.ATTRIBUTE)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardDimensionHint(int colId) {
		// A parent link alone makes a column count as a dimension here.
		if (this.hint[colId].type == HintType.DIMENSION || this.hint[colId].type == HintType.BASE)
			return (true);
		if (this.hint[colId].getReferenceObjectId() != 0)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardMeasureHint(int colId) {
		// A "[skip]" name never counts as a measure, whatever the type.
		if (this.hint[colId].getName().equalsIgnoreCase("[skip]"))
			return (false);

		if (this.hint[colId].type == HintType.MEASURE)
			return (true);

		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardAliasHint(int colId) {
		if (this.hint[colId].type == HintType.ALIAS)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardDimNameAliasHint(int colId) {
		// An alias with no parent link names the dimension itself; analyzeHeaderHintsDimAlias
		// fills its value.
		if (this.hint[colId].type == HintType.ALIAS && this.hint[colId].getReferenceObjectId() <= 0)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardUDAHint(int colId) {
		if (this.hint[colId].type == HintType.UDA)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardFormulaHint(int colId) {
		if (this.hint[colId].type == HintType.FORMULA)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardExpandHint(int colId) {
		if (this.hint[colId].type == HintType.EXPAND)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardTimeHint(int colId) {
		// Plain time and time expansion both count as time.
		if (this.hint[colId].type == HintType.TIME)
			return (true);
		if (this.hint[colId].type == HintType.TIME_EXPAND)
			return (true);

		return (false);
	}

	public boolean isHardTimeExpandHint(int colId) {
		if (this.hint[colId].type == HintType.TIME_EXPAND)
			return (true);

		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardUnKnownHint(int colId) {
		if (this.hint[colId].type == HintType.UNKNOWN)
			return (true);

		return (false);
	}

	/**
	 * The no-argument forms below test this instance's own fields rather than an entry of the
	 * array.
	 */
	public boolean isHardMeasureHint() {

		if (this.getName().equalsIgnoreCase("[skip]"))
			return (false);

		if (type == HintType.MEASURE)
			return (true);

		return (false);
	}

	public boolean isHardAliasHint() {
		if (type == HintType.ALIAS)
			return (true);
		return (false);
	}

	public boolean isHardDimNameAliasHint() {
		if (type == HintType.ALIAS && getReferenceObjectId() <= 0)
			return (true);
		return (false);
	}

	public boolean isHardUDAHint() {
		if (this.type == HintType.UDA)
			return (true);
		return (false);
	}

	public boolean isHardFormulaHint() {
		if (this.type == HintType.FORMULA)
			return (true);
		return (false);
	}

	public boolean isHardExpandHint() {
		if (this.type == HintType.EXPAND)
			return (true);
		return (false);
	}

	public boolean isHardTimeHint() {
		if (this.type == HintType.TIME)
			return (true);
		if (this.type == HintType.TIME_EXPAND)
			return (true);

		return (false);
	}

	public boolean isHardTimeExpandHint() {
		if (this.type == HintType.TIME_EXPAND)
			return (true);
		return (false);
	}

	public boolean isHardUnKnownHint() {
		if (this.type == HintType.UNKNOWN)
			return (true);

		return (false);
	}

	public boolean doesHardTimeHintExists() {
		for (int cId = 1; cId < this.hint.length; ++cId) {
			if (this.isHardTimeHint(cId))
				return (true);
		}
		return (false);
	}

	/**
	 * @param autoCubeData
	 */
	public void executeHeaderHints(AutoCubeData autoCubeData) {
		// Copies hints into the cube flags: ignored columns are marked ignored, assigned and
		// removed; measures and formulas are marked measure and assigned; other types leave the
		// flags untouched.
		for (int colId = 1; colId <= autoCubeData.nf; ++colId) {
			if (this.hint[colId].type == HintType.IGNORE) {
				autoCubeData.ignore[colId] = true;
				autoCubeData.assigned[colId] = true;
				autoCubeData.remove[colId] = true;
			} else if (this.hint[colId].type == HintType.MEASURE) {
				autoCubeData.measure[colId] = true;
				autoCubeData.assigned[colId] = true;
			} else if (this.hint[colId].type == HintType.DIMENSION) {
			} else if (this.hint[colId].type == HintType.BASE) {
			} else if (this.hint[colId].type == HintType.ATTRIBUTE) {
			} else if (this.hint[colId].type == HintType.ALIAS) {
			} else if (this.hint[colId].type == HintType.UDA) {
			} else if (this.hint[colId].type == HintType.TIME) {
			} else if (this.hint[colId].type == HintType.FORMULA) {
				autoCubeData.measure[colId] = true;
				autoCubeData.assigned[colId] = true;
			} else if (this.hint[colId].type == HintType.EXPAND) {
			}
		}
	}

	public void validateHeaderHints(AutoCubeData autoCubeData) {
		for (int colId = 1; colId <= autoCubeData.nf; ++colId) {
			if (this.hint[colId].type == HintType.IGNORE) {
			} else if (this.hint[colId].type == HintType.MEASURE) {
			} else if (this.hint[colId].type == HintType.DIMENSION) {
			} else if (this.hint[colId].type == HintType.BASE) {
			} else if (this.hint[colId].type == HintType.ATTRIBUTE) {
			} else if (this.hint[colId].type == HintType.ALIAS) {
			} else if (this.hint[colId].type == HintType.UDA) {
			} else if (this.hint[colId].type == HintType.TIME) {
			} else if (this.hint[colId].type == HintType.EXPAND) {
			} else if (this.hint[colId].type == HintType.FORMULA) {
			}
		}
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Column-indexed accessors read the entry in the shared array, not this instance.
	 */
	public String getName(int columnId) {
		return (hint[columnId].getName());
	}

	/**
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getObjectName(int colId) {
		return (this.hint[colId].objectName);
	}

	public String getObjectName() {
		return this.objectName;
	}

	/**
	 * True when no lower column id has the same object name, so the first occurrence is unique and
	 * later ones are not.
	 */
	public boolean isUniqueObjectName(int colId) {
		String uName = getObjectName(colId);
		for (int id = 1; id < colId; ++id) {
			if (uName.equals(getObjectName(id)))
				return (false);
		}
		return (true);
	}

	/**
	 * Appends "_" and the column id when an earlier column has the same object name: a second
	 * "Region" at column 5 becomes "Region_5". findObjectCIdByName reverses this form.
	 */
	public String getUniqueObjectName(int colId) {
		String uName = getObjectName(colId);
		for (int id = 1; id < colId; ++id) {
			if (uName.equals(getObjectName(id))) {
				uName += "_" + colId;
				break;
			}
		}
		return (uName);
	}

	/**
	 * Alias, UDA and attribute columns keep their name and are never counted as rivals. Other
	 * columns clash only with an earlier column of the same kind: an earlier one is skipped when
	 * both its measure flag and its hard measure hint differ from this column's measure status.
	 */
	public String getUniqueObjectName(int colId, AutoCubeData autoCubeData) {
		if (autoCubeData == null)
			return (getUniqueObjectName(colId));
		if (autoCubeData.measure == null)
			return (getUniqueObjectName(colId));

		String uName = getObjectName(colId);
		if (isHardAliasHint(colId))
			return (uName);
		if (isHardUDAHint(colId))
			return (uName);
		if (isHardAttributeHint(colId))
			return (uName);

		boolean measure = autoCubeData.measure[colId];
		if (isHardMeasureHint(colId))
			measure = true;

		for (int id = 1; id < colId; ++id) {
			if (uName.equals(getObjectName(id))) {
				if (isHardAliasHint(id))
					continue;
				if (isHardUDAHint(id))
					continue;
				if (isHardAttributeHint(id))
					continue;
				if (autoCubeData.measure[id] != measure && isHardMeasureHint(id) != measure)
					continue;
				uName += "_" + colId;
				break;
			}

		}
		return (uName);
	}

	/**
	 * Cuts at the first '[' only when it is past position 0, so a header starting with '[' is
	 * returned whole.
	 */
	public String getCleanObjectName(int colId) {
		String cleanName = this.hint[colId].objectName;
		if (cleanName.indexOf("[") > 0)
			cleanName = cleanName.substring(0, cleanName.indexOf("["));
		return (cleanName);
	}

	public String getCleanObjectName() {
		String cleanName = this.objectName;
		if (cleanName.indexOf("[") > 0)
			cleanName = cleanName.substring(0, cleanName.indexOf("["));
		return (cleanName);
	}

	/**
	 * @param levelName
	 */
	public void setObjectName(String levelName) {
		objectName = levelName;
	}

	public String getReferenceObjectName() {
		return this.referenceObjectName;
	}

	public String getReferenceObjectName(int colId) {
		return (hint[colId].referenceObjectName);
	}

	/**
	 * @param referenceObjectName
	 */
	public void setReferenceObjectName(String referenceObjectName) {
		this.referenceObjectName = referenceObjectName;
	}

	public HintType getType() {
		return this.type;
	}

	public void setType(HintType type) {
		this.type = type;
	}

	public boolean isRecurring() {
		return recurring;
	}

	/**
	 * @param recurring
	 */
	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	/**
	 * Strips "[=", "[+=", "[-=" or "[~=" and the closing bracket, then wraps the text in quotes:
	 * "[=A+B]" gives "A+B;" in quotes, "[=A+B;]" puts the trailing semicolon after the closing
	 * quote, and a semicolon elsewhere gets only a closing quote added.
	 */
	public String getFormula(int colId) {

		String formula = getName(colId);
		if (formula.startsWith("[=") && formula.endsWith("]"))
			formula = formula.substring(2, formula.length() - 1);
		else if ((formula.startsWith("[+=") || formula.startsWith("[-=") || formula.startsWith("[~="))
				&& formula.endsWith("]"))
			formula = formula.substring(3, formula.length() - 1);

		formula = "\"" + formula;
		if (formula.endsWith(";"))
			formula = formula.substring(0, formula.length() - 1) + "\";";
		else if (formula.contains(";"))
			formula = formula + "\"";
		else
			formula = formula + ";\"";

		return (formula);
	}

	public String getConsolidation(int colId, String consolidateDefault) {
		return (this.hint[colId].getConsolidation(consolidateDefault));
	}

	public String getConsolidation(int colId) {
		return (this.hint[colId].getConsolidation(""));
	}

	public String getConsolidation() {
		return (getConsolidation(""));
	}

	/**
	 * Takes the sign right after '[': "[+]" or "[+=A]" give "+", and likewise "-" and "~". Any
	 * other hint, no hint, or one not ending in ']' gives the default.
	 */
	public String getConsolidation(String consolidateDefault) {
		String consolidate = getName();

		if (consolidate == null || consolidate.isEmpty() || !consolidate.endsWith("]")) {
			consolidate = consolidateDefault;
		} else {
			if (consolidate.startsWith("[+"))
				consolidate = "+";
			else if (consolidate != null && consolidate.startsWith("[-"))
				consolidate = "-";
			else if (consolidate != null && consolidate.startsWith("[~"))
				consolidate = "~";
			else {
				consolidate = consolidateDefault;
			}
		}

		return (consolidate);
	}

	/**
	 * @param colId
	 */
	public boolean isHeaderHintPartOfDimension(int colId) {
		// Explicit types and vocabulary guesses are tested separately; GENERATION counts only as
		// an explicit type and PARENT only as a vocabulary type.
		if (this.hint[colId].type == HintType.DIMENSION || this.hint[colId].type == HintType.ATTRIBUTE
				|| this.hint[colId].type == HintType.ALIAS || this.hint[colId].type == HintType.UDA
				|| this.hint[colId].type == HintType.GENERATION || this.hint[colId].type == HintType.TIME
				|| this.hint[colId].type == HintType.TIME_EXPAND || this.hint[colId].type == HintType.BASE) {
			return (true);
		}
		if (this.hint[colId].vocabularyType == HintType.DIMENSION || this.hint[colId].vocabularyType == HintType.ATTRIBUTE
				|| this.hint[colId].vocabularyType == HintType.PARENT || this.hint[colId].vocabularyType == HintType.ALIAS
				|| this.hint[colId].vocabularyType == HintType.UDA || this.hint[colId].vocabularyType == HintType.TIME
				|| this.hint[colId].vocabularyType == HintType.BASE) {
			return (true);
		}
		return (false);
	}

	public boolean isVocabularyHeaderHintPartOfDimension(int colId) {
		if (this.hint[colId].vocabularyType == HintType.DIMENSION || this.hint[colId].vocabularyType == HintType.ATTRIBUTE
				|| this.hint[colId].vocabularyType == HintType.ALIAS || this.hint[colId].vocabularyType == HintType.UDA
				|| this.hint[colId].vocabularyType == HintType.TIME || this.hint[colId].vocabularyType == HintType.BASE
				|| this.hint[colId].vocabularyType == HintType.PARENT) {
			return (true);
		}
		return (false);
	}

	public boolean isVocabularyHeaderHintGeneration(int colId) {
		// Judges only by an object name ending in "_id" or "_sk", not by the vocabulary type.
		String name = this.hint[colId].getObjectName().toLowerCase();
		if (name.endsWith("_id") || name.endsWith("_sk")) {
			return (true);
		}
		return (false);
	}

	public boolean isVocabularyHeaderHintBase(int colId) {
		if (this.hint[colId].vocabularyType == HintType.BASE)
			return (true);
		return (false);
	}

	public boolean isVocabularyHeaderHintAttribute(int colId) {
		if (this.hint[colId].vocabularyType == HintType.ATTRIBUTE)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHeaderHintMeasure(int colId) {
		if (this.hint[colId].type == HintType.MEASURE || this.hint[colId].type == HintType.FORMULA
				|| this.hint[colId].vocabularyType == HintType.MEASURE) {
			return (true);
		}
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isAliasLeader(int colId) {
		if (this.hint[colId].vocabularyType == HintType.BASE)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHeaderHintSkip(int colId) {
		if (this.hint[colId].type == HintType.IGNORE) {
			return (true);
		}
		return (false);
	}

	/**
	 * @param colId
	 */
	public HintType getTypeHint(int colId) {
		// The explicit type wins unless it is UNKNOWN, so NONE is returned as is;
		// getTypeVocabularyHint also falls through to the vocabulary for NONE.
		if (this.hint[colId].type != HintType.UNKNOWN)
			return (this.hint[colId].type);
		if (this.hint[colId].vocabularyType != HintType.UNKNOWN)
			return (this.hint[colId].vocabularyType);

		return (HintType.UNKNOWN);
	}

	public HintType getTypeVocabularyHint(int colId) {
		if (this.hint[colId].type != HintType.UNKNOWN && this.hint[colId].type != HintType.NONE)
			return (this.hint[colId].type);
		if (this.hint[colId].vocabularyType != HintType.UNKNOWN)
			return (this.hint[colId].vocabularyType);

		return (HintType.UNKNOWN);
	}

	/**
	 * @param colId
	 */
	public boolean isRecurring(int colId) {
		return (this.hint[colId].isRecurring());
	}

	public int getGenerationNumber(int colId) {
		return (this.hint[colId].generationNumber);

	}

	public int getGenerationNumber() {
		return this.generationNumber;
	}

	/**
	 * @param levelNumber
	 */
	public void setGenerationNumber(int levelNumber) {
		this.generationNumber = levelNumber;
	}

	public int getReferenceObjectId(int colId) {
		return (this.hint[colId].referenceObjectColumnId);
	}

	public int getReferenceObjectId() {
		return referenceObjectColumnId;
	}

	/**
	 * @param referenceObjectId
	 */
	public void setReferenceObjectId(int referenceObjectId) {
		this.referenceObjectColumnId = referenceObjectId;
	}

	/**
	 * @param rName
	 */
	public int findRefrenceCIdByName(String rName) {
		// Returns the first column whose reference name equals rName, or 0.
		for (int cId = 1; cId < this.hint.length; ++cId) {
			if (this.getReferenceObjectName(cId).equals(rName))
				return (cId);
		}
		return (0);
	}

	/**
	 * Matches an object name directly, else parses the "name_id" form made by getUniqueObjectName:
	 * "Region_5" returns 5 only if column 5 exists and its object name is "Region"; anything else
	 * gives 0.
	 */
	public int findObjectCIdByName(String oName) {
		for (int cId = 1; cId < this.hint.length; ++cId) {
			if (this.getObjectName(cId).equals(oName))
				return (cId);
		}
		int ind = oName.lastIndexOf("_");
		int cId = 0;
		if (ind > 0) {
			try {
				cId = Integer.valueOf(oName.substring(ind + 1));
			} catch (Exception e) {
				cId = 0;
			}
			if (cId < 1 || cId >= this.hint.length || !this.getObjectName(cId).equals(oName.substring(0, ind)))
				cId = 0;
		}
		return (cId);
	}

	public boolean isHeaderHintAttribute(int colId) {
		// True for an attribute or alias by either type or vocabulary, unless the explicit type is
		// alias or UDA; so a vocabulary alias counts but an explicit alias does not.
		if (this.hint[colId].type == HintType.ATTRIBUTE || this.hint[colId].vocabularyType == HintType.ATTRIBUTE
				|| this.hint[colId].vocabularyType == HintType.ALIAS || this.hint[colId].type == HintType.ALIAS) {
			if (isHardAliasHint(colId))
				return (false);
			if (isHardUDAHint(colId))
				return (false);

			return (true);
		}
		return (false);
	}

	public int getBaseLevelColumnId() {
		return baseLevelColumnId;
	}

	public void setBaseLevelColumnId(int baseLevelColumnId) {
		this.baseLevelColumnId = baseLevelColumnId;
	}

	public boolean getMeasureSumDuplicates() {
		return measureSumDuplicates;
	}

	public boolean getMeasureSumDuplicates(int colId) {
		return (this.hint[colId].measureSumDuplicates);
	}

	public void setMeasureSumDuplicates(boolean measureSumDuplicates) {
		this.measureSumDuplicates = measureSumDuplicates;
	}

	public boolean areMostHeadersWithOneDot() {
		// Uses integer half the array length, entry 0 included: with 11 entries, 4 headers without
		// one dot gives true and 5 gives false. Before analysis the count is -1, which gives true.
		if ((this.getCountHeadersWithoutOneDot() < this.hint.length / 2))
			return (true);
		else
			return (false);
	}

	public void setAllHeaderWithOneDot(int countHeadersWithoutOneDot) {
		this.setCountHeadersWithoutOneDot(countHeadersWithoutOneDot);
	}

	public boolean isGenerationsFound() {
		return generationsFound;
	}

	public void setGenerationsFound(boolean generationsFound) {
		this.generationsFound = generationsFound;
	}

	/**
	 * Dot-based grouping applies only when no generation chains were found and most headers have
	 * one dot.
	 */
	public boolean isIntrinsicHints() {
		if (this.generationsFound)
			return (false);
		if (this.areMostHeadersWithOneDot())
			return (true);
		return (false);
	}

	public boolean isIntrinsicHints(int colId1, int colId2) {
		return (isIntrinsicHints(colId1, colId2, this.generationsFound));
	}

	/**
	 * Two columns fall in the same intrinsic dimension when that grouping applies and they share a
	 * non-empty reference name.
	 */
	public boolean isIntrinsicHints(int colId1, int colId2, boolean generationsFound) {
		if (generationsFound)
			return (false);
		if (!this.areMostHeadersWithOneDot())
			return (false);
		if (getReferenceObjectName(colId2) == null)
			return (false);
		if (getReferenceObjectName(colId1) == null)
			return (false);
		if (getReferenceObjectName(colId1).equals(""))
			return (false);
		if (getReferenceObjectName(colId1).equals(getReferenceObjectName(colId2)))
			return (true);

		return (false);
	}

	public String getIntrisicDimensionNmae(int colId) {
		return (getReferenceObjectName(colId));
	}

	public boolean isHeaderHintGeneration(int colId) {
		if (this.hint[colId].type == HintType.GENERATION)
			return (true);
		return (false);
	}

	/**
	 * @param colId
	 */
	public boolean isHardBase(int colId) {
		if (this.hint[colId].type == HintType.BASE)
			return (true);
		return (false);
	}

	/**
	 * @param name1
	 * @param name2
	 */
	public static boolean nameRelates(String name1, String name2) {
		// Relates two names only when both map to TIME in the vocabulary.
		HintType t1 = vocabularyHint(name1);
		HintType t2 = vocabularyHint(name2);
		if (t1 == HintType.TIME || t2 == HintType.TIME) {
			if (t1 == t2)
				return (true);
		}
		return (false);
	}

	/**
	 * @param string
	 */
	public static boolean isBIGrandTotal(String string) {
		if (string.equalsIgnoreCase("Grand Total"))
			return (true);
		return (false);
	}

	public int getCountHeadersWithoutOneDot() {
		return countHeadersWithoutOneDot;
	}

	/**
	 * @param countHeadersWithoutOneDot
	 */
	public void setCountHeadersWithoutOneDot(int countHeadersWithoutOneDot) {
		this.countHeadersWithoutOneDot = countHeadersWithoutOneDot;
	}

	@Override
	public String toString() {
		String s = "";

		s += "Hint=" + this.name;
		s += ", objectName=" + this.objectName;
		s += ", referenceObjectName(" + this.referenceObjectColumnId + ")=" + this.referenceObjectName;
		s += ", type=" + this.type;
		s += ", vocabularyType=" + this.vocabularyType;
		s += ", baseLevelColumnId=" + this.baseLevelColumnId;

		return (s);
	}

	public int getSolveOrder() {
		return solveOrder;
	}
	public void setSolveOrder(int solveOrder) {
		this.solveOrder = solveOrder;
	}
	public String getDimensionAlias() {
		return dimensionAlias;
	}
	public void setDimensionAlias(String dimensionAlias) {
		this.dimensionAlias = dimensionAlias;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}

	/**
	 * True when more than one column has BASE as its vocabulary type.
	 */
	public boolean areMultiBaseNames() {
		int countBase = 0;
		for(int cId=1; cId<this.hint.length; ++cId){
			if(this.hint[cId].vocabularyType == HintType.BASE)
				countBase++;
		}
		if(countBase>1)
			return true;
	
		return false;
	}

}
