/*
 * Looks up the text of an error code by reading XML resources packaged next to this class. A code
 * arrives either whole, like "ORA-123", or as an area plus a number; the one-string form splits
 * the code and hands it to the two-string form. That form first parses index.xml to find which
 * resource file holds the number's range for the area, then parses that file for the payload
 * element whose number attribute equals the number. Both parses share one lazily built SAX
 * factory, and failures reach the caller as OerrException.
 */
package oracle.dbtools.raptor.utils.oerr;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 Oerr<br>
 Displays expanded Oracle error messages, looked up in bundled XML resources.
 <p>
 Errors can be given either as the entire code (e.g. ORA-123) or as an error area along with the number:
 <ul>
 	<li>tns 60
 	<li>ora 200
 	<li>dgm 300
 </ul>
 Only the ora, tns and dgm areas are supported.
 */

public class Oerr
{
	/**
	 * Built by whichever lookup runs first and reused afterwards; each parse still asks it for a
	 * fresh parser.
	 */
	private SAXParserFactory _factory = null;

	/**
	 * Manual driver that runs sample lookups and prints each result or the message of the
	 * OerrException raised; the println after a lookup runs only when that lookup succeeded.
	 */
	public static void main(String args[])	throws Exception
	{
		Oerr oerr = new Oerr();

		// test Exception
		try
		{
			oerr.oerr("ORA-0100");
		}
		catch ( OerrException oe )
		{
			System.out.println(oe.getMessage());
		}

		// test var lengths
		try
		{
			System.out.println(oerr.oerr("ora", "2082"));
			System.out.println("-ora 2082");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}

		try
		{
			System.out.println(oerr.oerr("ora", "44004"));
			System.out.println("-ora 44004");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}

		try
		{
			System.out.println(oerr.oerr("tns", "100"));
			System.out.println("-tns 100");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}
		try
		{
			System.out.println(oerr.oerr("tns", "100"));
			System.out.println("-tns 100");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}
		try
		{
			// The area xyz is none of tns, ora or dgm, so it is rejected before any resource is
			// read.
			System.out.println(oerr.oerr("xyz", "100"));
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}

		System.out.println("-xyz 100");
		try
		{
			// A non-numeric number fails in Integer parsing, and the two-string overload reports
			// that with the OERR_NUMBER message.
			System.out.println(oerr.oerr("tns", "error"));
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}

		System.out.println("-tns error");

		// new long parm
		try
		{
			System.out.println(oerr.oerr("ORA-2082"));
			System.out.println("-ORA-2082");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}
		try
		{
			System.out.println(oerr.oerr("ORA-44004"));
			System.out.println("-ORA-44004");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}
		try
		{
			// The digit scan stops at the colon, so this looks up tns number 0100, and integer
			// parsing then drops the leading zero.
			System.out.println(oerr.oerr("TNS-0100:"));
			System.out.println("-TNS-0100:");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}
		try
		{
			// Leading zeros vanish in integer parsing, so this searches the tns ranges for 999999.
			System.out.println(oerr.oerr("TNS-0999999"));
			System.out.println("-TNS-0999999");
		}
		catch ( OerrException e )
		{
			System.out.println("Oerr" + e.getMessage());
		}			
	}
	/**
	 * Implementation of oerr ORA-123.
	 * @param typeAndNum - example ORA-123
	 * @return error description
	 * @throws OerrException
	 */
	public String oerr(String typeAndNum) throws OerrException
	{
		String retVal = "";
		String baseName = "";
		String errNo = "";
		if ( typeAndNum == null )
		{
			throw new OerrException(OerrArb.getString("OERR_NULL"));
		}
		// Only the first line of the input is used: it is trimmed, then cut at the first newline
		// and then at the first carriage return, so a pasted multi-line message keeps just its
		// first line.
		typeAndNum = typeAndNum.trim();
		if(typeAndNum.indexOf("\n")!=-1)
		{
			typeAndNum = typeAndNum.substring(0,typeAndNum.indexOf("\n"));
		}
		if(typeAndNum.indexOf("\r")!=-1)
		{
			typeAndNum = typeAndNum.substring(0,typeAndNum.indexOf("\r"));
		}
		// The area is everything before the first minus, and the rest keeps the minus. Input with
		// no minus, or with no digit right after it, never reaches the lookup and ends in the
		// NO_VALUE_OERR_STRING exception below.
		int minus = typeAndNum.indexOf('-');
		if ( minus != -1 )
		{
			baseName = typeAndNum.substring(0, minus);
				typeAndNum = typeAndNum.substring(minus);
				if(typeAndNum.matches("^-[0-9]+.*"))														// digits after -
				{
					int i=0;
					// Collects the run of digits after the minus: for "-44004 extra" it stops at
					// the space and takes "44004". When every character after the minus is a
					// digit, the loop ends with i equal to the length, and the check below takes
					// the whole tail.
					for(i=1; i<typeAndNum.length(); i++)
					{
						if(!Character.isDigit(typeAndNum.charAt(i)))
						{
							errNo =typeAndNum.substring(1,i);
							break;
						}
					}
					if(i==typeAndNum.length())
					{
						errNo = typeAndNum.substring(1);		// skip minus need for Integer parsing							
					}
				retVal = oerr(baseName, errNo);
			}
		}
		if ( retVal == null || retVal.equals(""))
		{
		   throw new OerrException(OerrArb.getString("NO_VALUE_OERR_STRING"));
		}

		return retVal;
	}

	/**
	 * Checks the area case-insensitively against tns, ora and dgm, resolves the resource file from
	 * the index, then extracts the payload text and returns it trimmed. Null arguments, an unknown
	 * area, a number outside every index range, a number without a payload and a non-numeric
	 * number each end in OerrException.
	 */
	public String oerr(String baseName, String errNo) throws OerrException
	{
		String retVal = "";
		try
		{
			if ( baseName == null || errNo == null )
			{
				throw new OerrException(OerrArb.getString("OERR_NULL"));
			}

			baseName = baseName.toLowerCase();
			if ( !baseName.equals("tns")
				&& !baseName.equals("ora")
				&& !baseName.equals("dgm")
			)
			{
				throw new OerrException(OerrArb.getString("ONLY_ORA_TNS"));
			}

			// a non-numeric errNo surfaces as NumberFormatException while parsing
			String  sequenceFile = getIndexFile(baseName, errNo);
			if ( sequenceFile != null && sequenceFile != "" )
			{
				retVal = outputMatch(sequenceFile, errNo);
			}

			if ( retVal == null || retVal.equals(""))
			{
			   throw new OerrException(OerrArb.getString("NO_VALUE_OERR_STRING_STRING"));
			}
		}
		catch ( java.lang.NumberFormatException nfe )
		{
			throw new OerrException(OerrArb.getString("OERR_NUMBER"));
		}
		return retVal.trim();
	}

	/**
	 * Scans index.xml, loaded relative to this class's package, for the first fileIndex entry of
	 * the area whose min..max range holds the number, and returns the resource name that GetFile
	 * built from that entry. Parser and I/O failures are wrapped in OerrException.
	 */
	private String getIndexFile(String baseName, String errNo) throws OerrException
	{
		String retVal = "";
		try
		{
			InputStream in = null;

			InputStream nobuf = this.getClass().getResourceAsStream("index.xml");
			if(nobuf == null)
			{
				throw new OerrException(OerrArb.format("GET_RESOURCE_AS_STREAM", "index.xml"));
			}
			
			in = new BufferedInputStream(nobuf);
			// Use SAX parser to read the index
			if ( _factory == null )
			{
				_factory = SAXParserFactory.newInstance();
				_factory.setValidating(false);
				// Namespace awareness makes the parser fill in localName, which both handlers
				// compare against element names.
				_factory.setNamespaceAware(true);
			}
			GetFile getoutput = new GetFile(baseName, errNo);
			try
			{
				_factory.newSAXParser().parse(in, getoutput);
			}
			finally
			{
				// Closed in finally so the resource stream is released even when parsing throws.
				in.close();
			}
			// When no range matches, lookfor stays null, and this is reported as GET_FILE_ERROR
			// with the area and the number.
			if ( getoutput.lookfor == null || getoutput.lookfor.equals("") )
			{
				throw new OerrException(OerrArb.format("GET_FILE_ERROR",baseName, errNo));
			}
			retVal = getoutput.lookfor;
		}
		catch (IOException e) { throw new OerrException(e); }
		catch (SAXException e) {throw new OerrException(e); }
		catch (ParserConfigurationException e) { throw new OerrException(e); }
		return retVal;
	}
	/**
	 * Parses the chosen resource file with SAXHandler and returns the collected payload text. It
	 * returns an empty string when no payload matched, and the caller turns that into an
	 * exception.
	 */
	private String outputMatch(String sequenceFile, String errNo) throws OerrException
	{
		String retVal = "";
		try
		{
			InputStream in = null;
			InputStream nobuf = this.getClass().getResourceAsStream(sequenceFile);
			if(nobuf == null)
			{
				throw new OerrException(OerrArb.format("GET_RESOURCE_AS_STREAM", sequenceFile));
			}
			
			in = new BufferedInputStream(nobuf);
			if ( _factory == null )
			{
				_factory = SAXParserFactory.newInstance();
				_factory.setValidating(false);
				_factory.setNamespaceAware(true);
			}

			SAXHandler getoutput = new SAXHandler(errNo);
			InputSource is=new InputSource(in);
			// Tells the parser to decode the byte stream as UTF-8.
			is.setEncoding("UTF-8");
			try
			{
				_factory.newSAXParser().parse(is, getoutput);
			}
			finally
			{
				in.close();
			}

			// If no payload matched, retVal stays empty.
			if ( getoutput.lookfor.toString() != null ) {
				if(!getoutput.lookfor.toString().equals("")) {
				retVal = getoutput.lookfor.toString();
				}
			}

			if ( getoutput.lookfor == null || getoutput.lookfor.equals("") )
			{
				throw new OerrException(OerrArb.getString("NO_VALUE_OERR_STRING"));
			}
		}
		catch (IOException e) { throw new OerrException(e); }
		catch (SAXException e) {throw new OerrException(e); }
		catch (ParserConfigurationException e) { throw new OerrException(e); }
		return retVal;
	}

	/**
	 * Collects the character data of each payload element whose trimmed number attribute equals
	 * the requested number. A later matching payload replaces the text of an earlier one, because
	 * each match starts a new buffer.
	 */
	private class SAXHandler extends DefaultHandler {

		public boolean match = false;
		public StringBuffer lookfor = new StringBuffer();
		public int errNo = 0;

		public SAXHandler(String errNo)
		{
			// Parsing the number here lets a non-numeric number fail with NumberFormatException
			// before the file is parsed.
			this.errNo = new Integer(errNo).intValue();
		}

		@Override
		public void startElement(String uri, String localName,
								String qName, Attributes attributes)
							throws SAXException
		{
			if ("payload".equals(localName))
			{
				String trailingSpaceCheck = attributes.getValue("", "number");
				if (trailingSpaceCheck != null){
				 	// Trimmed so that a value such as "2082 " still parses and compares as 2082.
				 	trailingSpaceCheck = trailingSpaceCheck.trim();
				}		

				if ( errNo == new Integer(trailingSpaceCheck).intValue())
				{
					match = true;
					lookfor = new StringBuffer();
				}
			}
		}

		@Override
		public void characters(char ch[], int start, int length)
		{
			if (match)
			{
				// SAX may deliver one text node in several chunks, so each chunk is appended
				// rather than assigned.
				lookfor.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
							throws SAXException
		{
			// Any closing tag stops collection, so a payload's text is gathered only up to the
			// first closing tag inside it.
			match = false;
		}
	}

	/**
	 * Resolves an area and a number to a resource file name using the fileIndex elements of
	 * index.xml. Only the first matching entry is kept; matchFound makes later entries be ignored.
	 */
	private class GetFile extends DefaultHandler {

		public boolean match = false;
		public String lookfor = null;
		private String _baseName = null;
		private int _errNo = 0;
		boolean matchFound = false;

	    public GetFile(String baseName, String errNo)
		{
			_baseName = baseName;
			_errNo = new Integer(errNo).intValue();
		}

		@Override
		public void startElement(
				String uri, String localName, String qName,Attributes attributes)
							throws SAXException
		{
			if ( !matchFound ) {
				if ("fileIndex".equals(localName))
				{
					if (_baseName.equals(attributes.getValue("", "basename")))
					{
						// The range is inclusive at both ends: with min 100 and max 199, both 100
						// and 199 match.
						int min = new Integer(attributes.getValue("", "min")).intValue();
						int max = new Integer(attributes.getValue("", "max")).intValue();
						if ( _errNo >= min && _errNo <= max )
						{
							// The file name joins the entry's basename, sequence and language
							// attributes and then ".xml", in that order.
							lookfor = attributes.getValue("", "basename") + attributes.getValue("", "sequence") + attributes.getValue("", "language") + ".xml";
							matchFound = true;
						}
					}
				}
			}
		}
	}
}
