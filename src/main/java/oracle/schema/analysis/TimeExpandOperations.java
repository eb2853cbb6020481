package oracle.schema.analysis;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date hierarchies for time hints such as {@code [ymqwd]}: y year, q quarter, m month,
 * w week, d day. A hint without level letters ({@code [time]}) expands to year, quarter
 * and month above the day.
 */
public class TimeExpandOperations {
    /** level code of a quarter (Calendar has no quarter field) */
    public static final int QUARTER = 100;

    private static String levels(String hint) {
        String h = hint == null ? "" : hint.toLowerCase();
        int open = h.indexOf('[');
        int close = h.indexOf(']', open + 1);
        String letters = open >= 0 && close > open ? h.substring(open + 1, close) : h;
        if (!letters.matches("[ymqwd]+")) {
            letters = "yqmd";
        }
        StringBuilder ordered = new StringBuilder();
        for (char c : "yqmwd".toCharArray()) {
            if (letters.indexOf(c) >= 0) {
                ordered.append(c);
            }
        }
        return ordered.toString();
    }

    private static int code(char level) {
        switch (level) {
            case 'y': return Calendar.YEAR;
            case 'q': return QUARTER;
            case 'm': return Calendar.MONTH;
            case 'w': return Calendar.WEEK_OF_YEAR;
            default: return Calendar.DATE;
        }
    }

    /** The levels of the hint, top first, as Calendar field codes (QUARTER for quarters) */
    public static ArrayList<Integer> dateHierarchyTree(String hint, int dateColumnId) {
        ArrayList<Integer> tree = new ArrayList<>();
        for (char c : levels(hint).toCharArray()) {
            tree.add(code(c));
        }
        if (tree.isEmpty() || tree.get(tree.size() - 1) != Calendar.DATE) {
            tree.add(Calendar.DATE);
        }
        return tree;
    }

    /** Member names from the top level down to baseDate, e.g. {"2021", "2021 Q1", "Jan 2021", "2021-01-05"} */
    public static String[] dateHierarchyTree(Calendar d, String hint, String baseDate) {
        ArrayList<String> names = new ArrayList<>();
        int year = d.get(Calendar.YEAR);
        for (char c : levels(hint).toCharArray()) {
            switch (c) {
                case 'y': names.add(String.valueOf(year)); break;
                case 'q': names.add(year + " Q" + (d.get(Calendar.MONTH) / 3 + 1)); break;
                case 'm': names.add(d.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.ENGLISH) + " " + year); break;
                case 'w': names.add((d.isWeekDateSupported() ? d.getWeekYear() : year) + " W" + d.get(Calendar.WEEK_OF_YEAR)); break;
                default: break;
            }
        }
        names.add(baseDate);
        return names.toArray(new String[0]);
    }

    /** Calendar field of the smallest step between two members of the lowest level */
    public static int getMinimalDateStepType(String hint) {
        String l = levels(hint);
        char lowest = l.charAt(l.length() - 1);
        return lowest == 'q' ? Calendar.MONTH : code(lowest);
    }

    public static int getMinimalDateStepAmount(String hint) {
        String l = levels(hint);
        return l.charAt(l.length() - 1) == 'q' ? 3 : 1;
    }
}
