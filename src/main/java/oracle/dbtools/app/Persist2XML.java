/*
 * Saves a flat map of formatter options to an XML file and loads it back. write wraps the dumpXML
 * output in an options element. read runs the file text through the Arbori program
 * persist2xml.prg; each element reaches values(), which turns its text back into a Boolean,
 * Integer, Format enum constant or String and stores it in parameters under the element name.
 * Every read builds a new Persist2XML, so parameters always starts empty.
 */
package oracle.dbtools.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.util.Service;

public class Persist2XML extends XML2Table {
	
	/**
	 * Round trip: writes sample entries of each supported value kind to persist.xml in the temporary folder and
	 * prints the map read back.
	 */
	public static void main(String[] args) throws Exception {
		HashMap options = new HashMap();
		options.put("A", "a");
		options.put("B", 11);
		options.put("C", true);
		options.put("D", Format.Case.InitCap);
		options.put("E", "C:\\temp\\format.prg");
		options.put("F", "/temp/format.prg");
		URL file = Paths.get(System.getProperty("java.io.tmpdir"), "persist.xml").toUri().toURL();
		write(file, options);
		System.out.println(read(file));

	}

	public Persist2XML() throws IOException {
		// The Arbori program is loaded relative to XML2Table, from XML2Table.currentDir.
		super(Service.readFile(XML2Table.class, XML2Table.currentDir + "persist2xml.prg"));
		}

	public static void write(URL url, Object what) throws IOException {
		FileOutputStream fos = new FileOutputStream(Paths.get(URI.create(url.toString())).toFile());
		String xml = "<options>" + dumpXML(what) + "</options>";

		fos.write(xml.getBytes());
		// Clean up
		fos.close();
	}

	/**
	 * A Pair gives one element and a Map gives one element per entry in key-set order. Any other
	 * object is cast to Collection and each element is dumped in turn; names and contents are
	 * written with toString.
	 */
	public static String dumpXML(Object what) {
		if (what instanceof Pair) {
			Pair pair = (Pair) what;
			
			return ("<" + pair.first().toString() + ">" + pair.second().toString() + "</" + pair.first().toString() + ">\n");			
		} else if (what instanceof Map) {
			Map map = (Map) what;
			StringBuilder ret = new StringBuilder();
			for (final Object key : map.keySet()) {
				Object value = map.get(key);
				// Enum values are written as their class's canonical name, a '.', and the constant
				// name, so that decodeEnum can match the qualified form when reading.
				if(value instanceof Enum) {
					Class enumClass = value.getClass();
					value = enumClass.getCanonicalName()+'.'+value;	
				}
				ret.append("<" + key.toString() + ">" + value.toString() + "</" + key.toString() + ">\n");
			}
			return ret.toString();
		} else if (what instanceof Object) {
			StringBuilder ret = new StringBuilder();
			for (final Object elem: (Collection)what) {
				ret.append(dumpXML(elem));
			}
			return ret.toString();
		}
		throw new AssertionError("what instanceof "+what.getClass().getName());
	}

	public static Map<String, Object> read(URL url) throws Exception {
		byte[] bytes = new byte[4096];
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		try (FileInputStream fis = new FileInputStream(Paths.get(URI.create(url.toString())).toFile());
				BufferedInputStream bin = new BufferedInputStream(fis)) {
			// Reads in chunks of up to 4096 bytes and collects only the first bytesRead bytes of
			// each chunk.
			int bytesRead = bin.read(bytes, 0, bytes.length);
			while (bytesRead != -1) {
				content.write(bytes, 0, bytesRead);
				bytesRead = bin.read(bytes, 0, bytes.length);
			}
		}
		Persist2XML xmlProgram = new Persist2XML();
		String input = new String(content.toByteArray());
		// run fills parameters through the callbacks; its returned predicate map is not needed
		// here.
		xmlProgram.run(input, null, xmlProgram);
		return xmlProgram.parameters;

	}

	public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src, Object callback)
			throws Exception {
		// Callers may pass tokens already lexed; null means the input is lexed here.
		if (src == null)
			src = Lexer.parse(input);
		Parsed target = new Parsed(input, src, xmlParser(), (String) null);

		if (debug)
			target.getRoot().printTree();

		return eval(target, callback);
	}

	// *** Callbacks ***

	void tupleNodes(Parsed target, Map<String, ParseNode> tuple) {
	}

	HashMap<String, Object> parameters = new HashMap<String, Object>();

	void values(Parsed target, Map<String, ParseNode> tuple) {
		// The value spans from the begin of the node's first token to the end of its last token,
		// because node.to is exclusive.
		ParseNode node = tuple.get("value");
		String value = target.getInput().substring(target.getSrc().get(node.from).begin,
				target.getSrc().get(node.to - 1).end);

		// Later conversions override earlier ones: "TRUE" becomes Boolean true, "11" becomes
		// Integer 11, and text matching a Format enum constant becomes that constant; anything
		// else stays a String.
		Object obj = value;
		if (value.equalsIgnoreCase("false"))
			obj = false;
		if (value.equalsIgnoreCase("true"))
			obj = true;
		try {
			obj = Integer.parseInt(value);
		} catch (NumberFormatException ex) {
		}
		Object tmp = decodeEnum(Format.Case.class, Format.Case.values(), value);
		if (tmp != null)
			obj = tmp;
		tmp = decodeEnum(Format.InlineComments.class, Format.InlineComments.values(), value);
		if (tmp != null)
			obj = tmp;
		tmp = decodeEnum(Format.Breaks.class, Format.Breaks.values(), value);
		if (tmp != null)
			obj = tmp;
		tmp = decodeEnum(Format.BreaksX2.class, Format.BreaksX2.values(), value);
		if (tmp != null)
			obj = tmp;
		tmp = decodeEnum(Format.Space.class, Format.Space.values(), value);
		if (tmp != null)
			obj = tmp;
		tmp = decodeEnum(Format.FlowControl.class, Format.FlowControl.values(), value);
		if (tmp != null)
			obj = tmp;
		// The key is the first token of the attribute node; a repeated key overwrites the earlier
		// value.
		parameters.put(target.getSrc().get(tuple.get("attribute").from).content, obj);
	}

	/**
	 * Tries the qualified class-name form first, then the bare constant name, and returns null
	 * when neither matches.
	 */
	private Object decodeEnum(Class c, Object[] values, String cmp) {
		for (Object o : values)
			if (cmp.equals((c.getCanonicalName() + '.' + o).toString()))
				return o;
		for (Object o : values)
			if (cmp.equals(o.toString()))
				return o;
		return null;
	}

}
