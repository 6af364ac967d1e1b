/*
 * Tests ChipAuthenticator.authenticate against a scripted chip. makeKeys registers Bouncy Castle
 * and makes two P-256 key pairs once for the class. signingWith builds a channel that ECDSA-signs
 * whatever command data it receives. Each test passes the encoded public key of the chip pair as
 * the key to verify against. A signature made with the matching private key must be accepted and
 * one made with the other key refused. A key encoding that cannot be read must raise E027.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;

import javax.smartcardio.CardChannel;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jcajce.provider.asymmetric.util.ECUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Chip authentication against a channel whose chip signs the challenge with a given key.
 */
public class ChipAuthenticatorTest {

    /**
     * The public half of this pair is the key handed to authenticate; other signs with a different
     * key, so its signature cannot match.
     */
    private static KeyPair chip;
    private static KeyPair other;

    @BeforeClass
    public static void makeKeys() throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        chip = generator.generateKeyPair();
        other = generator.generateKeyPair();
    }

    private static CardChannel signingWith(PrivateKey key) {
        return new AnsweringChannel(command -> {
            try {
                ECDSASigner signer = new ECDSASigner();
                signer.init(true, ECUtil.generatePrivateKeyParameter(key));
                BigInteger[] rs = signer.generateSignature(command.getData());
                // r and s are each padded to 32 bytes, the P-256 scalar size, and joined into a
                // 64-byte plain signature followed by status word 9000.
                return new ResponseAPDU(Arrays.concatenate(BigIntegers.asUnsignedByteArray(32, rs[0]),
                        BigIntegers.asUnsignedByteArray(32, rs[1]), new byte[] {(byte) 0x90, 0}));
            } catch (Exception e) {
                // Function cannot throw checked exceptions, so signing failures are wrapped.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void onlyTheChipsSignatureOfTheChallengeIsAccepted() throws CardAccessException {
        byte[] chipKey = chip.getPublic().getEncoded();
        assertTrue(new ChipAuthenticator().authenticate(signingWith(chip.getPrivate()), chipKey));
        assertFalse(new ChipAuthenticator().authenticate(signingWith(other.getPrivate()), chipKey));
    }

    @Test
    public void anUnreadableChipKeyIsRefused() {
        try {
            new ChipAuthenticator().authenticate(signingWith(chip.getPrivate()), new byte[] {0x30, 0x00});
            fail();
        } catch (CardAccessException e) {
            assertEquals("E027", e.getErrorCode());
        }
    }
}
