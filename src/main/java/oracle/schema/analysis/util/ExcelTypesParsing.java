package oracle.schema.analysis.util;

/**
 * Parts of A1-style cell references, as 0-based indexes.
 */
public class ExcelTypesParsing {

    /** "C7" → 2; -1 when the reference has no column letters */
    public static int stringToExcelColumnNumber(String ref) {
        int col = 0;
        int i = 0;
        String s = ref.trim().replace("$", "").toUpperCase();
        for (; i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z'; i++) {
            col = col * 26 + (s.charAt(i) - 'A' + 1);
        }
        return col - 1;
    }

    /** "C7" → 6; -1 when the reference has no row digits */
    public static int stringToExcelRowNumber(String ref) {
        String digits = ref.trim().replace("$", "").replaceAll("^[A-Za-z]*", "");
        if (!digits.matches("\\d+")) {
            return -1;
        }
        return Integer.parseInt(digits) - 1;
    }
}
