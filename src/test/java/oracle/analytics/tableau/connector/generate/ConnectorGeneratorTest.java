/*
 * Creates one star view and one fact view as tables in an emulated database, describes them
 * through Tables and checks the XML data source that XmlHelper writes from them. The output must
 * parse, hold one metadata record per column, map and role the columns and carry the connection
 * URL and schema. try-with-resources closes the emulator at the end.
 */
package oracle.analytics.tableau.connector.generate;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import oracle.analytics.tableau.connector.generate.model.Table;
import oracle.analytics.tableau.connector.generate.model.Tables;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;

/** The data source of an analytic view's star and fact views. */
class ConnectorGeneratorTest {
    static {
        // Derby writes its error log to the file this property names; it is set before any
        // emulator exists.
        System.setProperty("derby.stream.error.file", "target/derby.log");
    }

    /** The views made by the database are described, their columns mapped and named once */
    @Test
    void dataSourceForViews() throws Exception {
        try (OracleEmulator driver = new OracleEmulator()) {
            driver.createContainer("AV");
            // The user APP becomes the schema that is asserted at 620.
            try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//dbhost:1521/AV", "APP", "x")) {
                conn.createStatement().executeUpdate("create table sales_product_star_view (prod_id varchar(10), category varchar(20))");
                conn.createStatement().executeUpdate("create table sales_fact_rows_view (prod_id varchar(10), amount decimal(10,2))");
                // a view of the same name in another schema adds nothing
                conn.createStatement().executeUpdate("create table other.sales_fact_rows_view (region varchar(10))");
                Tables tables = new Tables();
                Table star = new Table();
                star.setTableAlias("PRODUCT");
                star.setViewName("SALES_PRODUCT_STAR_VIEW");
                // The drill path name and its level; the path name is asserted at 620.
                star.setDrill("PRODUCT_HIER", "CATEGORY");
                tables.getStarViews().add(star);
                tables.getFactView().setTableAlias("SALES");
                tables.getFactView().setViewName("SALES_FACT_ROWS_VIEW");
                ConnectionHelper helper = new ConnectionHelper(conn);
                XmlHelper xml = new XmlHelper(tables, helper);
                StringWriter out = new StringWriter();
                // XmlHelper writes the whole data source into the StringWriter through the
                // PrintWriter.
                xml.execute(new PrintWriter(out));
                String text = out.toString();
                // No '{' may remain anywhere in the output.
                assertFalse(text.contains("{"), text);
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                // 4 is the two columns of the star view plus the two of the fact view; the REGION
                // column of the table in the other schema is not counted.
                assertEquals(4, doc.getElementsByTagName("metadata-record").getLength());
                // The map key joins the fact alias and the column with "$$", and the value names
                // the view and the column.
                assertTrue(text.contains("<map key='[SALES$$PROD_ID]' value='[SALES_FACT_ROWS_VIEW].[PROD_ID]' />"));
                assertTrue(text.contains("name='[AMOUNT]' role='measure'") && text.contains("name='[PROD_ID]' role='dimension'"));
                assertTrue(text.contains("<drill-path name='PRODUCT_HIER'>") && text.contains("schema='APP'"));
                // the URL the connection was opened with, no wallet
                assertTrue(text.contains("jdbcurl='jdbc:oracle:thin:@//dbhost:1521/AV'  schema="), text);
                // The GUID is "genericjdbc." followed by exactly 28 lowercase letters or digits.
                assertTrue(helper.getJdbcGuid().matches("genericjdbc\\.[a-z0-9]{28}"));
            }
        }
    }
}
