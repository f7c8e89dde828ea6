/*
 * Tests SignUtil directly with the KALKAN provider: XML signatures on strings, files and
 * documents, raw signatures, CMS (PKCS#7) data both attached and detached, the store-based forms
 * for type 17, and the key-store dialog. One CA-issued certificate and its private key, also saved
 * as a PKCS12 file with alias "user", serve all tests.
 */
package kz.selvarel.kalkan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.selvarel.SwingDriver;
import kz.selvarel.TestKeys;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SignUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static TestKeys ca;
	private static X509Certificate cert;
	private static PrivateKey key;
	private static String p12;

	@BeforeClass
	public static void keys() throws Exception {
		// Registered only when absent, as other classes in the same JVM may already have done it.
		if (java.security.Security.getProvider("KALKAN") == null) {
			java.security.Security.addProvider(new kz.gov.pki.kalkan.jce.provider.KalkanProvider());
		}
		ca = new TestKeys("Test CA");
		KeyPair keys = TestKeys.keyPair();
		key = keys.getPrivate();
		cert = ca.issue(keys, "CN=User", null);
		p12 = TestKeys.p12(tmp.getRoot(), "user", keys, cert).getPath();
	}

	@Test
	public void signedXmlVerifiesAndAlteredDoesNot() throws Exception {
		String signed = SignUtil.signXmlString("<doc><a>текст</a></doc>", key, cert, "UTF-8");
		assertTrue(SignUtil.verifyXmlString(signed, "UTF-8"));
		assertFalse(SignUtil.verifyXmlString(signed.replace("текст", "иной"), "UTF-8"));
		// Even a newline added after the signature element, inside the signed document, makes
		// verification fail.
		assertFalse(SignUtil.verifyXmlString(signed.replace("</ds:Signature>", "</ds:Signature>\n"), "UTF-8"));
		File xml = TestKeys.write(tmp.newFile("doc.xml"), "<doc><a>текст</a></doc>".getBytes("UTF-8"));
		File signedFile = TestKeys.write(tmp.newFile("signed.xml"), SignUtil.signXmlFile(xml.getPath(), key, cert).getBytes("UTF-8"));
		assertTrue(SignUtil.verifyXmlFile(signedFile.getPath()));

		String envelope = "<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\">\n<S:Body>\n</S:Body></S:Envelope>";
		Document doc = XmlUtil.createXmlDocumentFromString(SignUtil.signXmlString(envelope, key, cert, "UTF-8"), "UTF-8");
		// The root's last child, taken here as the signature, is moved into S:Body. Verification
		// still passes, so the signature's place in the document does not matter.
		doc.getElementsByTagName("S:Body").item(0).appendChild(doc.getDocumentElement().getLastChild());
		assertTrue(SignUtil.verifyXmlDocument(SignUtil.getSignTag(doc)));
		// Replacing the Body's first text node with different whitespace changes signed content
		// and breaks verification.
		doc.getElementsByTagName("S:Body").item(0).getFirstChild().setTextContent("\n \n");
		assertFalse(SignUtil.verifyXmlDocument(SignUtil.getSignTag(doc)));
	}

	@Test
	public void rawSignaturesVerifyAndAlteredDataDoesNot() throws Exception {
		byte[] sign = SignUtil.signData(new byte[] { 1, 2 }, key);
		assertTrue(SignUtil.verifySign(new byte[] { 1, 2 }, sign, cert));
		// verify takes the certificate's DER bytes instead of the certificate object.
		assertTrue(SignUtil.verify(new byte[] { 1, 2 }, sign, cert.getEncoded()));
		assertFalse(SignUtil.verifySign(new byte[] { 1, 3 }, sign, cert));
		String text = SignUtil.signData("данные", key);
		assertTrue(SignUtil.verifySign("данные", text, cert));
		// or3VerifySign accepts the same signature and rejects other text.
		assertTrue(SignUtil.or3VerifySign("данные", text, cert));
		assertFalse(SignUtil.or3VerifySign("иные", text, cert));
		File data = TestKeys.write(tmp.newFile("data.bin"), new byte[] { 7 });
		assertTrue(SignUtil.verifySign(data, SignUtil.signDataFile(data.getPath(), key), cert));
	}

	@Test
	public void cmsSignedDataVerifiesAndGivesItsContent() throws Exception {
		String attached = SignUtil.createPkcs7("данные", key, cert, true, "UTF-8");
		assertTrue(SignUtil.verifyPkcs7(null, attached));
		assertTrue(SignUtil.verifyPkcs7("данные", attached));
		// Verifying attached data against other text throws CMSException rather than returning
		// false.
		assertThrows(CMSException.class, () -> SignUtil.verifyPkcs7("иные", attached));
		assertEquals("данные", new SignUtil().getTextFromPkcs7(attached));
		// Index 0 selects the first certificate carried in the CMS data.
		assertEquals(cert, new SignUtil().getX509CertificateFromPkcs7(attached, 0));
		assertTrue(new SignUtil().verifySignFile(Base64.decode(attached), null));
		// Bytes that are not CMS data give false, not an exception.
		assertFalse(new SignUtil().verifySignFile(new byte[] { 1, 2, 3 }, null));
		String detached = SignUtil.createPKCS7("данные", p12, TestKeys.PASSWORD);
		// The file-based createPKCS7 makes detached data, so no text can be read from it.
		assertNull(new SignUtil().getTextFromPkcs7(detached));
		assertTrue(SignUtil.verifyPkcs7("данные", detached));
		assertTrue(new SignUtil().verifySignFile(Base64.decode(detached), "данные".getBytes("UTF-8")));
		assertFalse(new SignUtil().verifySignFile(Base64.decode(detached), "иные".getBytes("UTF-8")));
	}

	/**
	 * Writes a fresh key file under alias "k" holding the given certificate, or the shared one
	 * when null is passed. It signs with that file and returns the exception message; the test
	 * fails if nothing is thrown.
	 */
	private static String createPKCS7Error(X509Certificate certificate, String password) throws Exception {
		KeyPair keys = TestKeys.keyPair();
		File file = TestKeys.p12(tmp.newFolder(), "k", keys, certificate == null ? cert : certificate);
		try {
			SignUtil.createPKCS7("данные", file.getPath(), password);
		} catch (Exception e) {
			return e.getMessage();
		}
		fail("no error");
		return null;
	}

	@Test
	public void createPKCS7RefusesExpiredOrNonSigningKeysAndWrongPasswords() throws Exception {
		KeyPair k = TestKeys.keyPair();
		assertEquals("Сертификат просрочен.", createPKCS7Error(ca.issue(k, "CN=Old", -10, -1, TestKeys.SIGNING, null, "SHA1withRSA"), TestKeys.PASSWORD));
		// A certificate with only digitalSignature usage must also be refused; its message is not
		// checked.
		createPKCS7Error(ca.issue(k, "CN=Enc", -1, 10, org.bouncycastle.asn1.x509.KeyUsage.digitalSignature, null, "SHA1withRSA"), TestKeys.PASSWORD);
		assertEquals("Ошибка при чтении ключевого файла. Проверьте правильность пути и пароля к ключевому файлу", createPKCS7Error(null, "wrong"));
	}

	@Test
	public void storeFormsReadTheKeyFile() throws Exception {
		// Each store-based form opens the key file itself from type 17, the path and the password.
		assertEquals("user", SignUtil.getKeyNames(17, p12, TestKeys.PASSWORD));
		byte[] sign = SignUtil.signData(17, p12, TestKeys.PASSWORD, "данные".getBytes("UTF-8"));
		assertTrue(TestKeys.verifies("данные", new String(Base64.encode(sign)), cert));
		assertArrayEquals(cert.getEncoded(), SignUtil.getCertificate(17, p12, TestKeys.PASSWORD));
		assertTrue(SignUtil.verifyPkcs7(null, SignUtil.createPkcs7(17, p12, TestKeys.PASSWORD, true, "данные")));
	}

	@Test
	public void getECPParamsClosedWithoutOkGivesNoStore() throws Exception {
		// getECPParams(null) blocks in its modal dialog. Disposing the dialog's window without OK
		// yields storeType -1.
		Future<Map<String, Object>> params = SwingDriver.start(() -> SignUtil.getECPParams(null));
		final JComboBox<?> storeType = SwingDriver.find(JComboBox.class);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(storeType).dispose());
		assertEquals(-1, params.get().get("storeType"));
	}
}
