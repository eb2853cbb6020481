/*
 * Holds tunable settings for JDBC-based analysis, with these defaults: accuracy 0.95;
 * fact/dimension ratio and always-allowed dimension rows 0; duplicate dimensions and
 * time-dimension expansion off; sample size 100000. Setters store values as given, with no range
 * checks, and toString reports only the first four settings.
 */
package oracle.analysis.jdbc;

public class JDBCAnalyzerConfig {
	private float accuracy=0.95f,factDimRatio=0f;
	private int dimAlwaysAllowedRows=0;
	private boolean duplicateDimensions=false;
	private int sampleSize;
	/**
	 * Package-private, so classes in this package can read or set it without the accessors.
	 */
	boolean expandTimeDimensions;

public JDBCAnalyzerConfig () {
	setSampleSize(100000);
	expandTimeDimensions=false;
}

public float getAccuracy() {
	return accuracy;
}

public void setAccuracy(float accuracy) {
	this.accuracy = accuracy;
}

public float getFactDimRatio() {
	return factDimRatio;
}

public void setFactDimRatio(float factDimRatio) {
	this.factDimRatio = factDimRatio;
}

public int getDimAlwaysAllowedRows() {
	return dimAlwaysAllowedRows;
}

public void setDimAlwaysAllowedRows(int dimAlwaysAllowedRows) {
	this.dimAlwaysAllowedRows = dimAlwaysAllowedRows;
}

public boolean isDuplicateDimensions() {
	return duplicateDimensions;
}

public void setDuplicateDimensions(boolean duplicateDimensions) {
	this.duplicateDimensions = duplicateDimensions;
}

@Override
public String toString() {
	// Each label is padded to 21 characters so that the values line up in one column.
	String str="";
	str+="accuracy=            "+accuracy+"\n";
	str+="factDimRatio=        "+factDimRatio+"\n";
	str+="dimAlwaysAllowedRows="+dimAlwaysAllowedRows+"\n";
	str+="duplicateDimensions= "+duplicateDimensions+"\n";
	return str;
}

/**
 * @return the sampleSize
 */
public int getSampleSize() {
	return sampleSize;
}

/**
 * @param sampleSize the sampleSize to set
 */
public void setSampleSize(int sampleSize) {
	this.sampleSize = sampleSize;
}

/**
 * @return the expandTimeDimensions
 */
public boolean isExpandTimeDimensions() {
	return expandTimeDimensions;
}

/**
 * @param expandTimeDimensions the expandTimeDimensions to set
 */
public void setExpandTimeDimensions(boolean expandTimeDimensions) {
	this.expandTimeDimensions = expandTimeDimensions;
}

}
