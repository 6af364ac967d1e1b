package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

//-----------------------------------------------------------------------

/**
 * Utility class providing a high level interface to the chip. Responsible
 * for doing chip authentication and contains all necessary data-group related
 * interfacing functions.
 *
 * <p>
 * <b>Description:</b><br>
 * This class uses a <code>CardFileReader</code> (see there) and a
 * <code>ChipAuthenticator</code> (see there) to prepare the card for use. After
 * <code>readDocument()</code> is successfully invoked, the class will be
 * loaded with all data available from the card.
 *
 */
class ChipSession extends CardCommands
{
	private static final String[] ROOT_CERT_PATHS = {"/META-INF/rootcerts/csca.002.pem",
                                                    "/META-INF/rootcerts/csca.001.pem"} ;

	/**
	 * Static and shared by all sessions. Both lists are filled once, only by the static
	 * initializer, and the reader list is never refreshed afterwards.
	 */
	private static List rootCertificates = new ArrayList() ;
	private static List readerNames = new ArrayList() ;
	/**
	 * Nine slots, indexed part*3 + fileType as in readDocument; a slot stays null when its read
	 * failed.
	 */
	private final byte[][] dataGroups = new byte[0x09][] ;
	private boolean chipAuthenticated = false ;

	/**
	 * Static, so a name set through any session or DocumentReader applies to all of them.
	 */
	private static String readerName = null ;


	// static initializer
	static {
		// Failures are only logged and the class still loads, so either list may be left partly
		// filled or empty.
		try {
			initialize() ;
		} catch (Exception e) {
			System.err.println("Critical error during Initialization: " + e.getMessage()) ;
			e.printStackTrace() ;
		}
	}


	/**
	 * Returns the list of smart card reader names.
	 *
	 * @return List<String> List of smart card reader names
	 * @see #setReaderName(String)
	 */
	static List getReaderNames() {
		return readerNames ;
	}




	private static void initialize() throws IOException,
	                                        NoSuchAlgorithmException,
	                                        CardException
	{
		if (Security.getProvider(BouncyCastleProvider.class.getName()) == null) {
			// cryptographic security provider has not been loaded yet
			Security.addProvider(new BouncyCastleProvider()) ;
		}

		// load root certificates from jar first, since listing the readers can fail
		for (String p: ROOT_CERT_PATHS) {
			// Kept in this order (002, then 001), which is the order getRootCertificates()
			// iterates.
			rootCertificates.add(readResource(p)) ;
		}

		// retrieve available card reader names
		listReaders() ;
	}


	private static byte[] readResource(String path) throws IOException
	{
		InputStream in = ChipSession.class.getResourceAsStream(path) ;

		try {
			byte[] data = new byte[in.available()] ;
			in.read(data) ;
			return data ;
		} finally {
			in.close() ;
		}
	}


	private static void listReaders() throws NoSuchAlgorithmException, CardException
	{
		// Explicitly the "PC/SC" type; NoSuchAlgorithmException if no provider offers it. On
		// Linux, PcscLibraryLocator.configure() has to run before this class is first used, since
		// the property it sets is read when the PC/SC provider loads its library.
		TerminalFactory factory = TerminalFactory.getInstance("PC/SC", null) ;
		CardTerminals terminals = factory.terminals() ;
		List readers = terminals.list() ;
		for (Iterator it=readers.iterator(); it.hasNext(); ) {
			CardTerminal t = (CardTerminal) it.next() ;
			ChipSession.readerNames.add(t.getName()) ;
		}
	}



	/**
	 * Reads all data necessary for authentication from the chip. This
	 * method has always to be called <b>before</b> using any of the
	 * other methods.
	 *
	 * @throws CardAccessException if an error occurs while accessing the
	 *                             chip
	 */
	final void readDocument() throws CardAccessException
	{
		// Null when several terminals exist and no reader name is set, or when the name matches
		// none.
		CardTerminal terminal = selectTerminal() ;
		if (terminal == null) {
			// no card terminal selected
			throw new CardAccessException("E014") ;
		}

		Card card = null ;
		try {
			// try to obtain the card and exclusive access for reading
			if (! terminal.isCardPresent()) {
				// Checked before connecting, so a missing card yields E010 rather than a
				// CardException.
				throw new CardAccessException("E010") ;
			}
			// Only protocol T=1 is requested; a card that refuses it causes a CardException,
			// mapped to E005.
			card = terminal.connect("T=1") ;
			CardChannel channel = card.getBasicChannel() ;	// open basic channel
			// Held until the finally block, where endExclusive() must come before disconnect().
			card.beginExclusive() ;	 // get exclusive access to the card

			// send SELECT_APPLICATION command to initiate session with chip
			if (channel.transmit(toCommandApdu("00A4040C0BA0000004564556522D3031")).getSW() != 0x9000) {
				// Any status other than 0x9000 from the application select is reported as E013,
				// the same code as a wrong document.
				throw new CardAccessException("E013") ;
			}

			// request chip data and check that it starts with "GD"
			byte[] ef = channel.transmit(toCommandApdu("A0CA9F6A00")).getBytes() ;
			// getBytes() includes the trailing status word, so only the first two bytes of the
			// answer are compared.
			if ((ef[0] != 0x47) || (ef[1] != 0x44)) {
				// this check can be performed already at this very early stage
				throw new CardAccessException("E013") ;
			}

			CardFileReader fileReader = new CardFileReader(channel) ;

			// read the nine data groups and store in array
			String[] fileTypes = {"D0", "E0", "C0"} ;
			for (int part=0; part<0x03; part++) {
				for (int fileType=0; fileType<0x03; fileType++) {
					try {
						int index = (part*3 + fileType) ;	  // index into dataGroups
						// E.g. part 0 with fileType 0 gives "D001" at index 0; part 1 with
						// fileType 2 gives "C011" at index 5; part 2 with fileType 0 gives "D021"
						// at index 6, read by readCertificate().
						String id = fileTypes[fileType] + part + "1" ;
						dataGroups[index] = fileReader.readFile(id) ;
					} catch (Exception ex) {
						// A failed read is only logged and leaves its slot null; reading continues
						// with the next file.
						ex.printStackTrace() ;
					}

					// when we read the first data group, we check whether the personal data read
					// belongs to Austria. Handling documents from other countries is not
					// implemented for this application
					if (((part*3 + fileType) == 0x00) && (dataGroups[0x00] != null)) {
						String citizenship = null ;
						try {
							DERApplicationSpecific der = (DERApplicationSpecific) ASN1Primitive.fromByteArray(unwrapContent(dataGroups[0x00])) ;
							ASN1Sequence sequence = ASN1Sequence.getInstance(der.getObject(BERTags.SEQUENCE)) ;
							ASN1Primitive value = ((DERTaggedObject) sequence.getObjectAt(1)).getObject() ;
							// Decoded with the platform default charset; the check below is a
							// substring search for "sterreich".
							citizenship = new String(((DEROctetString) value).getOctets()) ;
						} catch (Exception e) {
							// undecodable data is rejected below
						}
						if ((citizenship == null) || (citizenship.indexOf("sterreich") == -1)) {
							// we're NOT talking to an Austrian chip ...
							throw new CardAccessException("E013") ;
						}
					}
				}
			}

			// try to authenticate against the chip, but only if the previous methods
			// finished successfully ...
			try {
				// Any failure here, including a missing data group 6, only leaves
				// chipAuthenticated false; readDocument() itself still succeeds.
				chipAuthenticated = new ChipAuthenticator().authenticate(channel, readCertificate()) ;
			} catch (Exception e) {
				chipAuthenticated = false ;
			}
		} catch (CardException e) {
			throw new CardAccessException("E005", e) ;
		} catch (IllegalStateException e) {
			throw new CardAccessException("E005", e) ;
		}	finally {
			// An E005 thrown here replaces any exception already propagating from the try block.
			try {
				if (card != null) {
					card.endExclusive() ;
					// false means the card is not reset on disconnect.
					card.disconnect(false) ;	// disconnect and keep card powered up
				}
			} catch (CardException e) {
				throw new CardAccessException("E005", e) ;
			} catch (IllegalStateException e) {
				throw new CardAccessException("E005", e) ;
			}
		}
	}


	/**
	 * Returns the selected card terminal. Depending on internal
	 * state, this method behaves in different ways:<br>
	 * <ul>
	 * <li> If no valid terminal can be found in the system, an
	 * exception is thrown.
	 * <li>	If there is only one terminal available,
	 * this one is used.
	 * <li> If no name of the terminal to be used is set,
	 * <code>null</code> is returned.
	 * <li> If a name has been set, it is used in order to find
	 * the requested terminal.
	 * </ul>
	 *
	 * @return   CardTerminal the card terminal to be used, or <code>null</code>
	 * @throws  CardAccessException <br>
	 *          if no terminal is available or the terminals could not be listed
	 */
	private static CardTerminal selectTerminal() throws CardAccessException
	{
		// Uses the default factory, unlike listReaders(). getTerminal() returns null for an
		// unknown name, which readDocument() turns into E014.
		final TerminalFactory factory = TerminalFactory.getDefault() ;
		final CardTerminals terminals = factory.terminals() ;

		try {
			if ((terminals == null) || (terminals.list().size() == 0)) {
				throw new CardAccessException("E001") ;
			} else if (terminals.list().size() == 1) {
				// only one terminal in system -> return this one
				return terminals.list().get(0) ;
			} else if (readerName == null) {
				// no reader name set, give user some other reader to choose from ...
				return null ;
			} else {
				// reader name set previously, so try to find requested reader
				return terminals.getTerminal(readerName) ;
			}
		} catch (CardException e) {
			throw new CardAccessException("E001") ;
		}
	}


	/**
	 * Returns the contents of the second element of data group 6, handed to ChipAuthenticator as
	 * X.509-encoded key bytes. Only IOException maps to E027; unchecked exceptions from an absent
	 * group or an unexpected structure reach readDocument's catch.
	 */
	private byte[] readCertificate() throws CardAccessException
	{
		byte[] dgBytes = null ;
		DERApplicationSpecific der ;
		ASN1Sequence sequence ;

		try {
			dgBytes = unwrapContent(this.getDataGroup(0x06)) ;

			// access first sequence inside data group 6
			der = (DERApplicationSpecific) ASN1Primitive.fromByteArray(dgBytes) ;
			sequence = ASN1Sequence.getInstance(der.getObject(BERTags.SEQUENCE)) ;

			// Same two-element unwrapping as DataGroupParser.parseSequence().
			if (sequence.size() == 0x02) {
				// we have another level of nesting occuring - strip off
				der = (DERApplicationSpecific) sequence.getObjectAt(1) ;
				sequence = ASN1Sequence.getInstance(der.getObject(BERTags.SEQUENCE));
			}

			// the second object of the sequence holds the encoded public key
			der = (DERApplicationSpecific) sequence.getObjectAt(1) ;
			return der.getContents() ;
		} catch (IOException e) {
			e.printStackTrace() ;
			throw new CardAccessException("E027", e) ;
		}
	}


	static Iterable getRootCertificates()
	{
		return rootCertificates ;
	}


	/**
	 * Returns whether chip authentication has been successful.
	 *
	 * @return boolean <code>true</code>, if chip is authenticated,
	 * <code>false</code> otherwise.
	 */
	final boolean isChipAuthenticated()
	{
		return chipAuthenticated ;
	}


	/**
	 * Returns the TLV-encoded contents of the data-group according to
	 * the parameter. The TLV is <b>not</b> stripped off.
	 *
	 * @param dg
	 *  		int number of data-group
	 * @return 	<code>byte[]</code> TLV-encoded contents of the
	 * 		        requested data-group
	 */
	final byte[] getDataGroup(int dg)
	{
		// A clone, so callers cannot alter the stored data. An index outside 0 to 8 throws
		// ArrayIndexOutOfBoundsException.
		if (this.dataGroups[dg] == null) {
			return null ;
		} else {
			// return a clone
			return this.dataGroups[dg].clone() ;
		}
	}


	/**
	 * Returns the bytes from the inner header on, or null when TlvHeader found no inner header
	 * (valueOffset 0).
	 */
	private static byte[] unwrapContent(byte[] data) throws IOException
	{
		byte[] rv = null ;

		// check Tlv-header length
		TlvHeader tlv = new TlvHeader(data) ;
		if (tlv.getValueOffset() > 0) {
			rv = new byte[data.length - tlv.getValueOffset()] ;
			System.arraycopy(data, tlv.getValueOffset(), rv, 0, rv.length) ;
		}
		return rv ;
	}


	/**
	 * Sets the user-chosen name of the reader.
	 *
	 * @param s		reader Name
	 * @see						#getReaderName()
	 */
	static void setReaderName(String s) {
		readerName = s ;
	}


	/**
	 * Returns the user-chosen name of the reader.
	 *
	 * @return		String chosen name
	 * @see				#setReaderName(String)
	 */
	static String getReaderName() {
		return readerName ;
	}

}   // class ChipSession
//-----------------------------------------------------------------------
