/*
 * Loads key stores of several kinds through a JCA provider, signs and verifies raw bytes, Base64
 * text, files and XML documents, and checks certificates for validity, key purpose and revocation.
 * A single shared instance is created on first getInstance call, and its constructor registers the
 * KALKAN provider and XML security support when the provider is not yet installed. Signing runs
 * from getStore, which turns an integer type code into a KeyStore, through getPrivateKeyAlias or
 * getKeyAlias, which pick the entry, to signData, which maps the key algorithm to a Signature
 * name. verifySignature repeats that mapping for public keys. verifyCertificate returns codes 1
 * (expired), 2 (not yet valid) and 6 (wrong key purpose), or otherwise the code from
 * GammaCheckUtils.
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
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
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
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import kz.selvarel.gamma.GammaCheckUtils;
import kz.gov.pki.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.xmldsig.KncaXS;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CryptoUtil {


		/**
		 * Type code that getCertificate handles by reading "<storeObj>/<alias>.cer" instead of
		 * opening a key store; it has no entry in storeTypes.
		 */
		public static  int CER = 21;

		/**
		 * Key store type codes; each one is a key in storeTypes, which gives the name passed to
		 * KeyStore.getInstance in getStore.
		 */
		public static final int ST_JACARTA = 3;
		public static final String STR_JACARTA = "AKJaCartaStore";
		public static final int PKCS12 = 17;
		public static final String STR_PKCS12 = "PKCS12";
		public static final int ST_ETOKEN = 2;
		public static final String STR_ETOKEN = "AKEToken72KStore";
		public static final int ST_KAZTOKEN = 15;
		public static final String STR_KAZTOKEN = "AKKaztokenStore";
		public static final int ST_IDCARD = 1;
		public static final String STR_IDCARD = "AKKZIDCardStore";
		public static final int BIN_BODY = 10;
		public static final int BIN_PATH = 11;
		public static final int GKS = 13;
		public static final int PKCS12_BODY = 12;
	    public static final int PKCS12_GAMMA = 14;

	    private static CryptoUtil instance;
	    /**
	     * Extended key usage OIDs compared with X509Certificate.getExtendedKeyUsage: PURPOSE_AUTH
	     * is required when authentication is asked for, and PURPOSE_SIGN lets verifyCertificate go
	     * on to the revocation check without that flag.
	     */
	    private static final String PURPOSE_AUTH = "1.3.6.1.5.5.7.3.2";
	    private static final String PURPOSE_SIGN = "1.3.6.1.5.5.7.3.4";
            private static final String OWNER_FL = "1.2.398.3.3.4.1.1";
	    private static final String OWNER_UL = "1.2.398.3.3.4.1.2";
            private static final String OWNER_UL_HEAD = "1.2.398.3.3.4.1.2.1";
            private static final String OWNER_UL_DEPUTY = "1.2.398.3.3.4.1.2.2";
            private static final String OWNER_UL_FINANCE = "1.2.398.3.3.4.1.2.3";
            private static final String OWNER_UL_HR = "1.2.398.3.3.4.1.2.4";
            private static final String OWNER_UL_EMPLOYEE = "1.2.398.3.3.4.1.2.5";
	    /**
	     * Filled once in the constructor and read only through getStoreNameByType; an unknown code
	     * gives null.
	     */
	    Map<Integer, String> storeTypes = new HashMap<Integer, String>();

	    private CryptoUtil(){
			this.storeTypes.put(ST_JACARTA, STR_JACARTA);
			this.storeTypes.put(ST_ETOKEN, STR_ETOKEN);
			this.storeTypes.put(ST_KAZTOKEN, STR_KAZTOKEN);
			this.storeTypes.put(ST_IDCARD, STR_IDCARD);
			// Code 4 has no named constant here but maps to the same ID card store name as
			// ST_IDCARD.
			this.storeTypes.put(4, STR_IDCARD);
			this.storeTypes.put(PKCS12, STR_PKCS12);
			this.storeTypes.put(BIN_BODY, "BIN_BODY");
			this.storeTypes.put(BIN_PATH, "BIN_PATH");
			this.storeTypes.put(GKS, "GKS");
			this.storeTypes.put(PKCS12_BODY, "PKCS12_BODY");
			// PKCS12_GAMMA shares the "PKCS12" store name with PKCS12; getStore also gives both
			// the same directory-plus-alias file handling.
			this.storeTypes.put(PKCS12_GAMMA, "PKCS12");
			boolean flag = false;
			// The provider is matched by its name "KALKAN", so both the provider and the XML
			// security setup are added only when no provider by that name is already installed.
			for (Provider provider : Security.getProviders()) {
				if (provider.getName().equals("KALKAN")) flag = true;
			}
			if(!flag) {
				Security.addProvider(new KalkanProvider());
				KncaXS.loadXMLSecurity();
			}
		}

		/**
		 * Created lazily on the first call; later calls return that same object and its storeTypes
		 * map.
		 */
		public static CryptoUtil getInstance(){
			if (instance == null){
				instance = new CryptoUtil();
			}
			return instance;
		}

		/**
		 * The alias argument only helps getStore find the store file; the key used is the last key
		 * entry from getPrivateKeyAlias. The same password opens the store and recovers the key.
		 * When the entry has no certificate, keyAlg stays null and signData falls back to the
		 * key's own algorithm. Returns the Base64 signature over the UTF-8 bytes of data.
		 */
		public String signPlainData(String provider, String data, int keyStoreType, String storageObj, String alias, String password) throws KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeyException, CertificateException, IOException, SignatureException{
			KeyStore keystore = getStore(provider, keyStoreType, storageObj, alias, password);
			String keyAlias = getPrivateKeyAlias(keystore);
			PrivateKey key = (PrivateKey)keystore.getKey(keyAlias, password.toCharArray());
			Certificate cert = keystore.getCertificate(keyAlias);
	        String keyAlg = null;
	        if(cert!= null) keyAlg = cert.getPublicKey().getAlgorithm();
			return signPlainData(provider, data, key, keyAlg);
		}

		/**
		 * Unlike the overload above, the entry comes from getKeyAlias, which prefers alias when it
		 * names a key entry and, with auth, throws CertificateException for a certificate without
		 * the authentication purpose. The algorithm name is always read from that entry's
		 * certificate.
		 */
		public String signPlainData(String provider, String data, int keyStoreType, String storageObj, String alias, String password, boolean auth) throws KeyStoreException, FileNotFoundException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, InvalidKeyException, CertificateException, IOException, SignatureException{
			KeyStore keystore = getStore(provider, keyStoreType, storageObj, alias, password);
			String keyAlias = getKeyAlias(keystore, alias, auth);
			PrivateKey key = (PrivateKey)keystore.getKey(keyAlias, password.toCharArray());
			return signPlainData(provider, data, key, keystore.getCertificate(keyAlias).getPublicKey().getAlgorithm());
		}

		/**
		 * Always opens a key store, so the CER file type is not handled here, unlike the
		 * five-argument getCertificate.
		 */
		public Certificate getCertificate(String provider, int keyStoreType, String storeObj, String alias, String password, boolean auth) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException {
			KeyStore keystore = getStore(provider, keyStoreType, storeObj, alias, password);
			return keystore.getCertificate(getKeyAlias(keystore, alias, auth));
		}

		// The key entry that alias names when the store holds one, else the last alias;
		// with auth, its certificate must be meant for authentication.
		private String getKeyAlias(KeyStore keystore, String alias, boolean auth) throws KeyStoreException, CertificateException {
			String keyAlias = keystore.isKeyEntry(alias) ? alias : getPrivateKeyAlias(keystore);
			if(auth) {
				List<String> extPurposes = ((X509Certificate)keystore.getCertificate(keyAlias)).getExtendedKeyUsage();
				// getExtendedKeyUsage returns null when the certificate has no such extension, and
				// that counts the same as lacking the OID.
				if(extPurposes == null || !extPurposes.contains(PURPOSE_AUTH)) {
					throw new CertificateException("Certificate is not for authentication: " + keyAlias);
				}
			}
			return keyAlias;
		}

	    /**
	     * The key and certificate come from the last key entry in the store. The four-argument
	     * overload writes outFilePath only when the signed text is not empty.
	     */
	    public boolean signXmlFile(String provider, String xmlFilePath, String outFilePath, int keyStoreType, String storageObj, String alias, String password) throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException, KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
	        KeyStore keystore = getStore(provider, keyStoreType, storageObj, alias, password);
			String keyAlias = getPrivateKeyAlias(keystore);
			PrivateKey key = (PrivateKey)keystore.getKey(keyAlias, password.toCharArray());
			Certificate cert = keystore.getCertificate(keyAlias);
	        return signXmlFile(xmlFilePath, outFilePath, key, cert);
	    }

		/**
		 * The certificate comes from a .cer file or a key store, depending on certStoreType. Its
		 * DER form is written to "1.cer" in the working directory. The text after "IIN" in the
		 * subject name, up to the next comma or the end, is then printed. Example: for
		 * "SERIALNUMBER=IIN123, CN=X", b points just past "IIN" and e at the comma, so "123" is
		 * printed. When "IIN" is absent, indexOf gives -1, so b is 2.
		 */
		public boolean verifyPlainData(String provider, String data, String signData, int certStoreType, String certDir, String alias, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			Certificate cert = getCertificate(provider, certStoreType, certDir, alias, password);
			X509Certificate x509 = (X509Certificate)cert;

			File file = new File("1.cer");
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(x509.getEncoded());
			fos.close();

			String principal = x509.getSubjectDN().getName();

			int b = principal.indexOf("IIN") + 3;
			int e = principal.indexOf(",", b);
			if(e == -1) e = principal.length();
			String IIN = principal.substring(b, e);
			System.out.println(IIN);

			// signData is Base64 text and is decoded; data is signed as UTF-8 bytes, matching
			// signPlainData.
			return verifySignature(provider, data.getBytes("UTF-8"), Base64.decode(signData), cert.getPublicKey());
		}

		public boolean verifyPlainData(String provider, String data, String signData, Certificate cert) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			return verifySignature(provider, data.getBytes("UTF-8"), Base64.decode(signData), cert.getPublicKey());
		}

		public int verifyCertificate(String provider, int keyStoreType, String certDir, String certAlias, String password, String rootDir, String ocspServ, String altOcspServ, String altCrlUrl) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			// Without the authentication flag, only certificates whose key usage includes the
			// signing purpose get past the purpose check.
			return this.verifyCertificate(provider, keyStoreType, certDir, false, certAlias, password, rootDir, ocspServ, altOcspServ, altCrlUrl);
		}

		/**
		 * Checks run in order: validity dates first (1 or 2), then purpose (6), then revocation.
		 * Because && binds tighter than ||, the revocation branch runs when checkExtKeyUsage is
		 * set, or when the extension exists and contains PURPOSE_SIGN. Example: a certificate in
		 * its validity period whose only purpose is PURPOSE_AUTH gives 6 when the flag is false
		 * and goes to revocation when it is true.
		 */
		public int verifyCertificate(String provider, int keyStoreType, String certDir, boolean checkExtKeyUsage, String certAlias, String password,	String rootDir, String ocspServ, String altOcspServ, String altCrlUrl) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException,
	    NoSuchAlgorithmException, CertificateException, InvalidKeyException,
	    SignatureException {
			Certificate cert = getCertificate(provider, keyStoreType, certDir, certAlias, password);
			X509Certificate x509 = (X509Certificate)cert;
			try {
				x509.checkValidity();
			} catch (CertificateExpiredException e) {
				return 1;
			} catch (CertificateNotYetValidException e) {
				return 2;
			}
			List<?> extPurposes = x509.getExtendedKeyUsage();
			if(checkExtKeyUsage) {
				if(extPurposes == null || !extPurposes.contains(PURPOSE_AUTH)) {
					return 6;
				}
			}
			if(checkExtKeyUsage || extPurposes != null && extPurposes.contains(PURPOSE_SIGN)) {
				// Empty alternate server and CRL strings become null, so an empty form field
				// reaches GammaCheckUtils the same way as an omitted one.
				if("".equals(altOcspServ)) altOcspServ = null;
	            if("".equals(altCrlUrl)) altCrlUrl = null;
				return this.checkNotRevoked(provider, x509, rootDir, ocspServ, altOcspServ, altCrlUrl);
			} else {
				return 6;
			}
		}

		public int verifyCertificate(String provider, X509Certificate cert, String certDir, String ocspServ, String altOcspServ, String altCrlUrl) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			return this.verifyCertificate(provider, cert, false, certDir, ocspServ, altOcspServ, altCrlUrl);
		}

		/**
		 * Same steps as the store-based overload, applied to a certificate already in hand;
		 * certDir is passed on as the root certificate directory for the revocation check.
		 */
		public int verifyCertificate(String provider, X509Certificate cert, boolean checkExtKeyUsage, String certDir, String ocspServ, String altOcspServ, String altCrlUrl) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			try {
				cert.checkValidity();
			} catch (CertificateExpiredException e) {
				return 1;
			} catch (CertificateNotYetValidException e) {
				return 2;
			}
			List<?> extPurposes = cert.getExtendedKeyUsage();
			if(checkExtKeyUsage) {
				if(extPurposes == null || !extPurposes.contains(PURPOSE_AUTH)) {
					return 6;
				}
			}
			if(checkExtKeyUsage || extPurposes != null && extPurposes.contains(PURPOSE_SIGN)) {
				if("".equals(altOcspServ)) altOcspServ = null;
	            if("".equals(altCrlUrl)) altCrlUrl = null;
				return this.checkNotRevoked(provider, cert, certDir, ocspServ, altOcspServ, altCrlUrl);
			} else {
				return 6;
			}
		}

		/**
		 * Writes the certificate's DER bytes to "<certDir>/<certAlias>.cer". A separator is
		 * inserted only when certDir lacks a trailing one. With the CER type, this reads and
		 * rewrites that same file.
		 */
		public void exportCertificate(String provider, int keyStoreType, String certDir, String certAlias, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException {
			Certificate cert = getCertificate(provider, keyStoreType, certDir, certAlias, password);
			X509Certificate x509 = (X509Certificate)cert;

			String file = "";
			if(!certDir.endsWith(File.separator)) {
				file = new StringBuilder(certDir).append(File.separator).append(certAlias).append(".cer").toString();
			} else {
				file = new StringBuilder(certDir).append(certAlias).append(".cer").toString();
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(x509.getEncoded());
			fos.close();
		}

		/**
		 * Treats every file in certDir as an X.509 certificate and returns true for the first one
		 * whose public key verifies cert's signature. Verification failures are printed and the
		 * next file is tried. A file that cannot be parsed makes generateCertificate throw out of
		 * the method, because that call is outside the try. Returns false when the directory does
		 * not exist or no file matches.
		 */
		public boolean checkCertificateSign(X509Certificate cert, String provider, String certDir) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, FileNotFoundException {
			File dir = new File(certDir);
			if(null==dir || !dir.exists()) return false;

			File[] files = dir.listFiles();
			CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
			for (File certfile : files) {
				FileInputStream fis = new FileInputStream(certfile);
				X509Certificate ca = (X509Certificate)cf.generateCertificate(fis);
				fis.close();
				try{
					cert.verify(ca.getPublicKey(), provider);
					return true;
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return false;
		}

		public int checkNotRevoked(String provider, X509Certificate cert, String rootDir, String ocspServ) {
			return this.checkNotRevoked(provider, cert, rootDir, ocspServ, null, null);
		}

		/**
		 * A new GammaCheckUtils is made on each call, and its int result is returned unchanged as
		 * the revocation outcome.
		 */
		public int checkNotRevoked(String provider, X509Certificate cert, String rootDir, String ocspServ, String altOcspServ, String altCrlUrl) {
			GammaCheckUtils util = new GammaCheckUtils();
			return util.checkCert(provider, cert, rootDir, ocspServ, altOcspServ, altCrlUrl);
		}

		/**
		 * With the CER type, storeObj is a directory and alias is the file name without ".cer".
		 * Otherwise alias both locates the store and names the preferred entry. No key purpose is
		 * checked here because getKeyAlias gets auth false.
		 */
		public Certificate getCertificate(String provider, int keyStoreType, String storeObj, String alias, String password) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, InvalidKeyException, SignatureException, FileNotFoundException {
			if(keyStoreType == CryptoUtil.CER) {
				String file = "";
				if(!storeObj.endsWith(File.separator)) {
					file = new StringBuilder(storeObj).append(File.separator).append(alias).append(".cer").toString();
				} else {
					file = new StringBuilder(storeObj).append(alias).append(".cer").toString();
				}

				File certFile = new File(file);

				FileInputStream fis = new FileInputStream(certFile);
				CertificateFactory cf = CertificateFactory.getInstance("X.509", provider);
				Certificate cert = cf.generateCertificate(fis);
				fis.close();
				return cert;
			} else {
				KeyStore keystore = getStore(provider, keyStoreType, storeObj, alias, password);
				String keyAlias = getKeyAlias(keystore, alias, false);
				return keystore.getCertificate(keyAlias);
			}
		}


		/**
		 * The algorithm is chosen in this order: a null alg falls back to the key's algorithm;
		 * provider "KALKAN" always takes the key's algorithm, so a certificate-derived alg matters
		 * only for other providers; the name is then mapped. Example: a KALKAN RSA key whose
		 * algorithm is the rsaEncryption OID 1.2.840.113549.1.1.1 is signed with SHA1WITHRSA.
		 * Names other than the three listed are passed to Signature.getInstance as they are.
		 */
		public byte[] signData(String provider, byte[] data, PrivateKey key, String alg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			System.out.println("current cert algorithm: " + alg );
			System.out.println("current algorithm: " + key.getAlgorithm() );
			if(alg == null) alg = key.getAlgorithm();
			if("KALKAN".equals(provider)) {
				alg = key.getAlgorithm();
			}

			if("ECGAMMAKEY".equals(alg)) {
				alg = "ECGOST34310";
			} else if("1.3.6.1.4.1.6801.1.5.8".equals(alg)) {
				alg = "ECGOST34310";
			} else if("1.2.840.113549.1.1.1".equals(alg)) {
				alg = "SHA1WITHRSA";
			}


			Signature sgn = Signature.getInstance(alg, provider);
			sgn.initSign(key);
			sgn.update(data);
			return sgn.sign();
		}

		/**
		 * Reads the whole file into memory and returns the signature as Base64 text.
		 */
		public String signData(String provider, String dataFile, PrivateKey key, String alg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, FileNotFoundException, IOException {
			return new String(Base64.encode(signData(provider, CryptoUtil.readBytesFromFile(dataFile), key, alg)));
		}

		/**
		 * Decodes the Base64 input first, so the signature covers the raw bytes, not the Base64
		 * text.
		 */
		public String signDataB64(String provider, String dataBase64, PrivateKey key, String alg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			return new String(Base64.encode(signData(provider, Base64.decode(dataBase64), key, alg)));
		}

		/**
		 * Shared by both public signPlainData overloads; data is encoded as UTF-8 before signing.
		 */
		private String signPlainData(String provider, String data, PrivateKey key, String alg) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, UnsupportedEncodingException {
			return new String(Base64.encode(signData(provider, data.getBytes("UTF-8"), key, alg)));
		}

		/**
		 * Maps the public key's algorithm with the same table signData uses, so a signature made
		 * with a key's own algorithm name resolves to the same Signature algorithm here. Returns
		 * false for a signature that does not match; malformed signature bytes may throw
		 * SignatureException instead.
		 */
		public boolean verifySignature(String provider, byte[] data, byte[] sig, PublicKey key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			String algorithm = key.getAlgorithm();
			if("ECGAMMAKEY".equals(algorithm)) {
				algorithm = "ECGOST34310";
			} else if("1.3.6.1.4.1.6801.1.5.8".equals(algorithm)) {
				algorithm = "ECGOST34310";
			} else if("1.2.840.113549.1.1.1".equals(algorithm)) {
				algorithm = "SHA1WITHRSA";
			}

			Signature sg = Signature.getInstance(algorithm, provider);
			sg.initVerify(key);
			sg.update(data);
			return sg.verify(sig);

		}

		/**
		 * dataFile is a path whose whole contents are verified; signatureString is Base64.
		 */
		public boolean verifySignature(String provider, String dataFile, String signatureString, PublicKey key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, FileNotFoundException, IOException {
			return this.verifySignature(provider, CryptoUtil.readBytesFromFile(dataFile), Base64.decode(signatureString), key);
		}

		public boolean verifySignatureB64(String provider, String dataB64, String sigB64, PublicKey key) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			return verifySignature(provider, Base64.decode(dataB64), Base64.decode(sigB64), key);
		}

		/**
		 * The certificate-based overloads below only take the public key from the certificate and
		 * delegate.
		 */
		public boolean verifySignature(String provider, byte[] data, byte[] sig, Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			return verifySignature(provider, data, sig, cert.getPublicKey());
		}

		public boolean verifySignature(String provider, String dataFile, String signatureString, Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException, FileNotFoundException, IOException {
			return this.verifySignature(provider, dataFile, signatureString, cert.getPublicKey());
		}

		public boolean verifySignatureB64(String provider, String dataB64, String sigB64, Certificate cert) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
			return verifySignatureB64(provider, dataB64, sigB64, cert.getPublicKey());
		}

		/**
		 * Returns false and writes nothing when signXml gives an empty string, which happens when
		 * the document has no root element.
		 */
		public boolean signXmlFile(String xmlFilePath, String outFile, PrivateKey key, Certificate cert) throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException {
			String signedXML = signXmlFile(xmlFilePath, key, cert);
			if(null!=signedXML && signedXML.length()!=0){
				toFile(signedXML, outFile);
				return true;
			}
			return false;
		}

		public String signXmlFile(String xmlFilePath, PrivateKey key, Certificate cert) throws ParserConfigurationException, SAXException, IOException, XMLSecurityException, TransformerConfigurationException, TransformerException {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed because the Apache XML signature code and verifyXml
			// look up elements by namespace.
			dbf.setNamespaceAware(true);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(new File(xmlFilePath));
			return signXml(doc, key, cert);
		}

		/**
		 * The signature and digest methods follow the certificate's own signature algorithm OID,
		 * which is the algorithm its issuer used. RSA with SHA-1 or SHA-256 selects the matching
		 * RSA methods, and anything else selects the GOST pair. The base URI is empty.
		 */
		public String signXml(Document doc, PrivateKey key, Certificate cert) throws XMLSecurityException, TransformerConfigurationException, TransformerException, IOException {

			String signatureMethod= "";
			String digestMethod= "";
			String algorithm = ((X509Certificate) cert).getSigAlgOID();

			if(algorithm.equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
				signatureMethod= "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1";
				digestMethod="http://www.w3.org/2001/04/xmldsig-more#sha1";
			} else if(algorithm.equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())){
				signatureMethod= "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
				digestMethod="http://www.w3.org/2001/04/xmlenc#sha256";
			} else {
				signatureMethod =  "http://www.w3.org/2001/04/xmldsig-more#gost34310-gost34311";
				digestMethod="http://www.w3.org/2001/04/xmldsig-more#gost34311";
			}


			XMLSignature sig = new XMLSignature(doc, "", signatureMethod);

			String xmlSigned = "";

			Element root = doc.getDocumentElement();
			if(root != null) {
				// The Signature element must be appended under the root before signing, because
				// the enveloped transform removes it from the referenced content when the digest
				// is computed.
				root.appendChild(sig.getElement());

				Transforms transforms = new Transforms(doc);
				transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
				transforms.addTransform(Transforms.TRANSFORM_C14N_WITH_COMMENTS);

				// The empty URI references the whole document. Comments are kept by the
				// canonicalization, so changing a comment changes the digest.
				sig.addDocument("", transforms, digestMethod);
				// Embedding the certificate lets verifyXml find the verification key without any
				// other input.
				sig.addKeyInfo((X509Certificate) cert);
				sig.sign(key);
				xmlSigned = Util.xmlToString(doc);
			}

	        return xmlSigned;
		}

	    /**
	     * Parses with the same namespace-aware, no-external-entity settings as signXmlFile, then
	     * verifies.
	     */
	    public boolean verifyXmlFile(String xmlFilePath) throws Exception {
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        dbf.setNamespaceAware(true);
	        // do not resolve external entities
	        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        Document doc = dbf.newDocumentBuilder().parse(new File(xmlFilePath));
	        return this.verifyXml(doc);
	    }

	    /**
	     * Only the first XML Signature element found anywhere under the root is checked; a
	     * document without one gives false. The key comes from the embedded X.509 certificate when
	     * present, or otherwise from a public key in KeyInfo. When neither is present, an
	     * Exception is thrown. The result reflects only checkSignatureValue, not the certificate's
	     * validity.
	     */
	    public boolean verifyXml(Document doc) throws XMLSignatureException, XMLSecurityException, Exception {
	    	boolean verificationResult = true;

	    	PublicKey publicKey = null;

			Element rootEl = doc.getDocumentElement();

			NodeList sigElements = rootEl.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
			if (sigElements.getLength() == 0) {
                return false;
            }
            XMLSignature signature = new XMLSignature((Element) sigElements.item(0), "");

			KeyInfo info = signature.getKeyInfo();
			X509Certificate xcert = info.getX509Certificate();

			if (xcert != null) {
				if (!signature.checkSignatureValue(xcert)) {
					verificationResult = false;
				}
			} else {
				publicKey = info.getPublicKey();

				if (publicKey == null) {
					throw new Exception(
							"Cannot obtain information about public key. Verification is impossible.");
				}
				if (!signature.checkSignatureValue(publicKey)) {
					verificationResult = false;
				}
			}
	        return verificationResult;
	    }

	    public String getStoreNameByType(int kzStoreType) {
	        return storeTypes.get(kzStoreType);
	    }

	    /**
	     * For both PKCS12 codes, storeObj is a directory and the file opened is
	     * "<storeObj>/<alias>.p12"; for example, "keys" and "user" give "keys/user.p12" with a "/"
	     * separator. For GKS, the string's Cp1251 bytes become the load stream, and for other
	     * types its bytes in the platform default charset do. The stream is closed in finally even
	     * when load throws, for example on a wrong password.
	     */
	    public KeyStore getStore(String provider, int keyStoreType, String storeObj, String alias, String password)
	            throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException,
	            NoSuchAlgorithmException, CertificateException {

			if(keyStoreType == CryptoUtil.PKCS12 || keyStoreType == CryptoUtil.PKCS12_GAMMA) {
				if(!storeObj.endsWith(File.separator)) {
					storeObj = new StringBuilder(storeObj).append(File.separator).append(alias).append(".p12").toString();
				} else {
					storeObj = new StringBuilder(storeObj).append(alias).append(".p12").toString();
				}
			}
	        // Uses the type name from storeTypes, so any code missing from that map reaches
	        // KeyStore.getInstance as null.
	        KeyStore ks = KeyStore.getInstance(getStoreNameByType(keyStoreType), provider);
	        InputStream is = null;

	        if(keyStoreType == CryptoUtil.PKCS12 || keyStoreType == CryptoUtil.PKCS12_GAMMA){
	             is = new FileInputStream(storeObj);
	        }else if(keyStoreType == CryptoUtil.GKS){
	        	  byte[] bsc = storeObj.getBytes("Cp1251");
	        	  is = new ByteArrayInputStream(bsc);
	        }
	        else{

	        	 byte[] bsc = storeObj.getBytes();
	            is = new ByteArrayInputStream(bsc);
	        }


	        try {
	        	ks.load(is, password.toCharArray());
	        } finally {
	        	is.close();
	        }
	        System.err.println("store "+ ks.toString());
	        return ks;
	    }

		/**
		 * Demonstration run: loads a PKCS12 file, signs a short text with alg null so the key's
		 * algorithm is used, saves the certificate as DER and as Base64, verifies the signature
		 * and checks revocation over OCSP. It calls the private constructor directly, which still
		 * registers the provider.
		 */
		public static void main(String[] args) {
			try {

				String text = "text";
				CryptoUtil ku = new CryptoUtil();
				FileInputStream fis = new FileInputStream("C:\\Ключ\\RSA_efe886f04000b5db1aa742c1b4e99d0f57a9d5e6.p12");
				KeyStore keystore = KeyStore.getInstance("PKCS12", "KALKAN");
				keystore.load(fis, "123456".toCharArray());
				fis.close();
				String keyAlias = ku.getPrivateKeyAlias(keystore);
				PrivateKey key = (PrivateKey)keystore.getKey(keyAlias, "123456".toCharArray());
				X509Certificate cert = (X509Certificate)keystore.getCertificate(keyAlias);

				byte[] signData = ku.signData("KALKAN", text.getBytes(), key, null);
				byte[] signedDataB64 = Base64.encode(signData);

				byte[] certBytes = cert.getEncoded();

				FileOutputStream fos = new FileOutputStream("C:\\Ключ\\rsa.cer");
				fos.write(certBytes);
				fos.close();

				System.out.println("CERTIFICATE SUBJECT: " + cert.getSubjectDN().getName());

				certBytes = Base64.encode(certBytes);

				FileOutputStream fos2 = new FileOutputStream("D:\\tmp\\111\\gost.b64");
				for(int i = 0; i<certBytes.length; i++) {
					// A newline is written before bytes 0, 76, 152 and so on, so the output starts
					// with a newline and has at most 76 Base64 characters per line.
					if(i%76 == 0) fos2.write('\n');
					fos2.write(certBytes[i]);
				}
				fos2.close();


				String certBase64 = "MIIGGDCCBcGgAwIBAgIgd1rQx22HAJEx7/sZoDt4RprxL9bOOEpCxPytH++SfSswDgYKKwYBBAG1EQECAgUAMIIBFDEfMB0GA1UEAwwW0J3Qo9CmINCg0JogKNCT0J7QodCiKTFDMEEGA1UECww60JjQvdGE0YDQsNGB0YLRgNGD0LrRgtGD0YDQsCDQvtGC0LrRgNGL0YLRi9GFINC60LvRjtGH0LXQuTFxMG8GA1UECgxo0J3QsNGG0LjQvtC90LDQu9GM0L3Ri9C5INGD0LTQvtGB0YLQvtCy0LXRgNGP0Y7RidC40Lkg0YbQtdC90YLRgCDQoNC10YHQv9GD0LHQu9C40LrQuCDQmtCw0LfQsNGF0YHRgtCw0L0xFTATBgNVBAcMDNCQ0YHRgtCw0L3QsDEVMBMGA1UECAwM0JDRgdGC0LDQvdCwMQswCQYDVQQGEwJLWjAeFw0xNDA1MjYwNjM0MjNaFw0xNTA1MjYwNjM0MjNaMIIBQjEYMBYGA1UEBRMPSUlONzcxMDIxMzAwMjA0MRgwFgYDVQQLDA9CSU4wNTA3NDAwMDA2MTgxUjBQBgNVBAoMSdCQ0JrQptCY0J7QndCV0KDQndCe0JUg0J7QkdCp0JXQodCi0JLQniAi0KTQmNCd0JDQndCh0J7QktCr0Jkg0KbQldCd0KLQoCIxIDAeBgNVBAMMF9Co0JDQoNCY0JzQkNCdINCg0JjQkNCUMRcwFQYDVQQEDA7QqNCQ0KDQmNCc0JDQnTEZMBcGA1UEKgwQ0KHTmNCb0IbQnNKw0JvQqzEnMCUGCSqGSIb3DQEJARYYVEVNSVJaSEFOT1ZARklOQ0VOVEVSLktaMQswCQYDVQQGEwJLWjEVMBMGA1UECAwM0JDQodCi0JDQndCQMRUwEwYDVQQHDAzQkNCh0KLQkNCd0JAwYzAOBgorBgEEAbURAQUIBQADUQAGAgAAOqoAAABFQzEAAgAApVIYziuV9kb3X016t6xCaPJVLOKHU6cbr5XZQICX/uKQu+n0PLhrNkDp67Te7ulujwSHGxXw1kdnvRbtyReblqOCAqMwggKfMB0GA1UdDgQWBBRasFzWTYaDzisGg6LHAU/uBKiZfTBYBgNVHR8EUTBPMCWgI6Ahhh9odHRwOi8vY3JsLnBraS5rei9jcmwvR29zdDAuY3JsMCagJKAihiBodHRwOi8vY3JsMS5wa2kua3ovY3JsL0dvc3QwLmNybDAMBgNVHSMEBTADgAEwMGQGA1UdLgRdMFswK6ApoCeGJWh0dHA6Ly9jcmwucGtpLmt6L2NybC9Hb3N0MF9kZWx0YS5jcmwwLKAqoCiGJmh0dHA6Ly9jcmwxLnBraS5rei9jcmwvR29zdDBfZGVsdGEuY3JsMBMGA1UdJQQMMAoGCCsGAQUFBwMEMAsGA1UdDwQEAwIAwDBCBggrBgEFBQcBAQQ2MDQwMgYIKwYBBQUHMAKGJmh0dHA6Ly9wa2kuZ292Lmt6L2luZm8vY2FjZXJ0X2dvc3QuY2VyMIIBSAYDVR0gBIIBPzCCATswgbsGByqDDgMDAgEwga8wNgYIKwYBBQUHAgEWKmh0dHA6Ly9wa2kuZ292Lmt6L2luZm8vcG9saWN5X3NpZ25fbGVnLnBkZjB1BggrBgEFBQcCAjBpGmfE6/8g7+7k7+jx6CD96+Xq8vDu7e379SDk7urz7OXt8u7iIP7w6OTo9+Xx6ujsIOvo9u7sLiDP8OXk7eDn7eD35e3o5SAtIPH05fDgIN3r5ery8O7t7e7j7iDP8ODi6PLl6/zx8uLgMHsGByqDDgMDAQEwcDAwBggrBgEFBQcCARYkaHR0cDovL3BraS5nb3Yua3ovaW5mby9jYV9wb2xpY3kucGRmMDwGCCsGAQUFBwICMDAaLtDl4+vg7OXt8iDN4Pbo7u3g6/zt7uPuINPk7vHy7uLl8P/++eXj7iDW5e3y8OAwDgYKKwYBBAG1EQECAgUAA0EAzJdf8rlwxxLVzoyFKVT3Kg70uOzXdjz7GYA5APJkT6gGG9ObNHGBvTHsMyc1ip9CkunPz/evWLX9L2HtpPvf3g==";
				System.out.println(certBase64);
				ByteArrayInputStream isCert= new ByteArrayInputStream(Base64.decode(certBase64));
				isCert.close();

				System.out.println("CERTIFICATE SUBJECT: " + cert.getSubjectDN().getName());

				boolean valid = ku.verifyPlainData("KALKAN", text, new String(signedDataB64), cert);
				System.out.println(valid);

				int res = ku.verifyCertificate("KALKAN", cert, "D:\\tmp\\rootCerts", "http://ocsp.pki.kz:60001", null, null);
				System.out.println(res);
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * Walks every alias and keeps the last one that is a key entry, so with several keys the
		 * result depends on the store's enumeration order. Returns null when there is no key
		 * entry.
		 */
		public String getPrivateKeyAlias(KeyStore keystore) throws KeyStoreException {
			Enumeration<?> aliases = keystore.aliases();
			String keyAlias = null;
			while (aliases.hasMoreElements()) {
                Object o = aliases.nextElement();
                if(o instanceof String && keystore.isKeyEntry((String) o)) {
                	keyAlias = (String) o;
                }
            }
			return keyAlias;
		}

		/**
		 * The array is sized from File.length, and readFully fills exactly that many bytes,
		 * throwing EOFException if the file holds fewer by the time it is read.
		 */
		public static byte[] readBytesFromFile(String filePath) throws FileNotFoundException, IOException {
			FileInputStream fin = new FileInputStream(filePath);
			byte[] fileContent = new byte[(int)new File(filePath).length()];
			new DataInputStream(fin).readFully(fileContent);
			fin.close();

			return fileContent;
		}

		/**
		 * Writes the string as UTF-8, replacing any existing file at filePath.
		 */
		private void toFile(String str, String filePath) throws FileNotFoundException, UnsupportedEncodingException, IOException {
			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(str.getBytes("utf-8"));
			fos.close();
		}

}
