package oracle.dbtools.http.errors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;

class ServletResponseExceptionTest {
    @Test
    void statusCodesAndWhatReachesTheClient() {
        Reason reason = Reason.reason("url", Translatables.notTranslatable("not a CDB"));
        SQLException sql = new SQLException("ORA-00942 secret detail");

        assertEquals(404, new NotFoundException().statusCode());
        assertEquals(400, new BadRequestException(reason).statusCode());
        assertEquals(403, new ForbiddenException(reason).statusCode());
        assertEquals("not a CDB", new ForbiddenException(reason).getMessage());
        assertEquals(301, new MovedPermanentlyException("/ords/").statusCode());

        ServletResponseException handled = (ServletResponseException) JDBCServletResponseExceptions.handle(sql);
        assertEquals(500, handled.statusCode());
        assertSame(sql, handled.getCause());
        assertNull(handled.getMessage());

        UnauthorizedException unauthorized = new UnauthorizedException(null, new Object[] { "Basic" }, reason);
        PlainUnauthorizedException plain = new PlainUnauthorizedException(unauthorized);
        assertEquals(401, plain.statusCode());
        assertNull(plain.getMessage());
        assertEquals(0, plain.reasons().size());
    }
}
