package unnamed;

import java.io.IOException;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

//-----------------------------------------------------------------------

/**
 * Utility-Class providing high-level communication with the chip. This
 * class should normally not be used from the outside.
 *
 * <p>
 * <b>Description:</b><br>
 * This class is responsible for communicating with the card via
 * <code>transmit()</code>. It sends commands to the card, reads the
 * answers and deals with the transmission-protocol. This low-level
 * communication is implemented in a very generic manner.
 *
 */
final class CardFileReader extends CardCommands
{

   private final CardChannel channel ;
   private byte[] responseData ;
   private byte[] payload = null ;


	/**
	 * Creates a reader communicating over the given channel.
	 *
	 */
	CardFileReader(CardChannel channel)
	{
		this.channel = channel ;
	}



	/**
	 * Reads the contents of a file of the chip, given by it's unique identifier.
	 * Most of the data on the chip is encoded using Type-Length-Values (TLV); the
	 * TLV header tells how many bytes have to be read. The data is returned
	 * including its TLV encoding.
	 *
	 *
	 * @param id
	 *          The identifier of the file to be read
	 * @return
	 *          byte-array containing the contents
	 * @throws CardAccessException
	 *          if a problem occurs while communicating with the chip
	 */
	final byte[] readFile(String id) throws CardAccessException
	{
		try {
			// construct and transmit "Select File"-command
			ResponseAPDU response = channel.transmit(toCommandApdu("00A4020C02" + id)) ;
			// Select by file identifier, with no response data; any status other than 0x9000
			// throws E002 before anything is read.
			checkStatusWord(response.getSW()) ;


			// construct and transmit "Read Binary"-commands
			int offset = 0 ;
			TlvHeader tlv = null ;
			// Read Binary with Le 0x00. P1, set from the loop counter, is the high byte of the
			// file offset, so step i reads from offset i*256; at most 16 reads cover offsets 0 to
			// 0x0FFF.
			byte[] cmd = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00 } ;
			for (byte i=0x00; i<=0x0F; i++) {
				cmd[2] = i ;	// set "offset" parameter
				response = channel.transmit(new CommandAPDU(cmd)) ;
				checkStatusWord(response.getSW()) ;
				if (i == 0x00) {
					// first APDU - initialize things ...
					tlv = new TlvHeader(response.getData()) ;
					// The buffer is sized from the first chunk's header. A chunk starting 0x53
					// 0x82 0x01 0x2C gives header 4 and content 300, so 304 bytes are collected
					// over reads of 256 and 48.
					responseData = new byte[tlv.getHeaderLength() + tlv.getContentLength()] ;
				}
				// a card may pad the file beyond its TLV, so only the bytes still missing are kept
				int length = Math.min(response.getNr(), responseData.length - offset) ;
				System.arraycopy(response.getData(), 0, responseData, offset, length) ;
				offset += length ;
				if (offset >= responseData.length) {
					break ;
				}
			}

			if (tlv.getValueOffset() > 0) {
				payload = new byte[responseData.length - tlv.getValueOffset()] ;
				System.arraycopy(responseData, tlv.getValueOffset(), payload, 0, payload.length) ;
			}

			return responseData ;
		} catch (CardException e) {
			// The file id becomes the message detail, for I/O and card errors alike.
			throw new CardAccessException("E005", id, e) ;
		} catch (IOException e) {
			throw new CardAccessException("E005", id, e) ;
		}
	}

}   // class CardFileReader
//-----------------------------------------------------------------------
