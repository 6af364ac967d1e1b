package unnamed;

import java.util.List;

//-----------------------------------------------------------------------

/**
 * Provides the interface for communicating with the chip. Basically a
 * helper class that calls the 'real worker' <code>ChipSession</code>.
 *
 */
public final class DocumentReader
{
	private final ChipSession session ;


	/**
	 * Constructs a DocumentReader with a new chip session.
	 *
	 */
	public DocumentReader()
	{
		// The first ChipSession created runs its static initializer once per JVM, registering the
		// provider, loading the certificates and listing the readers; later readers reuse the
		// results.
		session = new ChipSession() ;
	}


	/**
	 * Get the list of available smart card reader names.
	 *
	 * @return     List<String>	The list of smart card reader names.
	 */
	public final List getReaderNames() {
		// Returns the shared static list itself, not a copy, so every DocumentReader sees the same
		// list.
		return session.getReaderNames() ;
	}


	/**
	 * Returns whether the chip-authentication was successful, meaning the
	 * data is valid.
	 *
	 * @return boolean   <code>true</code> if chip
	 *                   authenticated <code>false</code> otherwise.
	 */
	public final boolean isAuthenticated()
	{
		return session.isChipAuthenticated() ;
	}


	/**
	 * Returns list of all loaded root-certificates.
	 *
	 * @return Iterable List containing PEM-encoded root-certificates
	 */
	public final Iterable getRootCertificates()
	{
		return session.getRootCertificates() ;
	}


	/**
	 * Reads and loads the data from the chip, prepares the object for
	 * chip-authentication and all other data-group related operations.
	 *
	 *  @throws CardAccessException on error accessing the chip
	 */
	public final void readDocument() throws CardAccessException
	{
		// Must run before isAuthenticated() and getDataGroup() mean anything; until then they
		// return false and null.
		session.readDocument() ;
	}


	/**
	 * Returns the Tlv-encoded contents of the data-group specified by
	 * the parameter.
	 *
	 * @param dgnr		int data-group index, in the range 0 - 8
	 * @return			byte[]	byte-array containing Tlv-encoded data of
	 *                  requested data-group
	 */
	public final byte[] getDataGroup(int dgnr)
	{
		// An index outside 0 to 8 throws ArrayIndexOutOfBoundsException; a group that could not be
		// read gives null.
		return session.getDataGroup(dgnr) ;
	}


	/**
	 * Sets the user-chosen name of the reader.
	 *
	 * @param name		reader Name
	 * @see						#getReaderName()
	 */
	public final void setReaderName(String name) {
		// The name is static, so setting it here affects every instance.
		session.setReaderName(name) ;
	}


	/**
	 * Returns the user-chosen name of the reader.
	 *
	 * @return		String chosen name
	 * @see				#setReaderName(String)
	 */
	public final String getReaderName() {
		return session.getReaderName() ;
	}


}   // class DocumentReader
//-----------------------------------------------------------------------
