package oracle.dbtools.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class PasswordsTest {
    @Test
    void storedFormHidesThePasswordAndComesBackAfterTheAtSign() {
        for (String pw : new String[] { "secret", "", "päss wörd@1=&" }) {
            String stored = "@" + Passwords.goingOut(pw);
            if (!pw.isEmpty()) {
                assertFalse(stored.contains(pw));
            }
            // the form LocalPoolSettings reads: strip the "@" and reverse
            assertEquals(pw, Passwords.comingIn(stored.substring(1)));
        }
    }
}
