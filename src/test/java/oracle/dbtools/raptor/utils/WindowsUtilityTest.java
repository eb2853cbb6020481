package oracle.dbtools.raptor.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class WindowsUtilityTest {
    private static final String NL = System.getProperty("line.separator");

    private static Object call(String name, Object... args) throws Exception {
        Method m = WindowsUtility.class.getDeclaredMethod(name, String.class, String.class);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    void readsValuesAndSubKeysFromRegQueryOutput() throws Exception {
        String key = "SOFTWARE\\ODBC\\ODBCINST.INI";
        String raw = NL + "HKEY_LOCAL_MACHINE\\" + key + NL + "    Driver    REG_SZ    C:\\drivers\\my driver.dll" + NL + NL
            + "HKEY_LOCAL_MACHINE\\" + key + "\\First" + NL + "HKEY_LOCAL_MACHINE\\" + key + "\\Second" + NL;
        assertEquals("C:\\drivers\\my driver.dll", call("findValue", raw, "Driver"));
        assertNull(call("findValue", raw, "Missing"));
        assertEquals(List.of("First", "Second"), call("findKeys", key, raw));
        assertNull(call("findKeys", key, "ERROR: The system was unable to find the specified registry key" + NL));
    }

    @Test
    void withoutRegExeNothingIsRead() throws Exception {
        Assumptions.assumeFalse(System.getProperty("os.name").startsWith("Windows"));
        assertNull(WindowsUtility.readString(WindowsUtility.HKEY_CURRENT_USER, "Software\\None", "x"));
        assertNull(WindowsUtility.readStringSubKeys(WindowsUtility.HKEY_LOCAL_MACHINE, "Software\\None"));
    }
}
