/*
 * Gives a function formal two usage nodes per parameter, one for values flowing in and one for
 * values flowing out, and wires a call's arguments to them. FuncFormal.connectFlows builds one
 * call-specific instance per call location and then calls connect. connect links argument usages
 * into the input nodes and replaces the usages of out arguments with the output nodes.
 * FlowFuncLink exposes one input node so FlowGraph can step from a usage into a function's
 * parameter.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class FlowFunc
{
	private FuncFormal formal;

	private Loc loc;

	private List<Usage> inUses;
	private List<Usage> outUses;

	  /**
	   * In this generic view loc stays null, so connect refuses it. Both lists are index-aligned
	   * with the formal's parameters.
	   */
	  FlowFunc(FuncFormal formal, Object label)
	  {
		  this.formal = formal;
	
		  this.loc = null;
		  this.inUses = new ArrayList<>(formal.getParms().size());
		  this.outUses = new ArrayList<>(formal.getParms().size());

		  for (Symbol parmSym : formal.getParmSymbols())
		  {
			  inUses.add(new Usage(parmSym, loc, label));
			  outUses.add(new Usage(parmSym, loc, label));
		  }
	  }
	
	// Call specific view of the formal's flows: usages carrying the formal's body label
	// are duplicated under newLabel
	FlowFunc(FuncFormal formal, Loc loc, Object newLabel)
	{
		this(formal, newLabel);
		this.loc = loc;
		Object oldLabel = formal.getBodyLabel();

		// With identical labels, dup would match its own copies, which carry newLabel, and keep
		// recursing.
		if (oldLabel == newLabel)
			throw new IllegalArgumentException("Would cause infinite loop");
		
		// The map is shared across both lists, so a usage reached twice is copied once and both
		// references point at the same copy.
		Map<Usage, Usage> remap = new HashMap<>();

		ListIterator<Usage> iter = inUses.listIterator();
		while (iter.hasNext())
		{
			Usage uLink = iter.next();
			if (uLink.getLabel() == oldLabel)
				iter.set(dup(uLink, remap, oldLabel, newLabel));
		}
		iter = outUses.listIterator();
		while (iter.hasNext())
		{
			Usage uLink = iter.next();
			if (uLink.getLabel() == oldLabel)
				iter.set(dup(uLink, remap, oldLabel, newLabel));
		}
	}
	
	/**
	 * Copies u1 under newLabel, or reuses its copy from remap, then replaces any source or flow
	 * still carrying oldLabel with its own copy. The copy is recorded before recursing, so a cycle
	 * back to u1 finds that same copy.
	 */
	private Usage dup(Usage u1, Map<Usage, Usage> remap, Object oldLabel, Object newLabel)
	{
		Usage u2 = remap.get(u1);

		if (u2 == null)
		{
			u2 = new Usage(u1, newLabel);
			remap.put(u1, u2);
		}
		ListIterator<Usage> iter = u2.getSources().listIterator();
		while (iter.hasNext())
		{
			Usage uLink = iter.next();
			if (uLink.getLabel() == oldLabel)
				iter.set(dup(uLink, remap, oldLabel, newLabel));
		}
		iter = u2.getFlows().listIterator();
		while (iter.hasNext())
		{
			Usage uLink = iter.next();
			if (uLink.getLabel() == oldLabel)
			{
				Usage uLink2 = remap.get(uLink);
				iter.set(dup(uLink, remap, oldLabel, newLabel));
			}
		}
		return u2;
	}

	void simplifyGraph()
	{
		
	}
	
	/**
	 * Assumes parms are in correct order as defined by formal
	 * @param argsInParmOrder in correct order
	 * @return return usage node or null if none
	 */
	Usage connect(List<ValueNode.ArgNode> argsInParmOrder)
	{
		int i;
		int n;

		// Only call-specific instances, built with a location, may be wired to actual arguments.
		if (loc == null)
			throw new IllegalStateException("Attempt to connect generic flowGraph");

		n = argsInParmOrder.size();
		for (i = 0; i < n; i++)
		{
			ValueNode.ArgNode arg = argsInParmOrder.get(i);
			if (arg != null && formal.getParms().get(i).getMode().isIn())
			{
				List<Usage> argUsages = arg.getUsages();
				for (Usage u : argUsages)
				{	// link argument into the input parameter
					inUses.get(i).from(u);
				}
			}
			// After the call, the argument's value is whatever the output node carries, so its
			// earlier usages are replaced.
			if (formal.getParms().get(i).getMode().isOut())
			{
				ArrayList<Usage> newUsages = new ArrayList<>();
				newUsages.add(outUses.get(i));
				if (arg != null)
					arg.setUsages(newUsages);
			}
		}
		if (formal.getResultIdx() < 0)
			return null;
		else return outUses.get(formal.getResultIdx());
	}
	
	Usage getInUse(int idx) { return inUses.get(idx); }
	Usage getOutUse(int idx) { return outUses.get(idx); }
	
	class FlowFuncLink
	{
		private final int inParm;

		FlowFuncLink(int inParm)
		{
			this.inParm = inParm;
		}
		List<Usage> getFlows()
		{
			return Collections.singletonList(inUses.get(inParm));
		}

		int getInParm() { return inParm; }
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (Usage u : inUses)
		{
			if (u == null)
				continue;
			sb.append(u.string());
		}
		sb.append("][");
		for (Usage u : outUses)
		{
			if (u == null)
				continue;
			sb.append(u.string());
		}
		sb.append("]");
		return sb.toString();
	}
}
