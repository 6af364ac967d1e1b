package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Reads the data groups of a document through a {@link DocumentReader},
 * verifies their signatures and certificates and keeps the parsed entries.
 */
public final class DocumentVerifier
{
  /**
   * Kept sorted by tag order, since TreeMap orders enum keys by declaration order; cleared at the
   * start of every load.
   */
  private final Map entries = new TreeMap();
  private final DocumentReader reader;
  /**
   * Starts true, so isValid reports true before any load has run.
   */
  private boolean valid = true;

  // fields related to the verification of the signer certificates
  private List certificates;
  /**
   * Caches the last end-entity certificate whose path validated, so a later part signed by the
   * same certificate skips path validation.
   */
  private Certificate trustedCert;

  /**
   * Creates a new verifier with its own document reader.
   */
  public DocumentVerifier()
  {
    this.reader = new DocumentReader();
  }

  /**
   * Reads the string value associated to a {@link DataTag}.
   * 
   * @param key
   *      the {@link DataTag} used as key for the associated text.
   * @return the stored text, "" if no value is stored for the tag, or
   *         <tt>null</tt> if the tag has children or nothing has been loaded.
   */
  public final String lookup( DataTag key )
  {
    String s;

    // An empty map also covers the state before any load or after a load where no part yielded
    // entries; callers then get null for every tag.
    if (key.hasChildren() || entries.isEmpty())
      {
        // groups have no value of their own
        s = null;
      }
    else if ((s = (String) entries.get(key)) == null)
      {
        // A leaf tag with no stored entry reads as the empty string, never null.
        s = "";
      }

    return s;
  }

  /**
   * Reads the document, verifies parts A, B and C and stores their entries.
   * 
   * @throws CardAccessException
   *       if the document cannot be read or a certificate cannot be parsed.
   */
  public final void load() throws CardAccessException
  {
    byte[] A;
    byte[] B;
    byte[] C;
    DataGroupParser aParser;
    DataGroupParser bParser;
    DataGroupParser cParser;

    // The document must be read before any data group is fetched; clearing afterwards leaves the
    // previous entries in place if reading throws.
    this.reader.readDocument();

    this.entries.clear();

    aParser = new DataGroupParser('A');
    A = stripHeader(this.reader.getDataGroup(0));
    System.out.println("\nPart A: ");
    // Groups 0, 1 and 2 hold the data, its signature and the signer certificate of part A; B and C
    // use groups 3 to 5 and 6 to 8 in the same layout.
    this.valid = verifyPart(this.reader.getDataGroup(0), this.reader
        .getDataGroup(1), this.reader.getDataGroup(2));
    // Entries are stored even when verification fails, so lookup returns data from unverified
    // parts; check isValid separately.
    if (A != null)
      {
        this.entries.putAll(aParser.parse(A));
      }

    bParser = new DataGroupParser('B');
    B = stripHeader(this.reader.getDataGroup(3));
    System.out.println("\nPart B: ");
    // The flags are combined with &= so one failed part makes the whole load invalid, while every
    // later part is still verified and parsed.
    this.valid &= verifyPart(this.reader.getDataGroup(3), this.reader
        .getDataGroup(4), this.reader.getDataGroup(5));
    if (B != null)
      {
        this.entries.putAll(bParser.parse(B));
      }

    cParser = new DataGroupParser('C');
    C = stripHeader(this.reader.getDataGroup(6));
    System.out.println("\nPart C: ");
    this.valid &= verifyPart(this.reader.getDataGroup(6), this.reader
        .getDataGroup(7), this.reader.getDataGroup(8));
    if (C != null)
      {
        this.entries.putAll(cParser.parse(C));
      }
  }

  /**
   * Returns the value bytes after the TLV tag and length, null when the header reports no value
   * offset, or the whole group unchanged when the header cannot be parsed.
   */
  private static byte[] stripHeader( byte[] dg )
  {
    TlvHeader header;
    byte[] value;

    try
      {
        header = new TlvHeader(dg);

        if (header.getValueOffset() > 0)
          {
            // For example, a 10-byte group with a value offset of 2 gives an 8-byte value.
            value = new byte[dg.length - header.getValueOffset()];
            System.arraycopy(dg, header.getValueOffset(), value, 0,
                value.length);
          }
        else
          {
            value = null;
          }
      }
    catch (IOException ioe)
      {
        value = dg;
      }

    return value;
  }

  /**
   * The signature is checked over the whole group, header included, not over the stripped value.
   */
  private boolean verifyPart(final byte[] dg, final byte[] docSignature,
      final byte[] eeCertificate) throws CardAccessException
  {
    final X509Certificate x509;
    boolean ok;

    // A null certificate makes the part invalid; a certificate that cannot be parsed throws from
    // parseCertificate instead.
    if ((x509 = parseCertificate(eeCertificate)) == null)
      {
        return false;
      }

    try
      {
        ok = verifySignature(x509, docSignature, dg);
        System.out.println("Data Signature valid: " + ok);
        // Path validation runs only when the signature matches, so a bad signature never fills the
        // root list or the trusted-certificate cache.
        if (ok)
          {
            boolean verified;

            verified = verifyCertificate(x509);
            ok &= verified;
            System.out.println("DS Certificate valid: " + verified);
          }
      }
    catch (CardAccessException cae)
      {
        // A provider error in signature or path checking is printed and counted as an invalid
        // part, so it does not abort the load.
        cae.printStackTrace();
        ok = false;
      }

    return ok;
  }

  private static boolean verifySignature(final X509Certificate x509,
      final byte[] signature, final byte[] data)
      throws CardAccessException
  {
    boolean ok;
    try
      {
        Signature signer;

        // The digest is taken from the signer certificate's own algorithm name, the signature
        // scheme from the signer's key (an EC key verifies ECDSA), since the issuing CA may use
        // another key algorithm; the "BC" provider must be registered.
        signer = Signature.getInstance(x509.getSigAlgName().replaceFirst("(?i)with.*", "WITH")
            + x509.getPublicKey().getAlgorithm().replaceFirst("^EC$", "ECDSA"), "BC");
        signer.initVerify(x509.getPublicKey());
        signer.update(data);

        ok = signer.verify(signature);
      }
    catch (Exception e)
      {
        throw new CardAccessException("E026", e);
      }

    return ok;
  }

  private boolean verifyCertificate( final Certificate certificate )
      throws CardAccessException
  {
    boolean ok;

    // Matching the cached certificate returns success without checking the path again.
    if (certificate.equals(this.trustedCert))
      {
        ok = true;
      }
    else
      {
        // lazy loading of certificates...
        if (this.certificates == null)
          {
            ArrayList list;

            list = new ArrayList();
            for (Iterator it = this.reader.getRootCertificates().iterator(); it
                .hasNext();)
              {
                // A root certificate that cannot be parsed throws here and leaves the list unset,
                // so the next call tries to build it again.
                list.add(parseCertificate((byte[]) it.next()));
              }

            list.trimToSize();
            this.certificates = list;
          }

        ok = false;
        for (Iterator it = this.certificates.iterator(); it.hasNext();)
          {
            X509Certificate ca;
            try
              {
                CertificateFactory factory;
                List certList;
                CertPath certPath;
                Set anchors;
                CertPathValidator pathValidator;
                PKIXParameters parms;
                ca = (X509Certificate) it.next();

                // validate the path certificate -> root with the root as the
                // only trust anchor, without revocation checks
                factory = CertificateFactory.getInstance("X.509", "BC");
                certList = new ArrayList();
                certList.add(certificate);
                certList.add(ca);
                // The chain holds only the end-entity certificate and the candidate root, so an
                // intermediate CA certificate would not validate.
                certPath = factory.generateCertPath(certList);
                anchors = Collections.singleton(new TrustAnchor(ca, null));

                pathValidator = CertPathValidator.getInstance("PKIX", "BC");
                parms = new PKIXParameters(anchors);
                parms.setRevocationEnabled(false);

                pathValidator.validate(certPath, parms);

                // Only the first root that validates the path counts; its certificate is then
                // cached.
                this.trustedCert = certificate;
                ok = true;
                break;
              }
            catch (CertPathValidatorException e)
              {
                // this root does not match, try the next one
              }
            catch (Exception e)
              {
                // all the others do throw an exception...
                throw new CardAccessException("E026", e);
              }
          }
      }

    return ok;
  }

  /**
   * The input must be a single encoded X.509 certificate; any parse or provider failure is wrapped
   * as E026.
   */
  private static X509Certificate parseCertificate( byte[] encoded )
      throws CardAccessException
  {
    X509Certificate x509;
    try
      {
        CertificateFactory factory;

        factory = CertificateFactory.getInstance("X.509", "BC");
        x509 = (X509Certificate) factory.generateCertificate(
            new ByteArrayInputStream(encoded));
      }
    catch (Exception e)
      {
        throw new CardAccessException("E026", e);
      }

    return x509;
  }

  /**
   * Tells whether the signatures and certificates of all parts were verified
   * by the last {@link #load()}.
   * 
   * @return <tt>true</tt> if all parts were verified successfully.
   */
  public final boolean isValid()
  {
    return this.valid;
  }

  /**
   * Tells whether the underlying reader is authenticated.
   * 
   * @return the authentication state of the reader.
   */
  public final boolean isAuthenticated()
  {
    return this.reader.isAuthenticated();
  }

  /**
   * Provides the names of the available readers.
   * 
   * @return the list of reader names.
   */
  public final List getReaderNames()
  {
    return this.reader.getReaderNames();
  }

  /**
   * Selects the reader to read data from.
   * 
   * @param name
   *      the name of the reader to use.
   */
  public final void setReaderName( final String name )
  {
    this.reader.setReaderName(name);
  }

  /**
   * Provides the name of the selected reader.
   * 
   * @return the name of the selected reader.
   */
  public final String getReaderName()
  {
    return this.reader.getReaderName();
  }
}
