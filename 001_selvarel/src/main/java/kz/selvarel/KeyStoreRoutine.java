/*
 * Shared entry point through which the applet opens KALKAN key stores and lists their aliases,
 * both passed on to KeyStoreUtil. The instance is created lazily, and creating it runs
 * CryptoUtil.getInstance() before any store is opened.
 */
package kz.selvarel;

import java.io.IOException;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertificateException;

import kz.selvarel.kalkan.KeyStoreUtil;

/**
 * Доступ апплета к хранилищам ключей KALKAN.
 */
public class KeyStoreRoutine {

	private static KeyStoreRoutine instance;

	private KeyStoreRoutine() {
		CryptoUtil.getInstance(); // registers KALKAN
	}

	public static KeyStoreRoutine getInstance() {
		if (instance == null) {
			instance = new KeyStoreRoutine();
		}
		return instance;
	}

	/**
	 * The store is loaded inside doPrivileged with this class's own permissions, not its callers'.
	 * A checked exception from the load arrives wrapped in PrivilegedActionException.
	 */
	public KeyStore getStore(final int type, final String path, final String password) throws PrivilegedActionException,
			KeyStoreException, NoSuchProviderException, IOException, NoSuchAlgorithmException, CertificateException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<KeyStore>() {
			public KeyStore run() throws Exception {
				return KeyStoreUtil.getStore(type, path, password);
			}
		});
	}

	public String getAliases(KeyStore keyStore) throws KeyStoreException {
		return KeyStoreUtil.getAliases(keyStore);
	}
}
