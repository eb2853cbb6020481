/*
 * Checks that registry reads through WindowsUtility answer null on systems other than Windows; on
 * Windows the assumption skips the test.
 */
package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class WindowsUtilityTest {
    @Test
    void withoutRegExeNothingIsRead() throws Exception {
        Assumptions.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        assertNull(WindowsUtility.readString(WindowsUtility.HKEY_CURRENT_USER, "Software\\None", "x"));
        assertNull(WindowsUtility.readStringSubKeys(WindowsUtility.HKEY_LOCAL_MACHINE, "Software\\None"));
    }
}
