/*
 * Recognises a date dimension in one analysed table and rebuilds its hierarchy in the shared
 * AutoCubeData. Column roles are guessed from distinct-value counts scaled from the primary key's
 * count, with header substrings as a second test used only in the logged report.
 * reAnalyzeForDateDim logs each column's roles, then picks the best week, month, quarter and year
 * columns. It chains them from the key up to the coarsest level and, if the chain is long enough,
 * writes it into generation slot 1 with attribute columns attached to each level. The constructor
 * must run first because it fixes the count ranges, key suffix and name hints that every test
 * reads.
 */
package oracle.schema.analysis;

import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;

public class AutoCubeDateDim {
	/**
	 * Shared analysis results this class reads and, on a match, rewrites: distinct counts,
	 * headers, the o2m matrix, the alias, attribute and remove arrays, and the generation lists.
	 */
	AutoCubeData autoCubeData = null;

	/**
	 * Substring hints per column type, filled once by the constructor; a type with no entry here
	 * never matches by name.
	 */
	private ArrayList<HintDatePair> namesContainsList = null;
	/**
	 * Distinct-value count of the primary key column; every level range below is scaled from it.
	 */
	private int baseCd = 0;
	private int weekTop = 0;
	private int weekBot = 0;
	private int monthTop = 0;
	private int monthBot = 0;
	private int quarterTop = 0;
	private int quarterBot = 0;
	private int yearTop = 0;
	private int yearBot = 0;
	/**
	 * Fixed counts for cyclic columns whose cardinality does not depend on table size, such as 7
	 * weekdays or 52 to 53 weeks in a year.
	 */
	private int daysInWeek = 7;
	private int daysInMonthTop = 31;
	private int daysInMonthBot = 28;
	private int weeksInYearBot = 52;
	private int weeksInYearTop = 53;
	private int monthsInYear = 12;
	private int quartersInYear = 4;

	/**
	 * Best column found for each level by getAllGens; 0 means none, since column scans start at
	 * index 1. These are not reset, so a second run starts from the previous picks.
	 */
	private int weekId = 0;
	private int monthId = 0;
	private int quarterId = 0;
	private int yearId = 0;

	/**
	 * Key suffix that earns the top name bonus in gradeForGen, taken from the primary key's header
	 * by setDefaultPostFix.
	 */
	private String defaultPostFix = "_id";

	AutoCubeDateDim(AutoCubeData autoCubeData) {
		this.autoCubeData = autoCubeData;
		namesContainsList = new ArrayList<HintDatePair>();
		baseCd = this.autoCubeData.uniqCount[this.autoCubeData.PKColumnId];
		// With 365 key values this gives week 52..54, month 11..13, quarter 3..6 and year 0..3.
		// Top bounds round up and add slack, and bottom bounds round down, so adjacent ranges can
		// overlap; getTypeOfDateDimColumn settles overlaps by test order.
		weekTop = (baseCd + 6) / 7 + 1;
		weekBot = baseCd / 7;
		monthTop = (baseCd + 29) / 30;
		monthBot = baseCd / 31;
		quarterTop = (monthTop + 2) / 3 + 1;
		quarterBot = monthBot / 3;
		yearTop = (quarterTop + 3) / 4 + 1;
		yearBot = quarterBot / 4;
		setDefaultPostFix();
		loadNamesContainsList();
	}

	private void setDefaultPostFix() {
		String name = this.autoCubeData.headerText.get(this.autoCubeData.PKColumnId).toLowerCase();
		// Takes the text from the last underscore on, so "date_sk" gives "_sk". A header ending in
		// "key" overrides this with "key", and a header with neither keeps "_id".
		if(name.contains("_"))
		{
			defaultPostFix = name.substring(name.lastIndexOf("_"));
		}
		if(name.endsWith("key"))
		{
			defaultPostFix = "key";
		}
	}

	private void loadNamesContainsList() {
		// "day" counts as both a date hint and a weekday hint, and the quarter words serve both
		// quarter types. No hints are listed for days in month, weeks in year or months in year,
		// so the name tests for those types return false.
		namesContainsList.add(new HintDatePair("date", DateColumnType.DateRelated));
		namesContainsList.add(new HintDatePair("day", DateColumnType.DateRelated));
		namesContainsList.add(new HintDatePair("day", DateColumnType.DaysInWeekRelated));
		namesContainsList.add(new HintDatePair("name", DateColumnType.DaysInWeekRelated));
		namesContainsList.add(new HintDatePair("week", DateColumnType.WeekRelated));
		namesContainsList.add(new HintDatePair("month", DateColumnType.MonthRelated));
		namesContainsList.add(new HintDatePair("quarter", DateColumnType.QuarterRelated));
		namesContainsList.add(new HintDatePair("qtr", DateColumnType.QuarterRelated));
		namesContainsList.add(new HintDatePair("qter", DateColumnType.QuarterRelated));
		namesContainsList.add(new HintDatePair("quarter", DateColumnType.QuartersInYearRelated));
		namesContainsList.add(new HintDatePair("qtr", DateColumnType.QuartersInYearRelated));
		namesContainsList.add(new HintDatePair("qter", DateColumnType.QuartersInYearRelated));
		namesContainsList.add(new HintDatePair("year", DateColumnType.YearRelated));

	}

	void reAnalyzeForDateDim() {
		AnalysisLogger.log("Table: " + autoCubeData.getTableName());
		// Scans columns 1 to nf-1. Each role flag needs both the count test and the name test and
		// is only logged; the generation pick that follows uses counts alone.
		for (int cId = 1; cId < autoCubeData.nf; cId++) {
			String type = "";
			if (cId == autoCubeData.PKColumnId) {
				type = " isPK";
			}
			if (isDateRelated(cId)) {
				type += " isDateRelated";
			}
			if (isWeekRelated(cId)) {
				type += " isWeekRelated";
			}
			if (isMonthRelated(cId)) {
				type += " isMonthRelated";
			}
			if (isQuarterRelated(cId)) {
				type += " isQuarterRelated";
			}
			if (isYearRelated(cId)) {
				type += " isYearRelated";
			}
			if (isDaysInWeekRelated(cId)) {
				type += " isDaysInWeekRelated";
			}
			if (isDaysInMonthRelated(cId)) {
				type += " isDaysInMonthRelated";
			}
			if (isWeeksInYearRelated(cId)) {
				type += " isWeeksInYearRelated";
			}
			if (isMonthsInYearRelated(cId)) {
				type += " isMonthsInYearRelated";
			}
			if (isQuartersInYearRelated(cId)) {
				type += " isQuartersInYearRelated";
			}
			// Appends the distinct count so the log shows which range the column fell into.
			type += "(" + autoCubeData.uniqCount[cId] + ")";
			AnalysisLogger.log("Column(" + cId + ") " + autoCubeData.headerText.get(cId) + type);
		}
		reAnalyzeForDateDimGens();
	}

	private void reAnalyzeForDateDimGens() {
		// getAllGens must fill the level ids before putGensInGen reads them.
		getAllGens();
		ArrayList<Integer> gen = putGensInGen();
		int oldSize = autoCubeData.dimGenColumns.get(1).size();
		// Accepts the template when the new chain is at most two entries shorter than the current
		// slot-1 list and holds more than the key alone. For example, an old list of 4 needs at
		// least 2 entries.
		if ((gen != null) && (gen.size() >= (oldSize - 2)) && (gen.size() != 1)) {
			mergeGenToAutoCubeData(gen);
		} else {
			AnalysisLogger.log(autoCubeData.getTableName() + " did not match standard date template");
		}
	}

	/**
	 * Walks the chain from coarsest to finest, so each free column is claimed by the highest level
	 * it fits. It then replaces slot 1's generations and attributes.
	 */
	private void mergeGenToAutoCubeData(ArrayList<Integer> gen) {
		ArrayList<Integer> att = new ArrayList<Integer>();
		// Indexed by column id; marks columns already claimed as a level or an attribute.
		boolean[] assigned = new boolean[autoCubeData.nf + 1];
		for (int g = gen.size() - 1; g >= 0; g--) {
			int gId = gen.get(g);
			// A chosen level that was an alias of another column becomes the representative. The
			// old column and its other aliases are pointed to it, and it points to none.
			if (autoCubeData.wasAlias[gId] != 0) {
				int oldGId = autoCubeData.wasAlias[gId];
				// redirect the other aliases of the old column to this generation column
				for (int cId = 1; cId < autoCubeData.nf; cId++) {
					if (autoCubeData.wasAlias[cId] == oldGId) {
						if (cId != gId) {
							autoCubeData.wasAlias[cId] = gId;
						}
					}
				}

				autoCubeData.wasAlias[gId] = 0;
				autoCubeData.wasAlias[oldGId] = gId;
			}
			assigned[gId] = true;
			autoCubeData.attribute[gId] = 0;
			// A column becomes an attribute of this level only if it is still free, not removed,
			// not itself a level, passes o2mOro2o, and has a compatible count type.
			for (int cId = 1; cId < autoCubeData.nf; cId++) {
				if (!assigned[cId] && !autoCubeData.remove[cId] && !gen.contains(cId) && o2mOro2o(cId, gId)
						&& mayRelateTo(cId, gId)) {
					assigned[cId] = true;
					autoCubeData.attribute[cId] = gId;
					att.add(cId);
				}
			}
			autoCubeData.attribute[gId] = 0;
		}
		// att lists attributes in claim order; each attribute's level is recorded in attribute[].
		autoCubeData.dimGenColumns.set(1, gen);
		autoCubeData.attr.set(1, att);
	}

	/**
	 * Columns of unknown or equal count type always fit. For different known types, only week with
	 * weeks-in-year, month with months-in-year, quarter with quarters-in-year, or any type under
	 * the primary key is allowed. For example, a 7-value weekday column cannot hang under a month
	 * level but can under the key.
	 */
	private boolean mayRelateTo(int cId, int gId) {
		DateColumnType cType = getTypeOfDateDimColumn(cId);
		DateColumnType gType = getTypeOfDateDimColumn(gId);
		if((cType != DateColumnType.unKnown) && (gType != DateColumnType.unKnown) && (cType != gType)) {
			if((gType == DateColumnType.WeekRelated) && (cType == DateColumnType.WeeksInYearRelated)) {
				return true;	
			} else if((gType == DateColumnType.MonthRelated) && (cType == DateColumnType.MonthsInYearRelated)) {
				return true;
			} else if((gType == DateColumnType.QuarterRelated) && (cType == DateColumnType.QuartersInYearRelated)) {
				return true;
			} else if(gId == autoCubeData.PKColumnId){
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Builds the chain finest first: the key, then optional lower levels, then the top level. A
	 * lower level is kept only when o2m links it from the level above. For example, if
	 * o2m[year][quarter] is false, month is tried directly under year, and week is tried only when
	 * neither quarter nor month fits.
	 */
	private ArrayList<Integer> putGensInGen() {
		ArrayList<Integer> gen = new ArrayList<Integer>();
		gen.add(autoCubeData.PKColumnId);

		if (yearId > 0) {
			if ((quarterId > 0) && autoCubeData.o2m[yearId][quarterId]) {
				if ((monthId > 0) && autoCubeData.o2m[quarterId][monthId]) {
					gen.add(monthId);
				}
				gen.add(quarterId);
			} else if ((monthId > 0) && autoCubeData.o2m[yearId][monthId]) {
				gen.add(monthId);
			} else if ((weekId > 0) && autoCubeData.o2m[yearId][weekId]) {
				gen.add(weekId);
			}
			gen.add(yearId);
		} else if (quarterId > 0) {
			if ((monthId > 0) && autoCubeData.o2m[quarterId][monthId]) {
				gen.add(monthId);
			}
			gen.add(quarterId);
		} else if (monthId > 0) {
			gen.add(monthId);
		} else if (weekId > 0) {
			gen.add(weekId);
		}
		return gen;
	}

	/**
	 * Equivalent to !o2m[gId][cId]: the pair is rejected only when the matrix marks gId to cId,
	 * whatever o2m[cId][gId] holds.
	 */
	private boolean o2mOro2o(int cId, int gId) {
		if ((autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId])
				|| (!autoCubeData.o2m[cId][gId] && !autoCubeData.o2m[gId][cId])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The key is always DateRelated, so it never becomes a level; cyclic and date types are
	 * skipped here.
	 */
	private void getAllGens() {
		for (int cId = 1; cId < autoCubeData.nf; cId++) {
			switch (getTypeOfDateDimColumn(cId)) {
			case DateRelated:
				break;
			case WeekRelated:
				weekId = getBetterMatch(weekId, cId);
				break;
			case MonthRelated:
				monthId = getBetterMatch(monthId, cId);
				break;
			case QuarterRelated:
				quarterId = getBetterMatch(quarterId, cId);
				break;
			case YearRelated:
				yearId = getBetterMatch(yearId, cId);
				break;
			case DaysInWeekRelated:
				break;
			case DaysInMonthRelated:
				break;
			case WeeksInYearRelated:
				break;
			case MonthsInYearRelated:
				break;
			case QuartersInYearRelated:
				break;
			}
		}
	}

	/**
	 * A later column replaces the current pick only with a strictly higher grade, so ties keep the
	 * lower column id.
	 */
	private int getBetterMatch(int bestId, int cId) {
		if (bestId > 0) {
			if (gradeForGen(bestId) < gradeForGen(cId)) {
				bestId = cId;
			}
		} else {
			bestId = cId;
		}
		return bestId;
	}

	/**
	 * Vocabulary hint gives 3 for BASE or 2 for GENERATION. Ending in the key's suffix adds 3, or
	 * else another common key suffix adds 2. For example, with key "date_key", a column
	 * "month_key" hinted GENERATION scores 2 + 3 = 5.
	 */
	private double gradeForGen(int colId) {
		String name = autoCubeData.headerText.get(colId);
		int grade = 0;
		HintType type = autoCubeData.tableFormatScanner.hint[colId]
				.getTypeVocabularyHint(colId);
		if (type == HintType.BASE) {
			grade = 3;
		}
		if (type == HintType.GENERATION) {
			grade = 2;
		}
		if (name.toLowerCase().endsWith(defaultPostFix)) {
			grade += 3;
		} else if (name.toLowerCase().endsWith("_id")) {
			grade += 2;
		} else if (name.toLowerCase().endsWith("_sk")) {
			grade += 2;
		} else if (name.toLowerCase().endsWith("_pk")) {
			grade += 2;
		} else if (name.toLowerCase().endsWith("_fk")) {
			grade += 2;
		} else if (name.toLowerCase().endsWith("_seq")) {
			grade += 2;
		} else if (name.toLowerCase().endsWith("key")) {
			grade += 2;
		}
		return grade;
	}

	/**
	 * Each of these combined tests requires both the count test and the header hint; they feed
	 * only the log in reAnalyzeForDateDim.
	 */
	private boolean isQuartersInYearRelated(int cId) {
		if (isQuartersInYearRelatedByCD(cId) && isQuartersInYearRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isMonthsInYearRelated(int cId) {
		if (isMonthsInYearRelatedByCD(cId) && isMonthsInYearRelatedByName(cId)) {
			return true;
		}
		return false;

	}

	private boolean isWeeksInYearRelated(int cId) {
		if (isWeeksInYearRelatedByCD(cId) && isWeeksInYearRelatedByName(cId)) {
			return true;
		}
		return false;

	}

	private boolean isDaysInMonthRelated(int cId) {
		if (isDaysInMonthRelatedByCD(cId) && isDaysInMonthRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isDaysInWeekRelated(int cId) {
		if (isDaysInWeekRelatedByCD(cId) && isDaysInWeekRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isYearRelated(int cId) {
		if (isYearRelatedByCD(cId) && isYearRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isQuarterRelated(int cId) {
		if (isQuarterRelatedByCD(cId) && isQuarterRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isMonthRelated(int cId) {
		if (isMonthRelatedByCD(cId) && isMonthRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isWeekRelated(int cId) {
		if (isWeekRelatedByCD(cId) && isWeekRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	private boolean isDateRelated(int cId) {
		if (isDateRelatedByCD(cId) && isDateRelatedByName(cId)) {
			return true;
		}
		return false;
	}

	/**
	 * Count-only classification where the first match wins. With 365 key values, a 12-value column
	 * falls in the month range 11..13 and is MonthRelated, never MonthsInYearRelated. A 7-value
	 * column misses every level range and becomes DaysInWeekRelated.
	 */
	private DateColumnType getTypeOfDateDimColumn(int cId) {
		DateColumnType type;

		if (cId == autoCubeData.PKColumnId) {
			type = DateColumnType.DateRelated;
		} else if (isDateRelatedByCD(cId)) {
			type = DateColumnType.DateRelated;
		} else if (isWeekRelatedByCD(cId)) {
			type = DateColumnType.WeekRelated;
		} else if (isMonthRelatedByCD(cId)) {
			type = DateColumnType.MonthRelated;
		} else if (isQuarterRelatedByCD(cId)) {
			type = DateColumnType.QuarterRelated;
		} else if (isYearRelatedByCD(cId)) {
			type = DateColumnType.YearRelated;
		} else if (isDaysInWeekRelatedByCD(cId)) {
			type = DateColumnType.DaysInWeekRelated;
		} else if (isDaysInMonthRelatedByCD(cId)) {
			type = DateColumnType.DaysInMonthRelated;
		} else if (isWeeksInYearRelatedByCD(cId)) {
			type = DateColumnType.WeeksInYearRelated;
		} else if (isMonthsInYearRelatedByCD(cId)) {
			type = DateColumnType.MonthsInYearRelated;
		} else if (isQuartersInYearRelatedByCD(cId)) {
			type = DateColumnType.QuartersInYearRelated;
		} else {
			type = DateColumnType.unKnown;
		}
		return type;
	}

	private boolean isDateRelatedByCD(int colId) {
		// True for the key and for any column with exactly the key's distinct count.
		int cd = autoCubeData.uniqCount[autoCubeData.PKColumnId];
		if (colId == autoCubeData.PKColumnId) {
			return true;
		}
		if (autoCubeData.uniqCount[colId] == cd) {
			return true;
		}
		return false;
	}

	private boolean isWeekRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		// Inclusive range against the bounds set in the constructor; the month, quarter and year
		// tests follow the same pattern.
		if ((cd >= weekBot) && (cd <= weekTop)) {
			return true;
		}
		return false;
	}

	private boolean isMonthRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if ((cd >= monthBot) && (cd <= monthTop)) {
			return true;
		}
		return false;
	}

	private boolean isQuarterRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if ((cd >= quarterBot) && (cd <= quarterTop)) {
			return true;
		}
		return false;
	}

	private boolean isYearRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if ((cd >= yearBot) && (cd <= yearTop)) {
			return true;
		}
		return false;
	}

	private boolean isDaysInWeekRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if (cd == daysInWeek) {
			return true;
		}
		return false;
	}

	private boolean isDaysInMonthRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if ((cd >= daysInMonthBot) && (cd <= daysInMonthTop)) {
			return true;
		}
		return false;
	}

	private boolean isWeeksInYearRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if ((cd >= weeksInYearBot) && (cd <= weeksInYearTop)) {
			return true;
		}
		return false;
	}

	private boolean isMonthsInYearRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if (cd == monthsInYear) {
			return true;
		}
		return false;
	}

	private boolean isQuartersInYearRelatedByCD(int colId) {
		int cd = autoCubeData.uniqCount[colId];
		if (cd == quartersInYear) {
			return true;
		}
		return false;
	}

	private boolean isWeekRelatedByName(int colId) {
		// Headers are lowercased before matching because the hint words are lowercase.
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.WeekRelated);
	}

	private boolean isMonthRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.MonthRelated);
	}

	private boolean isQuarterRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.QuarterRelated);
	}

	private boolean isYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.YearRelated);
	}

	private boolean isDaysInWeekRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DaysInWeekRelated);
	}

	private boolean isDaysInMonthRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DaysInMonthRelated);
	}

	private boolean isWeeksInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.WeeksInYearRelated);
	}

	private boolean isMonthsInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.MonthsInYearRelated);
	}

	private boolean isQuartersInYearRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.QuartersInYearRelated);
	}

	private boolean isDateRelatedByName(int colId) {
		String name = autoCubeData.headerText.get(colId).toLowerCase();
		return isNameMatch(name, DateColumnType.DateRelated);
	}

	/**
	 * Plain substring test, so "day" also matches a name such as "weekday"; returns false when the
	 * type has no hints.
	 */
	private boolean isNameMatch(String name, DateColumnType type) {
		for (HintDatePair hint : namesContainsList) {
			if (hint.type == type) {
				if (name.contains(hint.name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * unKnown is the fallback when no count test matches; mayRelateTo treats it as compatible with
	 * any type.
	 */
	public static enum DateColumnType {
		DateRelated, WeekRelated, MonthRelated, QuarterRelated, YearRelated, DaysInWeekRelated, DaysInMonthRelated, WeeksInYearRelated, MonthsInYearRelated, QuartersInYearRelated, unKnown;
	}

}
