/*
 * Holds the unsafe-source and sink usages of one analysis. For each sink reachable from an unsafe
 * source, it finds one path by breadth-first search over usage flows and function-parameter links,
 * and returns it as a list of DependencyLinks. Each usage is claimed by the first path the queue
 * reaches it with, so reported paths have the fewest steps. It also keeps a stack of node labels
 * whose top is the current label, with the constructor's label at the bottom, and can print the
 * traversed graph and paths.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** SQL Injection flow graph.
 *  
 *  Usages form a graph: each usage can flow to any number of next usages and be reached from any number of usages.
 *  Unsafe sources are followed through the graph; paths that reach a sink are reported as injections.
 */
class FlowGraph
{
	ArrayList<Usage> sources = new ArrayList<Usage>();
	ArrayList<Usage> sinks = new ArrayList<Usage>();
	Deque<Object> nodeLabelStack = new ArrayDeque<>();
	
	enum Debug
	{
    DUMP_PATHS(true),
    DUMP_GRAPH(true),
		;

		/**
		 * out and outln print only while this field is true.
		 */
		boolean debug = false;
		Object[] parms;
		Debug(boolean debug){}
		Debug(boolean debug, Object ... parms)
		{
			this.parms = parms;
		}
		void out(String string) { if (debug) System.out.print(string); }
		void outln(String line) { if (debug) System.out.println(line); }
		void outln() { outln(""); }
	}

	  FlowGraph(Object label)
	  {
		  this.nodeLabelStack.addLast(label);
  	}
	
	  void addSource(Usage source)
			{
			this.sources.add(source);
		}

	  void addSink(Usage sink)
	  {
		this.sinks.add(sink);
	}

	/**
	 * One step of a search path: the usage reached and the step it was reached from. It also
	 * carries a chain of function-call entries, shared with the previous step unless a FlowFunc is
	 * given.
	 */
	private static class Path
	{
		Usage usage;
		Tuple<Path, FlowFunc> funcChain;
		Path prev;
		
		private Path(Usage usage, Path reachedFrom)
		{
			this.funcChain = reachedFrom == null ? null : reachedFrom.funcChain;
			this.usage = usage;
			this.prev = reachedFrom;
		}
		
		private Path(Usage usage, Path reachedFrom, FlowFunc flowFunc)
		{
			this.funcChain = new Tuple<>(reachedFrom, flowFunc);
			this.usage = usage;
			this.prev = reachedFrom;
		}
		
		private Path(Usage usage)
		{
			this(usage, null);
		}

		private List<Usage> getFlows()
		{
			return usage.getFlows();
		}
			
		private List<Usage> getSources()
		{
			return usage.getSources();
		}

		private List<FlowFunc.FlowFuncLink> getFuncLinks()
		{
			return usage.getFuncLinks();
		}


		/**
		 * Recurses back through prev, so the list starts at the source and ends at this step.
		 */
		private List<Usage> getPath()
		{
			List<Usage> ret;
			
			if (prev == null)
				ret = new ArrayList<>();
			else ret = prev.getPath();
			ret.add(usage);
			return ret;
		}
		
		private String toString(Function<Usage, ? extends DependencyLink.LocationTuple> linenum)
		{
			StringBuffer sb = new StringBuffer(usage.toString() + ":" + linenum.apply(usage) + " |");
			for (Usage u: getPath())
				sb.append(" " + u  + ":" + linenum.apply(u));
			return sb.toString();
		}

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer(usage.toString() + " |");
			for (Usage u: getPath())
				sb.append(" " + u);
			return sb.toString();
		}
	}

	List<List<DependencyLink>> getInjections(Function<Usage, ? extends DependencyLink.LocationTuple> linenum, SymbolTable debugScope, boolean keepDuplicates)
	{
		Set<Usage> debugUsages = new HashSet<>();
		ArrayDeque<Path> todo = new ArrayDeque<>();
		HashMap<Usage, Path> paths = new HashMap<>();

		if (SqlInjectionGraph.Debug.DUMP_USAGES.has((Object obj) -> "getInjections".equals(obj)))
		{
			Usage.dumpSaveAll(null, "getInjections", sources, sinks);
		}

		// Safe sources start no search, and each unsafe source becomes a root path.
		for (Usage u : sources)
		{
			debugUsages.add(u);
			if (u.isSafe())
				continue;
			
			Path p = new Path(u);
			paths.put(u, p);
			todo.addLast(p);
		}
		while (!todo.isEmpty())
		{
			Path cur = todo.removeFirst();
			
			for (Usage u : cur.getFlows())
			{
				debugUsages.add(u);
				Path p = paths.get(u);
				// The usage was already reached by an earlier path that is no longer, and keeping
				// that first path also stops cycles from looping.
				if (p != null)
				{
					continue;
				}
				p = new Path(u, cur);
				paths.put(u, p);
				todo.addLast(p);
			}
			
			// Steps from this usage into a called function's input parameter node.
			for (FlowFunc.FlowFuncLink link : cur.getFuncLinks())
			{
				for (Usage u : link.getFlows())
				{
					debugUsages.add(u);
					Path p = paths.get(u);
					if (p != null)
					{
						continue;
					}
					p = new Path(u, cur);
					paths.put(u, p);
					todo.addLast(p);
				}
			}
			
			// Upstream usages are only gathered for the debug dump, not searched.
			for (Usage u : cur.getSources())
			{
				debugUsages.add(u);
			}
		}
		
		List<List<DependencyLink>> allInjections = new ArrayList<>();
		for (Usage sink : sinks)
		{
			debugUsages.add(sink);
			Path p = paths.get(sink);
			// No path reached this sink, so it yields no injection.
			if (p == null)
			{	// flows can appear unlinked
				continue;
			}
			List<DependencyLink> injection = new ArrayList<>();
			for (Usage u : p.getPath())
			{
				DependencyLink.LocationTuple lt = linenum.apply(u);
				DependencyLink link = new DependencyLink(u.getName(), u.getLoc(), lt);
				// Unless keepDuplicates is set, a link equal to the one just added is skipped, so
				// a, a, b is reported as a, b.
				if (!keepDuplicates && !injection.isEmpty() && link.equals(injection.get(injection.size() - 1)))
					continue;
				injection.add(new DependencyLink(u.getName(), u.getLoc(), lt));
			}
			allInjections.add(injection);
		}

		// Now add in related flows in both directions
		Deque<Usage> addmore = new ArrayDeque<>(debugUsages); 
		while (!addmore.isEmpty())
		{
			Usage u = addmore.removeFirst();
			for (Usage u2 : u.getFlows())
				if (!debugUsages.contains(u2))
					{
						debugUsages.add(u2);
					addmore.addFirst(u2);
				}
			for (Usage u2 : u.getSources())
				if (!debugUsages.contains(u2))
				{
					debugUsages.add(u2);
					addmore.addFirst(u2);
				}
		}
		
		if (Debug.DUMP_GRAPH.debug)
		{	// dump
			System.out.println("====================== Dumping traverssed usage graph");
			for (Usage u : debugUsages)
			{
				System.out.print(u.string() + " <-");
				for (Usage u2 : u.getSources()) System.out.print(" " + u2.string());
				System.out.print(" ->");
				for (Usage u2 : u.getFlows()) System.out.print(" " + u2.string());
				System.out.println();
			}
		}
		
		if (Debug.DUMP_PATHS.debug)
		{	// dump
			Debug.DUMP_PATHS.outln("====================== Dumping paths");
			// A path is final when no other path's prev points at it, and each final path is
			// printed back to its source.
			HashMap<Path, Usage> inverted = new HashMap<>();
			HashSet<Path> notFinal = new HashSet<>();
			for (Map.Entry<Usage, Path> e : paths.entrySet())
			{
				Path p = e.getValue();
				inverted.put(p, e.getKey());
				if (p.prev != null)
					notFinal.add(p.prev);
			}
			for (Path p : paths.values())
			{
				if (notFinal.contains(p))
					continue; // not final
				while (p != null)
				{
					Usage u = inverted.get(p);
					System.out.print(u.string() + "<=");
					p = p.prev;
				}
				System.out.println();
			}
		}
		return allInjections;
	}
	
	/**
	 * Recursively adds the current assigned usage of each symbol in the scope and in its nested
	 * tables.
	 */
	void collectUsages(SymbolTable debugScope, Set<Usage> debugUsages)
	{
		for (Map.Entry<String, Symbol> e : debugScope.getSymbols().entrySet())
		{
			String name = e.getKey();
			Symbol sym = e.getValue();
			if (sym instanceof SymbolTable)
				collectUsages((SymbolTable)sym, debugUsages);
			else
			{
				if (sym.getAssigned() != null)
					debugUsages.add(sym.getAssigned());
			}
		}
	}

	public Object getNodeLabel()
	{
		return this.nodeLabelStack.getLast();
	}

	public void pushNodeLabel(Object nodeLabel)
	{
		this.nodeLabelStack.addLast(nodeLabel);
	}
	
	/**
	 * An empty stack is reported as NullPointerException. The constructor's label keeps
	 * getNodeLabel usable until that label is popped.
	 */
	public void popNodeLabel()
	{
		if (this.nodeLabelStack.isEmpty())
			throw new NullPointerException();
		this.nodeLabelStack.pollLast();
	}
}
