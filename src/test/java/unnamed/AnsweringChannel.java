/*
 * Turns a function into a javax.smartcardio CardChannel so a test can script a chip's replies:
 * each CommandAPDU passed to transmit goes to the function, and its ResponseAPDU is returned as it
 * is.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.function.Function;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A card channel whose chip answers each command through the given function.
 */
final class AnsweringChannel extends CardChannel {

    private final Function<CommandAPDU, ResponseAPDU> chip;

    AnsweringChannel(Function<CommandAPDU, ResponseAPDU> chip) {
        this.chip = chip;
    }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) {
        return chip.apply(command);
    }

    @Override
    public int transmit(ByteBuffer command, ByteBuffer response) {
        // Only the APDU-object form of transmit works, so a caller using the ByteBuffer form fails
        // at once.
        throw new UnsupportedOperationException();
    }

    @Override
    public Card getCard() {
        // No Card object stands behind this channel, so getCard gives null.
        return null;
    }

    @Override
    public int getChannelNumber() {
        return 0;
    }

    @Override
    public void close() {
    }
}
