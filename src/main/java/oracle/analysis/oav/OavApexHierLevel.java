package oracle.analysis.oav;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store details about a dimension level within a dimension
 */
public class OavApexHierLevel {
	/**
	 * List of facts
	 */
	private List<OavApexClassification> classifications;
	
	/**
	 * Dimension level name
	 */
	private String levelName = null;

	/**
	 * Column name for the dimension member
	 */
	private String memberNameColumn = null;

	/**
	 * Column name for the dimension member caption
	 */
	private String memberCaptionColumn = null;

	/**
	 * Column name for the dimension member description
	 */
	private String memberDescriptionColumn = null;

	/**
	 * Whether the level is to be skipped in Apex
	 */
	private boolean skipLevel;

	/**
	 * List of attribute column names which are the key
	 */
	private List<String> levelKeyAttribute;

	/**
	 * List of attribute column names which are the alternate key
	 */
	private List<String> levelAlternateKeyAttribute;

	/**
	 * The sort column
	 */
	private String sortColumn;
	
	/**
	 * Linked list of attributes
	 */
	private  OavApexLevelAttrsDetails levelAttrsDetails;

	/**
		Constructor
	 */
	public OavApexHierLevel() {
		super();
	}

	/**
	 * Copy Constructor
	 * @param source
	 */
	public OavApexHierLevel(OavApexHierLevel source) {
		classifications = (source.classifications == null) ? null
				: new ArrayList<>(source.classifications);
		levelName = source.levelName;
		memberNameColumn = source.memberNameColumn;
		memberCaptionColumn = source.memberCaptionColumn;
		memberDescriptionColumn = source.memberDescriptionColumn;
		skipLevel = source.skipLevel;
		levelKeyAttribute = (source.levelKeyAttribute == null) ? null
				: new ArrayList<>(source.levelKeyAttribute);
		levelAlternateKeyAttribute = (source.levelAlternateKeyAttribute == null) ? null
				: new ArrayList<>(source.levelAlternateKeyAttribute);
		sortColumn = source.sortColumn;
		levelAttrsDetails = (source.levelAttrsDetails == null) ? null
				: new OavApexLevelAttrsDetails(source.levelAttrsDetails);
	}

	/**
	  * Get the classification for the dimension
	 * @return - the list of facts
	 */
	public List<OavApexClassification> getClassifications() {
		return classifications;
	}

	/**
	  * Set the classification for the dimension
	 * @param classifications - the list of facts
	 */
	public void setClassifications(List<OavApexClassification> classifications) {
		this.classifications = classifications;
	}

	/*
	 * Get the level name
	 */
	public String getLevelName() {
		return levelName;
	}

	/**
	 * Set the level name 
	 * @param levelName
	 */
	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	/*
	 * Get the column name for the member
	 */
	public String getMemberNameColumn() {
		if (memberNameColumn == null) {
			return levelName;
		} else {
			return memberNameColumn;
		}
	}

	/**
	 * Set the column name for the member
	 * @param memberNameColumn
	 */
	public void setMemberNameColumn(String memberNameColumn) {
		this.memberNameColumn = memberNameColumn;
	}

	/*
	 * Get the column name for the caption
	 */
	public String getMemberCaptionColumn() {
		if (memberCaptionColumn == null) {
			return (memberNameColumn == null) ? levelName : memberNameColumn;
		} else {
			return memberCaptionColumn;
		}
	}

	/**
	 * Set the column name for the caption
	 * @param memberCaptionColumn
	 */
	public void setMemberCaptionColumn(String memberCaptionColumn) {
		this.memberCaptionColumn = memberCaptionColumn;
	}

	/*
	 * Get the column name for the description
	 */
	public String getMemberDescriptionColumn() {
		if (memberDescriptionColumn == null) {
			return (memberNameColumn == null) ? levelName : memberNameColumn;
			} else {
			return memberDescriptionColumn;
		}
	}

	/**
	 * Set the column name for the description
	 * @param memberDescriptionColumn
	 */
	public void setMemberDescriptionColumn(String memberDescriptionColumn) {
		this.memberDescriptionColumn = memberDescriptionColumn;
	}

	/**
	  * Get the attribute column names which are part of the key
	 * @return - the list of key attributes
	 */
	public List<String> getLevelKeyAttribute() {
		return levelKeyAttribute;
	}

	/**
	  * Set the attribute column names which are part of the key
	 * @param levelKeyAttribute - the list of key attributes
	 */
	public void setLevelKeyAttribute(List<String> levelKeyAttribute) {
		this.levelKeyAttribute = levelKeyAttribute;
	}

	/**
	  * @return - the sort column name for the dimension level
	 */
	public String getSortColumn() {
		if (sortColumn == null) {
			if (memberNameColumn == null) {
				return levelName;
			} else {
				return memberNameColumn;
			}
		} else {
			return sortColumn;
		}
	}

	/**
	  * Set the sort column name for the dimension level
	 * @param sortColumn - the sort column name
	 */
	public void setSortColumn(String sortColumn) {
		this.sortColumn = sortColumn;
	}

	/**
	  * Get the details for the level using a linked list
	 * @return - the level details
	 */
	public OavApexLevelAttrsDetails getLevelAttrsDetails() {
		return levelAttrsDetails;
	}

	/**
	  * Set the details for the level using a linked list
	 * @param levelAttrsDetails - the level details
	 */
	public void setLevelAttrsDetails(
			OavApexLevelAttrsDetails levelAttrsDetails) {
		this.levelAttrsDetails = levelAttrsDetails;
	}

	/**
	 * @return the levelAlternateKeyAttribute
	 */
	public List<String> getLevelAlternateKeyAttribute() {
		return levelAlternateKeyAttribute;
	}

	/**
	 * @param levelAlternateKeys the levelAlternateKeyAttribute to set
	 */
	public void setLevelAlternateKeyAttribute(List<String> levelAlternateKeys) {
		this.levelAlternateKeyAttribute = levelAlternateKeys;
	}

	/**
	  * Return whether the level is to be skipped in Apex
	 * @return whether the level is skipped
	 */
	public boolean isSkipLevel() {
		return skipLevel;
	}

	public void setSkipLevel(boolean skipLevel) {
		this.skipLevel = skipLevel;
	}
}
