/*
 * Exercises CryptoUtil against the KALKAN provider: plain and file signatures, XML signing,
 * reading and exporting certificates, and the status codes of certificate checks. One test CA with
 * its CRL issues a user certificate. That certificate is stored under alias "user" in a PKCS12
 * file; the store-based methods take its folder, dir, with type 17.
 */
package kz.selvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import kz.gov.pki.kalkan.util.encoders.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class CryptoUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final String KALKAN = "KALKAN";
	private static CryptoUtil util;
	private static TestKeys ca;
	private static KeyPair keys;
	private static X509Certificate cert;
	private static String dir;
	private static String crl;

	@BeforeClass
	public static void keys() throws Exception {
		util = CryptoUtil.getInstance();
		// The provider is added only when absent, since another test class in the same JVM may
		// already have installed it.
		if (java.security.Security.getProvider(KALKAN) == null) {
			java.security.Security.addProvider(new kz.gov.pki.kalkan.jce.provider.KalkanProvider());
		}
		ca = new TestKeys("Test CA");
		// crl is handed to issue, so certificates made with it name this CRL; those made with null
		// give status 4 below.
		crl = ca.crl(tmp.newFile("ca.crl"));
		keys = TestKeys.keyPair();
		cert = ca.issue(keys, "CN=User,SERIALNUMBER=IIN123456789012", crl);
		// Store-based methods find the key by folder and alias, so only the parent folder is kept.
		dir = TestKeys.p12(tmp.newFolder("keys"), "user", keys, cert).getParent();
	}

	@Test
	public void signaturesVerifyAndAlteredDataDoesNot() throws Exception {
		String sign = util.signPlainData(KALKAN, "данные", 17, dir, "user", TestKeys.PASSWORD);
		assertTrue(TestKeys.verifies("данные", sign, cert));
		assertTrue(util.verifyPlainData(KALKAN, "данные", sign, 17, dir, "user", TestKeys.PASSWORD));
		// The last letter of "данныe" is a look-alike Latin e, so the data differs and
		// verification fails.
		assertFalse(util.verifyPlainData(KALKAN, "данныe", sign, cert));
		byte[] raw = util.signData(KALKAN, new byte[] { 1, 2 }, keys.getPrivate(), null);
		assertTrue(util.verifySignature(KALKAN, new byte[] { 1, 2 }, raw, cert));
		// Verification accepts a certificate or a bare public key. Changing one byte from 2 to 3
		// makes it fail.
		assertFalse(util.verifySignature(KALKAN, new byte[] { 1, 3 }, raw, keys.getPublic()));
		File data = TestKeys.write(tmp.newFile("data.bin"), new byte[] { 1, 2, 3 });
		// With a path, the file's content is signed and the signature comes back as a string.
		String fileSign = util.signData(KALKAN, data.getPath(), keys.getPrivate(), null);
		assertTrue(util.verifySignature(KALKAN, data.getPath(), fileSign, cert));
		assertFalse(util.verifySignature(KALKAN, data.getPath(), sign, keys.getPublic()));
		String b64 = new String(Base64.encode(new byte[] { 5, 6 }));
		String b64Sign = util.signDataB64(KALKAN, b64, keys.getPrivate(), null);
		assertTrue(util.verifySignatureB64(KALKAN, b64, b64Sign, cert));
		assertFalse(util.verifySignatureB64(KALKAN, b64, fileSign, keys.getPublic()));
	}

	@Test
	public void signedXmlVerifiesAndAlteredOrUnsignedDoesNot() throws Exception {
		File xml = TestKeys.write(tmp.newFile("doc.xml"), "<doc><a>текст</a></doc>".getBytes("UTF-8"));
		File out = new File(tmp.getRoot(), "signed.xml");
		assertTrue(util.signXmlFile(KALKAN, xml.getPath(), out.getPath(), 17, dir, "user", TestKeys.PASSWORD));
		assertTrue(util.verifyXmlFile(out.getPath()));
		X509Certificate sha256 = ca.issue(keys, "CN=User", -1, 10, TestKeys.SIGNING, null, "SHA256withRSA");
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// This overload returns the signed XML as text instead of writing a file.
		String signed = util.signXmlFile(xml.getPath(), keys.getPrivate(), sha256);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(signed.getBytes("UTF-8")));
		assertTrue(util.verifyXml(doc));
		doc.getElementsByTagName("a").item(0).setTextContent("иной");
		assertFalse(util.verifyXml(doc));
		assertFalse(util.verifyXmlFile(xml.getPath()));
	}

	@Test
	public void certificatesAreReadExportedAndChecked() throws Exception {
		assertEquals(cert, util.getCertificate(KALKAN, 17, dir, "user", TestKeys.PASSWORD));
		// After the export, the CER store type reads the certificate with no password, and
		// PKCS12_GAMMA reads the same key file.
		util.exportCertificate(KALKAN, 17, dir, "user", TestKeys.PASSWORD);
		assertEquals(cert, util.getCertificate(KALKAN, CryptoUtil.CER, dir, "user", null));
		assertEquals(cert, util.getCertificate(KALKAN, CryptoUtil.PKCS12_GAMMA, dir, "user", TestKeys.PASSWORD));
		File caDir = tmp.newFolder("ca");
		TestKeys.write(new File(caDir, "ca.cer"), ca.caCert.getEncoded());
		// This check passes only when the issuer's certificate is found in the folder; an empty
		// folder fails.
		assertTrue(util.checkCertificateSign(cert, KALKAN, caDir.getPath()));
		assertFalse(util.checkCertificateSign(cert, KALKAN, tmp.newFolder("empty").getPath()));
		assertEquals(0, util.checkNotRevoked(KALKAN, cert, caDir.getPath(), null));
		assertEquals(0, util.verifyCertificate(KALKAN, 17, dir, "user", TestKeys.PASSWORD, caDir.getPath(), null, "", ""));
		assertEquals(0, util.verifyCertificate(KALKAN, 17, dir, true, "user", TestKeys.PASSWORD, caDir.getPath(), null, null, null));
	}

	@Test
	public void verifyCertificateGivesEachStatus() throws Exception {
		KeyPair k = TestKeys.keyPair();
		int signing = TestKeys.SIGNING;
		// Status codes traced below: 1 expired (validity -10..-1), 2 not yet valid (1..10), 4 no
		// CRL named, 5 revoked, 6 wrong key usage, and 0 otherwise.
		assertEquals(1, util.verifyCertificate(KALKAN, ca.issue(k, "CN=Old", -10, -1, signing, crl, "SHA1withRSA", TestKeys.SIGN), null, null, null, null));
		assertEquals(2, util.verifyCertificate(KALKAN, ca.issue(k, "CN=New", 1, 10, signing, crl, "SHA1withRSA", TestKeys.SIGN), null, null, null, null));
		assertEquals(4, util.verifyCertificate(KALKAN, ca.issue(k, "CN=NoCrl", -1, 10, signing, null, "SHA1withRSA", TestKeys.SIGN), null, null, null, null));
		X509Certificate signOnly = ca.issue(k, "CN=Sign", -1, 10, signing, crl, "SHA1withRSA", TestKeys.SIGN);
		assertEquals(0, util.verifyCertificate(KALKAN, signOnly, null, null, null, null));
		// The extra true switches the expected usage. A SIGN certificate passes without it and
		// gets 6 with it; an AUTH certificate behaves the other way round.
		assertEquals(6, util.verifyCertificate(KALKAN, signOnly, true, null, null, null, null));
		X509Certificate authOnly = ca.issue(k, "CN=Auth", -1, 10, signing, crl, "SHA1withRSA", TestKeys.AUTH);
		assertEquals(6, util.verifyCertificate(KALKAN, authOnly, null, null, null, null));
		assertEquals(0, util.verifyCertificate(KALKAN, authOnly, true, null, null, null, null));
		TestKeys.p12(new File(dir), "auth", k, authOnly);
		assertEquals(0, util.verifyCertificate(KALKAN, 17, dir, true, "auth", TestKeys.PASSWORD, null, null, null, null));
		File revokedCrl = tmp.newFile("revoked.crl");
		// This certificate names the revoked.crl file by URI, and ca.crl then writes a CRL listing
		// it there.
		X509Certificate revoked = ca.issue(k, "CN=Revoked", revokedCrl.toURI().toString());
		assertEquals(5, util.verifyCertificate(KALKAN, revoked, null, null, null, ca.crl(revokedCrl, revoked)));
	}

	@Test
	public void mainRunsItsDemoInAFolderHoldingItsFiles() throws Exception {
		File work = tmp.newFolder("main");
		// The key file gets the Windows-style name that main's demo reads. On systems where
		// backslash is not a separator, it is a plain name in the working folder.
		TestKeys.p12(work, "C:\\Ключ\\RSA_efe886f04000b5db1aa742c1b4e99d0f57a9d5e6", keys, cert);
		// main runs in its own JVM, started in work, with only the java.se and java.smartcardio
		// modules.
		Process main = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "--limit-modules", "java.se,java.smartcardio",
				"-cp", System.getProperty("java.class.path"), "kz.selvarel.CryptoUtil").directory(work).redirectErrorStream(true).start();
		String printed = new String(main.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(0, main.waitFor());
		assertTrue(printed, printed.contains("CERTIFICATE SUBJECT: " + cert.getSubjectDN().getName()));
		// The output must hold a "true" line and end with the status 0.
		assertTrue(printed, printed.contains("\ntrue\n") && printed.trim().endsWith("\n0"));
		assertTrue(new File(work, "C:\\Ключ\\rsa.cer").exists());
	}
}
