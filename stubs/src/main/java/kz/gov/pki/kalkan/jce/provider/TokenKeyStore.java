/*
 * Stand-in for KALKAN's token and ID card key stores (a device): the token's contents are the PKCS#12
 * file named by system property kalkan.token, the PIN its password, whatever slot the stream names.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import kz.iola.jce.provider.PKCS12KeyStore;

public class TokenKeyStore extends PKCS12KeyStore {

	public TokenKeyStore() throws KeyStoreException {
		super();
	}

	@Override
	public void engineLoad(InputStream slot, char[] pin) throws IOException, NoSuchAlgorithmException, CertificateException {
		String token = System.getProperty("kalkan.token");
		if (token == null) {
			throw new IOException("no token: system property kalkan.token is not set");
		}
		InputStream in = new FileInputStream(token);
		try {
			super.engineLoad(in, pin);
		} finally {
			in.close();
		}
	}
}
