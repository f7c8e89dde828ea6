/*
 * Registers a JCA security provider when the applet starts and removes it when the applet is
 * destroyed. Its public methods sign text with a key from a key store through CryptoUtil, return
 * the signature together with a Base64 certificate, and open a Swing dialog for choosing a key
 * file. The providerName field is the shared state: setProvider keeps it in step with what is
 * registered in java.security.Security, and every signing call passes it on to CryptoUtil.
 * Failures inside the privileged blocks come back as strings beginning with "[ERROR" rather than
 * as exceptions, so callers must check the returned text.
 */
package kz.selvarel;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.swing.JFileChooser;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.util.encoders.Base64;

public class CryptoApplet extends Applet {

	private static final String exceptionText = "ERROR";
	/**
	 * Stays null until init calls setProvider, so a signing call made before init hands CryptoUtil
	 * a null provider name.
	 */
	private String providerName;

	@Override
	public void init() {
		super.init();
		setProvider(IolaProvider.PROVIDER_NAME);
	}

	@Override
	public void destroy() {
		unloadProvider(this.providerName);
		super.destroy();
	}

	/**
	 * Устанавливаем провайдер для работы с ключевыми носителями.
	 * Если ранее уже был установлен провайдер, старый будет выгружен.
	 *
	 * @param providerName - название провайдера, который нужно установить
	 */
	public void setProvider(String providerName) {
		// A null argument throws NullPointerException here. Passing the current name again does
		// nothing, so the provider is never added twice.
		if (!providerName.equals(this.providerName)) {
			if (this.providerName != null) {
				unloadProvider(this.providerName);
			}
			loadProvider(providerName);
			this.providerName = providerName;
		}
	}

	private void loadProvider(String providerName) {
		// Only the Iola name registers anything. For any other name setProvider still records the
		// name even though nothing was added.
		if (IolaProvider.PROVIDER_NAME.equals(providerName)) {
			Security.addProvider(new IolaProvider());
		}
	}

	private void unloadProvider(String providerName) {
		// Removes the provider by its registered name and has no effect if no provider of that
		// name is installed.
		Security.removeProvider(providerName);
	}

	/**
	 * Unlike the other overloads, this one takes the store path and key id separately and does not
	 * wrap the call in doPrivileged.
	 */
	public String signString(final String data, final int storeType, final String storePath, final String keyId, final String password) {
		CryptoUtil util = CryptoUtil.getInstance();
		try {
			return util.signPlainData(this.providerName, data, storeType, storePath, keyId, password);
		} catch (Exception e) {
			e.printStackTrace();
			return "[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]";
		}
	}

	public String signString(final String data, final int storeType, final String keyPath, final String password) {
		System.out.println("in sign String");
		// For example, "/home/u/keys/AUTH.p12" gives storePath "/home/u/keys" and keyId "AUTH". A
		// path with no separator gives pos -1, and substring then throws outside the try block.
		int pos = keyPath.lastIndexOf(File.separator);
		final String storePath = keyPath.substring(0, pos);
		final String keyId = keyPath.substring(pos + 1, keyPath.lastIndexOf("."));
		// doPrivileged stops the permission check at this frame, so key file access is judged by
		// the applet's own permissions rather than those of its callers.
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				CryptoUtil util = CryptoUtil.getInstance();
				try {
					return util.signPlainData(CryptoApplet.this.providerName, data, storeType, storePath, keyId, password);
				} catch (Exception e) {
					e.printStackTrace();
					return "[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]";
				}
			}

		});
	}

	public String getSignAndCert(final String data, final int storeType, final String keyPath, final String password) {
		System.out.println("in sign String");
		int pos = keyPath.lastIndexOf(File.separator);
		final String storePath = keyPath.substring(0, pos);
		final String keyId = keyPath.substring(pos + 1, keyPath.lastIndexOf("."));
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				CryptoUtil util = CryptoUtil.getInstance();
				try {
					String sign = util.signPlainData(CryptoApplet.this.providerName, data, storeType, storePath, keyId, password);
					X509Certificate cert = (X509Certificate) util.getCertificate(CryptoApplet.this.providerName, storeType, storePath, keyId, password);
					// Builds a result such as "sign=<signature>&cert=<Base64 DER>". A non-X509
					// certificate fails the cast and ends up in the catch below.
					return "sign="+sign+"&cert="+new String(Base64.encode(cert.getEncoded()));
				} catch (Exception e) {
					e.printStackTrace();
					return "[ERROR: Ошибка при авторизации! Проверьте путь к ключу и пароль.]";
				}
			}

		});
	}

	public String selectFile(final String fileTypes, final String description) throws Exception {
		return selectFile(fileTypes, description, null);
	}

	public String selectFile(final String fileTypes, final String description, final String defaultKeyPath) throws Exception {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			public String run() {
				JFileChooser fileChooser = new JFileChooser();
				int mode = JFileChooser.FILES_ONLY;
				fileChooser.setDialogTitle("Укажите путь к ключевому файлу");
				// The default path is used only if it contains a separator and exists on disk.
				if (defaultKeyPath != null && defaultKeyPath.indexOf(File.separator) >= 0) {
					File defaultFile = new File(defaultKeyPath);
					if (defaultFile.exists()) {
						fileChooser.setSelectedFile(defaultFile);
					}
				}
				fileChooser.setFileSelectionMode(mode);
				String exts[] = fileTypes.split(",");
				KeyFileFilter fileFilter = new KeyFileFilter(exts, description);
				fileFilter.setExtensionListInDescription(false);
				// Turning off the accept-all filter leaves the key file filter as the only choice.
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.addChoosableFileFilter(fileFilter);
				int returnValue = fileChooser.showDialog(null, "Выбор");
				if (returnValue == JFileChooser.APPROVE_OPTION) {
					File pathFile = fileChooser.getSelectedFile();
					if (pathFile.isFile()) {
						String path = null;
						try {
							// The canonical path resolves "." and ".." segments, so callers get an
							// absolute path they can split at its last separator.
							path = pathFile.getCanonicalPath();
						} catch (IOException e) {
							e.printStackTrace(); 
							return "[" + exceptionText + ": " + e.getLocalizedMessage() + "]";
						}
						return path;
					}
					return "[" + exceptionText + ": Выбранный объект не является файлом!]";
				}
				return "[" + exceptionText + ": Файл не выбран!]";
			}
		});
	}
}
