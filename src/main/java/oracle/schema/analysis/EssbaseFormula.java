/*
 * Splits a formula into alternating operand and operator runs and records which list slots hold
 * operands. Callers read or replace operands by index, then getConvertedFormula rebuilds the text
 * with the stripped "[=" and "]" wrapper restored.
 */
package oracle.schema.analysis;

import java.util.ArrayList;

/**
 * A formula hint such as {@code [=B1*"Price"]}, split into its operand fields and the
 * operator text between them so that operands can be replaced and the formula rebuilt.
 */
public class EssbaseFormula {
    /**
     * Only characters outside quotes end an operand, so a space inside quotes stays part of the
     * operand.
     */
    private static final String OPERATORS = "+-*/%(),;<>=!&| ";
    private final String head;
    private final String tail;
    private final ArrayList<String> parts = new ArrayList<>(); // operand, separator, operand, ...
    private final ArrayList<Integer> fieldParts = new ArrayList<>();

    public EssbaseFormula(String formula) {
        String body = formula;
        int start = body.startsWith("[=") ? 2 : 0;
        // The closing bracket stays in the body unless "[=" was found, so "a]" is left as it is.
        int end = body.endsWith("]") && start > 0 ? body.length() - 1 : body.length();
        head = body.substring(0, start);
        tail = body.substring(end);
        body = body.substring(start, end);
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean operand = true;
        for (char c : body.toCharArray()) {
            boolean separator = !quoted && OPERATORS.indexOf(c) >= 0;
            // True when the character's kind differs from the current run: in B1*"Price" the '*'
            // ends run B1 and the '"' ends run *.
            if (separator == operand) {
                flush(current, operand);
                operand = !separator;
            }
            if (c == '"') {
                quoted = !quoted;
            }
            current.append(c);
        }
        flush(current, operand);
    }

    private void flush(StringBuilder current, boolean operand) {
        if (current.length() > 0) {
            if (operand) {
                // Records the operand's slot in parts, so for B1*"Price" fieldParts becomes [0,
                // 2].
                fieldParts.add(parts.size());
            }
            parts.add(current.toString());
            current.setLength(0);
        }
    }

    public String[] getFormulaFields() {
        String[] fields = new String[fieldParts.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = getFormulaFields(i);
        }
        return fields;
    }

    public String getFormulaFields(int i) {
        return parts.get(fieldParts.get(i));
    }

    public void setFormulaFields(int i, String value) {
        parts.set(fieldParts.get(i), value);
    }

    public String getConvertedFormula() {
        return head + String.join("", parts) + tail;
    }
}
