/*
 * Runs stubs/VirtualCard.java in a separate JVM with an input file and optional flags. It waits
 * for the ready line and for a card to appear in the reader named READER. On close it kills the
 * process and waits for the card to go. The constructor and close each wait on the reader for up
 * to 10 seconds and fail by assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Starts the stand-in card of stubs/ in its own process, in the virtual reader, and removes it again.
 */
final class StandInCard implements AutoCloseable {

    static final String READER = "Virtual PCD 00 00";

    private final Process process;

    StandInCard(String input, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/VirtualCard.java", input));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // stderr is merged into stdout, so an error printed first fails this check; reading this
        // line also blocks until the process prints it.
        assertEquals("Karte bereit", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
        assertTrue(terminal().waitForCardPresent(10000));
    }

    /**
     * The terminal is looked up again from the default TerminalFactory on each call.
     */
    private static CardTerminal terminal() {
        return TerminalFactory.getDefault().terminals().getTerminal(READER);
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        process.waitFor();
        assertTrue(terminal().waitForCardAbsent(10000));
    }
}
