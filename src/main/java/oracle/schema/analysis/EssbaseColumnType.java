package oracle.schema.analysis;

/** Column roles of an Essbase export; the analysis only keeps an array of them per column. */
public enum EssbaseColumnType {
}
