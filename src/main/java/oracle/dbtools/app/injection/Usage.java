/*
 * Each Usage records one occurrence of a symbol at a location, tagged with a label, and forms a
 * node in a directed value-flow graph. Sources hold the usages that feed this one, flows hold the
 * usages it feeds, and funcLinks hold links to functions. from(Usage) records an edge on both
 * ends, while the safe flag is set from outside and carried over by the copy constructor. The
 * string and toString methods render a node and its neighbours for debug output.
 */
package oracle.dbtools.app.injection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

class Usage {
	// if necessary save all usages, so they can be referenced from history.
	private final static boolean SAVEALL = false;
	static List<Usage> saveAll = null;
	
	private final static boolean PRINTCREATED = false;
	private final static boolean PRINT_LINKING = false;
	private final Symbol symbol;
	private final Object label; // Reference, Parameter, Def
	private final Loc loc;
	private final List<Usage> sources; // usages that directly provide values
	private final List<Usage> flows;   // usages that directly use values
	private final List<FlowFunc.FlowFuncLink> funcLinks;
	private boolean safe;
	
	
	Usage(Symbol symbol, Loc loc, Object label) {
		this.symbol = symbol;
		this.label = label;
		this.sources = new ArrayList<>();
		this.flows = new ArrayList<>();
		this.funcLinks = new ArrayList<FlowFunc.FlowFuncLink>();
		this.loc = loc;
	}
	Usage(Usage usage, Loc loc, Object label) {
		this ( usage.symbol, loc, label);
	}
	/**
	 * Builds new lists that hold the same neighbour objects, so edges added to the copy later
	 * leave the original's lists alone. Neighbours' own lists are not updated, so they still point
	 * at the original rather than this copy.
	 */
	Usage(final Usage other, final Object label) {
		this.symbol = other.symbol;
		this.label = label;
		this.loc = other.loc;
		this.safe = other.safe;
		this.sources = new ArrayList<Usage>(other.sources.size());
		for (Usage u: other.sources) this.sources.add(u);
		this.flows = new ArrayList<Usage>(other.flows.size());
		for (Usage u: other.flows) this.flows.add(u);
		this.funcLinks = new ArrayList<FlowFunc.FlowFuncLink>(other.funcLinks.size());
		for (FlowFunc.FlowFuncLink fl: other.funcLinks) this.funcLinks.add(fl);
	}
		
	/**
	 * Appends only to sources: the given usages get no back-link in their flows, and none of the
	 * self or repeat checks in from(Usage) run.
	 */
	void from(List<Usage> usages) {
		this.sources.addAll(usages);
	}
	
	/**
	 * Self-edges are ignored, so a node never lists itself as its own source.
	 */
	void from(Usage u) {
		if (u == this )
			return;
		 
		// Only the last entry of each list is checked. A repeat edge is skipped when it was the
		// latest one added, but it can be recorded twice once other edges have been added to both
		// lists in between.
		if( sources.size() > 0 && sources.get( sources.size() - 1) == u) {
			return;
		}
		
		if (u.flows.size() > 0 && u.flows.get(u.flows.size() - 1) == this) {
			return;
		}
		sources.add(u);
		 u.flows.add(this);
 }
	
	boolean isSafe() {
		return safe;
	}
	
	void setSafe(boolean safe) {
		this.safe = safe;
	}

	String getName() { return this.symbol.name; }
	
	List<Usage> getSources() { return sources; }

	public Symbol getSymbol() {
		return symbol;
	}
	
	public Object getLabel() {
		return label;
	}
	
	List<Usage> getFlows() { return flows; }
	
	List<FlowFunc.FlowFuncLink> getFuncLinks() { return funcLinks; }

	public PlsqlType getType() {
		return symbol.getType();
	}
	public Loc getLoc() {
		return loc;
	}
	
	@SafeVarargs
	static void dumpSaveAll( Function<Usage, String> formatter, String label, List<Usage>... lists) {
		if (label == null) label = "";
		if (SqlInjectionGraph.Debug.DUMP_USAGES.debug) {
			// The dump file is opened in append mode, so output from earlier runs is kept, and an
			// IOException is rethrown as an InternalError.
			try (PrintStream printStream = new PrintStream(new FileOutputStream((String) SqlInjectionGraph.Debug.DUMP_USAGES.parms[0], true))) {            
				if( saveAll != null)
				    return;
		}  catch (IOException ioe) {
					throw new InternalError(ioe);
				}
			
		}
	}
	
	String string() {
		StringBuffer sb = new StringBuffer();
		// The prefix is the node's position in saveAll, or -1 if the node is not in that list.
		if( saveAll != null) {
			sb.append( saveAll.indexOf(this) + "_");
		}
		sb.append(getName() + ":"+ SqlInjectionGraph.linenumDebug.apply(this.getLoc()));
		return sb.toString();
	}
	
	String stringFlows() {
		StringBuffer sb = new StringBuffer();
		sb.append( string() + " <-");
		  for (Usage u: this.getSources())  // s -> s1,s2
			sb.append( " " + u.string());
		sb.append( " ->");
		  for (Usage u: this.getFlows())  // s -> s1,s2
				sb.append( " " + u.string());
		  for (FlowFunc.FlowFuncLink ff: this.getFuncLinks()) {
			sb.append( " <> " +  ff);			  
		  }
		
		return sb.toString();	  
		}
	public String toString(boolean full) {
		StringBuilder sb = new StringBuilder(toString());
        
		sb.append(" <-");
		for (Usage u: sources)  // s -> s1,s2
			sb.append(" " + u.toString());
        
		sb.append(" ->");
        for (Usage u: flows) 
        	sb.append(" " + u.toString());
  		return sb.toString();
	}
	
	@Override
  	public String toString() {
		// A fake location is marked with "$F" instead of "$", so synthetic nodes stand out in
		// dumps.
		return (this.symbol) 
                + (SqlInjectionGraph.isFake(this.loc) ? "$F" : "$") 
                + this.loc;
	}

}
