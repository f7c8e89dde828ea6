/*
 * Tests GammaCheckUtils.checkCert against real revocation sources: CRL files reached through file:
 * URLs, a one-shot local HTTP server, and an OpenSSL OCSP responder started as a child process.
 * Across the assertions, 0 goes with a good certificate, 5 with a revoked one, and 4 when no
 * source answers. URLs on a freed port stand in for unreachable servers. The second test needs an
 * openssl binary on the PATH.
 */
package kz.selvarel.gamma;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TimeZone;

import kz.iola.jce.provider.IolaProvider;
import kz.selvarel.TestKeys;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GammaCheckUtilsTest {

	/**
	 * One folder for the whole class, so both tests use distinct file names inside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void crlOfTheDistributionPointGivesTheStatus() throws Exception {
		TestKeys ca = new TestKeys("Test CA");
		KeyPair keys = TestKeys.keyPair();
		File crl = tmp.newFile("ca.crl");
		X509Certificate good = ca.issue(keys, "CN=Good", crl.toURI().toString());
		X509Certificate revoked = ca.issue(keys, "CN=Revoked", crl.toURI().toString());
		ca.crl(crl, revoked);
		GammaCheckUtils util = new GammaCheckUtils();
		// Four-argument form: the status comes from the CRL named in the certificate's
		// distribution point.
		assertEquals(0, util.checkCert(null, good, null, null));
		assertEquals(5, new GammaCheckUtils().checkCert(null, revoked, null, null));
		X509Certificate unreachable = ca.issue(keys, "CN=Lost", new File(tmp.getRoot(), "none.crl").toURI().toString());
		// The distribution point names a file that does not exist, which gives 4.
		assertEquals(4, util.checkCert(null, unreachable, null, null));
		// The trailing space separates two URLs, a closed port and then the real CRL file; the
		// expected 0 shows the file is used after the HTTP location fails.
		String down = "http://127.0.0.1:" + freePort() + "/ca.crl ";
		assertEquals(0, util.checkCert(null, ca.issue(keys, "CN=Good", down + crl.toURI()), null, null));
		// Port 0 picks a free port; the thread serves one request, reading up to 4096 bytes, then
		// returns the CRL body after an HTTP/1.0 200 header.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			try (Socket socket = server.accept()) {
				socket.getInputStream().read(new byte[4096]);
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
				socket.getOutputStream().write(Files.readAllBytes(crl.toPath()));
			} catch (Exception e) {
			}
		}).start();
		assertEquals(0, util.checkCert(null, ca.issue(keys, "CN=Good", "http://127.0.0.1:" + server.getLocalPort() + "/list"), null, null));
		server.close();
	}

	private static File pem(File file, String type, byte[] der) throws Exception {
		String b64 = Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(der);
		return TestKeys.write(file, ("-----BEGIN " + type + "-----\n" + b64 + "\n-----END " + type + "-----\n").getBytes());
	}

	/**
	 * Binds and closes a socket so the returned port is most likely unused afterwards.
	 */
	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@Test
	public void ocspThenCrlGiveTheStatus() throws Exception {
		Security.addProvider(new IolaProvider());
		TestKeys ca = new TestKeys("OCSP CA");
		KeyPair keys = TestKeys.keyPair();
		X509Certificate good = ca.issue(keys, "CN=Good", null);
		X509Certificate revoked = ca.issue(keys, "CN=Revoked", null);
		File root = tmp.newFolder("root");
		File caPem = pem(new File(root, "ca.cer"), "CERTIFICATE", ca.caCert.getEncoded());
		File caKey = pem(tmp.newFile("ca.key"), "PRIVATE KEY", ca.caKeys.getPrivate().getEncoded());
		// The date format of the OpenSSL index.txt file, in UTC.
		SimpleDateFormat time = new SimpleDateFormat("yyMMddHHmmss'Z'");
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Tab-separated index lines: status V or R, expiry, revocation time (empty for V,
		// notBefore for R), serial in upper-case hex, file name "unknown", subject.
		String index = "V\t" + time.format(good.getNotAfter()) + "\t\t" + good.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Good\n"
				+ "R\t" + time.format(revoked.getNotAfter()) + "\t" + time.format(revoked.getNotBefore()) + "\t"
				+ revoked.getSerialNumber().toString(16).toUpperCase() + "\tunknown\t/CN=Revoked\n";
		File indexFile = TestKeys.write(tmp.newFile("index.txt"), index.getBytes());
		int port = freePort();
		// Runs openssl as an OCSP responder that signs its answers with the CA key.
		Process responder = new ProcessBuilder("openssl", "ocsp", "-index", indexFile.getPath(), "-port", String.valueOf(port),
				"-CA", caPem.getPath(), "-rsigner", caPem.getPath(), "-rkey", caKey.getPath()).redirectError(Redirect.INHERIT).start();
		try {
			// Blocks until the responder prints its first line, so the requests are not sent
			// before it listens.
			new BufferedReader(new InputStreamReader(responder.getInputStream())).readLine(); // ACCEPT: listening
			String up = "http://127.0.0.1:" + port + "/";
			String down = "http://127.0.0.1:" + freePort() + "/";
			String rootDir = root.getPath();
			// Six-argument form: provider, certificate, folder with the CA certificate, two
			// responder URLs and a CRL URL.
			assertEquals(0, new GammaCheckUtils().checkCert("IOLA", good, rootDir, up, null, null));
			assertEquals(5, new GammaCheckUtils().checkCert("IOLA", revoked, rootDir, up, null, null));
			// The first responder is down and the second answers, so the second URL is tried.
			assertEquals(5, new GammaCheckUtils().checkCert("IOLA", revoked, rootDir, down, up, null));
			String crl = ca.crl(tmp.newFile("alt.crl"), good);
			// With no responders, the given CRL, which lists the good certificate, gives 5.
			assertEquals(5, new GammaCheckUtils().checkCert("IOLA", good, rootDir, null, null, crl));
			// Both responders are down and there is no CRL, so the result is 4.
			assertEquals(4, new GammaCheckUtils().checkCert("IOLA", good, rootDir, down, down, null));
		} finally {
			// Stops the child process even when an assertion fails.
			responder.destroy();
		}
	}
}
