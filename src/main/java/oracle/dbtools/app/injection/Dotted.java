/*
 * Holds an ordered list of name parts and prints them joined by dots. Names given as strings
 * through the varargs constructor or add are canonicalized. Parts copied from another Dotted, or
 * appended by the copy-and-append constructor, are kept exactly as given.
 */
package oracle.dbtools.app.injection;

import java.util.ArrayList;
import java.util.Iterator;

/** Collect multiple symbol names
 * Names added by name are canonicalized through SymbolTable.canonicalize
 */
public class Dotted implements Iterable<String>
{
	private ArrayList<String> dotted;
	
	Dotted() { dotted = new ArrayList<>(3); }
	Dotted(Dotted orig, String append)
	{
		this.dotted = new ArrayList<>(orig.size() + 1);
		this.dotted.addAll(orig.dotted);
		this.dotted.add(append);
	}
	Dotted(String ... names) 
	{
		this();
		for (String name : names)
			this.dotted.add(SymbolTable.canonicalize(name));
	}
	Dotted(String name, Dotted orig)
	{
		this(name);
		this.dotted.addAll(orig.dotted);
	}
	/**
	 * Drops the first skip parts, so a.b.c with skip 1 gives b.c. A skip above size gives a
	 * negative capacity, and ArrayList throws.
	 */
	Dotted(Dotted existing, int skip)
	{
		dotted = new ArrayList<>(existing.size() - skip);
		for (int i = skip; i < existing.size(); i++)
			dotted.add(existing.get(i));
	}
	
	int size() { return dotted.size(); }
	void add(String name) { dotted.add(SymbolTable.canonicalize(name)); }
	void addAll(Dotted more) { dotted.addAll(more.dotted); }
	String get(int i) { return dotted.get(i); }
	String getFinal() { return dotted.get(dotted.size()-1); }
	
	public @Override Iterator<String> iterator() { return dotted.iterator(); }
	public @Override String toString()
	{
		String ret = "";
		String sep = "";

		for (int i = 0; i < dotted.size(); i++)
		{
			ret += sep + dotted.get(i);
			sep = ".";
		}
		return ret;
	}
}
