/*
 * Describes a routine's formal parameters and wires calls to it into the usage graph. The
 * constructor moves the unnamed result parameter to index 0 and builds one symbol and one usage
 * per parameter. Calls are wired directly by doCallLink and linkCallBefore, or through
 * connectFlows, which keeps one FlowFunc per call location. doCallLink makes each out parameter
 * depend on every in argument, while linkCallBefore feeds in arguments into the parameter symbols.
 * A routine marked safe yields a fresh safe-typed usage from doCallLink instead.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FuncFormal
{
	private final String RETURN_PARM_NAME = "[return]";
	private boolean bodyDefined = false;
	private Object bodyLabel = null;
	
	private ArrayList<ParmSpec> parms;
	private ArrayList<Symbol> parmSymbols;
	private ArrayList<Usage> afterCall;
	private int resultIdx;
	private Loc loc;

	private boolean safe;
	
	private Map<Loc, FlowFunc> specificFlows;

	  FuncFormal(ArrayList<ParmSpec> parms, Loc loc, Object label)
	  {
	    assert loc != null;

	    // Extract function result from parms and reorganize if out of order
	    this.parms = parms;
	    parmSymbols = new ArrayList<>(parms.size());
	    afterCall = new ArrayList<>(parms.size());
	    this.loc = loc;
	    this.safe = false;
	    this.specificFlows = new HashMap<>();

		bodyDefined = false;
		resultIdx = -1;
		for (int i = 0; i < parms.size(); i++)
		{
			String name = parms.get(i).getName();
			// A null or empty name marks the function result; at most one is allowed, which the
			// assert checks when assertions are on.
			if (name == null || name.equals(""))
			{	
				assert resultIdx < 0;
				resultIdx = i;
				name = RETURN_PARM_NAME;
			}
		}
		// if the return parm isn't first, move it to the front
		if (resultIdx > 0)
		{
			// Shifts the earlier parameters right by one, so a, b, ret with resultIdx 2 becomes
			// ret, a, b. The caller's list is copied, not changed.
			ArrayList<ParmSpec> reorderedParms = new ArrayList<>(parms);
			ParmSpec retParm = reorderedParms.get(resultIdx);
			for (int i = resultIdx; i > 0; i--)
				reorderedParms.set(i, reorderedParms.get(i-1));
			reorderedParms.set(0,  retParm);
			resultIdx = 0;
			this.parms = reorderedParms;
		}

		// Convert formals to symbols
		for (int i = 0; i < this.parms.size(); i++)
		{
			ParmSpec parm = this.parms.get(i);
			String name = parm.getName();
			PlsqlType type = parm.getType();
			if (name == null)
    			name = "";

			Symbol parmSym;
   			// Typed parameters get a symbol built for their type, and untyped ones get a plain
   			// symbol.
   			if (type != null)
   			{
   				parmSym = Symbol.createSymbolForType(null, name, type, loc, label);
   			} else parmSym = new Symbol(null, name, type, loc, label);
    		
   			parmSymbols.add(parmSym);
    		afterCall.add(new Usage(parmSym, loc, label));
		}
	}

	void defineBody(SymbolTable scope, Object bodyLabel)
	{
		this.bodyDefined = true; 
		this.bodyLabel = bodyLabel;
	}

	boolean getBodyDefined() { return bodyDefined; }
	Object getBodyLabel() { return bodyLabel; }
	ArrayList<ParmSpec> getParms() { return parms; }
	ArrayList<Symbol> getParmSymbols() { return parmSymbols; }
	List<Usage> getAfterCall() { return afterCall; }
	Loc getLoc() { return loc; }
	int getResultIdx() { return resultIdx; }

  void markAsSafe()
    {
    this.safe = true;
}

	  @Override public String toString()
	  {
		StringBuffer sb = new StringBuffer(loc.toString() + ":(");
		String sep = "";
		for (ParmSpec pspec : parms)
		{
			sb.append(sep + pspec);
			sep = ",";
		}
		sb.append(")");
		return sb.toString();
	}

	public Usage doCallLink(List<ValueNode.ArgNode> argsInParmOrder, Loc callLoc, Object label)
	{
		int n;

		n = argsInParmOrder.size();

		// A safe routine's result carries no taint from its arguments.
		if (this.safe)
			return new Usage(new Symbol(null, "", PlsqlType.safeType(), callLoc, label), callLoc, label);

		Symbol outSym[] = new Symbol[n];
		for (int out = 0; out < n; out++)
		{	// Setup output parms
			ValueNode.ArgNode outArg = argsInParmOrder.get(out);
			
			// link parms having an out mode enabled
			if (getParms().get(out).getMode().isOut())
			{
				// Each out parameter gets a fresh usage at the call site. That usage becomes its
				// symbol's assigned value and takes every in argument's usages as sources.
				Symbol sym = this.parmSymbols.get(out);
			    outSym[out] = sym;
			    Usage newOutU = new Usage(sym, callLoc, label);
			    sym.assignUsage(newOutU);
			    // link out parm to in parms (conservative in case we don't have a link)
				for (int in = 0; in < n; in++)
				{
					if (getParms().get(in).getMode().isIn())
					{
						ValueNode.ArgNode inArg = argsInParmOrder.get(in);
						for (Usage inU : inArg.getUsages())
						{
							outSym[out].getAssigned().from(inU);
						}
					}
				}
			}
		}
		// Returns the usage assigned to the result parameter, or null for a routine without one.
		if (getResultIdx() < 0)
			return null;
		else
		{
			return outSym[getResultIdx()].getAssigned(); 
		}
	}

	/**
	 * Feeds each in-mode argument's usages into its parameter symbol's current assigned usage;
	 * null arguments and parameters that are not in-mode contribute nothing.
	 */
	public void linkCallBefore(List<ValueNode.ArgNode> argsInParmOrder, Loc callLoc, Object label)
	{
		int i;
		int n;

		n = argsInParmOrder.size();
			for (i = 0; i < n; i++)
    		{
    			Symbol parmSym = this.parmSymbols.get(i);
    			Usage parmU = parmSym.getAssigned();
    			ValueNode.ArgNode arg = argsInParmOrder.get(i);
    			
    		if (arg == null || !getParms().get(i).getMode().isIn())
    			continue; // Nothing to contribute
        		
        		List<Usage> argUsages = arg.getUsages();
				for (Usage u : argUsages)
	        		{	// link argument into the parameter
					parmU.from(u);
				}
    		}
		}

	// Determine return value
	public Usage connectFlows(List<ValueNode.ArgNode> argsInParmOrder, Loc callLoc, Object label)
	{
		assert callLoc != null; 

		// Keeps one FlowFunc per call location, so repeated connections at the same place reuse
		// the same parameter nodes. A new one takes the formal's own location and uses the call
		// location as its label.
		FlowFunc flowFunc = specificFlows.get(callLoc);
		if (flowFunc == null)
		{	// FlowGraph for FuncFormal for Loc
			flowFunc = new FlowFunc(this, this.loc, callLoc);
			specificFlows.put(callLoc, flowFunc);
		}
		return flowFunc.connect(argsInParmOrder);
	}
}
