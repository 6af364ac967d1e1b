/*
 * Checks DataTag's static data: the tag number each constant carries, child lookup per part, and
 * the dotted code path.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

/**
 * Expected values come straight from the enum, with no card or parser involved.
 */
public class DataTagTest {

    @Test
    public void tagNumbersOfOneAndTwoByteTags() {
        // A two-byte tag keeps only its second byte, so 9F33 gives 0x33 and 9F1F gives 0x1F; A.1,
        // which comes from part C's XML, has -1 for no tag.
        assertEquals(0, DataTag.TAG_VERSION.getTagNumber());
        assertEquals(1, DataTag.A.getTagNumber());
        assertEquals(1, DataTag.C.getTagNumber());
        assertEquals(0x33, DataTag.MEMBER_STATE.getTagNumber());
        assertEquals(0x1F, DataTag.N1.getTagNumber());
        assertEquals(-1, DataTag.A1.getTagNumber());
    }

    @Test
    public void childrenOfAPartInDeclarationOrder() {
        // Children depend on the part: F has F.2 and F.3 in part B but only F.1 in part A, and
        // findChild gives null when the part has no child of that number.
        assertEquals(List.of(DataTag.F2, DataTag.F3), DataTag.childrenOf('B', DataTag.F));
        assertEquals(List.of(DataTag.F1), DataTag.childrenOf('A', DataTag.F));
        assertEquals(DataTag.C1, DataTag.C.findChild('A', 2));
        assertEquals(null, DataTag.C.findChild('B', 2));
    }

    @Test
    public void pathsAsDottedCodes() {
        assertEquals("A", DataTag.A.getPath());
        assertEquals("D.1", DataTag.D1.getPath());
        assertEquals("C.1.1", DataTag.C11.getPath());
        assertEquals("A.10", DataTag.A10.getPath());
        // A combined tag's path lists its codes one per line.
        assertEquals("A.13\nA.20\nA.17\nA.18\nA.19", DataTag.A13A20A17A18A19.getPath());
    }
}
