/*
 * Tests Oerr lookups of message text, either by a code found in free text or by area and number,
 * and the OerrException message chosen for each kind of failure.
 */
package oracle.dbtools.raptor.utils.oerr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class OerrTest {
    private final Oerr oerr = new Oerr();

    private String fails(String area, String number) {
        return assertThrows(OerrException.class, () -> oerr.oerr(area, number)).getMessage();
    }

    @Test
    void looksUpAMessageByCodeOrByAreaAndNumber() throws OerrException {
        assertEquals("table or view does not exist", oerr.oerr("ORA-00942: something"));
        // The code may be lower case, follow spaces and lack leading zeros; text after it is
        // ignored.
        assertEquals("insufficient privileges", oerr.oerr(" ora-1031\nmore"));
        assertEquals("table or view does not exist", oerr.oerr("ORA", "942"));
    }

    @Test
    void explainsWhyNothingWasFound() {
        // Failures covered here: an area other than ora or tns, a non-numeric number, an ora
        // number with no message, a tns number whose file lookup fails, and a null area.
        assertEquals(OerrArb.getString("ONLY_ORA_TNS"), fails("xyz", "100"));
        assertEquals(OerrArb.getString("OERR_NUMBER"), fails("tns", "error"));
        assertEquals(OerrArb.getString("NO_VALUE_OERR_STRING_STRING"), fails("ora", "100"));
        assertEquals(OerrArb.format("GET_FILE_ERROR", "tns", "0999999"), fails("tns", "0999999"));
        assertEquals(OerrArb.getString("OERR_NULL"), fails(null, "1"));
        assertEquals(OerrArb.getString("NO_VALUE_OERR_STRING"),
            assertThrows(OerrException.class, () -> oerr.oerr("no code here")).getMessage());
    }
}
