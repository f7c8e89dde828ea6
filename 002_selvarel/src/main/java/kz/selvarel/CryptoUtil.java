/*
 * Signs and verifies data with keys from key stores of a named JCE provider, covering raw bytes,
 * Base64 text, files and XML documents with enveloped signatures. The store-based entry points
 * call getStore to build a KeyStore from a type code, a folder or parameter string, a name and a
 * password. They then call getPrivateKeyAlias to pick the key entry whose private key and
 * certificate feed the key-based methods. Key algorithm names are mapped to signature algorithm
 * names before a Signature is requested from the provider. Certificate checks combine validity
 * dates, a revocation code from GammaCheckUtils, a folder search for an issuer key and the key
 * usage flags.
 */
package kz.selvarel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import kz.selvarel.gamma.GammaCheckUtils;
import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class CryptoUtil {

	/**
	 * Created lazily by getInstance and shared by every caller afterwards.
	 */
	private static CryptoUtil instance;

	/**
	 * Store type codes passed as selectedStoreType; all but CER are keys of storeTypes, whose
	 * values become the KeyStore type name in getStore.
	 */
	public static int IolaFileStore = 1;
	public static int REGISTRY = 3;
	public static int ETOKEN = 4;
	public static int PKCS12 = 17;
	public static int CER = 21;
	public static int BIN_BODY = 10;
	public static int BIN_PATH = 11;
    public static int GKS = 13;
	public static int PKCS12_BODY = 12;
	public static int PKCS12_GAMMA = 14;
	

	/**
	 * Result codes of verifyCertificate; only the expiry, not-yet-valid, sign-error and
	 * not-for-sign codes are produced here, while other values come from checkNotRevoked as
	 * returned.
	 */
	public static final int CERT_OK = 0;
	public static final int CERT_EXPIRED = 1;
	public static final int CERT_NOT_YET_VALID = 2;
	public static final int CERT_SIGN_ERROR = 3;
	public static final int CERT_CRL_NO_ACCESS = 4;
	public static final int CERT_REVOKED = 5;
	public static final int CERT_NOT_FOR_SIGN = 6;
	
	/**
	 * Maps a store type code to the KeyStore type name; CER has no entry and is handled only by
	 * the file branch of getCertificate.
	 */
	Map<Integer, String> storeTypes = new HashMap<Integer, String>();

	private CryptoUtil() {
		storeTypes.put(IolaFileStore, "IolaFileStore");
		storeTypes.put(REGISTRY, "REGISTRY");
		storeTypes.put(ETOKEN, "ETOKEN");
		storeTypes.put(PKCS12, "PKCS12");
		storeTypes.put(BIN_BODY, "BIN_BODY");
		storeTypes.put(BIN_PATH, "BIN_PATH");
        storeTypes.put(GKS, "GKS");
		storeTypes.put(PKCS12_BODY, "PKCS12_BODY");
		// PKCS12_GAMMA shares the "PKCS12" KeyStore type and differs from PKCS12 only in being
		// accepted by the same .p12 file branches in getStore.
		storeTypes.put(PKCS12_GAMMA, "PKCS12");
		
	}

	/**
	 * getInstance is the only way to obtain an instance, since the constructor is private.
	 */
	public static CryptoUtil getInstance() {
		if (instance == null) {
			instance = new CryptoUtil();
		}

		return instance;
	}

	/**
	 * The same password opens the store and recovers the private key; the signature comes back as
	 * Base64 of the signature over the UTF-8 bytes of dataToEncrypt.
	 */
	public String signPlainData(String providerName, String dataToEncrypt,
			int selectedStoreType, String keyStoreParams, String keyStoreName,
			String password) throws KeyStoreException, FileNotFoundException,
			NoSuchAlgorithmException, NoSuchProviderException,
			UnrecoverableKeyException, InvalidKeyException,
			CertificateException, IOException, SignatureException {
		KeyStore ks = getStore(providerName, selectedStoreType, keyStoreParams,
				keyStoreName, password);
		String keyAlias = getPrivateKeyAlias(ks);

		PrivateKey key = (PrivateKey) ks.getKey(keyAlias,
				password.toCharArray());
		Certificate cert = ks.getCertificate(keyAlias);
		// Stays null when the alias has no certificate, in which case signData falls back to the
		// key's own algorithm name.
		String certAlgorithm = null;

		if (cert != null) {
			certAlgorithm = cert.getPublicKey().getAlgorithm();
		}

		return signPlainData(providerName, dataToEncrypt, key,
				certAlgorithm);
	}

	public boolean signXmlFile(String providerName, String xmlFile,
			String outputXmlFile, int selectedStoreType,
			String keyStoreParams, String keyStoreName, String password)
			throws ParserConfigurationException, SAXException, IOException,
			XMLSecurityException, TransformerConfigurationException,
			TransformerException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException {

		KeyStore ks = getStore(providerName, selectedStoreType, keyStoreParams,
				keyStoreName, password);
		String keyAlias = getPrivateKeyAlias(ks);

		PrivateKey key = (PrivateKey) ks.getKey(keyAlias,
				password.toCharArray());
		Certificate cert = ks.getCertificate(keyAlias);

		// The key and certificate come from the same alias, so the KeyInfo written into the XML
		// matches the signing key.
		return signXmlFile(xmlFile, outputXmlFile, key, cert);

	}

	public boolean verifyPlainData(String providerName,
			String dataToDecrypt, String signature, int selectedStoreType,
			String keyStoreParams, String keyStoreName, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException {

		// With CER the certificate is read from "<keyStoreParams>/<keyStoreName>.cer" and the
		// password is not used.
		Certificate cert = getCertificate(providerName, selectedStoreType,
				keyStoreParams, keyStoreName, password);

		// The text is encoded as UTF-8, so it must match the encoding used when signPlainData
		// produced the signature.
		return verifySignature(providerName,
				dataToDecrypt.getBytes("UTF-8"), Base64.decode(signature),
				cert.getPublicKey());
	}

	public boolean verifyPlainData(String providerName,
			String dataToDecrypt, String signature, Certificate cert)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException {

		return verifySignature(providerName,
				dataToDecrypt.getBytes("UTF-8"), Base64.decode(signature),
				cert.getPublicKey());
	}

	public int verifyCertificate(String providerName, int selectedStoreType,
			String keyStoreParams, String keyStoreName, String password,
			String certsFolder) throws KeyStoreException,
			NoSuchProviderException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, CertificateException,
			InvalidKeyException, SignatureException {
		// The cast requires the store or .cer file to hold an X.509 certificate.
		X509Certificate cert = (X509Certificate) getCertificate(providerName,
				selectedStoreType, keyStoreParams, keyStoreName, password);

		try {
			// Dates are checked first, so an expired certificate reports CERT_EXPIRED even if it
			// is also revoked.
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return CERT_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return CERT_NOT_YET_VALID;
		}

		// Issuer and key usage are checked only when the revocation code is CERT_OK; any other
		// code is returned unchanged.
		int revoked = checkNotRevoked(providerName, cert);
		if (revoked == CERT_OK) {
			if (!checkCertificateSign(cert, providerName, certsFolder)) {

				return CERT_SIGN_ERROR;
			}

			// Index 0 of the key usage array is the digitalSignature bit; a certificate without
			// the extension returns null here and is rejected as CERT_NOT_FOR_SIGN.
			boolean[] keyUsage = cert.getKeyUsage();
			if (keyUsage == null || keyUsage.length < 1
					|| !keyUsage[0]) { // digitalSignature
				return CERT_NOT_FOR_SIGN;
			}

		}

		return revoked;
	}

	/**
	 * Performs the same steps as the store-based overload except the issuer search in a
	 * certificate folder.
	 */
	public int verifyCertificate(String providerName, X509Certificate cert,
			String certsFolder) throws KeyStoreException,
			NoSuchProviderException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, CertificateException,
			InvalidKeyException, SignatureException {


		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return CERT_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return CERT_NOT_YET_VALID;
		}
		
		int revoked = checkNotRevoked(providerName, cert);
		if (revoked == CERT_OK) {
	
			boolean[] keyUsage = cert.getKeyUsage();
			if (keyUsage == null || keyUsage.length < 1
					|| !keyUsage[0]) { // digitalSignature
				return CERT_NOT_FOR_SIGN;
			}

		}		

		return revoked;
	}

	public void exportCertificate(String providerName, int selectedStoreType,
			String keyStoreParams, String keyStoreName, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException {
		X509Certificate cert = (X509Certificate) getCertificate(providerName,
				selectedStoreType, keyStoreParams, keyStoreName, password);
		String filePath;
		// Builds the same path that getCertificate reads for CER, so an exported certificate can
		// be reloaded with store type CER and the same folder and name.
		if (!keyStoreParams.endsWith(File.separator)) {
			filePath = keyStoreParams + File.separator + keyStoreName + ".cer";
		} else {
			filePath = keyStoreParams + keyStoreName + ".cer";
		}
		FileOutputStream fos = new FileOutputStream(filePath);
		// getEncoded gives the DER form of the certificate, the form that CertificateFactory reads
		// back in getCertificate.
		fos.write(cert.getEncoded());
		fos.close();
	}

	/**
	 * Returns true for the first file in certsFolder whose public key verifies upCert's signature,
	 * and false when the folder is absent or no file matches.
	 */
	public boolean checkCertificateSign(X509Certificate upCert,
			String providerName, String certsFolder) throws KeyStoreException,
			NoSuchProviderException, FileNotFoundException, IOException,
			NoSuchAlgorithmException, CertificateException,
			InvalidKeyException, SignatureException, FileNotFoundException {

		X509Certificate cert;
		File fileDir = new File(certsFolder);
		if (fileDir == null || !fileDir.exists()) {
			return false;
		}
		File[] files = fileDir.listFiles();

		CertificateFactory cf = CertificateFactory.getInstance("X.509",
				providerName);
		// Every file in the folder must parse as an X.509 certificate, because a parse failure is
		// thrown out of the loop instead of being skipped.
		for (File certFile : files) {
			FileInputStream fis = new FileInputStream(certFile);
			cert = (X509Certificate) cf.generateCertificate(fis);
			fis.close();

			try {
				upCert.verify(cert.getPublicKey(), providerName);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				 continue;
			}

		}
		return false;
	}

	/**
	 * A new GammaCheckUtils is built per call, and its checkCert code is compared with CERT_OK by
	 * verifyCertificate.
	 */
	public int checkNotRevoked(String providerName, X509Certificate cert) {
		GammaCheckUtils gcu = new GammaCheckUtils();
		return gcu.checkCert(providerName, cert, null, null);
	}

	public Certificate getCertificate(String providerName,
			int selectedStoreType, String keyStoreParams, String keyStoreName,
			String password) throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException, InvalidKeyException, SignatureException,
			FileNotFoundException {
		Certificate cert = null;

		// CER reads a lone certificate file; every other type opens a key store and takes the
		// certificate of its last key entry.
		if (selectedStoreType == CER) {
			String filePath;
			if (!keyStoreParams.endsWith(File.separator)) {
				filePath = keyStoreParams + File.separator + keyStoreName
						+ ".cer";
			} else {
				filePath = keyStoreParams + keyStoreName + ".cer";
			}
			File certFile = new File(filePath);
			FileInputStream fis = new FileInputStream(certFile);
			CertificateFactory cf = CertificateFactory.getInstance("X.509",
					providerName);
			cert = cf.generateCertificate(fis);
			fis.close();
		} else {
			KeyStore ks = getStore(providerName, selectedStoreType,
					keyStoreParams, keyStoreName, password);
			String keyAlias = getPrivateKeyAlias(ks);
			cert = ks.getCertificate(keyAlias);
		}

		return cert;
	}

	/**
	 * Chooses the algorithm in steps, for example certAlgorithm null and key algorithm
	 * "ECGAMMAKEY" gives "ECGOST34310".
	 */
	public byte[] signData(String providerName, byte[] data, PrivateKey key,
			String certAlgorithm) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, SignatureException {

		System.out.println("current cert algorithm: " + certAlgorithm);
		System.out.println("current algorithm: " + key.getAlgorithm());
		
		// A null certificate algorithm, as passed by signPlainData for an alias without a
		// certificate, falls back to the key's algorithm.
		if (certAlgorithm == null) {
			certAlgorithm = key.getAlgorithm();
		}

		String algorithm = certAlgorithm;

		// For IolaProvider.PROVIDER_NAME the key's algorithm always overrides the certificate's,
		// so the certificate name only matters for other providers.
		if (IolaProvider.PROVIDER_NAME.equals(providerName)) {
			algorithm = key.getAlgorithm();
		}

		// Key algorithm names and the two OID strings are mapped to signature algorithm names; any
		// other name is passed to Signature.getInstance unchanged.
		if ("ECGAMMAKEY".equals(algorithm)) {// GAMMA
			algorithm = "ECGOST34310";
		} else if ("1.3.6.1.4.1.6801.1.5.8".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.2.840.113549.1.1.1".equals(algorithm)) {
			algorithm = "SHA1WITHRSA";
		}

		Signature signature = Signature.getInstance(algorithm, providerName);
		signature.initSign(key);
		signature.update(data);
		return signature.sign();
	}

	/**
	 * filePath is read whole into memory by readBytesFromFile before signing; the result is Base64
	 * text.
	 */
	public String signData(String providerName, String filePath,
			PrivateKey key, String certAlgorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, FileNotFoundException,
			IOException {
		byte[] data = readBytesFromFile(filePath);
		byte[] sign = signData(providerName, data, key, certAlgorithm);
		return new String(Base64.encode(sign));
	}

	/**
	 * The input is Base64 and is decoded before signing, so the signature covers the decoded
	 * bytes, not the Base64 text.
	 */
	public String signDataB64(String providerName, String dataB64,
			PrivateKey key, String certAlgorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		byte[] data = Base64.decode(dataB64);
		byte[] sign = signData(providerName, data, key, certAlgorithm);
		return new String(Base64.encode(sign));
	}

	private String signPlainData(String providerName, String data,
			PrivateKey key, String certAlgorithm)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException,
			UnsupportedEncodingException {
		byte[] sign = signData(providerName, data.getBytes("UTF-8"), key,
				certAlgorithm);
		return new String(Base64.encode(sign));
	}

	public boolean verifySignature(String providerName, byte[] data,
			byte[] sign, PublicKey key) throws NoSuchAlgorithmException,
			NoSuchProviderException, InvalidKeyException, SignatureException {
		// Only the public key's algorithm is used here, with the same name mapping as signData, so
		// a signature made under the certificate algorithm name in signData can resolve to a
		// different algorithm here.
		String algorithm = key.getAlgorithm();

		if ("ECGAMMAKEY".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.3.6.1.4.1.6801.1.5.8".equals(algorithm)) {
			algorithm = "ECGOST34310";
		} else if ("1.2.840.113549.1.1.1".equals(algorithm)) {
			algorithm = "SHA1WITHRSA";
		}

		Signature signature = Signature.getInstance(algorithm, providerName);
		signature.initVerify(key);
		signature.update(data);
		return signature.verify(sign);
	}

	/**
	 * The file is read whole and the signature is given as Base64.
	 */
	public boolean verifySignature(String providerName, String filePath,
			String signatureB64, PublicKey key)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, FileNotFoundException,
			IOException {
		byte[] data = readBytesFromFile(filePath);
		return verifySignature(providerName, data,
				Base64.decode(signatureB64), key);
	}

	public boolean verifySignatureB64(String providerName, String dataB64,
			String signatureB64, PublicKey key)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		byte[] data = Base64.decode(dataB64);
		byte[] signature = Base64.decode(signatureB64);
		return verifySignature(providerName, data, signature, key);
	}

	/**
	 * The Certificate overloads pass the certificate's public key to the matching PublicKey
	 * overloads; the certificate itself is not checked for validity.
	 */
	public boolean verifySignature(String providerName, byte[] data,
			byte[] signature, Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		return verifySignature(providerName, data, signature,
				cert.getPublicKey());
	}

	public boolean verifySignature(String providerName, String filePath,
			String signatureB64, Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException, FileNotFoundException,
			IOException {
		return verifySignature(providerName, filePath, signatureB64,
				cert.getPublicKey());
	}

	public boolean verifySignatureB64(String providerName, String dataB64,
			String signature, Certificate cert)
			throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, SignatureException {
		return verifySignatureB64(providerName, dataB64, signature,
				cert.getPublicKey());
	}

	public boolean signXmlFile(String inFile, String outFile, PrivateKey key,
			Certificate cert) throws ParserConfigurationException, SAXException,
			IOException, XMLSecurityException,
			TransformerConfigurationException, TransformerException {
		// An empty result, which signXml returns when the document has no root element, writes no
		// output file and returns false.
		String result = signXmlFile(inFile, key, cert);

		if (result == null || result.length() == 0)
			return false;

		// write result to out file
		toFile(result, outFile);
		return true;

	}

	/**
	 * Signs the XML document stored in the given file
	 * 
	 * @param inFile
	 * @param key
	 * @param cert
	 * @return the signed XML as a string
	 */
	public String signXmlFile(String inFile, PrivateKey key, Certificate cert)
			throws ParserConfigurationException, SAXException, IOException,
			XMLSecurityException, TransformerConfigurationException,
			TransformerException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// External general and parameter entities are turned off and entity references are not
		// expanded, so parsing does not load content from outside the file.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new File(inFile));
		return signXml(doc, key, cert);
	}

	/**
	 * Signs XML in Document doc
	 * 
	 * @param doc
	 * @param key
	 * @param cert
	 * @return the signed XML as a string
	 */
	public String signXml(Document doc, PrivateKey key, Certificate cert)
			throws XMLSecurityException, TransformerConfigurationException,
			TransformerException, IOException {
		String signatureMethod = "";
		String digestMethod = "";

		// The key algorithm name is compared in upper case; any name other than the two listed
		// GOST names selects RSA with SHA-1.
		if (key.getAlgorithm().toUpperCase().equals("ECGOST3410")
				|| key.getAlgorithm().toUpperCase().equals("ECGOST34310")) {

			signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#gost34311";

		} else {
			signatureMethod = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
			digestMethod = "http://www.w3.org/2001/04/xmldsig-more#sha1";

		}

		// An empty base URI is given, matching the empty reference URI passed to addDocument
		// below.
		XMLSignature sig = new XMLSignature(doc, "", signatureMethod);
		String signedXml = "";

		Node root = doc.getDocumentElement();

		if (root != null) {
			// The Signature element is appended as the last child of the root, which is where
			// verifyXml looks for it.
			root.appendChild(sig.getElement());

			Transforms transforms = new Transforms(doc);

			// The enveloped-signature transform removes the Signature element from the digested
			// content, so adding it to the document it signs does not alter its own digest.
			transforms
					.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
			transforms
					.addTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments");

			// The empty URI refers to the whole document, passed through the transforms above.
			sig.addDocument("", transforms, digestMethod);
			// Embeds the certificate in KeyInfo, which verifyXml reads back to verify.
			sig.addKeyInfo((X509Certificate) cert);
			sig.sign(key);

			// Serialization happens after sign so the returned text contains the computed digest
			// and signature values.
			signedXml = Util.xmlToString(doc);
		}

		return signedXml;
	}

	public boolean verifyXmlFile(String inFile) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(new File(inFile));

		return verifyXml(doc);
	}

	public boolean verifyXml(Document doc) throws XMLSignatureException,
			XMLSecurityException, Exception {
		boolean result = false;

		Element rootElement = doc.getDocumentElement();

		Element sigElement = null;

		// Only direct children of the root are scanned, and the first whose node name is exactly
		// "ds:Signature" is used, so a signature under another prefix or nested deeper is not
		// found.
		for (int i = 0; i < rootElement.getChildNodes().getLength(); i++) {
			if (rootElement.getChildNodes().item(i).getNodeName()
					.compareTo("ds:Signature") == 0) {
				sigElement = (Element) rootElement.getChildNodes().item(i);
				break;
			}
		}

		// A document without a matching Signature element reports false rather than throwing.
		if (sigElement == null) {
			return false;
		}

		XMLSignature signature = new XMLSignature(sigElement, "");

		KeyInfo keyInfo = signature.getKeyInfo();
		// An embedded certificate is preferred; a bare public key from KeyInfo is used only when
		// no certificate is present.
		X509Certificate cert = keyInfo.getX509Certificate();
		if (cert != null) {
			result = signature.checkSignatureValue(cert);
		} else {
			PublicKey pk = keyInfo.getPublicKey();
			if (pk != null) {
				result = signature.checkSignatureValue(pk);
			} else {
				throw new Exception(
						"Cannot obtain information about public key. Verification is impossible.");
			}
		}

		return result;
	}

	public String getStoreNameByType(int storeType) {
		return storeTypes.get(storeType);
	}

	/**
	 * For non-file types keyStoreParams is used unchanged as the load data.
	 */
	public KeyStore getStore(String providerName, int selectedStoreType,
			String keyStoreParams, String keyStoreName, String password)
			throws KeyStoreException, NoSuchProviderException,
			FileNotFoundException, IOException, NoSuchAlgorithmException,
			CertificateException {
		String filePath = keyStoreParams;
		KeyStore ks = null;
		InputStream is = null;

		// For PKCS12 types a folder "/keys" and name "user" give "/keys/user.p12", with a
		// separator added only when the folder lacks one.
		if (selectedStoreType == PKCS12 || selectedStoreType == PKCS12_GAMMA) {
			if (!filePath.endsWith(File.separator)) {
				filePath = filePath + File.separator + keyStoreName + ".p12";
			} else {
				filePath = filePath + keyStoreName + ".p12";
			}
		} else if (selectedStoreType == IolaFileStore) {
			if (!filePath.endsWith(File.separator)) {
				filePath = filePath + File.separator + keyStoreName;
			} else {
				filePath = filePath + keyStoreName;
			}
		}

		ks = KeyStore.getInstance(getStoreNameByType(selectedStoreType),
				providerName);

		// Only PKCS12 types open a file; the other types hand the provider the path or parameter
		// string itself as an in-memory stream.
		if (selectedStoreType == PKCS12 || selectedStoreType == PKCS12_GAMMA) {
			is = new FileInputStream(filePath);
		} else if (selectedStoreType == GKS) {
			// GKS encodes the string in Cp1251, while the remaining types use the platform default
			// charset.
			byte[] b = filePath.getBytes("Cp1251");
			is = new ByteArrayInputStream(b);
		} else {
			byte[] b = filePath.getBytes();
			is = new ByteArrayInputStream(b);
		}

		try {
			ks.load(is, password.toCharArray());
		} finally {
			is.close();
		}
		System.err.println("store " + ks.toString());
		return ks;
	}

	// Returns the last key entry alias found in the store
	public String getPrivateKeyAlias(KeyStore ks) throws KeyStoreException {
		// Aliases are scanned in the store's enumeration order; a later key entry replaces an
		// earlier one, and the result is null when the store has no key entry.
		Enumeration aliases = ks.aliases();

		String keyAlias = null;

		while (aliases.hasMoreElements()) {
			Object nextElement = aliases.nextElement();
			if (nextElement instanceof String && ks.isKeyEntry((String) nextElement)) {
				keyAlias = (String) nextElement;
			}
		}
		return keyAlias;
	}

	public static byte[] readBytesFromFile(String filePath)
			throws FileNotFoundException, IOException {
		byte[] data;
		InputStream bStream = new FileInputStream(filePath);
		File f = new File(filePath);
		// The buffer is sized from File.length cast to int, and readFully throws EOFException if
		// fewer bytes can be read.
		data = new byte[(int) f.length()];
		new DataInputStream(bStream).readFully(data);
		bStream.close();
		return data;
	}

	private void toFile(String data, String fileName)
			throws FileNotFoundException, UnsupportedEncodingException,
			IOException {
		// Overwrites any existing file and writes the text as UTF-8.
		FileOutputStream fos = new FileOutputStream(fileName);
		fos.write(data.getBytes("utf-8"));
		fos.close();
	}
}
