/*
 * Checks how ASDIMessage parses one ASDI text line: the frame prefix, the type lookup, the mapping
 * of tokens onto NAS fields, the refusal of malformed text and the derived airline. Each test
 * parses the FIGTestFiles constants and compares the getters with values that can be read off
 * those strings.
 */
package fig.io;

import static fig.io.FIGTestFiles.*;
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.Test;

public class ASDIMessageTest {

    @Test
    public void parsesTheFrame() throws Exception {
        // The prefix 00FF17123045KZDC of TZ_AAL_KZDC gives sequence 255, day 17, time 12:30:45 and
        // facility KZDC; only those calendar fields are compared.
        ASDIMessage.Frame frame = new ASDIMessage(TZ_AAL_KZDC).getFrame();
        assertEquals(255, frame.getSequenceNumber());
        assertEquals("KZDC", frame.getFacility());
        Calendar cal = Calendar.getInstance();
        cal.setTime(frame.getTimestamp());
        assertEquals(17, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, cal.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, cal.get(Calendar.MINUTE));
        assertEquals(45, cal.get(Calendar.SECOND));

        // Parsed again a moment later: the clock's milliseconds differ, the frame does not
        Thread.sleep(2);
        ASDIMessage.Frame again = new ASDIMessage(TZ_AAL_KZDC).getFrame();
        // Equal frames must also hash alike, so both are checked.
        assertEquals(frame, again);
        assertEquals(frame.hashCode(), again.hashCode());
    }

    @Test
    public void looksUpTypesExactly() {
        assertSame(ASDIMessageType.TZ, ASDIMessageType.getType("TZ"));
        // Lookup is case-sensitive, and an unknown or null name gives null rather than an
        // exception.
        assertNull(ASDIMessageType.getType("tz"));
        assertNull(ASDIMessageType.getType(null));
    }

    @Test
    public void assignsTokensInTheTypesFieldOrder() throws Exception {
        ASDIMessage message = new ASDIMessage(DZ_N_KZDC);
        assertSame(ASDIMessageType.DZ, message.getType());
        // The NAS field numbers run out of order (3, 26, 7, 27, 28), so the DZ type's own field
        // list decides where each token lands, not the token's position.
        assertEquals("C172/A", message.getField(NASField.FIELD_3));
        assertEquals("JFK", message.getField(NASField.FIELD_26));
        assertEquals("1305", message.getField(NASField.FIELD_7));
        assertEquals("BOS", message.getField(NASField.FIELD_27));
        assertEquals("1420", message.getField(NASField.FIELD_28));
    }

    @Test
    public void refusesMalformedText() {
        // A frame cut short in its facility, a prefix that is not a number, and null all raise
        // MessageFormatException.
        String[] bad = { "00FF17123045KZD", "ZZZZ17123045KZDCTZ AAL1", null };
        for (String text : bad) {
            try {
                new ASDIMessage(text);
                fail("parsed " + text);
            } catch (MessageFormatException expected) {
            }
        }
        try {
            new ASDIMessage("00FF17123045KZDCXX AAL123");
            fail("parsed an unknown type");
        } catch (MessageFormatException expected) {
            // The exception text names the unknown two-letter type.
            assertEquals("Unknown message type: XX", expected.getMessage());
        }
    }

    @Test
    public void derivesTheAirline() throws Exception {
        assertEquals("AAL", new ASDIMessage(TZ_AAL_KZDC).getAirline());
        // As these cases show, the airline comes from the aircraft id padded to three characters
        // (N123AB gives "N  "); an id starting with a digit, or no id at all, gives null.
        assertEquals("N  ", new ASDIMessage(DZ_N_KZDC).getAirline());
        assertNull(new ASDIMessage("00FF17123045KZDCTZ 12AB 450").getAirline());
        assertNull(new ASDIMessage("00FF17123045KZDCHB").getAirline());
    }
}
