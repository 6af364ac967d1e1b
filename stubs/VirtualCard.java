/*
 * STAND-IN for the chip of a registration certificate (Zulassungsbescheinigung Teil I). The card is
 * a device and is not rebuilt here: this small program joins the virtual reader "Virtual PCD 00 00"
 * of vsmartcard-vpcd over its TCP protocol (localhost, port 35963) and answers the commands that
 * the program sends. Its files are built at start from an input file of vehicle data, one entry
 * per DataTag name; parts A and B are signed with the test document signer key in this folder,
 * and the chip key for chip authentication is made anew at every start.
 *
 * Start from the project's root, with pcscd running:
 *   java stubs/VirtualCard.java stubs/sample-card.properties [tampered]
 * "tampered" changes part B after it was signed, so that its data does not match its signature.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public class VirtualCard {

    /** Layout of part A: each entry's name and its tags, from the outermost group to the entry. */
    private static final String PART_A = "TAG_VERSION 80;MEMBER_STATE 9F33;FORMER_DOC_NAME 9F34;"
            + "PROPER_AUTHORITY_NAME 9F35;ISSUING_AUTHORITY_NAME 9F36;USED_ENCODING 9F37;UNIQUE_SERIAL_NUMBER 9F38;"
            + "A 81;B 82;C11 A1 A2 83;C12 A1 A2 84;C13 A1 A2 85;C4 A1 86;D1 A3 87;D2 A3 88;D3 A3 89;E 8A;"
            + "F1 A4 8B;G 8C;H 8D;I 8E;K 8F;P1 A5 90;P2 A5 91;P3 A5 92;Q 93;S1 A6 94;S2 A6 95";

    /** Layout of part B, as {@link #PART_A}. */
    private static final String PART_B = "TAG_VERSION 80;F2 A4 96;F3 A4 97;J 98;L 99;M 9A;"
            + "N1 AD 9F1F;N2 AD 9F20;N3 AD 9F21;N4 AD 9F22;N5 AD 9F23;O1 AE 9B;O2 AE 9C;P4 A5 9D;P5 A5 9E;"
            + "R 9F24;T 9F25;U1 AF 9F26;U2 AF 9F27;U3 AF 9F28;V1 B0 9F29;V2 B0 9F2A;V3 B0 9F2B;V4 B0 9F2C;"
            + "V5 B0 9F2D;V6 B0 9F2E;V7 B0 9F2F;V8 B0 9F30;V9 B0 9F31;W 9F32";

    private static final byte[] ATR = hex("3B80800101");
    private static final byte[] AID = hex("A0000004564556522D3031");
    private static final byte[] OK = hex("9000");

    private final Map<String, byte[]> files = new HashMap<>();
    private final KeyPair chipKey;
    private byte[] selected;

    private record Entry(String[] tags, byte[] value) {
    }

    /**
     * Builds the card's files from the input.
     *
     * @param input    entries by DataTag name
     * @param tampered whether part B is changed after it was signed
     */
    public VirtualCard(Properties input, boolean tampered) throws Exception {
        Charset charset = Charset.forName(switch (input.getProperty("USED_ENCODING", "00")) {
            case "01" -> "ISO-8859-5";
            case "02" -> "ISO-8859-7";
            default -> "ISO-8859-1";
        });
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        chipKey = generator.generateKeyPair();

        ByteArrayOutputStream c = new ByteArrayOutputStream();
        tlv(c, hex("80"), input.getProperty("TAG_VERSION", "").getBytes(charset));
        tlv(c, hex("54"), chipKey.getPublic().getEncoded());
        StringBuilder xml = new StringBuilder();
        for (String name : new TreeSet<>(input.stringPropertyNames())) {
            if (name.matches("A\\d.*")) {
                String element = name.replace("A", "A.");
                xml.append('<').append(element).append('>')
                        .append(input.getProperty(name).replace("&", "&amp;").replace("<", "&lt;").replace("\n", "*#"))
                        .append("</").append(element).append('>');
            }
        }
        tlv(c, hex("55"), xml.toString().getBytes(charset));
        // part C's length always takes the three-byte form, so that its first element is at byte 4
        ByteArrayOutputStream partC = new ByteArrayOutputStream();
        partC.write(new byte[] {0x73, (byte) 0x82, (byte) (c.size() >> 8), (byte) c.size()});
        c.writeTo(partC);

        X509Certificate signer = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(Files.newInputStream(Path.of("stubs", "ds-cert.pem")));
        String pem = Files.readString(Path.of("stubs", "ds-key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey signerKey = KeyFactory.getInstance("EC")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        byte[][] parts = {part(0x71, PART_A, input, charset), part(0x72, PART_B, input, charset), partC.toByteArray()};
        for (int i = 0; i < parts.length; i++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            tlv(file, hex("80"), hex("D0" + i + "1"));
            file.write(parts[i]);
            byte[] data = file.toByteArray();
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(signerKey);
            signature.update(data);
            files.put("D0" + i + "1", data);
            files.put("E0" + i + "1", signature.sign());
            files.put("C0" + i + "1", signer.getEncoded());
        }
        if (tampered) {
            byte[] partB = files.get("D011");
            partB[partB.length - 1] ^= 0x01;
        }
    }

    /** Encodes part A or B: an application-class object holding the entries of the input that the layout names. */
    private static byte[] part(int tag, String layout, Properties input, Charset charset) throws IOException {
        List<Entry> entries = new ArrayList<>();
        for (String line : layout.split(";")) {
            String[] words = line.split(" ");
            String value = input.getProperty(words[0]);
            if (value != null) {
                entries.add(new Entry(Arrays.copyOfRange(words, 1, words.length), value.getBytes(charset)));
            }
        }
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        writeElements(content, entries, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tlv(out, new byte[] {(byte) tag}, content.toByteArray());
        return out.toByteArray();
    }

    /** Writes the entries at the given depth: a leaf as a primitive element, a group as a constructed one. */
    private static void writeElements(ByteArrayOutputStream out, List<Entry> entries, int depth) throws IOException {
        for (int i = 0; i < entries.size();) {
            String tag = entries.get(i).tags()[depth];
            if (entries.get(i).tags().length == depth + 1) {
                tlv(out, hex(tag), entries.get(i++).value());
            } else {
                int end = i;
                while (end < entries.size() && entries.get(end).tags()[depth].equals(tag)) {
                    end++;
                }
                ByteArrayOutputStream group = new ByteArrayOutputStream();
                writeElements(group, entries.subList(i, end), depth + 1);
                tlv(out, hex(tag), group.toByteArray());
                i = end;
            }
        }
    }

    private static void tlv(ByteArrayOutputStream out, byte[] tag, byte[] value) throws IOException {
        out.write(tag);
        if (value.length > 0xFF) {
            out.write(new byte[] {(byte) 0x82, (byte) (value.length >> 8), (byte) value.length});
        } else if (value.length > 0x7F) {
            out.write(new byte[] {(byte) 0x81, (byte) value.length});
        } else {
            out.write(value.length);
        }
        out.write(value);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Answers one command APDU. */
    byte[] execute(byte[] apdu) throws Exception {
        int p1 = apdu[2] & 0xFF;
        // The class byte is never checked in this stub, unlike a card, which refuses a class it
        // does not support with 6E00.
        switch (apdu[1] & 0xFF) {
            case 0xA4: // SELECT: the application by its AID, or a file by its id
                byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
                if (p1 == 0x04) {
                    return Arrays.equals(data, AID) ? OK : hex("6A82");
                }
                selected = files.get(String.format("%02X%02X", data[0], data[1]));
                return selected != null ? OK : hex("6A82");
            case 0xCA: // GET DATA
                // GET DATA gives the same two bytes here whatever P1 P2 name, unlike a card, which
                // answers with the data object that P1 P2 name.
                return concat("GD".getBytes(StandardCharsets.US_ASCII), OK);
            case 0xB0: // READ BINARY: at most 256 bytes from the offset P1 P2
                int offset = (p1 << 8) | (apdu[3] & 0xFF);
                if (selected == null || offset > selected.length) {
                    return hex("6B00");
                }
                // The Le byte of the command is ignored and up to 256 bytes are always sent,
                // unlike a card, which sends no more than Le bytes.
                return concat(Arrays.copyOfRange(selected, offset, Math.min(selected.length, offset + 256)), OK);
            case 0x88: // INTERNAL AUTHENTICATE: the challenge signed by the chip key, as r followed by s
                Signature signature = Signature.getInstance("NONEwithECDSA");
                signature.initSign(chipKey.getPrivate());
                signature.update(apdu, 5, apdu[4] & 0xFF);
                byte[] der = signature.sign();
                int rLength = der[3];
                byte[] r = Arrays.copyOfRange(der, 4, 4 + rLength);
                byte[] s = Arrays.copyOfRange(der, 6 + rLength, der.length);
                return concat(concat(fixed(r), fixed(s)), OK);
            default:
                return hex("6D00");
        }
    }

    /** An integer of the signature as exactly 32 bytes. */
    private static byte[] fixed(byte[] n) {
        byte[] r = new byte[32];
        int length = Math.min(n.length, 32);
        System.arraycopy(n, n.length - length, r, 32 - length, length);
        return r;
    }

    /** Joins vpcd's reader "Virtual PCD 00 00" and answers it until the connection ends. */
    void run() throws Exception {
        try (Socket socket = new Socket("localhost", 35963)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            System.out.println("Karte bereit");
            while (true) {
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] answer = null;
                if (message.length > 1) {
                    answer = execute(message);
                } else if (message[0] == 4) {
                    answer = ATR;
                } // power on, power off and reset need no answer
                if (answer != null) {
                    out.writeShort(answer.length);
                    out.write(answer);
                    out.flush();
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties input = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)) {
            input.load(reader);
        }
        new VirtualCard(input, args.length > 1 && args[1].equals("tampered")).run();
    }
}
