/*
 * Checks how DocumentVerifier.load fails or degrades: with no card, with a card whose member state
 * was changed, and with a card started in tampered mode. It also loads the root certificates in a
 * child JVM whose smart-card service socket does not exist. Each load uses a fresh verifier set to
 * StandInCard.READER, and only error codes are compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The error paths of reading a card: no card, a foreign card, data that does not match its signature.
 */
public class ReadErrorsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static DocumentVerifier verifier() {
        DocumentVerifier verifier = new DocumentVerifier();
        verifier.setReaderName(StandInCard.READER);
        return verifier;
    }

    private static void assertLoadFails(String errorCode) {
        try {
            verifier().load();
            fail();
        } catch (CardAccessException e) {
            // Only the code is compared, so message wording may change freely.
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    /** Started by {@link #rootCertificatesAreLoadedWhenTheReaderServiceIsDown()}: prints how many roots were loaded. */
    public static void main(String[] args) {
        int loaded = 0;
        for (Object certificate : new DocumentReader().getRootCertificates()) {
            loaded++;
        }
        System.out.println(loaded);
    }

    @Test
    public void rootCertificatesAreLoadedWhenTheReaderServiceIsDown() throws Exception {
        // A child JVM with the same classpath runs main, because the environment variable has to
        // be set before the process starts.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ReadErrorsTest.class.getName());
        // pcscd is looked for at a socket that is not there
        builder.environment().put("PCSCLITE_CSOCK_NAME", new File(folder.getRoot(), "pcscd.comm").getPath());
        Process process = builder.start();
        // Two root certificates must load although the reader service cannot be reached; only the
        // first output line is read.
        assertEquals("2", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        process.waitFor();
    }

    @Test
    public void noCardInTheReader() {
        // No card process is started in this test, so load must fail with E010.
        assertLoadFails("E010");
    }

    @Test
    public void foreignCardIsRefused() throws Exception {
        File input = folder.newFile("foreign.properties");
        // Copies the sample card with only the member state changed; load must refuse that card
        // with E013.
        Files.writeString(input.toPath(), Files.readString(Path.of("stubs/sample-card.properties"),
                StandardCharsets.UTF_8).replace("MEMBER_STATE=Österreich", "MEMBER_STATE=Deutschland"));
        try (StandInCard card = new StandInCard(input.getPath())) {
            assertLoadFails("E013");
        }
    }

    @Test
    public void dataThatDoesNotMatchItsSignatureIsNotValid() throws Exception {
        try (StandInCard card = new StandInCard("stubs/sample-card.properties", "tampered")) {
            DocumentVerifier verifier = verifier();
            verifier.load();
            // Tampered data still loads and authenticates; only validity fails, and the values
            // read stay available.
            assertFalse(verifier.isValid());
            assertTrue(verifier.isAuthenticated());
            assertEquals("MU-123AB", verifier.lookup(DataTag.A));
        }
    }
}
