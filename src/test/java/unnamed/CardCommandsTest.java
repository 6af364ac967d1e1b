/*
 * Checks the CardCommands helpers and CardAccessException. Hex strings must become CommandAPDU
 * bytes equal to a direct hex parse. checkStatusWord must return true for 0x9000 and throw E002
 * for any other word. The German message must be built from the error code, with or without a
 * detail string.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HexFormat;

import javax.smartcardio.CardException;

import org.junit.Test;

/**
 * The APDU helpers and the error messages they lead to.
 */
public class CardCommandsTest {

    @Test
    public void hexStringsBecomeCommandApdus() {
        assertArrayEquals(HexFormat.of().parseHex("00A4040C0BA0000004564556522D3031"),
                CardCommands.toCommandApdu("00A4040C0BA0000004564556522D3031").getBytes());
        assertArrayEquals(HexFormat.of().parseHex("A0CA9F6A00"), CardCommands.toCommandApdu("A0CA9F6A00").getBytes());
    }

    @Test
    public void statusWordsOtherThan9000AreUnexpectedAnswers() throws CardAccessException {
        // 0x9000 returns true instead of throwing; 0x6A82 must throw, so reaching fail() means the
        // check let it through.
        assertTrue(CardCommands.checkStatusWord(0x9000));
        try {
            CardCommands.checkStatusWord(0x6A82);
            fail();
        } catch (CardAccessException e) {
            assertEquals("E002", e.getErrorCode());
            assertEquals("Unerwartete Antwort vom Chip: 0x6A82", e.getMessage());
        }
    }

    @Test
    public void messagesWithAndWithoutDetail() {
        // A CardException cause adds nothing to the text, so E005's generic message stands alone;
        // an explicit detail such as D011 is put after the colon.
        assertEquals("Fehler bei der Kommunikation mit dem Chip.",
                new CardAccessException("E005", new CardException("removed")).getMessage());
        assertEquals("Unerwartete Antwort vom Chip: D011", new CardAccessException("E002", "D011", null).getMessage());
    }
}
