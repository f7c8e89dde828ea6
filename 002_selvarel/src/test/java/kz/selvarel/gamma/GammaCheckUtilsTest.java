package kz.selvarel.gamma;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import kz.selvarel.TestKeys;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GammaCheckUtilsTest {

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
		assertEquals(0, new GammaCheckUtils().checkCert(null, good, null, null));
		assertEquals(5, new GammaCheckUtils().checkCert(null, revoked, null, null));
		X509Certificate unreachable = ca.issue(keys, "CN=Lost", new File(tmp.getRoot(), "none.crl").toURI().toString());
		assertEquals(4, new GammaCheckUtils().checkCert(null, unreachable, null, null));
	}
}
