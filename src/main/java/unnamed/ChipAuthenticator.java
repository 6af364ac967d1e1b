package unnamed;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Random;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;

//-----------------------------------------------------------------------

/**
 * Utility class implementing the <i>Chip Authentication</i> feature, needed to
 * verify the origin of a chip, if the chip and personal data is to be read.
 * In short, a random challenge is sent to the card and the signed response
 * is verified using the chip's public key (which is read from it). So,
 * the private key used for signing the challenge is stored on the chip
 * and never leaves it.
 *
 */
final class ChipAuthenticator extends CardCommands
{

	/**
	 * Performs chip-authentication using the given parameters.
	 *
	 * @param channel        The <code>CardChannel</code> used for
	 *                       sending commands to the card
	 * @param publicKey      The byte-array with the public key
	 *                       of the chip
	 * @return               <code>true</code> if the signature of the
	 *                       challenge is valid
	 * @throws               CardAccessException if an error occurs
	 */
	final boolean authenticate(CardChannel channel, byte[] publicKey)
	throws CardAccessException
	{
		PublicKey key ;
		try {
			// transform byte[] into X509EncodedKeySpec to generate public key
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey) ;
			// "ECDSA" is resolved through the registered providers, such as the Bouncy Castle one
			// that ChipSession adds.
			key = KeyFactory.getInstance("ECDSA").generatePublic(keySpec) ;
			System.out.println("Public Key read: " + key.toString()) ;
		} catch (Exception e) {
			e.printStackTrace() ;
			// Any failure to decode the key bytes surfaces as E027, with the cause attached.
			throw new CardAccessException("E027", e) ;
		}

		// build command which will be signed by chip
		// header, Lc = 8, space for the 8-byte challenge, Le
		byte[] data = { 0x00, (byte) 0x88, 0x00, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 } ;
		byte[] rndICC = new byte[8] ;
		Random rng = new SecureRandom() ;
		// A fresh challenge on every call means a response recorded earlier does not verify again.
		rng.nextBytes(rndICC) ;	// generate challenge
		System.arraycopy(rndICC, 0, data, 5, rndICC.length) ;	// append challenge

		// send command, receive signed challenge
		ResponseAPDU response ;
		try {
			response = channel.transmit(new CommandAPDU(data)) ;
		} catch (CardException e) {
			e.printStackTrace() ;
			throw new CardAccessException("E002", e) ;
		}
		// Checked outside the try, so a non-0x9000 status throws E002 with the status as detail
		// instead of a cause.
		checkStatusWord(response.getSW()) ;

		System.out.println("Processing chip authentication ...") ;
		// The raw 8-byte challenge is passed as the message; ECDSASigner treats it as the
		// already-hashed value, so no digest is applied here.
		boolean verified = verifySignature(key, rndICC, response.getData()) ;

		System.out.println("Chip authenticated: " + verified) ;
		return verified ;
	}



	/**
	 * Verifies an ECDSA signature given in raw form. The raw signature returned by
	 * the card is split into its r and s halves before it is verified.
	 *
	 * @param key - The public key used for verification.
	 * @param msg - The signed message.
	 * @param sig - The raw signature (r followed by s).
	 * @return <code>true</code> if the signature is valid
	 * @throws CardAccessException
	 *           if the verification could not be performed
	 */
	private static boolean verifySignature(PublicKey key,
										   byte[] msg,
										   byte[] sig)
	throws CardAccessException
	{
		try {
			ECDSASigner signer = new ECDSASigner() ;
			AsymmetricKeyParameter keyParams = ECUtil.generatePublicKeyParameter(key) ;
			signer.init(false, keyParams) ;

			// reorganize data
			BigInteger r = new BigInteger(1, Arrays.copyOfRange(sig, 0, (sig.length/2))) ;
			BigInteger s = new BigInteger(1, Arrays.copyOfRange(sig, (sig.length/2), sig.length)) ;

			return signer.verifySignature(msg, r, s) ;
		} catch (Exception e) {
			e.printStackTrace() ;
			throw new CardAccessException("E027", e) ;
		}
	}

}   // class ChipAuthenticator
//-----------------------------------------------------------------------
