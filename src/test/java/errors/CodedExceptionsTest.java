package errors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CodedExceptionsTest {

    @Test
    public void eachKindReportsItsCode() {
        assertEquals(1002, new NotSupportedException("no").getCode());
        assertEquals(1002, new UnsupportedModeException().getCode());
        LimitExceededException limit = new LimitExceededException(5);
        assertEquals(1009, limit.getCode());
        assertEquals(5, limit.getLimit());
        assertNull(limit.getMessage());
    }

    @Test
    public void limitWithoutValueIsUnbounded() {
        LimitExceededException limit = new LimitExceededException("too many");
        assertEquals(Integer.MAX_VALUE, limit.getLimit());
        assertEquals("too many", limit.getMessage());
    }
}
