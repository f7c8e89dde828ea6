/*
 * Signs and verifies data with the KALKAN JCE provider in three forms: raw signatures returned as
 * Base64, enveloped XML signatures built with Apache XML Security, and CMS/PKCS#7 signed data. The
 * static block registers the provider once per JVM. Every Signature, CertStore and KeyStore lookup
 * here then names "KALKAN". Key material comes either as a PrivateKey with its X509Certificate, or
 * as a store type, path and password; from these a KeyStore is loaded, the key or certificate is
 * read by alias, and control passes to the key-based methods. The certificate's
 * signature-algorithm OID picks the XML signature and digest URIs or the CMS digest, and a Swing
 * dialog plus a smart-card reader listing collect store parameters from a user.
 */
package kz.selvarel.kalkan;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kz.gov.pki.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.exception.KaztokenException;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.pki.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.pki.kalkan.jce.provider.cms.SignerInformationStore;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.gov.pki.kalkan.xmldsig.KncaXS;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SignUtil {
	/**
	 * Charset for turning Java strings into bytes before signing or verifying; a signature over
	 * these bytes only verifies against text encoded the same way, since a Cyrillic letter, for
	 * example, is two bytes here.
	 */
	private static final String ENCODING = "UTF-8";

	static{
		// Registers the provider only when none named KALKAN is present, so loading this class
		// alongside other code that already registered it adds no duplicate; in that case
		// KncaXS.loadXMLSecurity is not called from this block either.
		if(Security.getProvider("KALKAN")==null) {
			Security.addProvider(new KalkanProvider());
			KncaXS.loadXMLSecurity();
		}		
	}

	/**
	 * These fields hold the input and parsed state of the most recent verifySignFile call on this
	 * instance; the static methods never read them, and a second call on the same instance
	 * overwrites them.
	 */
	private byte[] pkcs7 = null;
	private byte[] text = null;
	private SignerInformation info = null;
	private CMSSignedData signedData = null;
	private boolean isContent = false;

	/**
	 * Parses the string with XmlUtil using the given encoding, then signs it through signXml and
	 * returns the signed document as text.
	 */
	public static String signXmlString(String data, PrivateKey pk, X509Certificate cert, String encoding) throws XMLSecurityException, TransformerConfigurationException, IOException,
	TransformerException, SAXException, ParserConfigurationException{
		return signXml(XmlUtil.createXmlDocumentFromString(data, encoding), pk, cert);
	}

	public static String signXmlFile(String filePath, PrivateKey pk, X509Certificate cert) throws XMLSecurityException, TransformerConfigurationException, IOException,
	TransformerException, SAXException, ParserConfigurationException{
		return signXml(XmlUtil.createXmlDocumentFromFile(filePath), pk, cert);
	}

	/**
	 * Builds an enveloped XML signature: the reference URI "" covers the whole document, the
	 * Signature element becomes the last child of the root, and the enveloped-signature transform
	 * removes that element from the digested data so the signature can sit inside what it signs.
	 * Returns null without signing when the document has no root element.
	 */
	private static String signXml(Document document, PrivateKey pk, X509Certificate cert) throws XMLSecurityException, TransformerConfigurationException, IOException, TransformerException{
		String signMethod = null;
		String digestMethod = null;
		String signedXml = null;

		// The certificate's own signature OID picks the URIs: SHA-1 RSA and SHA-256 RSA get their
		// matching pairs, and any other OID falls through to the GOST 34.310/34.311 URIs.
		String signAlgOID = cert.getSigAlgOID();

		if(signAlgOID.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())){
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";
		}else if(signAlgOID.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())){
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			digestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
		}else{
			signMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";
		}
		
		XMLSignature sig = new XMLSignature(document, "", signMethod);
		if (document.getDocumentElement() != null) {
			// Appending before sign() matters, because the enveloped transform can only strip an
			// element that is already in the tree when the reference digest is computed.
			document.getDocumentElement().appendChild(sig.getElement());
			
			Transforms transforms = new Transforms(document);
			transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			// Canonicalization keeps comments, so editing an XML comment after signing changes the
			// digest and breaks verification.
			transforms.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");
			sig.addDocument("", transforms, digestMethod);
			// Embeds the certificate in KeyInfo; verifyXmlDocument reads it back from there, so a
			// document signed here carries what its check needs.
			sig.addKeyInfo(cert);
			
			sig.sign(pk);
			
			StringWriter sw = new StringWriter();
			// An identity Transformer serializes the whole DOM, including the new Signature, to a
			// string; the result is also printed to standard output.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			DOMSource xmlSource = new DOMSource(document);
			StreamResult outputTarget = new StreamResult(sw);	

			transformer.transform(xmlSource, outputTarget);
			sw.flush();
			signedXml = sw.toString();
			System.out.println(signedXml);
			sw.close();
		}
		
		return signedXml;
	}

	/**
	 * Parses the file namespace-aware, which Apache XML Security relies on to recognise the
	 * signature elements, then checks all signatures through verifyXmlDocument(Document).
	 */
	public static boolean verifyXmlFile(String filePath) throws Exception{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document document = db.parse(new File(filePath));

		return verifyXmlDocument(document);
	}

	/**
	 * Same as verifyXmlFile but parses the string's bytes in the given encoding; an encoding name
	 * Java does not know throws UnsupportedEncodingException.
	 */
	public static boolean verifyXmlString(String document, String encoding) throws Exception{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new ByteArrayInputStream(document.getBytes(encoding)));

		return verifyXmlDocument(doc);
	}

	/**
	 * Raw signature, not CMS: the key's algorithm name doubles as the Signature algorithm name, so
	 * KALKAN must offer a Signature under exactly that name or getInstance throws
	 * NoSuchAlgorithmException. The result carries no certificate or content; the verifier needs
	 * the same bytes and the matching public key.
	 */
	public static byte[] signData(byte[] data, PrivateKey pk) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException{

		Signature signature = Signature.getInstance(pk.getAlgorithm(), "KALKAN");

		signature.initSign(pk);

		signature.update(data);

		return signature.sign();
	}

	/**
	 * Reads the whole file into memory, signs it raw and Base64-encodes the signature;
	 * verifySign(File, String, X509Certificate) performs the matching check.
	 */
	public static String signDataFile(String filePath, PrivateKey pk) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException{

		byte[] data = FileUtil.getBytesFromFile(filePath);

		byte[] signedData = signData(data, pk);

		return new String(Base64.encode(signedData));
	}

	/**
	 * Encodes the text as UTF-8 before signing; verifySign(String, String, X509Certificate) and
	 * or3VerifySign encode it the same way, so both sides agree on the bytes.
	 */
	public static String signData(String data, PrivateKey pk) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, UnsupportedEncodingException{

		byte[] signedData = signData(data.getBytes(ENCODING), pk);

		return new String(Base64.encode(signedData));
	}

	/**
	 * Core raw check reached by every verifySign overload and by verify. It prints the data, the
	 * signature and the encoded key as hex, plus the key algorithm, then verifies with a KALKAN
	 * Signature named after the public key's algorithm, mirroring signData.
	 */
	private static boolean verifySign(byte[] data, byte[] signedData, PublicKey pubKey) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException{

		System.out.println("data="+Hex.encodeStr(data));
		System.out.println("signatureData="+Hex.encodeStr(signedData));
		System.out.println("publicKey="+Hex.encodeStr(pubKey.getEncoded()));
		System.out.println(pubKey.getAlgorithm());

		Signature signature = Signature.getInstance(pubKey.getAlgorithm(), "KALKAN");

		signature.initVerify(pubKey);

		signature.update(data);

		return signature.verify(signedData);
	}

	public static boolean verifySign(String data, String sign, X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException{
		// Writes the certificate's encoded public key to a fixed path before verifying; if that
		// write throws IOException, no verification takes place.
		FileUtil.saveToFile(cert.getPublicKey().getEncoded(), "c:\\pubkey.key");
		return verifySign(data.getBytes(ENCODING), Base64.decode(sign), cert.getPublicKey());
	}

	/**
	 * Differs from verifySign(String, String, X509Certificate) only in using the Charset overload
	 * of getBytes, which cannot throw UnsupportedEncodingException, and in writing no key file.
	 */
	public static boolean or3VerifySign(String data, String sign, X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException{
		return verifySign(data.getBytes(Charset.forName(ENCODING)), Base64.decode(sign), cert);
	}

	public static boolean verifySign(byte[] data, byte[] sign, X509Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException{
		return verifySign(data, sign, cert.getPublicKey());
	}

	public static boolean verifySign(File file, String sign, X509Certificate cert)throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, IOException{
		return verifySign(FileUtil.getBytesFromFile(file.getAbsolutePath()), Base64.decode(sign), cert.getPublicKey());
	}

	/**
	 * Checks every ds:Signature under the root, last first, and returns false at the first one
	 * that fails; a document with none returns false. Each checked signature is removed from the
	 * caller's document, so the DOM is changed afterwards.
	 */
	public static boolean verifyXmlDocument(Document document)throws XMLSignatureException, XMLSecurityException, Exception{
		boolean verifStatus=false;
		XMLSignature signature=null;
		Element rootEl = document.getDocumentElement();
		Element sigElement=null;
		// The lookup is by qualified tag name, so only signatures written with the ds prefix are
		// counted.
		int signCount = rootEl.getElementsByTagName("ds:Signature").getLength();
		for (int i = 0; i < signCount; i++) {
			// Index signCount-1-i always names the current last signature, because each pass
			// removes what it checked: with three signatures the passes read item(2), then item(1)
			// of the shrunk live list, then item(0). Last-first order matters because a later
			// signature appended by signXml was computed over a document that still held the
			// earlier ones.
			sigElement = (Element)rootEl.getElementsByTagName("ds:Signature").item(signCount - 1 - i);
			if (null == sigElement) {
				return false;
			}
			signature = new XMLSignature(sigElement, "");
			KeyInfo ki = signature.getKeyInfo();
			// An embedded certificate is preferred and a bare public key is the fallback; KeyInfo
			// with neither raises an Exception rather than returning false.
			X509Certificate certificate = ki.getX509Certificate();
			if (certificate != null) {
				verifStatus = signature.checkSignatureValue(certificate);
			} else {
				PublicKey pubKey = ki.getPublicKey();
				if (pubKey != null) {
					verifStatus = signature.checkSignatureValue(pubKey);
				} else {
					throw new Exception("Cannot obtain information about public key. Verification is impossible.");
				}
			}
			// removeChild needs the signature to be a direct child of the root, which is where
			// signXml puts it; a nested signature makes this throw a DOMException.
			rootEl.removeChild(sigElement);
			if (!verifStatus) {
				return verifStatus;
			}
		}

		return verifStatus;	
	}

	/**
	 * Purely positional: takes child 1 of the first S:Envelope, then child 1 of that node. In
	 * indented XML each child 0 is the whitespace text before the first element, so each item(1)
	 * is the first child element; without whitespace it is the second element instead.
	 */
	public static Element getSignTag(Document document){
		Node env = document.getElementsByTagName("S:Envelope").item(0);
		Node body = env.getChildNodes().item(1);
		return (Element)body.getChildNodes().item(1);
	}

	/**
	 * Verifies one given Signature element with the same KeyInfo rules as the document form, but
	 * leaves the DOM unchanged; a null element returns false. Pairs with getSignTag for the
	 * envelope case.
	 */
	public static boolean verifyXmlDocument(Element tag)throws XMLSignatureException, XMLSecurityException, Exception{
		if (null == tag) {
			return false;
		}
		boolean verifStatus=false;
		XMLSignature signature = new XMLSignature(tag, "");
		KeyInfo ki = signature.getKeyInfo();
		X509Certificate certificate = ki.getX509Certificate();
		if (certificate != null) {
			verifStatus = signature.checkSignatureValue(certificate);
		} else {
			PublicKey pubKey = ki.getPublicKey();
			if (pubKey != null) {
				verifStatus = signature.checkSignatureValue(pubKey);
			} else {
				throw new Exception("Cannot obtain information about public key. Verification is impossible.");
			}
		}

		return verifStatus;	
	}

	/**
	 * Builds a CMS SignedData with one signer and only that signer's certificate embedded, and
	 * returns its DER encoding in Base64. The data is converted with the caller's encoding, so
	 * verifyPkcs7 given a text, which it encodes as UTF-8, agrees only when that encoding is UTF-8
	 * or the text is plain ASCII.
	 */
	public static String createPkcs7(String data, PrivateKey pk, X509Certificate cert, boolean external, String encoding) throws InvalidAlgorithmParameterException,
	NoSuchAlgorithmException, NoSuchProviderException, CertStoreException, CMSException, UnsupportedEncodingException, IOException{

		List<X509Certificate> certList = new ArrayList<X509Certificate>();
		certList.add(cert);
		CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(certList), "KALKAN");

		CMSSignedDataGenerator datagen = new CMSSignedDataGenerator();
		// The digest follows the certificate's signature OID in four cases: SHA-1 RSA, SHA-256 RSA
		// and two GOST OIDs. Any other OID throws NoSuchAlgorithmException with the key algorithm
		// in upper case as its message.
		if(cert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId()))
			datagen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA1);
		else if(cert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
			datagen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_SHA256);
		else if(cert.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId()))
			datagen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_GOST34311_95);
		else if(cert.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId()))
			datagen.addSigner(pk, cert, CMSSignedDataGenerator.DIGEST_GOST3411_GT);
		else 
			throw new NoSuchAlgorithmException(pk.getAlgorithm().toUpperCase());

		datagen.addCertificatesAndCRLs(certStore);
		// external goes straight in as generate's second argument, which decides whether the data
		// is encapsulated in the output; createPKCS7 always passes false.
		CMSSignedData csd = datagen.generate(new CMSProcessableByteArray(data.getBytes(encoding)), external, "KALKAN");

		byte[] bytesPkcs7 = csd.getEncoded();
		return new String(Base64.encode(bytesPkcs7));
	}

	/**
	 * Decodes the Base64 structure and rebuilds it around explicit content. With encapsulated
	 * content and no text it uses the embedded bytes; with encapsulated content and a text it
	 * checks the UTF-8 text instead, so that text must match what was signed; with detached
	 * content the text is required. Returns false when there are no signers.
	 */
	public static boolean verifyPkcs7(String text, String pkcs7) throws CertificateExpiredException, CertificateNotYetValidException, CMSException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException{
		CMSSignedData cmsDecoder = null;
		boolean isContentHere = false;
		byte[] pkcs7Bytes = Base64.decode(pkcs7);
		cmsDecoder = new CMSSignedData(pkcs7Bytes);
		isContentHere = cmsDecoder.getSignedContent()!=null;

		if(isContentHere){
			if(text == null){
				// no text given: verify against the encapsulated content
				CMSProcessableByteArray cmsByteArray = new CMSProcessableByteArray((byte[]) cmsDecoder.getSignedContent().getContent());
				cmsDecoder  = new CMSSignedData(cmsByteArray, cmsDecoder.getEncoded());
			}else{
				cmsDecoder = new CMSSignedData(new CMSProcessableByteArray(text.getBytes("UTF-8")), cmsDecoder.getEncoded());
			}
		}else{
			CMSProcessableByteArray cmsByteArray = new CMSProcessableByteArray(text.getBytes("UTF-8"));	  
			cmsDecoder = new CMSSignedData(cmsByteArray, cmsDecoder.getEncoded());
		}

		SignerInformationStore signers = cmsDecoder.getSignerInfos();
		CertStore certs = cmsDecoder.getCertificatesAndCRLs("Collection", "KALKAN");

		// only the first signer is checked
		Iterator signerIterator = signers.getSigners().iterator();
		if (signerIterator.hasNext()) {
			SignerInformation signer = (SignerInformation) signerIterator.next();
			// Certificates come only from the CMS structure itself and are matched by the signer's
			// ID; a structure that carries no matching certificate never verifies.
			Collection certCollection = certs.getCertificates(signer.getSID());
			for (Iterator i = certCollection.iterator(); i.hasNext(); ) {
				X509Certificate certificate = (X509Certificate) i.next();				
				if (signer.verify(certificate, "KALKAN")) {
					return true;
				}				
			}
		}	
		return false;
	}

	/**
	 * Verifies b as a CMS structure against t as detached content, storing both and the parsed
	 * data in the instance fields. Unlike verifyPkcs7, every signer and every matching certificate
	 * is tried, and the first pair that verifies returns true. Parse errors and the exceptions
	 * caught below are printed and turned into false.
	 */
	public boolean verifySignFile(byte[] b, byte[] t){
		this.pkcs7 = b;
		this.text = t;

		try{
			signedData = new CMSSignedData(pkcs7);
			Iterator it = signedData.getSignerInfos().getSigners().iterator();
			if(it.hasNext()){
				// info keeps the first signer; it keeps its previous value when the structure has
				// no signers.
				info = (SignerInformation)it.next();
			}
			if(isContent && signedData.getSignedContent()!= null)
				this.text = ((byte[]) signedData.getSignedContent().getContent());
			// When there is no encapsulated content, the structure is rebuilt with t as the signed
			// content; when content is embedded, t is not used and the embedded bytes are checked.
			if(signedData.getSignedContent() == null)
				signedData = new CMSSignedData(new CMSProcessableByteArray(this.text), pkcs7);
			CMSProcessableByteArray cmsBytes = (CMSProcessableByteArray) signedData.getSignedContent();
			CertStore certs = null;
			SignerInformationStore signers = null;
			boolean verifyResult = false;
			try {
				certs = signedData.getCertificatesAndCRLs("Collection", "KALKAN");
				signers = signedData.getSignerInfos();
				SignerInformation signer = null;
				for (Iterator signerIterator = signers.getSigners().iterator(); signerIterator.hasNext(); ) {
					signer = (SignerInformation)signerIterator.next();
					Collection certCollection = certs.getCertificates(signer.getSID());				
					for (Iterator i = certCollection.iterator(); i.hasNext(); ) {
						X509Certificate certificate = (X509Certificate) i.next();
						verifyResult = signer.verify(certificate, "KALKAN");
						if (verifyResult) {
							return true;
						}
					}
				}
			} catch (NoSuchAlgorithmException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (NoSuchProviderException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (CertificateNotYetValidException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (CMSException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (CertStoreException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (CertificateExpiredException e) {
				verifyResult = false;
				e.printStackTrace();
			} catch (NullPointerException e) {
				verifyResult = false;
				e.printStackTrace();
			}

			return verifyResult;
		}catch(CMSException e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Signs text with a PKCS#12 file: loads it with the password and takes the key and the first
	 * chain certificate of the last alias the enumeration yields. The certificate must be valid
	 * now and carry the digitalSignature and nonRepudiation key-usage bits, indexes 0 and 1 of
	 * getKeyUsage in X.509 order. It then calls createPkcs7 with UTF-8 and false as the flag.
	 * Failures are rethrown as a plain Exception whose message depends on the caught type, with no
	 * cause attached.
	 */
	public static String createPKCS7(String text, String fileP12, String pwd) throws Exception {
		char[] pwdChars = pwd.toCharArray();
		try{
			KeyStore ks = KeyStore.getInstance("PKCS12", "KALKAN");                     
			ks.load(new ByteArrayInputStream(FileUtil.getBytesFromFile(fileP12)),  pwdChars);
			String alias = null;
			// With several entries only the last alias survives this loop, so that entry is the
			// one used for signing.
			for (Enumeration<?> e = ks.aliases(); e.hasMoreElements();) {
				alias = e.nextElement().toString();                	
			}
			PrivateKey pkey = (PrivateKey) ks.getKey(alias, pwdChars);
			X509Certificate cert = (X509Certificate) ks
					.getCertificateChain(alias)[0];
			cert.checkValidity();

			boolean[] keyUsage = cert.getKeyUsage();

			if (!keyUsage[0] || !keyUsage[1]) {
				throw new Exception("Сертификат не предназначен для использования в качестве ЭЦП и неотрекаемости");
			}
			return createPkcs7(text, pkey, cert, false, ENCODING);

		}
		catch (KeyStoreException e) {
			throw new Exception("Ошибка при чтении ключевого файла. Проверьте правильность пути и пароля к ключевому файлу");
		} catch (IOException e) {
			throw new Exception("Ошибка при чтении ключевого файла. Проверьте правильность пути и пароля к ключевому файлу");
		}catch (CertificateExpiredException e) {
			throw new Exception("Сертификат просрочен.");
		} catch (CertificateNotYetValidException e) {
			throw new Exception("Сертификат еще не начал действовать.");
		} catch (Exception e) {
			throw new Exception("Ошибка при чтении ключевого файла. Возможно ключевой файл поврежден");
		} 
	}

	private static boolean[] getKeyUsageForSignature() {
		boolean[] result = new boolean[9];
		result[0] = true;
		result[1] = true;
		return result;
	}

    /**
     * Gets the string from getKeyNames on a freshly loaded store and passes it unchanged as the
     * alias to the overload below, which loads the store a second time.
     */
    public static String createPkcs7(int storeType, String keyPath, String password, boolean external, String text) throws KeyStoreException,
    FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException{
	String keyList = getKeyNames(storeType, keyPath, password);
	return createPkcs7(keyList, storeType, keyPath, password, external, text);
    }

    /**
     * Loads the store itself, reads the certificate and key under alias with the store password,
     * and builds the same one-signer CMS as createPkcs7(String, PrivateKey, ...), with the
     * certificate alone as the embedded chain and the text always encoded as UTF-8.
     */
    public static String createPkcs7(String alias, int storeType, String keyPath, String password, boolean external, String text) throws KeyStoreException,
    FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException{
	X509Certificate[] chain = null;
	X509Certificate cert = null;
	PrivateKey privateKey = null; 

	KeyStore keyStore = KeyStore.getInstance(KalkanStoreConstants.StoreType(storeType), "KALKAN");

	byte[] store = null;

	// file-based store types are read from disk, the others take keyPath itself as store data
	if(storeType == 16 || storeType == 1 || storeType == 17){
	    store = FileUtil.getBytesFromFile(keyPath);
	}else{
	    store = keyPath.getBytes(ENCODING);
	}
	
	// The same password unlocks the store here and the key entry below.
	keyStore.load(new ByteArrayInputStream(store), password.toCharArray());

	System.out.println("cert1 = " + alias);

	cert = (X509Certificate)keyStore.getCertificate(alias);

	chain = new X509Certificate[1];
	chain[0] = cert;

	// An alias with no certificate leaves cert null, and the getSigAlgOID call below then fails
	// with a NullPointerException.
	privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());

	System.out.println("cert = " + cert);
	System.out.println("privateKey = " + (privateKey != null ? privateKey.getAlgorithm() : null));

	CertStore certStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(Arrays.asList(chain)),"KALKAN");

	CMSSignedDataGenerator datagen = new CMSSignedDataGenerator();
	if(cert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())){
	    datagen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_SHA1);
	}else if(cert.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())){
	    datagen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_SHA256);
	}else if(cert.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())){
	    datagen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_GOST34311_95);
	}else if(cert.getSigAlgOID().equals(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004.getId())){
	    datagen.addSigner(privateKey, cert, CMSSignedDataGenerator.DIGEST_GOST3411_GT);
	}else 
	    throw new NoSuchAlgorithmException(privateKey.getAlgorithm().toUpperCase());

	datagen.addCertificatesAndCRLs(certStore);

	CMSSignedData csd = datagen.generate(new CMSProcessableByteArray(text.getBytes("UTF-8")), external, "KALKAN");
	byte[] bytesPkcs7 = csd.getEncoded();
	return new String(Base64.encode(bytesPkcs7));
    }

	/**
	 * Returns the certificate at position index among those in the structure that match the first
	 * signer's ID, counting from 0; the outer loop always breaks after that signer. For example,
	 * with two matching certificates index 1 gives the second, while index 2, a negative index or
	 * a structure without signers gives null.
	 */
	public X509Certificate getX509CertificateFromPkcs7(String pkcs7, int index) throws CertificateExpiredException, CertificateNotYetValidException, CMSException, IOException, NoSuchAlgorithmException, NoSuchProviderException, CertStoreException{

		CMSSignedData cmsDecoder;
		SignerInformationStore signers;
		CertStore certs;

		byte[] pkcs7Bytes = Base64.decode(pkcs7);
		cmsDecoder = new CMSSignedData(pkcs7Bytes);

		signers = cmsDecoder.getSignerInfos();
		certs = cmsDecoder.getCertificatesAndCRLs("Collection", "KALKAN");

		SignerInformation signer = null;
		X509Certificate certificate = null;
		Collection certCollection = null;
		for (Iterator signerIterator = signers.getSigners().iterator(); signerIterator.hasNext(); ) {
			signer = (SignerInformation) signerIterator.next();
			certCollection = certs.getCertificates(signer.getSID());

			int i = 0;
			for (Iterator certIterator = certCollection.iterator(); certIterator.hasNext(); ) {
				X509Certificate current = (X509Certificate) certIterator.next();

				if(i == index){
					certificate = current;
					break;
				}				

				i++;
			}
			break;
		}
		return certificate;
	}

	/**
	 * Returns the encapsulated content decoded as UTF-8, or null for a detached structure; the
	 * text comes back unchanged only if createPkcs7 was called with UTF-8.
	 */
	public String getTextFromPkcs7(String pkcs7) throws CMSException, UnsupportedEncodingException{

		CMSSignedData cmsDecoder;
		byte[] pkcs7Bytes = Base64.decode(pkcs7);
		cmsDecoder = new CMSSignedData(pkcs7Bytes);
		if(cmsDecoder.getSignedContent()!=null){
			return new String((byte[]) cmsDecoder.getSignedContent().getContent(), "UTF-8");
		}
		return null;
	}

	/**
	 * Lists smart-card readers that currently hold a card and joins their names with "|": readers
	 * A and B with cards give "A|B", only A gives "A". Store types 4, 14 and 15 are handled alike;
	 * for any other type each reader with a card adds nothing and logs to standard error. Returns
	 * null when no card is found; a CardException stops the listing and returns the names
	 * collected so far.
	 */
	public static String getStoreNames(final int storeType){
		// Runs in a privileged block so card access is checked against this class's permissions
		// rather than those of every caller on the stack.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				String result = null;
				try{
					List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
					for (CardTerminal ct : terminals) {
						System.out.println(ct.getName() + " = isPresent = " + ct.isCardPresent());
						if (ct.isCardPresent()) {
							switch (storeType) {
							case 4:
								if(ct.getName()!=null)
									result = (result != null)?result + "|" + ct.getName():ct.getName();
								break;
							case 14:
								if(ct.getName()!=null)
									result = (result != null)?result + "|" + ct.getName():ct.getName();
								break;
							case 15:
								if(ct.getName()!=null)
									result = (result != null)?result + "|" + ct.getName():ct.getName();
								break;
							default:
								System.err.println("Smartcard type is unknown!");

								break;
							}
						}
					}
				}catch (CardException e) {
					e.printStackTrace();
				}
				return result;
			}
		});
	}

	/**
	 * Returns what KeyStoreUtil.getAliases reports for the store loaded by getKeyStore;
	 * createPkcs7, signData and getCertificate use this string directly as an alias.
	 */
	public static String getKeyNames(int storeType, String keyPath, String password) throws KeyStoreException, KaztokenException, NoSuchProviderException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.getAliases(getKeyStore(storeType, keyPath, password));
	}

	private static KeyStore getKeyStore(int storeType, String keyPath, String password) throws KaztokenException, KeyStoreException, NoSuchProviderException, FileNotFoundException, NoSuchAlgorithmException, CertificateException, IOException {
		return KeyStoreUtil.getStore(storeType, keyPath, password);
	}

	
	/**
	 * Looks up the alias with getKeyNames, then signs with the overload below, so the store is
	 * loaded twice.
	 */
	public static byte[] signData(int storeType, String keyPath, String password, byte[] data) throws KeyStoreException,
		FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException, InvalidKeyException, SignatureException {
		String keyList = getKeyNames(storeType, keyPath, password);
		return signData(keyList, storeType, keyPath, password, data);
	}

	/**
	 * Loads the store the same way as createPkcs7 and produces a raw signature, not CMS. If alias
	 * is not a key entry, privateKey stays null and signData(byte[], PrivateKey) fails on it.
	 */
	public static byte[] signData(String alias, int storeType, String keyPath, String password, byte[] data) throws KeyStoreException,
		FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException, InvalidKeyException, SignatureException {
        PrivateKey privateKey = null; 
		
        KeyStore keyStore = KeyStore.getInstance(KalkanStoreConstants.StoreType(storeType), "KALKAN");
        
        byte[] store = null;

	if(storeType == 16 || storeType == 1 || storeType == 17){
	    store = FileUtil.getBytesFromFile(keyPath);
	}else{
	    store = keyPath.getBytes(ENCODING);
	}
	keyStore.load(new ByteArrayInputStream(store), password.toCharArray());

        if (keyStore.isKeyEntry(alias)) {
        	privateKey = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
        }	

        return signData(data, privateKey);
	}
	
	/**
	 * Looks up the alias with getKeyNames and returns the DER bytes from the overload below.
	 */
	public static byte[] getCertificate(int storeType, String keyPath, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException, InvalidKeyException, SignatureException {
		String keyList = getKeyNames(storeType, keyPath, password);
		return getCertificate(keyList, storeType, keyPath, password);
	}

	/**
	 * This method returns encoded certificate without saving to PKCS7 structure
	 * @param alias alias of the certificate entry
	 * @param storeType any type in KalkanStoreConstants
	 * @param keyPath filePath or keyName in Kaztoken
	 * @param password password for keyStore
	 * @return encoded certificate
	 */
	public static byte[] getCertificate(String alias, int storeType, String keyPath, String password) throws KeyStoreException, FileNotFoundException, IOException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, CertStoreException, CMSException, InvalidAlgorithmParameterException, KaztokenException, InvalidKeyException, SignatureException {
		// If alias is absent, cert stays null and getEncoded throws NullPointerException; the
		// store is loaded here directly, not through KeyStoreUtil.
		X509Certificate cert = null;
		
        KeyStore keyStore = KeyStore.getInstance(KalkanStoreConstants.StoreType(storeType), "KALKAN");
        
        byte[] store = null;

	if(storeType == 16 || storeType == 1 || storeType == 17){
	    store = FileUtil.getBytesFromFile(keyPath);
	}else{
	    store = keyPath.getBytes(ENCODING);
	}
	keyStore.load(new ByteArrayInputStream(store), password.toCharArray());

        if (keyStore.containsAlias(alias)) {
        	cert = (X509Certificate) keyStore.getCertificate(alias);
        }	

        return cert.getEncoded();
	}
	
	/**
	 * Unlike getCertificate, loads the store through KeyStoreUtil.getStore and returns the
	 * certificate object, or null when the store has none under alias, as KeyStore.getCertificate
	 * specifies.
	 */
	public static X509Certificate getX509Certificate(String alias, int storeType, String keyPath, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, KaztokenException {
		return (X509Certificate) KeyStoreUtil.getStore(storeType, keyPath, password).getCertificate(alias);
	}

	/**
	 * Parses the certificate as X.509 with the JDK's default provider, then runs the raw check of
	 * verifySign; only the Signature lookup uses KALKAN.
	 */
	public static boolean verify(byte[] data, byte[] sign, byte[] certificate) throws CertificateException, IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException{
	    
	    ByteArrayInputStream bais = new ByteArrayInputStream(certificate);

	    CertificateFactory cf = CertificateFactory.getInstance("X.509");
	    
	    X509Certificate cert = (X509Certificate) cf.generateCertificate(bais);
	    bais.close();
	    
	    return verifySign(data, sign, cert);
	}
	
	/**
	 * Shows a modal dialog for store kind, path and password and returns them in a map. setVisible
	 * blocks until the dialog is disposed, so the map is complete on return. Closing without OK
	 * leaves only storeType -1; OK sets storeType (combo index 1 gives 17, index 2 gives 15, any
	 * other -1), storePath, and the password copied into a String.
	 */
	public static Map<String, Object> getECPParams(String initPath) {
		System.out.println(2);
		Point locationPoint = getCenterLocationPoint(new Dimension(400, 150));
		System.out.println(3);
		
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeType", -1);
		System.out.println(5);
		
		final JDialog dlg = new JDialog((JFrame)null, "Параметры ЭЦП", true);
		System.out.println(4);
		
	    Insets insets = new Insets(2, 5, 2, 5);
	    JPanel panel = new JPanel(new GridBagLayout());		
	    
	    System.out.println(6);
	    panel.add(new JLabel("Тип хранилища"), 
	    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				   insets, 0, 0));
	    System.out.println(7);
	    final JComboBox cb = new JComboBox();
	    cb.addItem("");
	    cb.addItem("Файл");
	    cb.addItem("Казтокен");
	    panel.add(cb, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		   insets, 0, 0));
	    System.out.println(8);
	    panel.add(new JLabel("Путь к ключу"), 
	    new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				   insets, 0, 0));
	    System.out.println(9);
	    final JTextField tfPath = new JTextField();
	    tfPath.setEditable(false);
	    panel.add(tfPath, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		   insets, 0, 0));
	    System.out.println(10);
	    panel.add(new JLabel("Пароль"), 
	    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				   insets, 0, 0));
	    System.out.println(11);
	    final JPasswordField pass = new JPasswordField();
	    panel.add(pass, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
		   insets, 0, 0));
	    System.out.println(12);
	    // Picking an entry fills the read-only path field: index 1 shows what
	    // FileUtil.selectFile(initPath) returns, index 2 the joined reader names from
	    // getStoreNames(15), and the empty entry clears it. A failure in selectFile is printed and
	    // leaves the field as it was.
	    cb.addItemListener(new ItemListener(){
		@Override
		public void itemStateChanged(ItemEvent e) {
		    if (e.getStateChange() == ItemEvent.SELECTED) {
			int selectedIndex = ((JComboBox)e.getSource()).getSelectedIndex();
			if(selectedIndex == 1){
			    try {
				String file = FileUtil.selectFile(initPath);
				tfPath.setText(file);
			    } catch (Exception e1) {
				e1.printStackTrace();
			    }				    	    
			}else if(selectedIndex == 2){
			    String result = getStoreNames(15);
			    tfPath.setText(result);
			}else{
			    tfPath.setText("");
			}
		    }
		}
	    });
	    System.out.println(13);
	    
	    JButton ok = new JButton("OK");
	    panel.add(ok, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
		   insets, 0, 0));
	    System.out.println(14);
	    ok.addActionListener(new ActionListener(){
		@Override
		public void actionPerformed(ActionEvent e) {
		    System.out.println("index = " + cb.getSelectedIndex());
		    int storeType = (cb.getSelectedIndex() == 1)?17:(cb.getSelectedIndex() == 2)?15:-1;
		    params.put("storeType", storeType);
		    params.put("storePath", tfPath.getText());
		    params.put("password", new String(pass.getPassword()));
		    dlg.dispose();
		}});
	    System.out.println(15);
	    dlg.setContentPane(panel);
	    dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	    dlg.setPreferredSize(new Dimension(400, 150));
	    System.out.println(16);
	    dlg.pack();
	    dlg.setLocation(locationPoint);
	    System.out.println(17);
	    // Pressing Enter in the dialog triggers OK.
	    dlg.getRootPane().setDefaultButton(ok);
	    dlg.setVisible(true);
	    System.out.println(18);
	    return params;
	}

	/**
	 * Centers a window of the given size on the usable screen area from getMaximumWindowBounds,
	 * halving width and height separately with integer division. For example, bounds 1920x1040 and
	 * size 400x150 give x = 960 - 200 = 760 and y = 520 - 75 = 445.
	 */
	public static Point getCenterLocationPoint(Dimension size) {
	    Dimension windowBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
	    int height = windowBounds.height;
	    int x = windowBounds.width / 2 - size.width / 2;
	    int y = height / 2 - size.height / 2;
	    return new Point(x, y);
	}	
}
