package unnamed;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERApplicationSpecific;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

//-----------------------------------------------------------------------

/**
 * Class providing methods to parse data-groups into key-value pairs.
 *
 * <p>
 * <b>Description:</b><br>
 * This class is responsible for decoding and parsing all data-groups, so
 * all results returned are high-level data from a user point of view.
 *
 *
 */
final class DataGroupParser
{
	/**
	 * Static and set only when a tag 'A' group is parsed; every later parse on any instance uses
	 * it. While it is null, new String(..., charset) throws NullPointerException, so an 'A' group
	 * must be parsed first.
	 */
	private static Charset charset ;

	private final char       tag ;   // the objects' application class' tag


	/**
	 * Constructs a new instance of this class for decoding
	 * data-groups specified by the tag parameter.
	 *
	 * @param tag
	 *            char      Tag indicating the type of
	 *                      data-group this instance uses
	 * @see DataTag
	 */
	public DataGroupParser(char tag)
	{
		this.tag = tag ;
	}



	/**
	 * Parses a Tlv encoded byte-array with data read from the card and
	 * returns the data as a Map.
	 *
	 * @param dg
	 *          byte-array with raw data from a chip-dataGroup
	 * @return 	<code>Map</code> with DataTags and values found in dg
	 * @throws  CardAccessException if an error occurs during parsing
	 * @see     DataTag
	 */
	public final Map parse(byte[] dg) throws CardAccessException
	{
		Map rv ;

		// extract ASN1Sequence from raw data
		ASN1Sequence sequence = parseSequence(dg) ;

		// For 'C' groups the third element of the sequence holds the XML text.
		if (tag == 'C') {
			// for class 'C' objects, we have to handle XML data differently
		    DERApplicationSpecific der = (DERApplicationSpecific) sequence.getObjectAt(2);
		    byte[] content = der.getContents();
		    // Decoded with the static charset, so this also requires an earlier 'A' group.
		    rv = parseXmlData(content) ;
		} else {
			// this is not a class 'C' object -- handle it normally
			// collect all values from data-group
			Map values = collectValues(sequence, null) ;

			// try to set the correct charset found
			if (tag == 'A') {
				DEROctetString der = (DEROctetString) values.get(DataTag.USED_ENCODING) ;

				// determine charset
				String ch = new String(der.getOctets()) ;
				// Codes "00", "01" and "02" map to ISO-8859-1, -5 and -7. Any other value goes to
				// Charset.forName unchanged, which throws for names it does not know.
				if (ch.equals("00")) {
					ch = "ISO-8859-1" ;
				} else if (ch.equals("01")) {
					ch = "ISO-8859-5" ;
				} else if (ch.equals("02")) {
					ch = "ISO-8859-7" ;
				}
				charset = Charset.forName(ch) ;
			}

			// convert all values into Java-Strings
			Map map = new TreeMap() ;
			for (Iterator it=values.keySet().iterator(); it.hasNext(); ) {
				DataTag dgTag = (DataTag) it.next() ;
				ASN1Primitive der = (ASN1Primitive) values.get(dgTag) ;
				// Absent values are skipped, so the map holds only tags actually present.
				if (der != null) {
					String value = new String(((DEROctetString) der).getOctets(), charset) ;
					map.put(dgTag, value) ;
				}
			}
			rv = map ;
		}
		// Callers get a read-only view; put() throws UnsupportedOperationException.
		return Collections.unmodifiableMap(rv) ;
	}



	/**
	 * Decodes BER-encoded data, which is used by all data-groups, and extracts
	 * an ASN1-sequence of single objects.
	 *
	 * @param bytes	   byte-array with data
	 * @return         ASN1Sequence with objects contained in the data
	 * @throws CardAccessException if an error occurs while decoding.
	 * @see            #collectValues(ASN1Sequence, DataTag)
	 */
	private ASN1Sequence parseSequence(byte[] bytes) throws CardAccessException
	{
		ASN1Sequence rv = null ;
		DERApplicationSpecific der ;

		// This writes into the caller's array, which must hold at least 5 bytes.
		// ChipSession.getDataGroup() hands out clones, so its stored copy is unchanged.
		if (this.tag == 'C') {
			// we have to take special care concerning class 'C' objects
			// here, we have to make some adjustments with the data
			// since it is encoded in a "special" manner ...
			bytes[4] = (byte) 0x80 ;
		}

		try {
			// parse contained object
			der = (DERApplicationSpecific) ASN1Primitive.fromByteArray(bytes) ;
			rv = ASN1Sequence.getInstance(der.getObject(BERTags.SEQUENCE)) ;
			if (rv.size() == 2) {
				// we have another level of nesting occuring - strip off
				der = (DERApplicationSpecific) rv.getObjectAt(1) ;
				rv = ASN1Sequence.getInstance(der.getObject(BERTags.SEQUENCE)) ;
			}

			// check tag
			int apptag = der.getApplicationTag() ;

			// The tag character minus 48 must equal the application tag: 'A' (65) requires 17, 'C'
			// (67) requires 19. After unwrapping, the inner object's tag is the one checked.
			if ((this.tag - apptag) != 48) {
				throw new CardAccessException("E002", "Wrong application") ;
			}
		} catch (IOException e) {
			// The IOException is not attached; only the detail text is kept.
			throw new CardAccessException("E005", "I/O-Error") ;
		}
		return rv ;
	}



	/**
	 * Parses all contained values and returns the sequence as a
	 * <code>Map</code> containing all values as ASN.1 objects.
	 *
	 * @param sequence      The <code>ASN1Sequence</code> from
	 *                      the data-group
	 * @param parentTag     The Tag-object assigned to the parent's
	 *                      object
	 * @return              <code>Map<DataTag, Object></code>
	 *                      mapping tags (DataTag) to values
	 * @see                 #parseSequence(byte[])
	 * @see                 #parse(byte[])
	 * @see                 DataTag
	 */
	private Map collectValues(ASN1Sequence sequence, DataTag parentTag)
	{
		Map map = new HashMap() ;
		Object next = null ;
		int index = 0 ;

		// index only moves forward, so tagged objects must appear in the same order as this list.
		// A tag number not in the list runs past its end and throws IndexOutOfBoundsException.
		List l = DataTag.childrenOf(tag, parentTag) ;
		Enumeration e = sequence.getObjects() ;
		while (e.hasMoreElements()) {
			DERTaggedObject taggedObj = (DERTaggedObject) e.nextElement() ;
			// advance to the child tag with the same tag number as
			// the tagged object
			while ((((DataTag) l.get(index)).getTagNumber() != taggedObj.getTagNo())) {
				index++ ;
			}
			DataTag tag = (DataTag) l.get(index) ;

			// extract next object
			next = taggedObj.getObject() ;

			// For a tagged object inside a tagged object, the key is the child tag matching the
			// inner tag number.
			if (next instanceof DERTaggedObject) {
				// we have an inner tagged object - use its child tag
				taggedObj = (DERTaggedObject) next ;
				tag = tag.findChild(this.tag, taggedObj.getTagNo()) ;
			}

			// Values of inner sequences are flattened into this map; a key found twice keeps the
			// later value.
			if (taggedObj.getObject() instanceof ASN1Sequence) {
				// we have an inner sequence -- add all collected values
				map.putAll(collectValues((ASN1Sequence) taggedObj.getObject(), tag)) ;
			} else {
				map.put(tag, taggedObj.getObject()) ;
			}
		}
		return map ;
	}


	/**
	 * Parses XML-encoded data, which is used by some of the data-groups.
	 *
	 * @param bytes      The byte-array with XML-data
	 * @return           A <code>Map</code> containing all attribute-value-pairs
	 * @throws CardAccessException if a problem arises while decoding
	 * @see              DataTag
	 */
	private static Map parseXmlData(byte[] bytes) throws CardAccessException
	{
		// decode the data with the current charset and wrap it in a root element
		String content = "<?xml version=\"1.0\" standalone=\"no\"?><data>" + (new String(bytes, charset)) + "</data>";
		DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		Document doc;

		try {
          docBuilder = docBuildFactory.newDocumentBuilder();
          doc = docBuilder.parse(new InputSource(new StringReader(content)));
          doc.getDocumentElement().normalize();
		} catch (Exception e) {
			throw new CardAccessException("E005", e);
		}

		Map map = new TreeMap() ;
		// The children of the added <data> root, which is the document's first child.
		NodeList list = doc.getFirstChild().getChildNodes();

		for (int i=0; i<list.getLength(); i++) {
	        Node node = list.item(i);
	        String tag = "";

			try {
				// Dots are removed before lookup, so "A.B" is looked up as "AB". Names
				// DataTag.valueOf() rejects are logged and skipped.
				tag = node.getNodeName().trim().replace(".", "");

				if ((tag.length() != 0) && ! tag.equals("#text")) {
					DataTag dt = DataTag.valueOf(tag);

					if ((dt != null) && (dt.getTagClass() == 'C')) {
						// Only class 'C' tags are kept; each "*#" becomes a newline.
						map.put(dt, node.getTextContent().replace("*#", "\n").trim()); // replace unusual line breaks
					}
				}
			} catch (Exception e) {
				System.err.println("couldn't identify tag for Node: " + node.getNodeName());
			}
		}

		return map;
	}

}   // class DataGroupParser
//-----------------------------------------------------------------------
