package oracle.dbtools.raptor.utils;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints rows to a script runner's output; the first row holds the column labels.
 */
public interface IListPrinter {
    void printListofList(ScriptRunnerContext ctx, List<List<?>> rows);
}
