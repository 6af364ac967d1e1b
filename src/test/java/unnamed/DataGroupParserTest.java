/*
 * Builds parts A, B and C of the chip data as nested TLV byte arrays, feeds them to
 * DataGroupParser and checks which DataTag values come out. tlv joins its value arrays and puts
 * tag and length before them. text encodes a string in a named charset, so each test controls the
 * raw bytes. The B and C tests parse a part A first and discard the result before parsing their
 * own part.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HexFormat;
import java.util.Map;

import org.junit.Test;

/**
 * Parts A, B and C as the chip holds them, after their first TLV.
 */
public class DataGroupParserTest {

    /** A TLV with a one-byte length, or the three-byte form where asked. */
    static byte[] tlv(String tag, boolean longForm, byte[]... values) {
        // The values are joined first so that their total size is known before the length is
        // written.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.writeBytes(v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(HexFormat.of().parseHex(tag));
        // Both forms hold sizes up to 255 only: the cast keeps the low byte, and the long form
        // fixes its high byte at zero, e.g. a size of 200 gives 82 00 C8.
        out.writeBytes(longForm ? new byte[] {(byte) 0x82, 0, (byte) value.size()} : new byte[] {(byte) value.size()});
        out.writeBytes(value.toByteArray());
        return out.toByteArray();
    }

    static byte[] tlv(String tag, byte[]... values) {
        return tlv(tag, false, values);
    }

    static byte[] text(String s, String charset) {
        return s.getBytes(Charset.forName(charset));
    }

    private static byte[] partA(String encoding, byte[] registration) {
        // Tag 71 wraps tag 80 with 01, the member state in ISO-8859-1 under 9F33, the encoding
        // code under 9F37 and the raw registration bytes under 81.
        return tlv("71", tlv("80", text("01", "US-ASCII")), tlv("9F33", text("Österreich", "ISO-8859-1")),
                tlv("9F37", text(encoding, "US-ASCII")), tlv("81", registration));
    }

    @Test
    public void partANamesTheEncodingOfItsValues() throws CardAccessException {
        // The same registration characters must come back whether code 01 with ISO-8859-5 bytes or
        // code 02 with ISO-8859-7 bytes is used.
        Map entries = new DataGroupParser('A').parse(partA("01", text("Б-123", "ISO-8859-5")));
        assertEquals("Б-123", entries.get(DataTag.A));
        entries = new DataGroupParser('A').parse(partA("02", text("Ω-123", "ISO-8859-7")));
        assertEquals("Ω-123", entries.get(DataTag.A));
    }

    @Test
    public void partBNestsGroupsOfOneOrMoreEntries() throws CardAccessException {
        new DataGroupParser('A').parse(partA("00", text("MU-1", "ISO-8859-1")));
        // A4 groups the two values expected as F.2 and F.3, and AD holds the one expected as N.1,
        // while 98 and 9F32 stand alone; a size of 5 means the group tags give no entries of their
        // own.
        byte[] partB = tlv("72", tlv("A4", tlv("96", text("1850", "ISO-8859-1")), tlv("97", text("3350", "ISO-8859-1"))),
                tlv("98", text("M1", "ISO-8859-1")), tlv("AD", tlv("9F1F", text("960", "ISO-8859-1"))),
                tlv("9F32", text("50", "ISO-8859-1")));
        Map entries = new DataGroupParser('B').parse(partB);
        assertEquals("1850", entries.get(DataTag.F2));
        assertEquals("3350", entries.get(DataTag.F3));
        assertEquals("M1", entries.get(DataTag.J));
        assertEquals("960", entries.get(DataTag.N1));
        assertEquals("50", entries.get(DataTag.W));
        assertEquals(5, entries.size());
    }

    @Test
    public void partCHoldsTheNationalEntriesAsXml() throws CardAccessException {
        new DataGroupParser('A').parse(partA("00", text("MU-1", "ISO-8859-1")));
        // The element names are codes without dots. The expected values show that the character
        // references and *# must become ü, ß and a line break, and that a name joining several
        // codes maps to the combined tag.
        byte[] xml = text("<A.1>Gr&#252;n*#Wei&#223;</A.1><A.13A.20A.17A.18A.19>Straße</A.13A.20A.17A.18A.19>",
                "ISO-8859-1");
        // Part C uses the long length form. Tag 54 carries two bytes that give no entry, as the
        // expected size of 2 shows.
        byte[] partC = tlv("73", true, tlv("80", text("01", "US-ASCII")), tlv("54", new byte[] {1, 2}), tlv("55", xml));
        Map entries = new DataGroupParser('C').parse(partC);
        assertEquals("Grün\nWeiß", entries.get(DataTag.A1));
        assertEquals("Straße", entries.get(DataTag.A13A20A17A18A19));
        assertEquals(2, entries.size());
    }

    @Test
    public void aPartOfAnotherApplicationIsRefused() {
        try {
            // Part A bytes given to a parser for B must be refused with E002.
            new DataGroupParser('B').parse(partA("00", text("MU-1", "ISO-8859-1")));
            fail();
        } catch (CardAccessException e) {
            assertEquals("E002", e.getErrorCode());
        }
    }
}
