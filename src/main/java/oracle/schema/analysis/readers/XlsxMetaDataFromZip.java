/*
 * Collects the merged cell regions of one named sheet of an .xlsx file by reading the package's
 * XML parts with SAX, without loading the workbook. The constructor does all the work in three
 * passes: sheet name to relationship id, id to part path, then the part's mergeCell elements.
 * isSuccessful is true only when all three passes finish. After a failure a warning is logged, and
 * the list may hold the regions read up to that point.
 */
package oracle.schema.analysis.readers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.ExcelTypesParsing;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * Reads the merged regions of one sheet straight from an .xlsx package:
 * workbook.xml names the sheet's relationship id, workbook.xml.rels its part, and the
 * part lists {@code <mergeCell ref="A1:C1"/>}.
 */
public class XlsxMetaDataFromZip {
    private final ArrayList<UnstructCellRangeAddress> mergedRegions = new ArrayList<>();
    private boolean successful = false;

    public XlsxMetaDataFromZip(String path, String sheetName) {
        try (ZipFile zip = new ZipFile(path)) {
            Map<String, String> sheetIds = new HashMap<>();
            Map<String, String> targets = new HashMap<>();
            parse(zip, "xl/workbook.xml", (name, a) -> {
                if (name.equals("sheet")) {
                    sheetIds.put(a.getValue("name"), a.getValue("r:id"));
                }
            });
            parse(zip, "xl/_rels/workbook.xml.rels", (name, a) -> {
                if (name.equals("Relationship")) {
                    targets.put(a.getValue("Id"), a.getValue("Target"));
                }
            });
            // A sheet name missing from workbook.xml, or an id with no relationship, gives null
            // here, so the constructor returns with successful still false and logs nothing.
            String target = targets.get(sheetIds.get(sheetName));
            if (target == null) {
                return;
            }
            // Targets are relative to xl/ unless they start with a slash, so
            // "worksheets/sheet1.xml" becomes "xl/worksheets/sheet1.xml" and
            // "/xl/worksheets/sheet1.xml" only loses its slash.
            String part = target.startsWith("/") ? target.substring(1) : "xl/" + target;
            parse(zip, part, (name, a) -> {
                if (name.equals("mergeCell")) {
                    // A one-cell ref such as "B2" has no colon, so ref[length-1] is that same
                    // cell. Only the first cell's row and both cells' columns are passed: "A1:C3"
                    // gives 0, 0 and 2.
                    String[] ref = a.getValue("ref").split(":");
                    mergedRegions.add(new UnstructCellRangeAddress(ExcelTypesParsing.stringToExcelRowNumber(ref[0]),
                            ExcelTypesParsing.stringToExcelColumnNumber(ref[0]),
                            ExcelTypesParsing.stringToExcelColumnNumber(ref[ref.length - 1])));
                }
            });
            successful = true;
        } catch (Exception e) {
            // Any failure, such as a missing part or a part that declares a DOCTYPE, is only
            // logged.
            AnalysisLogger.logWarn("Could not read merged regions of " + path + ": " + e.getMessage());
        }
    }

    private interface ElementVisitor {
        void element(String localName, Attributes attributes);
    }

    /**
     * A missing entry throws, so a package without workbook.xml.rels fails the whole read.
     */
    private static void parse(ZipFile zip, String entryName, ElementVisitor visitor) throws Exception {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            throw new IllegalArgumentException(entryName + " missing");
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Any part that declares a DOCTYPE makes the parse throw.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try (InputStream in = zip.getInputStream(entry)) {
            factory.newSAXParser().parse(in, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    // The factory is not namespace-aware, so localName may be empty and the prefix
                    // is cut from qName instead: "x:mergeCell" gives "mergeCell", and a name
                    // without a colon starts at -1 + 1 = 0.
                    visitor.element(qName.substring(qName.indexOf(':') + 1), attributes);
                }
            });
        }
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * This is the list the constructor filled, not a copy.
     */
    public ArrayList<UnstructCellRangeAddress> getMergedRegions() {
        return mergedRegions;
    }
}
