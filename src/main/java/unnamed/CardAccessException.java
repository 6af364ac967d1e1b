package unnamed;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

//-----------------------------------------------------------------------

/**
 * Exception that is thrown, if an error occurs while processing and/or
 * communicating with the chip. The messages of the exception are taken
 * from the German error resource bundle.
 *
 */
public final class CardAccessException extends Exception
{
	/**
	 * Key into the "META-INF/errors" bundle; a code missing from the bundle makes getMessage()
	 * throw MissingResourceException.
	 */
	private final String  errorCode ;
	private String detail ;		 // if we have a detail message for the error

	// resource bundle used to retrieve messages for the error codes
	private static ResourceBundle messages =
		ResourceBundle.getBundle("META-INF/errors", Locale.GERMAN) ;



	/**
	 * Creates an instance of the exception with the given errorCode.
	 *
	 * @param errorCode
	 *          String errorCode for the exception.
	 */
	public CardAccessException(String errorCode) {
		this(errorCode, null, null) ;
	}


	/**
	 * Creates an instance of the exception with the given errorCode and
	 * details for the error
	 *
	 * @param errorCode
	 *          String errorCode for the exception.
	 * @param detail
	 *          String details for the message
	 */
	public CardAccessException(String errorCode, String detail) {
		this(errorCode, detail, null) ;
	}


	/**
	 * Creates an instance of the exception with the given errorCode.
	 *
	 * @param errorCode
	 *          String errorCode for the exception.
	 * @param cause
	 *          Throwable Throwable which has caused the exception.
	 * @see     #getErrorCode()
	 */
	public CardAccessException(String errorCode, Throwable cause) {
		// This constructor leaves detail null, so getMessage() returns the bundle text without
		// formatting.
		super(cause) ;
		this.errorCode = errorCode ;
	}



	/**
	 * Creates an instance of the exception with the given errorCode and
	 * detail for the error
	 *
	 * @param errorCode
	 *          String errorCode for the exception.
	 * @param detail
	 *          String detail to produce a more detailed error message.
	 * @param cause
	 *          Throwable Throwable which has caused the exception.
	 * @see     #getErrorCode()
	 * @see     #getMessage()
	 */
	public CardAccessException(String errorCode, String detail, Throwable cause) {
		super(cause) ;
		this.errorCode = errorCode ;
		this.detail = detail ;
	}



	/**
	 * Returns the {@link #errorCode}.
	 *
	 * @return  String Error code.
	 */
	public final String getErrorCode() {
		return this.errorCode ;
	}


	/**
	 * Returns the fully formatted errorMessage corresponding to
	 * {@link #errorCode}.
	 *
	 * @return String Message for error code with possible enhanced detail.
	 */
	@Override
	public final String getMessage() {
		// Looked up on every call rather than at construction, always in the German locale fixed
		// when the class loads.
		String msg = messages.getString(this.errorCode) ;
		if (this.detail != null) {
			// The detail fills placeholder {0}, e.g. pattern "Status {0}" with detail "0x6A82"
			// gives "Status 0x6A82". Only on this path are single quotes in the bundle text
			// treated as MessageFormat quoting.
			msg = MessageFormat.format(msg, this.detail) ;
		}
		return msg ;
	}

}   // class CardAccessException
//-----------------------------------------------------------------------
