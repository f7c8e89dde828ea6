/*
 * Drives CryptoApplet as a page would. Each test starts an applet whose JavaScript window records
 * every call-back as "name:firstArg" in a queue, so assertions can read what the applet told the
 * page. One key pair, its certificate from a test CA and a PKCS12 file with alias "user" are built
 * once per class and used with store type 17. Calls that open modal dialogs run through
 * SwingDriver.start and are answered before their Future is read.
 */
package kz.selvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;
import kz.selvarel.kalkan.SignUtil;
import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoAppletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static X509Certificate cert;
	private static File p12;
	/**
	 * JUnit creates a new test instance for each test, so each test starts with an empty queue.
	 * The blocking queue lets tests wait, with a timeout, for call-backs that arrive after a
	 * dialog closes.
	 */
	private final BlockingQueue<String> page = new LinkedBlockingQueue<String>();
	private CryptoApplet applet;

	@BeforeClass
	public static void keys() throws Exception {
		KeyPair keys = TestKeys.keyPair();
		cert = new TestKeys("Test CA").issue(keys, "CN=User", null);
		p12 = TestKeys.p12(tmp.getRoot(), "user", keys, cert);
	}

	/** An applet in a page whose window keeps each call-back as "name:args". */
	private CryptoApplet start() {
		CryptoApplet started = new CryptoApplet();
		// Installed before init so that call-backs made during init are recorded.
		JSObject.setWindow(started, new JSObject() {
			@Override
			public Object call(String name, Object... args) {
				// Only the first argument is kept. A null argument array records as "name:", the
				// form the first test expects for unblock.
				page.add(name + ":" + (args == null ? "" : args[0]));
				return null;
			}
		});
		started.init();
		return started;
	}

	@Before
	public void init() {
		applet = start();
	}

	@After
	public void destroy() {
		applet.destroy();
	}

	private void useKeyFile(String password) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("storeType", 17);
		params.put("storePath", p12.getPath());
		params.put("password", password);
		applet.setECPParams(params);
	}

	@Test
	public void initLoadsKalkanAndUnblocksThePageEvenAfterAnotherDestroy() throws Exception {
		assertEquals("unblock:", page.poll());
		assertNotNull(Security.getProvider("KALKAN"));
		// Naming another provider removes KALKAN, as the next assertion checks. The later
		// signature proves that a fresh applet can still sign after this and a destroy.
		applet.setProvider("OTHER");
		assertNull(Security.getProvider("KALKAN"));
		applet.setProvider("KALKAN");
		applet.destroy();
		applet = start();
		assertTrue(TestKeys.verifies("данные", applet.signString("данные", 17, p12.getPath(), TestKeys.PASSWORD), cert));
	}

	@Test
	public void signStringAndGetSignAndCertUseTheKeyFile() throws Exception {
		// This five-argument form takes the key folder and alias instead of the file path.
		assertTrue(TestKeys.verifies("данные", applet.signString("данные", 17, tmp.getRoot().getPath(), "user", TestKeys.PASSWORD), cert));
		String error = "[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]";
		assertEquals(error, applet.signString("данные", 17, p12.getPath(), "wrong"));
		assertEquals(error, applet.signString("данные", 17, tmp.getRoot().getPath(), "user", "wrong"));
		// The result has the form "sign=<Base64>&cert=<Base64>", so splitting on "&cert=" leaves
		// the signature, still carrying its prefix, in parts[0].
		String[] parts = applet.getSignAndCert("данные", 17, p12.getPath(), TestKeys.PASSWORD).split("&cert=");
		assertEquals(new String(Base64.encode(cert.getEncoded())), parts[1]);
		assertTrue(TestKeys.verifies("данные", parts[0].substring("sign=".length()), cert));
	}

	@Test
	public void selectFileAndGetKeyNames() throws Exception {
		// selectFile blocks in the modal chooser, so it runs off the test thread. It returns the
		// canonical path of the chosen file.
		Future<String> chosen = SwingDriver.start(() -> applet.selectFile("p12", "Ключи", p12.getPath()));
		SwingDriver.choose(p12);
		assertEquals(p12.getCanonicalPath(), chosen.get());
		Future<String> cancelled = SwingDriver.start(() -> applet.selectFile("p12", "Ключи"));
		SwingDriver.choose(null);
		assertEquals("[ERROR: Файл не выбран!]", cancelled.get());
		assertEquals("user", applet.getKeyNames(17, p12.getPath(), TestKeys.PASSWORD));
	}

	/** Answers the ECP dialog: the store type at index (1 Файл: file, 2 Казтокен), the password, OK. */
	private void answerEcpDialog(final int index, File file) throws Exception {
		final JComboBox<?> storeType = SwingDriver.find(JComboBox.class);
		Thread.sleep(500); // the dialog's modal loop must begin before the chooser's, or the chooser returns only when the dialog closes
		// Set on the event thread. Picking the file entry (index 1) leads to a chooser that choose
		// answers, while the token entry needs none.
		SwingUtilities.invokeLater(() -> storeType.setSelectedIndex(index));
		if (file != null) {
			SwingDriver.choose(file);
		}
		JTextField path = SwingDriver.find(JTextField.class);
		// Waits up to 100 × 50 ms = 5 s for the dialog to fill in the store path.
		for (int i = 0; i < 100 && path.getText().isEmpty(); i++) {
			Thread.sleep(50);
		}
		final JPasswordField password = SwingDriver.find(JPasswordField.class);
		final JButton ok = SwingUtilities.getRootPane(password).getDefaultButton();
		SwingUtilities.invokeAndWait(() -> {
			password.setText(TestKeys.PASSWORD);
			ok.doClick();
		});
	}

	@Test
	public void getECPParamsAsksOnceAndTellsThePage() throws Exception {
		page.clear();
		// getECPParams answers "0" at once. The chosen store is reported later through the
		// setECPParams call-back, hence the 10-second polls.
		assertEquals("0", applet.getECPParams());
		answerEcpDialog(1, p12);
		String params = "setECPParams:storeType=17;storePath=" + p12.getPath() + ";password=" + TestKeys.PASSWORD;
		assertEquals(params, page.poll(10, TimeUnit.SECONDS));
		// A second call shows no dialog and only reports the stored values again.
		assertEquals("0", applet.getECPParams());
		assertEquals(params, page.poll(10, TimeUnit.SECONDS));
		assertTrue(TestKeys.verifies("данные", applet.sign(Hex.encodeStr("данные".getBytes("UTF-8"))), cert));
		// After clearing, the dialog opens again. Closing it without OK reports storeType -1 with
		// a null path and password.
		applet.clearECPParams();
		applet.getECPParams();
		final JComboBox<?> again = SwingDriver.find(JComboBox.class);
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(again).dispose());
		assertEquals("setECPParams:storeType=-1;storePath=null;password=null", page.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void readersWithACardAreListedAndTheTokenSigns() throws Exception {
		// The test sets kalkan.token to the key file's path. Types 15 and 4 then both list the
		// reader "Virtual PCD 00 00", which holds the alias "user", while type 3 gives null.
		System.setProperty("kalkan.token", p12.getPath());
		assertEquals("Virtual PCD 00 00", applet.getStoreNames(15));
		assertEquals("Virtual PCD 00 00", SignUtil.getStoreNames(4));
		assertNull(applet.getStoreNames(3));
		assertEquals("user", applet.getKeyNames(15, "Virtual PCD 00 00", TestKeys.PASSWORD));
		page.clear();
		applet.getECPParams();
		answerEcpDialog(2, null);
		assertEquals("setECPParams:storeType=15;storePath=Virtual PCD 00 00;password=" + TestKeys.PASSWORD, page.poll(10, TimeUnit.SECONDS));
		assertTrue(TestKeys.verifies("данные", applet.sign(Hex.encodeStr("данные".getBytes("UTF-8"))), cert));
	}

	@Test
	public void signCertificateAndPkcs7UseTheEcpKey() throws Exception {
		String hex = Hex.encodeStr("данные".getBytes("UTF-8"));
		useKeyFile("wrong");
		// With a wrong password, sign returns an empty string and getLastError names the exception
		// class. After a successful sign, the last error is empty again.
		assertEquals("", applet.sign(hex));
		assertEquals("IOException", applet.getLastError());
		useKeyFile(TestKeys.PASSWORD);
		assertTrue(TestKeys.verifies("данные", applet.sign(hex), cert));
		assertEquals("", applet.getLastError());
		assertEquals(new String(Base64.encode(cert.getEncoded())), applet.getCertificate());
		// Attached CMS carries the text itself. The detached form yields null text and verifies
		// only against the data supplied.
		String attached = applet.createPKCS7(true, hex);
		assertEquals("данные", new SignUtil().getTextFromPkcs7(attached));
		assertTrue(SignUtil.verifyPkcs7(null, attached));
		String detached = applet.createPKCS7(false, hex);
		assertNull(new SignUtil().getTextFromPkcs7(detached));
		assertTrue(SignUtil.verifyPkcs7("данные", detached));
	}

	@Test
	public void mainListsTheChosenKeyFilesKeys() throws Exception {
		File key = TestKeys.p12(tmp.newFolder("main"), "mainkey", TestKeys.keyPair(), cert);
		java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
		ks.load(new java.io.FileInputStream(key), TestKeys.PASSWORD.toCharArray());
		// The key file is saved again under the password 1234, which main is expected to use,
		// since main prints the alias without being given a password.
		ks.store(new java.io.FileOutputStream(key), "1234".toCharArray());
		String printed = SwingDriver.printed(() -> {
			Future<Object> main = SwingDriver.start(() -> {
				CryptoApplet.main(new String[0]);
				return null;
			});
			SwingDriver.choose(key);
			return main.get();
		});
		assertEquals("mainkey", printed.trim());
	}
}
