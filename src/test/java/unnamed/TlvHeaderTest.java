/*
 * Checks how TlvHeader parses BER-style tag and length headers: the offset and lengths it reports,
 * the long length form, and the length forms it refuses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.HexFormat;

import org.junit.Test;

public class TlvHeaderTest {

    private static TlvHeader header(String hex) throws IOException {
        return new TlvHeader(HexFormat.of().parseHex(hex));
    }

    @Test
    public void twoTlvsGiveTheOffsetAndLengthOfTheSecond() throws IOException {
        // The first TLV, 80 02 D001, takes 4 bytes before tag 71. The value offset is 4, the
        // header length of 6 counts those 4 plus 71 and 03, and the content is 3 bytes.
        TlvHeader h = header("8002D001" + "7103010203");
        assertEquals(4, h.getValueOffset());
        assertEquals(6, h.getHeaderLength());
        assertEquals(3, h.getContentLength());
        h = header("7103010203");
        assertEquals(0, h.getValueOffset());
        assertEquals(2, h.getHeaderLength());
    }

    @Test
    public void longLengths() throws IOException {
        // 0x84 announces four length bytes, 000102FF, so the header is tag, 84 and four bytes: 6
        // in all.
        TlvHeader h = header("3084000102FF");
        assertEquals(0x102FF, h.getContentLength());
        assertEquals(6, h.getHeaderLength());
    }

    @Test
    public void indefiniteLengthAndOverFourLengthBytesAreRefused() {
        // Refused in turn: 80, the indefinite form; 85, which asks for five length bytes; and 82,
        // which announces two bytes that are absent.
        assertThrows(IOException.class, () -> header("3080"));
        assertThrows(IOException.class, () -> header("30850000000001"));
        assertThrows(IOException.class, () -> header("3082"));
    }
}
