/*
 * Stand-in key store of the IOLA and KALKAN providers: a PKCS#12 file read by the JDK (so that files
 * of today's keytool and openssl load), its certificates handed out as Bouncy Castle's objects.
 */
package kz.iola.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class PKCS12KeyStore extends KeyStoreSpi {

	private static final Provider BC = new BouncyCastleProvider();
	private final KeyStore store;

	public PKCS12KeyStore() throws KeyStoreException {
		store = KeyStore.getInstance("PKCS12", java.security.Security.getProvider("SUN"));
	}

	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		store.load(stream, password);
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return store.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Certificate engineGetCertificate(String alias) {
		try {
			return toBouncyCastle(store.getCertificate(alias));
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			Certificate[] chain = store.getCertificateChain(alias);
			for (int i = 0; chain != null && i < chain.length; i++) {
				chain[i] = toBouncyCastle(chain[i]);
			}
			return chain;
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Certificate toBouncyCastle(Certificate cert) {
		if (cert == null) {
			return null;
		}
		try {
			return CertificateFactory.getInstance("X.509", BC)
					.generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
		} catch (CertificateException e) {
			throw new IllegalStateException(e);
		}
	}

	public Enumeration<String> engineAliases() {
		try {
			return store.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean engineContainsAlias(String alias) {
		try {
			return store.containsAlias(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public int engineSize() {
		try {
			return store.size();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean engineIsKeyEntry(String alias) {
		try {
			return store.isKeyEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean engineIsCertificateEntry(String alias) {
		try {
			return store.isCertificateEntry(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public String engineGetCertificateAlias(Certificate cert) {
		try {
			return store.getCertificateAlias(cert);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Date engineGetCreationDate(String alias) {
		try {
			return store.getCreationDate(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	// The applets only read key stores.
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		// Adding a key entry always fails here, whereas the JDK's PKCS#12 key store accepts it and
		// holds it until stored.
		throw new KeyStoreException("read-only");
	}

	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("read-only");
	}

	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		// Certificate entries are refused too; the JDK's PKCS#12 key store accepts trusted
		// certificate entries.
		throw new KeyStoreException("read-only");
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		// Deleting always fails here, where the JDK's PKCS#12 key store removes the entry.
		throw new KeyStoreException("read-only");
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException {
		// KeyStore.store therefore fails for every store of these providers; the JDK's PKCS#12 key
		// store writes the file.
		throw new IOException("read-only");
	}
}
