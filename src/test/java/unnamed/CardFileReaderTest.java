package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.HexFormat;

import javax.smartcardio.ResponseAPDU;

import org.junit.Test;

/**
 * Reading a file of the chip in chunks of 256 bytes, as far as its TLV goes.
 */
public class CardFileReaderTest {

    @Test
    public void aFilePaddedBeyondItsTlvIsReadToTheEndOfTheTlv() throws CardAccessException {
        // 300 bytes of TLV (the file id, then part A) in a file of 512, so every READ BINARY gives 256 bytes
        byte[] file = new byte[512];
        // 0x0124 is 292: the four bytes of the first TLV, the four of part A's header and 292 of
        // its value make 300.
        System.arraycopy(HexFormat.of().parseHex("8002D00171820124"), 0, file, 0, 8);
        Arrays.fill(file, 8, 300, (byte) 'A');
        AnsweringChannel channel = new AnsweringChannel(command -> {
            // SELECT (INS A4) is answered with status 9000 alone.
            if (command.getINS() == 0xA4) {
                return new ResponseAPDU(new byte[] {(byte) 0x90, 0});
            }
            // P1 picks the 256-byte block. Copying past byte 512 pads with zeros, and the last two
            // bytes become status 9000.
            byte[] answer = Arrays.copyOfRange(file, command.getP1() * 256, command.getP1() * 256 + 258);
            answer[256] = (byte) 0x90;
            answer[257] = 0;
            return new ResponseAPDU(answer);
        });
        assertArrayEquals(Arrays.copyOf(file, 300), new CardFileReader(channel).readFile("D001"));
    }
}
