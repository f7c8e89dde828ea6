/*
 * Exercises the IOLA version of CryptoUtil: plain, byte, file and Base64 signatures, XML signing
 * to files and strings, reading and exporting certificates, and each named verification status. A
 * test CA issues the user certificate with a CRL location. The key sits in a PKCS12 file with
 * alias "user" in dir, and caDir holds the CA certificate for issuer checks.
 */
package kz.selvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class CryptoUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final String IOLA = "IOLA";
	/**
	 * Taken when the class loads, before keys() adds the provider.
	 */
	private static final CryptoUtil util = CryptoUtil.getInstance();
	private static TestKeys ca;
	private static KeyPair keys;
	private static X509Certificate cert;
	private static String dir;
	private static File caDir;
	private static String crl;

	@BeforeClass
	public static void keys() throws Exception {
		// addProvider returns -1 and changes nothing if IOLA is already installed.
		Security.addProvider(new IolaProvider());
		ca = new TestKeys("Test CA");
		crl = ca.crl(tmp.newFile("ca.crl"));
		keys = TestKeys.keyPair();
		cert = ca.issue(keys, "CN=User", crl);
		dir = TestKeys.p12(tmp.newFolder("keys"), "user", keys, cert).getParent();
		caDir = tmp.newFolder("ca");
		// Written as DER, the encoding that getEncoded returns.
		TestKeys.write(new File(caDir, "ca.cer"), ca.caCert.getEncoded());
	}

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// Namespace-aware parsing, matching how signed XML is parsed elsewhere in these tests.
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void signaturesVerifyAndAlteredDataDoesNot() throws Exception {
		PrivateKey key = keys.getPrivate();
		String sign = util.signPlainData(IOLA, "данные", 17, dir, "user", TestKeys.PASSWORD);
		assertTrue(util.verifyPlainData(IOLA, "данные", sign, 17, dir, "user", TestKeys.PASSWORD));
		// The last letter is a look-alike Latin e, so verification fails.
		assertFalse(util.verifyPlainData(IOLA, "данныe", sign, cert));

		byte[] raw = util.signData(IOLA, "данные".getBytes("UTF-8"), key, null);
		assertTrue(util.verifySignature(IOLA, "данные".getBytes("UTF-8"), raw, cert));
		assertFalse(util.verifySignature(IOLA, "иные".getBytes("UTF-8"), raw, keys.getPublic()));

		File data = TestKeys.write(tmp.newFile("data.bin"), new byte[] { 1, 2, 3 });
		String fileSign = util.signData(IOLA, data.getPath(), key, null);
		assertTrue(util.verifySignature(IOLA, data.getPath(), fileSign, cert));
		// Rewriting the file's last byte from 3 to 4 makes the earlier signature fail.
		TestKeys.write(data, new byte[] { 1, 2, 4 });
		assertFalse(util.verifySignature(IOLA, data.getPath(), fileSign, keys.getPublic()));

		String b64 = new String(Base64.encode(new byte[] { 5, 6 }));
		String b64Sign = util.signDataB64(IOLA, b64, key, null);
		assertTrue(util.verifySignatureB64(IOLA, b64, b64Sign, cert));
		assertFalse(util.verifySignatureB64(IOLA, new String(Base64.encode(new byte[] { 5, 7 })), b64Sign, keys.getPublic()));
	}

	@Test
	public void signedXmlVerifiesAndAlteredOrUnsignedDoesNot() throws Exception {
		File xml = TestKeys.write(tmp.newFile("doc.xml"), "<doc><a>текст</a></doc>".getBytes("UTF-8"));
		File out = new File(tmp.getRoot(), "signed.xml");
		assertTrue(util.signXmlFile(IOLA, xml.getPath(), out.getPath(), 17, dir, "user", TestKeys.PASSWORD));
		assertTrue(util.verifyXmlFile(out.getPath()));

		File out2 = new File(tmp.getRoot(), "signed2.xml");
		// This overload writes the signed XML to out2 and returns true; the next one returns the
		// XML as text.
		assertTrue(util.signXmlFile(xml.getPath(), out2.getPath(), keys.getPrivate(), cert));
		assertTrue(util.verifyXmlFile(out2.getPath()));
		Document doc = parse(util.signXmlFile(xml.getPath(), keys.getPrivate(), cert));
		assertTrue(util.verifyXml(doc));
		doc.getElementsByTagName("a").item(0).setTextContent("иной");
		assertFalse(util.verifyXml(doc));
		// A document with no signature verifies as false.
		assertFalse(util.verifyXml(parse("<doc><a>текст</a></doc>")));
	}

	@Test
	public void certificatesAreReadExportedAndChecked() throws Exception {
		assertEquals(cert, util.getCertificate(IOLA, 17, dir, "user", TestKeys.PASSWORD));
		util.exportCertificate(IOLA, 17, dir, "user", TestKeys.PASSWORD);
		assertEquals(cert, util.getCertificate(IOLA, CryptoUtil.CER, dir, "user", null));
		// After the export, the CER type reads the certificate without a password, and
		// PKCS12_GAMMA reads the same key file.
		assertEquals(cert, util.getCertificate(IOLA, CryptoUtil.PKCS12_GAMMA, dir, "user", TestKeys.PASSWORD));
		assertTrue(util.checkCertificateSign(cert, IOLA, caDir.getPath()));
		// This two-argument form needs no CA folder.
		assertEquals(CryptoUtil.CERT_OK, util.checkNotRevoked(IOLA, cert));

		assertEquals(CryptoUtil.CERT_OK, util.verifyCertificate(IOLA, 17, dir, "user", TestKeys.PASSWORD, caDir.getPath()));
		File otherCa = tmp.newFolder("other");
		TestKeys.write(new File(otherCa, "ca.cer"), new TestKeys("Other CA").caCert.getEncoded());
		// A CA folder holding a different CA's certificate gives CERT_SIGN_ERROR.
		assertEquals(CryptoUtil.CERT_SIGN_ERROR, util.verifyCertificate(IOLA, 17, dir, "user", TestKeys.PASSWORD, otherCa.getPath()));
	}

	@Test
	public void verifyCertificateGivesEachStatus() throws Exception {
		KeyPair k = TestKeys.keyPair();
		assertEquals(CryptoUtil.CERT_OK, util.verifyCertificate(IOLA, cert, caDir.getPath()));
		// Validity from -10 to -1 lies wholly in the past; validity from 1 to 10 in the future
		// gives not yet valid.
		assertEquals(CryptoUtil.CERT_EXPIRED, util.verifyCertificate(IOLA,
				ca.issue(k, "CN=Old", -10, -1, TestKeys.SIGNING, crl, "SHA1withRSA"), caDir.getPath()));
		assertEquals(CryptoUtil.CERT_NOT_YET_VALID, util.verifyCertificate(IOLA,
				ca.issue(k, "CN=New", 1, 10, TestKeys.SIGNING, crl, "SHA1withRSA"), caDir.getPath()));
		// Issued with no CRL location, so revocation cannot be checked.
		assertEquals(CryptoUtil.CERT_CRL_NO_ACCESS, util.verifyCertificate(IOLA, ca.issue(k, "CN=NoCrl", null), caDir.getPath()));
		// Key usage of keyEncipherment alone makes the certificate unfit for signing.
		assertEquals(CryptoUtil.CERT_NOT_FOR_SIGN, util.verifyCertificate(IOLA,
				ca.issue(k, "CN=Enc", -1, 10, org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment, crl, "SHA256withRSA"), caDir.getPath()));
		File revokedCrl = tmp.newFile("revoked.crl");
		X509Certificate revoked = ca.issue(k, "CN=Revoked", revokedCrl.toURI().toString());
		// Writes a CRL listing this certificate into the file the certificate names.
		ca.crl(revokedCrl, revoked);
		assertEquals(CryptoUtil.CERT_REVOKED, util.verifyCertificate(IOLA, revoked, caDir.getPath()));
		File revokedDir = tmp.newFolder("revoked");
		TestKeys.p12(revokedDir, "revoked", k, revoked);
		// The same revoked status comes through when the certificate is read from a key file.
		assertEquals(CryptoUtil.CERT_REVOKED, util.verifyCertificate(IOLA, 17, revokedDir.getPath(), "revoked", TestKeys.PASSWORD, caDir.getPath()));
	}
}
