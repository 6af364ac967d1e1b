package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;

//-----------------------------------------------------------------------

/**
 * Utility class, that helps handling TLV-encoded data. Most of the data
 * on the cards <i>is</i> encoded with TLVs, so when you want to read data
 * from the card, you'll have to stick to the TLV encoding, i.e. find out
 * the length of data contained, to avoid reading to much or not enough.
 *
 * <p>
 * <b>Description:</b><br>
 * This class is used internally (see <code>CardFileReader.readFile()</code>
 * and <code>ChipSession</code>) to find out length and offset of TLV-data
 * contained in data read from the chip.
 *
 */
public final class TlvHeader
{
	private int contentLength ;	 /* length of the value of the last header read */
	private int headerLength ;	 /* number of bytes consumed before the value */
	private int valueOffset ;	 /* offset of the inner header, 0 if none */


	/**
	 * Parses the header from a given Tlv-encoded byte-array. The code used
	 * implements some DER-logic, meaning it is really Tlv aware. All
	 * exceptions thrown originate from the parsing helper method,
	 * so for further information check it.
	 *
	 * @param tlv
	 *          The Tlv-encoded <code>byte[]</code>.
	 * @throws IOException
	 */
	public TlvHeader(byte[] tlv) throws IOException
	{
		headerLength = 0 ;
		contentLength = 0 ;
		valueOffset = 0 ;

		ByteArrayInputStream in = new ByteArrayInputStream(tlv) ;
		readHeader(in) ;
		// Treated as nested when the first value is shorter than the bytes after its header. For
		// 6A 01 FF 53 02 41 42: content 1 < 5, so the byte FF is skipped and the header 53 02 is
		// read, giving headerLength 5, valueOffset 3, contentLength 2.
		if (contentLength < (tlv.length - headerLength)) {
			// looks like more data follows - we probably have a
			// non-primitive Tlv-object ...
			// read next Tlv-header
			byte[] nextHeader = new byte[contentLength] ;
			in.read(nextHeader) ;
			// Skipped bytes count into headerLength, so it covers everything before the inner
			// value.
			headerLength += contentLength ;
			// Stays 0 when no second header is read, e.g. when the data is cut short, as in the
			// first Read Binary chunk.
			valueOffset = headerLength ;
			readHeader(in) ;
		}
	}


	/**
	 * Decodes the DER-Header from a <code>ByteArrayInputStream</code>.
	 * This method is strongly coupled to initialization, it's only used
	 * from within the constructor to initialize member-variables.
	 *
	 * @param in    the <code>ByteArrayInputStream</code>
	 * @throws      IOException
	 * @see         #getHeaderLength()
	 * @see         #getContentLength()
	 * @see         #getValueOffset()
	 */
	private void readHeader(ByteArrayInputStream in) throws IOException
	{
		// read Tag, strip off Tag-Information
		in.read() ;
		// Exactly one tag byte is consumed, so tags must be single-byte.
		headerLength++ ;

		// Length, indefinite length encoding is rejected
		contentLength = in.read() ;
		headerLength++ ;
		// in.read() returns -1 at end of data.
		if (contentLength < 0) {
			throw new EOFException("EOF found when length expected") ;
		} else if (contentLength == 0x80) {
			// no usable length information - report
			throw new IOException("Indefinite-length encoding") ;
		} else if (contentLength > 127) {
			// Long form: 0x82 0x01 0x2C gives l = 2 and length 0x012C = 300, and headerLength
			// grows to 4.
			int l = contentLength & 0x7F ;	// number of Bytes for actual length specification
			// Four length bytes with the top bit set shift into a negative int, which the check
			// below rejects.
			if (l > 4) {
				throw new IOException("DER length more than 4 bytes: " + l) ;
			}
			contentLength = 0 ;
			for (int i=0; i<l; i++) {
				int next = in.read() ;
				headerLength++ ;
				if (next < 0) {
					throw new EOFException("EOF found reading length") ;
				}
				contentLength = (contentLength << 8) + next ;
			}
			if (contentLength < 0) {
				throw new IOException("corrupted stream - negative length found") ;
			}
		}
	}



	/**
	 * Returns the length of the TLV-header.
	 *
	 * @return      int length of the header
	 */
	final int getHeaderLength()
	{
		return headerLength ;
	}


	/**
	 * Returns the length of the TLV-encoded content, NOT including header.
	 *
	 * @return      int length of the content
	 */
	final int getContentLength()
	{
		return contentLength ;
	}


	/**
	 * Returns the offset value-offset of the TLV-object. This information
	 * is used when we've got an object, which has a non-primitive value
	 * (i.e. more than one TLV object). In this case we set the <code>valueOffset</code>
	 * to the offset of the Tlv-header of the contained value.
	 *
	 * @return      int value-offset of the TLV-object
	 */
	public final int getValueOffset()
	{
		return valueOffset ;
	}

}   // class TlvHeader
//-----------------------------------------------------------------------
