/*
 * Tests the IOLA variant of CryptoApplet: init registering the provider, setProvider swapping it,
 * a scripted AppletPage run, signing with a key file or a folder and alias, the
 * sign-and-certificate result, and file selection. One CA-issued key is saved once as a PKCS12
 * file under alias "user".
 */
package kz.selvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import page.AppletPage;

public class CryptoAppletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static X509Certificate cert;
	private static File p12;
	private CryptoApplet applet;

	@BeforeClass
	public static void keys() throws Exception {
		TestKeys ca = new TestKeys("Test CA");
		KeyPair keys = TestKeys.keyPair();
		cert = ca.issue(keys, "CN=User", null);
		p12 = TestKeys.p12(tmp.getRoot(), "user", keys, cert);
	}

	@Before
	public void start() {
		applet = new CryptoApplet();
		// init is expected to register IOLA, which the first test checks.
		applet.init();
	}

	@After
	public void stop() {
		applet.destroy();
	}

	@Test
	public void initRegistersIolaAndSetProviderSwapsIt() {
		assertNotNull(Security.getProvider("IOLA"));
		// Naming another provider removes IOLA, and naming IOLA again brings it back.
		applet.setProvider("OTHER");
		assertNull(Security.getProvider("IOLA"));
		applet.setProvider("IOLA");
		assertNotNull(Security.getProvider("IOLA"));
	}

	@Test
	public void pageStartsTheAppletAndItsScriptSigns() throws Exception {
		// AppletPage runs a new applet with the script lines from the reader. The test takes the
		// last printed line as the signature, and IOLA is gone once the run ends.
		String[] lines = SwingDriver.printed(() -> {
			new AppletPage().run(new CryptoApplet(), new BufferedReader(new StringReader(
					"applet.signString('данные', 17, '" + p12.getPath() + "', '" + TestKeys.PASSWORD + "')\n")));
			return null;
		}).trim().split("\n");
		assertTrue(TestKeys.verifies("данные", lines[lines.length - 1], cert));
		assertNull(Security.getProvider("IOLA"));
	}

	@Test
	public void signStringSignsWithTheKeyFile() throws Exception {
		assertTrue(TestKeys.verifies("данные", applet.signString("данные", 17, p12.getPath(), TestKeys.PASSWORD), cert));
		// The five-argument form takes the key folder and alias.
		assertTrue(TestKeys.verifies("данные", applet.signString("данные", 17, tmp.getRoot().getPath(), "user", TestKeys.PASSWORD), cert));
		// A wrong password yields the bracketed error text rather than an exception.
		assertEquals("[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]", applet.signString("данные", 17, p12.getPath(), "wrong"));
		assertEquals("[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]", applet.signString("данные", 17, tmp.getRoot().getPath(), "user", "wrong"));
	}

	@Test
	public void getSignAndCertGivesBoth() throws Exception {
		String[] parts = applet.getSignAndCert("данные", 17, p12.getPath(), TestKeys.PASSWORD).split("&cert=");
		// The cert part is decoded from Base64 and parsed as X.509, so it must equal the issued
		// certificate and verify the sign part.
		X509Certificate given = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
				new java.io.ByteArrayInputStream(Base64.getDecoder().decode(parts[1])));
		assertEquals(cert, given);
		assertTrue(TestKeys.verifies("данные", parts[0].substring("sign=".length()), given));
	}

	@Test
	public void selectFileGivesTheChosenPathOrTheError() throws Exception {
		// selectFile blocks in its modal chooser, so it runs through SwingDriver.start.
		// choose(null) cancels and gives the error text.
		Future<String> chosen = SwingDriver.start(() -> applet.selectFile("p12", "Ключи", p12.getPath()));
		SwingDriver.choose(p12);
		assertEquals(p12.getCanonicalPath(), chosen.get());
		Future<String> cancelled = SwingDriver.start(() -> applet.selectFile("p12", "Ключи"));
		SwingDriver.choose(null);
		assertEquals("[ERROR: Файл не выбран!]", cancelled.get());
	}
}
