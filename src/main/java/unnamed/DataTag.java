/*
 * Defines the data item tags as a tree of enum constants, each with a class character, optional
 * BER tag bytes and an optional parent. childrenOf and findChild walk this tree by matching a
 * requested class, where '*' matches any class, and the tag number that getTagNumber decodes from
 * the tag bytes. Descriptions come from a resource bundle loaded once at class initialization, and
 * getPath turns a constant's name into a dotted code.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The tags of the eVRC data items, each with its tag class, its tag bytes and
 * its parent tag. The descriptions of the tags are read from the resource
 * bundle <tt>META-INF/tags</tt>.
 */
public enum DataTag
{
  /**
   * The '*' class makes TAG_VERSION, C, F and P match in childrenOf whichever class 'A', 'B' or
   * 'C' is asked for.
   */
  TAG_VERSION('*', new byte[] { (byte) 0x80 }),
  MEMBER_STATE('A', new byte[] { (byte) 0x9f, 0x33 }),
  FORMER_DOC_NAME('A', new byte[] { (byte) 0x9f, 0x34 }),
  PROPER_AUTHORITY_NAME('A', new byte[] { (byte) 0x9f, 0x35 }),
  ISSUING_AUTHORITY_NAME('A', new byte[] { (byte) 0x9f, 0x36 }),
  USED_ENCODING('A', new byte[] { (byte) 0x9f, 0x37 }),
  UNIQUE_SERIAL_NUMBER('A', new byte[] { (byte) 0x9f, 0x38 }),
  A('A', new byte[] { (byte) 0x81 }),
  B('A', new byte[] { (byte) 0x82 }),
  C('*', new byte[] { (byte) 0xa1 }),
  C1('A', new byte[] { (byte) 0xa2 }, C),
  C11('A', new byte[] { (byte) 0x83 }, C1),
  C12('A', new byte[] { (byte) 0x84 }, C1),
  C13('A', new byte[] { (byte) 0x85 }, C1),
  C4('A', new byte[] { (byte) 0x86 }, C),
  D('A', new byte[] { (byte) 0xa3 }),
  D1('A', new byte[] { (byte) 0x87 }, D),
  D2('A', new byte[] { (byte) 0x88 }, D),
  D3('A', new byte[] { (byte) 0x89 }, D),
  E('A', new byte[] { (byte) 0x8a }),
  F('*', new byte[] { (byte) 0xa4 }),
  F1('A', new byte[] { (byte) 0x8b }, F),
  F2('B', new byte[] { (byte) 0x96 }, F),
  F3('B', new byte[] { (byte) 0x97 }, F),
  G('A', new byte[] { (byte) 0x8c }),
  H('A', new byte[] { (byte) 0x8d }),
  I('A', new byte[] { (byte) 0x8e }),
  J('B', new byte[] { (byte) 0x98 }),
  K('A', new byte[] { (byte) 0x8f }),
  L('B', new byte[] { (byte) 0x99 }),
  M('B', new byte[] { (byte) 0x9a }),
  N('B', new byte[] { (byte) 0xad }),
  /**
   * A first byte of 0x9f has all five low bits set, so the tag number is in the next byte. For N1,
   * 0x1f gives 31.
   */
  N1('B', new byte[] { (byte) 0x9f, 0x1f }, N),
  N2('B', new byte[] { (byte) 0x9f, 0x20 }, N),
  N3('B', new byte[] { (byte) 0x9f, 0x21 }, N),
  N4('B', new byte[] { (byte) 0x9f, 0x22 }, N),
  N5('B', new byte[] { (byte) 0x9f, 0x23 }, N),
  O('B', new byte[] { (byte) 0xae }),
  O1('B', new byte[] { (byte) 0x9b }, O),
  O2('B', new byte[] { (byte) 0x9c }, O),
  P('*', new byte[] { (byte) 0xa5 }),
  P1('A', new byte[] { (byte) 0x90 }, P),
  P2('A', new byte[] { (byte) 0x91 }, P),
  P3('A', new byte[] { (byte) 0x92 }, P),
  P4('B', new byte[] { (byte) 0x9d }, P),
  P5('B', new byte[] { (byte) 0x9e }, P),
  Q('A', new byte[] { (byte) 0x93 }),
  R('B', new byte[] { (byte) 0x9f, 0x24 }),
  S('A', new byte[] { (byte) 0xa6 }),
  S1('A', new byte[] { (byte) 0x94 }, S),
  S2('A', new byte[] { (byte) 0x95 }, S),
  T('B', new byte[] { (byte) 0x9f, 0x25 }),
  U('B', new byte[] { (byte) 0xaf }),
  U1('B', new byte[] { (byte) 0x9f, 0x26 }, U),
  U2('B', new byte[] { (byte) 0x9f, 0x27 }, U),
  U3('B', new byte[] { (byte) 0x9f, 0x28 }, U),
  V('B', new byte[] { (byte) 0xb0 }),
  V1('B', new byte[] { (byte) 0x9f, 0x29 }, V),
  V2('B', new byte[] { (byte) 0x9f, 0x2a }, V),
  V3('B', new byte[] { (byte) 0x9f, 0x2b }, V),
  V4('B', new byte[] { (byte) 0x9f, 0x2c }, V),
  V5('B', new byte[] { (byte) 0x9f, 0x2d }, V),
  V6('B', new byte[] { (byte) 0x9f, 0x2e }, V),
  V7('B', new byte[] { (byte) 0x9f, 0x2f }, V),
  V8('B', new byte[] { (byte) 0x9f, 0x30 }, V),
  V9('B', new byte[] { (byte) 0x9f, 0x31 }, V),
  W('B', new byte[] { (byte) 0x9f, 0x32 }),
  /**
   * Class-only constants have no tag bytes and no parent, so getTagNumber returns -1 for them.
   */
  A1('C'),
  A2('C'),
  A3('C'),
  A4('C'),
  A5('C'),
  A6('C'),
  A7('C'),
  A8('C'),
  A10('C'),
  A12('C'),
  A13A20A17A18A19('C'),
  A16('C'),
  A23('C'),
  A24('C'),
  A25('C'),
  A26('C');

  /**
   * Enum constants are built before this block runs. The bundle field below has no initializer, so
   * the value set here is kept. If the bundle is missing, class initialization fails.
   */
  static
  {
    // by default, using the default locale
    bundle = ResourceBundle.getBundle("META-INF/tags", Locale.getDefault());
  }
  private static ResourceBundle bundle;

  private byte[] tagBytes;
  private DataTag parent;
  private char tagClass;

  private DataTag( final char tagClass, final byte[] tagBytes,
      final DataTag parent )
  {
    this.tagClass = tagClass;
    this.tagBytes = tagBytes;
    this.parent = parent;
  }

  private DataTag( final char tagClass, final byte[] tagBytes )
  {
    this(tagClass, tagBytes, null);
  }

  private DataTag( final char tagClass )
  {
    this(tagClass, null, null);
  }

  /**
   * Indicates whether this {@link DataTag} has or not children tags.
   * 
   * @return <tt>true</tt> if this tag has children tags.
   */
  final boolean hasChildren()
  {
    DataTag[] all;
    boolean r;

    r = false;
    all = DataTag.values();
    // There are no stored child links, so each call scans every constant once.
    for (int i = 0; i < all.length; ++i)
      {
        DataTag tag;

        tag = all[i];
        if (tag.parent == this)
          {
            r = true;
            break;
          }
      }

    return r;
  }

  /**
   * Returns, in declaration order, the constants whose parent is the given one (null for top
   * level) and whose class equals tagClass or is '*'. For example, childrenOf('B', F) gives F2 and
   * F3 but not F1, whose class is 'A'.
   */
  static List childrenOf( final char tagClass, final DataTag parent )
  {
    final List res;
    DataTag[] all;

    res = new ArrayList();
    all = DataTag.values();
    for (int i = 0; i < all.length; ++i)
      {
        DataTag tag;

        tag = all[i];
        if (tag.parent == parent
            && (tag.tagClass == tagClass || tag.tagClass == '*'))
          {
            res.add(tag);
          }
      }

    return res;
  }

  /**
   * Only the decoded number is compared, not the whole tag byte. For class 'A' under the top
   * level, both A (0x81) and C (0xa1) decode to 1, and A, declared first, is returned. The method
   * returns null if no child matches.
   */
  final DataTag findChild( final char tagClass, final int tagNumber )
  {
    DataTag f;

    f = null;
    for (Iterator it = childrenOf(tagClass, this).iterator(); it.hasNext();)
      {
        DataTag tag;

        tag = (DataTag) it.next();
        if (tag.getTagNumber() == tagNumber)
          {
            f = tag;
            break;
          }
      }

    return f;
  }

  @Override
  public final String toString()
  {
    return name();
  }

  // package-wide
  final int getTagNumber()
  {
    final int tagNumber;
    int p;
    byte tagByte;
    int i;

    if (this.tagBytes == null)
      {
        i = -1;
      }
    else
      {
        p = 0;
        // The low five bits hold the number, so 0x96 gives 0x16, which is 22. The value 0x1f
        // instead means the number follows in later bytes.
        tagNumber = this.tagBytes[p++] & 0x1f;
        if (tagNumber == 0x1f)
          {
            int n;

            n = 0;
            tagByte = this.tagBytes[p++];
            // The check tagByte >= 0x00 is false whenever the high bit is set, so this loop never
            // runs and only one subsequent byte is read.
            while (tagByte >= 0x00 && (tagByte & 0x80) != 0)
              {
                n |= tagByte & 0x7f;
                n <<= 7;
                tagByte = this.tagBytes[p++];
              }
            // Adds the seven low bits of the last number byte. For MEMBER_STATE (0x9f 0x33) this
            // gives 0x33, which is 51.
            n |= tagByte & 0x7f;

            i = n;
          }
        else
          {
            i = tagNumber;
          }
      }

    return i;
  }

  // package-wide
  final char getTagClass()
  {
    return this.tagClass;
  }

  /**
   * Retrieves the actual description of this tag (internationalized).
   * 
   * @return the i18nd description tag.
   */
  public final String getDescription()
  {
    // The constant's name is the bundle key. ResourceBundle.getString throws
    // MissingResourceException when the key is absent.
    return bundle.getString(name());
  }

  public final String getPath()
  {
    String name = name();

    // turn the name into a dotted code, e.g. "C11" into "C.1.1"
    if (name.length() > 1)
      {
        // Names starting with A are handled first, so that A10 becomes A.10 instead of being split
        // by the three-character branch into A.1.0.
        if (name.startsWith("A"))
          {
            // Each A starts a new line, so A13A20A17A18A19 becomes A.13 through A.19, one per
            // line, and substring(1) drops the leading line break.
            name = name.replaceAll("A", "\nA.").substring(1);
          }
        else if (name.length() == 2)
          {
            name = name.charAt(0) + "." + name.charAt(1);
          }
        else if (name.length() == 3)
          {
            name =
                 name.charAt(0) + "." + name.charAt(1) + "." + name.charAt(2);
          }
      }

    return name;
  }
}
