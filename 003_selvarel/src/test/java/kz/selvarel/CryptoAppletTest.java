/*
 * Tests CryptoApplet's page-facing methods against a PKCS#12 key file and a token whose contents
 * come from the PKCS#12 file named by system property kalkan.token. keys() runs once before all
 * tests and builds a CA, two key pairs with certificates that differ in extended key usage, the
 * key file and the token file, then sets the property. Each test works on its own applet, and
 * destroy() tears down whichever one the field holds last. Dialog and page scripts run on worker
 * threads through SwingDriver, while the test thread answers the dialogs.
 */
package kz.selvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.selvarel.kalkan.SignUtil;
import netscape.javascript.JSObject;
import page.AppletPage;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoAppletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The PIN of both token entries and of the token store itself.
	 */
	private static final String PIN = "1234567890";
	/**
	 * The slot name the token methods are expected to report.
	 */
	private static final String READER = "Virtual PCD 00 00";
	private static X509Certificate authCert;
	private static X509Certificate signCert;
	private static File p12;
	private CryptoApplet applet = new CryptoApplet();

	/** A key file, and a token holding an auth key ("auth") and a signing-only key ("sign"), PIN 1234567890. */
	@BeforeClass
	public static void keys() throws Exception {
		TestKeys ca = new TestKeys("Test CA");
		KeyPair auth = TestKeys.keyPair();
		KeyPair sign = TestKeys.keyPair();
		// Both certificates carry the SIGNING key usage and are valid from one day ago to 30 days
		// ahead; auth has only the AUTH purpose and sign has only the SIGN purpose.
		authCert = ca.issue(auth, "CN=Иванов,GIVENNAME=Иван,SERIALNUMBER=IIN123456789012", -1, 30, TestKeys.SIGNING, null, "SHA1withRSA", TestKeys.AUTH);
		signCert = ca.issue(sign, "CN=Петров,SERIALNUMBER=IIN210987654321", -1, 30, TestKeys.SIGNING, null, "SHA1withRSA", TestKeys.SIGN);
		// The key file user.p12 holds only the auth key, under TestKeys.PASSWORD.
		p12 = TestKeys.p12(tmp.getRoot(), "user", auth, authCert);
		KeyStore token = KeyStore.getInstance("PKCS12");
		token.load(null, null);
		token.setKeyEntry("auth", auth.getPrivate(), PIN.toCharArray(), new X509Certificate[] { authCert });
		token.setKeyEntry("sign", sign.getPrivate(), PIN.toCharArray(), new X509Certificate[] { signCert });
		File tokenFile = tmp.newFile("token.p12");
		token.store(new FileOutputStream(tokenFile), PIN.toCharArray());
		// The token key store reads this file each time it is loaded.
		System.setProperty("kalkan.token", tokenFile.getPath());
	}

	@After
	public void destroy() {
		applet.destroy();
	}

	/** Runs the page script with lang=kk; what the page printed. */
	private String page(String script) throws Exception {
		return SwingDriver.printed(() -> {
			new AppletPage().run(applet = new CryptoApplet() {
				@Override
				public String getParameter(String name) {
					// Answers only the lang parameter; every other parameter is null.
					return "lang".equals(name) ? "kk" : null;
				}
			}, new BufferedReader(new StringReader(script)));
			return null;
		});
	}

	@Test
	public void pageStartsTheAppletInItsLanguage() throws Exception {
		// The script defines unblock, checks that the provider is installed and signs with a wrong
		// password, so the output should show the unblock call, true, and the Kazakh authorization
		// error.
		String printed = page("function unblock() {}\njava.security.Security.getProvider('KALKAN') != null\n"
				+ "applet.signString('данные', 17, '" + p12.getPath() + "', 'wrong')\n");
		assertTrue(printed, printed.contains("js: unblock()\n"));
		assertTrue(printed, printed.contains("true\n") && printed.contains("\n[ERROR: Авторизация кезінде қате! Кілтке жолды және құпия сөзді тексеріңіз.]\n"));
		assertNull(Security.getProvider("KALKAN"));
		applet = new CryptoApplet();
		applet.init("en");
		assertNotNull(Security.getProvider("KALKAN"));
		assertEquals("[ERROR: Authorization error! Check the key path and the password.]",
				applet.signString("данные", 17, tmp.getRoot().getPath(), "user", "wrong"));
		assertTrue(TestKeys.verifies("данные", applet.signString("данные", 17, p12.getPath(), TestKeys.PASSWORD), authCert));
		// Switching to another provider removes KALKAN.
		applet.setProvider("OTHER");
		assertNull(Security.getProvider("KALKAN"));
	}

	@Test
	public void getSignAndCertUsesTheKeyFileOrTheTokensKey() throws Exception {
		applet.init("ru");
		// The result splits at "&cert=" into the signature, after a five-character prefix, and the
		// certificate.
		String[] parts = applet.getSignAndCert("данные", 17, p12.getPath(), TestKeys.PASSWORD).split("&cert=");
		assertTrue(TestKeys.verifies("данные", parts[0].substring(5), authCert));
		// With the flag set, the auth key is accepted and its certificate is returned; the
		// signing-only key is refused below with the authorization error.
		parts = applet.getSignAndCert("данные", 15, "auth", PIN, true).split("&cert=");
		assertEquals(new String(Base64.encode(authCert.getEncoded())), parts[1]);
		assertTrue(TestKeys.verifies("данные", parts[0].substring(5), authCert));
		parts = applet.getSignAndCert("данные", 4, "sign", PIN).split("&cert=");
		assertTrue(TestKeys.verifies("данные", parts[0].substring(5), signCert));
		assertEquals("[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]", applet.getSignAndCert("данные", 15, "sign", PIN, true));
	}

	@Test
	public void tokenSlotsKeysAndEntries() throws Exception {
		applet.init("ru");
		assertEquals(READER, applet.loadToken(15));
		assertEquals(READER, applet.getStoreNames(14));
		assertEquals("auth|sign", applet.getKeyNames(15, READER, PIN));
		assertEquals("auth|sign", applet.getKeyNames(KeyStoreRoutine.getInstance().getStore(4, READER, PIN)));
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");
		// Entries are joined with |row| and fields with |col|: alias, subject DN, then "IIN…,
		// SURNAME NAME (expiry dd.MM.yyyy)" built from SERIALNUMBER, CN and GIVENNAME in upper
		// case, then an empty field.
		assertEquals("auth|col|" + authCert.getSubjectDN() + "|col|IIN123456789012, ИВАНОВ ИВАН (" + date.format(authCert.getNotAfter()) + ")|col||row|"
				+ "sign|col|" + signCert.getSubjectDN() + "|col|IIN210987654321, ПЕТРОВ (" + date.format(signCert.getNotAfter()) + ")|col|",
				applet.getStoreEntries(15, PIN));
		// A wrong PIN gives the Russian authorization error.
		assertEquals("[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]", applet.getStoreEntries(15, "0000"));
	}

	@Test
	public void selectFileAnswersThePageOrReturnsThePath() throws Exception {
		// selectFile blocks on a modal dialog, so the page runs on another thread; the sleep keeps
		// the page alive while the callback prints.
		Future<String> printed = SwingDriver.start(() -> page("function setSelectedFile(path) { print('chosen: ' + path) }\n"
				+ "applet.selectFile('p12', 'Кілттер')\njava.lang.Thread.sleep(3000)\n"));
		SwingDriver.choose(p12);
		// In page mode selectFile prints 0 and hands the canonical path to setSelectedFile.
		assertTrue(printed.get(), printed.get().contains("\n0\n") && printed.get().contains("\nchosen: " + p12.getCanonicalPath() + "\n"));
		applet = new CryptoApplet();
		applet.init("kk");
		Future<String> chosen = SwingDriver.start(() -> applet.selectFile("p12", "Кілттер", p12.getPath()));
		JFileChooser chooser = SwingDriver.choose(p12);
		// init("kk") sets the chooser's title and the Swing open button text in Kazakh.
		assertEquals("Кілт файлына жолды көрсетіңіз", chooser.getDialogTitle());
		assertEquals("Ашу", UIManager.get("FileChooser.openButtonText"));
		assertEquals(p12.getCanonicalPath(), chosen.get());
	}

	@Test
	public void ecpParamsSignAndCertificate() throws Exception {
		applet.init("ru");
		final StringBuilder page = new StringBuilder();
		// A window stub that records each call and wakes any thread waiting on it; it is
		// synchronized so notify is allowed.
		JSObject.setWindow(applet, new JSObject() {
			@Override
			public synchronized Object call(String name, Object... args) {
				page.append(name).append(':').append(args[0]);
				notify();
				return null;
			}
		});
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeType", 17);
		params.put("storePath", p12.getPath());
		params.put("password", "wrong");
		applet.setECPParams(params);
		JSObject window = JSObject.getWindow(applet);
		// The lock is taken before getECPParams, so its callback cannot notify before wait starts;
		// wait releases the lock and gives up after 10 seconds.
		synchronized (window) {
			assertEquals("0", applet.getECPParams());
			window.wait(10000);
		}
		assertEquals("setECPParams:storeType=17;storePath=" + p12.getPath() + ";password=wrong", page.toString());
		String hex = Hex.encodeStr("данные".getBytes("UTF-8"));
		// With a wrong password, sign returns an empty string and getLastError reports
		// IOException.
		assertEquals("", applet.sign(hex));
		assertEquals("IOException", applet.getLastError());
		// The map is changed after setECPParams, and the test expects the next sign to use the new
		// password.
		params.put("password", TestKeys.PASSWORD);
		assertTrue(TestKeys.verifies("данные", applet.sign(hex), authCert));
		assertEquals("", applet.getLastError());
		assertEquals(new String(Base64.encode(authCert.getEncoded())), applet.getCertificate());
		assertTrue(SignUtil.verifyPkcs7(null, applet.createPKCS7(true, hex)));
	}

	@Test
	public void mainSignsWithTheCardsKey() throws Exception {
		String text = SwingDriver.printed(() -> {
			CryptoApplet.main(new String[0]);
			return null;
		});
		for (X509Certificate cert : new X509Certificate[] { authCert, signCert }) {
			assertTrue(text, text.contains("DN = " + cert.getSubjectDN() + "\n"));
		}
		// Splitting with limit -1 counts occurrences: exactly two "v = true" lines, one per token
		// key.
		assertEquals(text, 2, text.split("v = true\n", -1).length - 1);
	}
}
