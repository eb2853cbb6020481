/*
 * Records where a symbol is declared: either a ParseNode in the analyzed source or a Dotted name
 * of a database declaration, with LocType, fixed by the constructor, telling which. The synthetic
 * flag and optional message mark locations that the analysis made up rather than read, and getFile
 * appends that message. toString shows the file text plus the line number once setLinenum has set
 * it, otherwise the parse node. The kind-specific getters assert that the location is of their
 * kind.
 */
package oracle.dbtools.app.injection;

import oracle.dbtools.parser.ParseNode;

/**
 * The location of a symbol, either in the source code being analyzed or as a declaration in the database.
 *
 */
public class Loc implements Comparable<Loc> {
	@Override
	public String toString() {
		return getFile()+(linenum==null?(" "+pos):(":"+linenum));
	}
	@Override
	public int compareTo(Loc o) {
		// all locations compare as equal
		return 0;
	}
	private ParseNode pos;
	Integer linenum;
	private String file;
	private boolean synthetic;
	private String syntheticMsg;
	private Dotted dotted;
	private LocType locType;
	enum LocType {PARSENODE, DBDECL};

	Loc(ParseNode pos){
		this.locType = LocType.PARSENODE;
		this.synthetic=false; 
		this.pos=pos;
		this.linenum=null;
		
	}
	Loc(ParseNode pos1, String syntheticMsg){
		this.locType = LocType.PARSENODE;
		this.pos=pos1;
		this.linenum=null;
		this.synthetic=true;
		this.syntheticMsg=syntheticMsg;
	}
	Loc(Dotted dotted){
		this.locType = LocType.DBDECL;
		this.dotted = dotted;		
	}

	Loc(Dotted dotted, String syntheticMsg){
		this.locType = LocType.DBDECL;
		this.dotted = dotted;		
		this.synthetic=true;
		this.syntheticMsg=syntheticMsg;
	}
	void setLinenum(Integer line){
		linenum = line;
	}
	boolean isSynthetic(){ 
		return synthetic;
	}
	public LocType getLocType(){
		return locType;
	}
	public Dotted getDbDecl(){
		assert(locType == LocType.DBDECL);
		return dotted;
	}
	public ParseNode getParseNode(){
		assert(locType == LocType.PARSENODE);
		return pos;
	}
	public String getFile(){
		// For example, a synthetic location without a message gets " synthetic" appended, and one
		// with a message gets that message instead.
		String synMsg = synthetic?(" "+(syntheticMsg==null?"synthetic":syntheticMsg)):"";
		switch(locType){
		case PARSENODE:
			return (file==null?"":file)+synMsg;
		case DBDECL:
			return "DB:"+dotted+synMsg;
		}
		throw new IllegalStateException("locType="+locType);
	}
	String getSyntheticMsg(){
		return syntheticMsg;
	}
}
