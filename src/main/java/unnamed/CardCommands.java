package unnamed;

import java.math.BigInteger;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;

//-----------------------------------------------------------------------

/**
 * Utility-Class providing low-level helpers for communication with the chip.
 * This class should normally not be used from the outside.
 *
 */
abstract class CardCommands
{
	/**
	 * Checks, if a status-word returned from the chip equals 0x9000, which
	 * signals correct execution of the last command. If not, an Exception
	 * is thrown.
	 *
	 * @param sw    The status-word returned by the card
	 * @return      <code>true</code> in case of correct execution
	 * @throws      CardAccessException if status <b>is not</b> 0x9000 (correct)
	 */
	static boolean checkStatusWord(final int sw) throws CardAccessException
	{
		if (sw == 0x9000) {
			return true ;
		} else {
			// Printed in decimal, while the exception detail is hex: sw 0x6A82 prints 27266 here
			// and becomes "0x6A82" below.
			System.out.println("Unexpected answer code from chip: " + sw);
			throw new CardAccessException("E002", String.format("0x%04X", sw)) ;
		}
	}


	/**
	 * Converts a sequence of bytes, given as a hex-string, into an Application
	 * Data Unit (APDU), to be sent to the card via <code>transmit()</code>.
	 *
	 * @param   s   The hex-string to be converted
	 * @return      The command APDU
	 */
	static CommandAPDU toCommandApdu(String s)
	{
		byte[] data = new BigInteger(s, 16).toByteArray() ;
		// BigInteger drops leading zero bytes and adds a 0x00 sign byte when the first remaining
		// byte is 0x80 or above. "A0CA9F6A00" gives 6 bytes, trimmed to 5; "00A4..." keeps its
		// leading 0x00 as the sign byte.
		if ((data.length > (s.length() / 2)) && (data[0] == 0x00)) {
			// remove the sign byte (0x00) added by BigInteger ...
			data = Arrays.copyOfRange(data, 1, data.length) ;
		}
		return new CommandAPDU(data) ;
	}

}   // CardCommands
//-----------------------------------------------------------------------
