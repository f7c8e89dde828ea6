/*
 * Exposes signing, certificate lookup, key-store listing and key-file selection to a web page
 * through applet methods, and can also run on its own through main. Both init methods register the
 * KALKAN JCE provider and set the UI language, and destroy removes the provider again. Many public
 * methods wrap their work in AccessController.doPrivileged and report a failure as a returned
 * string beginning "[ERROR: " instead of throwing. selectFile in applet mode and getECPParams do
 * their work on a new thread, return "0" at once, and deliver the real answer by calling a
 * JavaScript function on the page window. The ecpParams map holds the chosen store type, path and
 * password: sign, getCertificate and createPKCS7 read it, so it must be filled first through
 * getECPParams or setECPParams, and those three report failures through lastError.
 */
package kz.selvarel;

import java.applet.Applet;
import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

import kz.selvarel.i18n.LanguageUtil;
import kz.selvarel.kalkan.SignUtil;
import kz.selvarel.kalkan.Storage;
import kz.selvarel.kalkan.TokenUtil;
import kz.gov.pki.kalkan.exception.KaztokenException;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;

import netscape.javascript.JSObject;

@SuppressWarnings({"unchecked", "rawtypes"})
public class CryptoApplet extends Applet {

    // Marker placed after "[" at the start of each error string, so page script can tell a failure
    // such as "[ERROR: ...]" from a real result.
    private static final String exceptionText = "ERROR";
    // Name of the currently selected JCE provider, kept by setProvider. The signing calls pass it
    // on to CryptoUtil, and destroy unregisters it.
    private String providerName;
    // Saved signing parameters, with storeType as an Integer and storePath and password as
    // Strings. The map is null until getECPParams or setECPParams fills it, and a storeType of -1
    // makes getECPParams look the parameters up again.
    private Map<String, Object> ecpParams = null;
    // Store path remembered from the last lookup whose storeType was 17. It is passed to
    // SignUtil.getECPParams on the next lookup.
    private String lastPath = null;
    // Label of the exception type caught by the latest signNP, getCertificateNP or createPKCS7NP
    // call. It is empty when that call succeeded.
    private String lastError = "";

    // Page script reads this after sign, getCertificate or createPKCS7, because those calls return
    // only "" or null on failure and do not carry the cause.
    public String getLastError() {
        return lastError;
    }
    // Stays true unless init(String) runs. It decides whether selectFile hands its answer back
    // through JavaScript or as a return value.
    private boolean isApplet = true;
    // Delimiters of the table that getStoreEntries returns: every column ends with
    // COLUMN_SEPARATOR, and rows are joined by ROW_SEPARATOR.
    public static String COLUMN_SEPARATOR = "|col|";
    public static String ROW_SEPARATOR = "|row|";

    /**
     * @param args the command line arguments
     * @throws java.lang.Exception
     */
    public static void main(String[] args) throws Exception {
        // init(String) marks the object as not running in a browser, so this test run needs no
        // page window.
        CryptoApplet obj = new CryptoApplet();
        obj.init("ru");
        String password = "1234567890";

        // Store type 4 is one of the three types for which getStoreNames lists readers that hold a
        // card; the reader names come back joined by "|".
        final int type = 4;

        final String slotName = obj.getStoreNames(type);

        CryptoUtil util = CryptoUtil.getInstance();

        // Each reader name serves as the storePath for signing and verifying, while the aliases
        // are read with an empty store path.
        for (String path : slotName.split("\\|")) {
            try {
                System.out.println("storePath = " + path);
                String keyNames = obj.getKeyNames(type, "", password);
                System.out.println("keyNames = " + keyNames);
                for (String key : keyNames.split("\\|")) {
                    try {
                        System.out.println("key = " + key);
                        X509Certificate cert = SignUtil.getX509Certificate(key, type, "", password);

                        if (cert != null) {
                            System.out.println("DN = " + cert.getSubjectDN().getName());
                            System.out.println("alg = " + cert.getSigAlgName());
                            System.out.println("oid = " + cert.getSigAlgOID());
                            // Signs the fixed text "123" and verifies the signature with the same
                            // key, printing both results. An exception for one key is printed, and
                            // the loop moves on to the next key.
                            String s = util.signPlainData("KALKAN", "123", type, path, key, password, false);
                            System.out.println("s = " + s);
                            boolean v = util.verifyPlainData("KALKAN", "123", s, type, path, key, password);
                            System.out.println("v = " + v);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void init() {
        // Browser entry point: takes the language from the "lang" applet parameter, falling back
        // to "ru", once the provider has been registered.
        super.init();
        setProvider("KALKAN");
        LanguageUtil.setLanguage(getParameter("lang") != null ? getParameter("lang") : "ru");
        // Calls the page's JavaScript unblock function after setup has finished, so this method
        // needs a live browser window.
        JSObject.getWindow(this).call("unblock", null);
    }

    // Same setup as init() for use outside a browser. It clears isApplet, so selectFile returns
    // its answer directly instead of calling into a page.
    public void init(String lang) {
        super.init();
        isApplet = false;
        setProvider("KALKAN");
        LanguageUtil.setLanguage(lang != null ? lang : "ru");
    }

    @Override
    public void destroy() {
        // Security.removeProvider acts on the JVM-wide provider list, so the provider is also
        // removed for any other code running in the same JVM.
        unloadProvider(this.providerName);
        super.destroy();
    }

    /**
     * Sets an alternate provider for cryptographic operations.
     *
     * @param providerName
     */
    public void setProvider(String providerName) {
        // Does nothing when the requested name is already the current one. Otherwise the old
        // provider is removed first, then the new one is loaded and recorded.
        if (this.providerName == null || !providerName.equals(this.providerName)) {
            if (this.providerName != null) {
                unloadProvider(this.providerName);
            }

            loadProvider(providerName);
            this.providerName = providerName;
        }
    }

    private void loadProvider(String providerName) {
        // Only the name "KALKAN" leads to a registration; any other name is recorded by
        // setProvider without adding a provider. The lookup by name stops a second copy of
        // KalkanProvider from being registered.
        if ("KALKAN".equals(providerName) && Security.getProvider(providerName) == null) {
            Security.addProvider(new KalkanProvider());
        }
    }

    private void unloadProvider(String providerName) {
        // Security.removeProvider does nothing when no provider of that name is installed.
        Security.removeProvider(providerName);
    }

    public String signString(final String data, final int storeType, final String storePath,
            final String keyId, final String password) {
        // Runs under the caller's own permissions, with no doPrivileged block around the signing.
        final CryptoUtil cryptoUtil = CryptoUtil.getInstance();
        String s = null;
        try {
            s = cryptoUtil.signPlainData(providerName, data, storeType, storePath,
                    keyId, password);
        } catch (Exception e) {
            // Every exception, whatever its cause, is reported as the same
            // authentication-and-password message.
            s = "[" + exceptionText + ": " + LanguageUtil.getString("error.authentication")
                    + " " + LanguageUtil.getString("error.check.password") + "]";
        }
        return s;
    }

    public String signString(final String data, final int storeType, final String keyPath, final String password) {
        System.out.println("in sign String");
        // Splits keyPath into a directory and a file name without its extension. For
        // "/keys/AUTH_RSA.p12" with "/" as File.separator, storePath is "/keys" and keyId is
        // "AUTH_RSA". A path with no separator, or no dot after it, makes substring throw here,
        // before the privileged block runs.
        final int separatorIndex = keyPath.lastIndexOf(File.separator);
        final String storePath = keyPath.substring(0, separatorIndex);
        final String keyId = keyPath.substring(separatorIndex + 1, keyPath.lastIndexOf("."));
        // Inside doPrivileged, the applet's own permissions apply to file and provider access
        // instead of those of the calling page script.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {
                final CryptoUtil cryptoUtil = CryptoUtil.getInstance();
                String s = null;
                try {

                    s = cryptoUtil.signPlainData(providerName, data, storeType, storePath,
                            keyId, password);
                } catch (Exception e) {
                    e.printStackTrace();
                    s = "[" + exceptionText + ": " + LanguageUtil.getString("error.authentication")
                            + " " + LanguageUtil.getString("error.check.password") + "]";
                    return s;
                }
                return s;
            }
        });
    }

    public String getSignAndCert(final String data, final int storeType, final String keyPath, final String password) {
        // Same as the five-argument form with auth set to false.
        return getSignAndCert(data, storeType, keyPath, password, false);
    }

    public String getSignAndCert(final String data, final int storeType, final String keyPath, final String password, final boolean auth) {
        System.out.println("in sign String");

        // On success the result has the form "sign=<signature>&cert=<Base64 of the DER
        // certificate>". Any failure returns the fixed authentication error instead.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {
                final CryptoUtil cryptoUtil = CryptoUtil.getInstance();
                String s = null;
                try {

                    String storePath = null;
                    String alias = null;
                    Storage storage = Storage.get(storeType);
                    // For token storage types, keyPath is already the alias, and the store path is
                    // whatever TokenUtil reports as the slot list for that storage. For file
                    // stores, keyPath is split into directory and file name the same way
                    // signString does.
                    if (storage.isToken()) {
                        storePath = TokenUtil.loadSlotList(storage.getName());
                        alias = keyPath;
                    } else {
                        final int separatorIndex = keyPath.lastIndexOf(File.separator);
                        storePath = keyPath.substring(0, separatorIndex);
                        alias = keyPath.substring(separatorIndex + 1, keyPath.lastIndexOf("."));
                    }

                    System.out.println("storeType: " + storeType);
                    System.out.println("storePath: " + storePath);
                    System.out.println("keyId: " + alias);
                    // Signs first, then loads the certificate with the same store, alias, password
                    // and auth flag. If either step throws, only the error string is returned,
                    // with no partial sign= result.
                    s = cryptoUtil.signPlainData(providerName, data, storeType, storePath,
                            alias, password, auth);
                    X509Certificate certificate = (X509Certificate) cryptoUtil.getCertificate(providerName, storeType, storePath, alias, password, auth);

                    // X509Certificate.getEncoded gives the DER encoding, which is Base64-encoded
                    // here and appended after "&cert=".
                    return "sign=" + s + "&cert=" + new String(Base64.encode(certificate.getEncoded()));
                } catch (Exception e) {
                    e.printStackTrace();
                    s = "[" + exceptionText + ": " + LanguageUtil.getString("error.authentication")
                            + " " + LanguageUtil.getString("error.check.password") + "]";
                    return s;
                }
            }
        });
    }

    public String loadToken(final int storeType) {
        System.out.println("in loadToken");
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {
                // Returns whatever TokenUtil.loadSlotList reports for the storage matching
                // storeType. Nothing is caught here, so exceptions reach the caller.
                final Storage storage = Storage.get(storeType);
                return TokenUtil.loadSlotList(storage.getName());
            }
        });
    }

    public String getStoreEntries(final int storeType, final String pass) {
        // Builds a table with one row per alias that has a certificate: the alias, the full
        // subject DN, and a display label, each followed by COLUMN_SEPARATOR.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {
                KeyStore store = null;
                String keyNames = null;
                try {
                    CryptoUtil.getInstance();
                    // The store is opened with an empty path. Any exception while opening it or
                    // listing its aliases returns the fixed authentication error.
                    store = getKeyStore(storeType, "", pass);
                    keyNames = getKeyNames(store);
                    System.out.println("keyNames = " + keyNames);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return "[" + exceptionText + ": " + LanguageUtil.getString("error.authentication")
                            + " " + LanguageUtil.getString("error.check.password") + "]";
                }
                try {
                    final StringBuilder builder = new StringBuilder();
                    // Aliases come back joined by "|". An alias with no certificate adds no row.
                    for (String key : keyNames.split("\\|")) {
                        System.out.println("key = " + key);
                        X509Certificate cert = (X509Certificate) store.getCertificate(key);

                        if (cert != null) {
                            System.out.println("DN = " + cert.getSubjectDN().getName());
                            System.out.println("alg = " + cert.getSigAlgName());
                            System.out.println("oid = " + cert.getSigAlgOID());
                            builder.append(key).append(COLUMN_SEPARATOR);

                            final String subject = cert.getSubjectDN().toString();

                            builder.append(subject).append(COLUMN_SEPARATOR);

                            final Date expireDate = cert.getNotAfter();
                            // The subject is upper-cased and split on commas, and parts are
                            // matched by prefix. Matched values therefore appear in upper case,
                            // and a part that is not found leaves its value empty.
                            final String[] split = subject.toUpperCase().split(",");
                            String name = "";
                            String givenName = "";
                            String iin = "";
                            for (String str : split) {
                                if (str.startsWith("CN=")) {
                                    name = str.substring("CN=".length());
                                } else if (str.startsWith("GIVENNAME=")) {
                                    givenName = str.substring("GIVENNAME=".length());
                                } else if (str.startsWith("SERIALNUMBER=")) {
                                    iin = str.substring("SERIALNUMBER=".length());
                                }
                            }
                            // For the subject "CN=AAA BBB,GIVENNAME=CCC,SERIALNUMBER=123", the
                            // label is "123, AAA BBB CCC (dd.MM.yyyy)", where the date is the
                            // certificate's notAfter. The given name and its space are added only
                            // when that part is present.
                            builder.append(iin).append(", ").append(name);
                            if (givenName.length() > 0) {
                                builder.append(" ").append(givenName);
                            }

                            builder.append(" (").append(new SimpleDateFormat("dd.MM.yyyy").format(expireDate)).append(")").append(COLUMN_SEPARATOR);
                            builder.append(ROW_SEPARATOR);
                        }
                    }
                    if (builder.length() > 0) {
                        // Removes the trailing ROW_SEPARATOR so that rows are joined rather than
                        // terminated: two entries give "row1|row|row2". Each row still ends with
                        // COLUMN_SEPARATOR.
                        builder.delete(builder.length() - ROW_SEPARATOR.length(), builder.length());
                        return builder.toString();
                    } else {
                        // No alias produced a row, so the fixed no-certificates message is
                        // returned instead of an empty table.
                        return "[" + exceptionText + ": Сертификаты на носителе не обнаружены!";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return "[" + exceptionText + ": " + "Ошибка при работе с ключевым носителем!";
                }
            }
        });
    }

    public String selectFile(final String extensions, final String description) throws Exception {
        // Same as the three-argument form with no starting path.
        return selectFile(extensions, description, null);
    }

    public String selectFile(final String extensions, final String description, final String initPath) throws Exception {
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {

                // Localizes the Swing file chooser texts through UIManager before the chooser is
                // built. These defaults are global, so later choosers in the JVM show the same
                // texts.
                UIManager.put("FileChooser.openButtonText", LanguageUtil.getString("fileChooser.openButtonText"));
                UIManager.put("FileChooser.saveButtonText", LanguageUtil.getString("fileChooser.saveButtonText"));
                UIManager.put("FileChooser.cancelButtonText", LanguageUtil.getString("fileChooser.cancelButtonText"));
                UIManager.put("FileChooser.openButtonToolTipText", LanguageUtil.getString("fileChooser.openButtonToolTipText"));
                UIManager.put("FileChooser.saveButtonToolTipText", LanguageUtil.getString("fileChooser.saveButtonToolTipText"));
                UIManager.put("FileChooser.cancelButtonToolTipText", LanguageUtil.getString("fileChooser.cancelButtonToolTipText"));
                UIManager.put("FileChooser.lookInLabelText", LanguageUtil.getString("fileChooser.lookInLabelText"));
                UIManager.put("FileChooser.saveInLabelText", LanguageUtil.getString("fileChooser.saveInLabelText"));
                UIManager.put("FileChooser.fileNameLabelText", LanguageUtil.getString("fileChooser.fileNameLabelText"));
                UIManager.put("FileChooser.filesOfTypeLabelText", LanguageUtil.getString("fileChooser.filesOfTypeLabelText"));
                UIManager.put("FileChooser.upFolderToolTipText", LanguageUtil.getString("fileChooser.upFolderToolTipText"));
                UIManager.put("FileChooser.homeFolderToolTipText", LanguageUtil.getString("fileChooser.homeFolderToolTipText"));
                UIManager.put("FileChooser.newFolderToolTipText", LanguageUtil.getString("fileChooser.newFolderToolTipText"));
                UIManager.put("FileChooser.listViewButtonToolTipText", LanguageUtil.getString("fileChooser.listViewButtonToolTipText"));
                UIManager.put("FileChooser.detailsViewButtonToolTipText", LanguageUtil.getString("fileChooser.detailsViewButtonToolTipText"));
                UIManager.put("FileChooser.directoryOpenButtonText", LanguageUtil.getString("fileChooser.directoryOpenButtonText"));
                UIManager.put("FileChooser.directoryOpenButtonToolTipText", LanguageUtil.getString("fileChooser.directoryOpenButtonToolTipText"));

                final JFileChooser chooser = new JFileChooser();
                final int mode = JFileChooser.FILES_ONLY;

                chooser.setDialogTitle(LanguageUtil.getString("title.choose.keyfile"));

                // The starting selection is used only when initPath contains a separator and names
                // something that exists; otherwise the chooser opens at its default location.
                if (initPath != null && initPath.indexOf(File.separator) >= 0) {
                    final File initPathFile = new File(initPath);
                    if (initPathFile.exists()) {
                        chooser.setSelectedFile(initPathFile);
                    }
                }

                chooser.setFileSelectionMode(mode);

                // extensions is a comma-separated list, split into an array for KeyFileFilter.
                // Because the accept-all filter is turned off, this filter is the only one
                // offered.
                final String[] split = extensions.split(",");

                final KeyFileFilter fileFilter = new KeyFileFilter(split, description);

                fileFilter.setExtensionListInDescription(false);
                chooser.setAcceptAllFileFilterUsed(false);
                chooser.addChoosableFileFilter(fileFilter);

                if (isApplet) {
                    // in the browser the dialog runs on its own thread and the result goes back through JavaScript
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            String result = null;
                            // A temporary Frame owns the modal dialog and is disposed as soon as
                            // the dialog closes.
                            final Frame owner = new Frame();
                            final int answer = chooser.showDialog(owner, LanguageUtil.getString("title.choosing"));
                            owner.dispose();
                            if (answer == JFileChooser.APPROVE_OPTION) {
                                final File file = chooser.getSelectedFile();
                                // Only a regular file is accepted: a directory gives the directory
                                // error, and cancelling or closing the dialog gives the no-file
                                // error. getCanonicalPath resolves "." and ".." in the chosen
                                // path.
                                if (file.isFile()) {
                                    try {
                                        result = file.getCanonicalPath();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                        result = "[" + exceptionText + ": " + ex.getLocalizedMessage() + "]";
                                    }
                                } else {
                                    result = "[" + exceptionText + ": " + LanguageUtil.getString("error.directory.selected") + "]";
                                }
                            } else {
                                result = "[" + exceptionText + ": " + LanguageUtil.getString("error.no.file.selected") + "]";
                            }
                            System.out.println("before result");
                            // Hands the path or error string to the page's setSelectedFile
                            // function, which is how the browser caller gets the answer.
                            JSObject.getWindow(CryptoApplet.this).call("setSelectedFile", result);
                            System.out.println("after result");
                        }
                    }).start();
                    // "0" only means the dialog was started, not that a file was chosen.
                    return "0";
                } else {
                    // Outside a browser the same dialog runs on the calling thread, and its result
                    // is returned directly.
                    String result = null;
                    final Frame owner = new Frame();
                    final int answer = chooser.showDialog(owner, LanguageUtil.getString("title.choosing"));
                    owner.dispose();
                    if (answer == JFileChooser.APPROVE_OPTION) {
                        final File file = chooser.getSelectedFile();
                        if (file.isFile()) {
                            try {
                                result = file.getCanonicalPath();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                result = "[" + exceptionText + ": " + ex.getLocalizedMessage() + "]";
                            }
                        } else {
                            result = "[" + exceptionText + ": " + LanguageUtil.getString("error.directory.selected") + "]";
                        }
                    } else {
                        result = "[" + exceptionText + ": " + LanguageUtil.getString("error.no.file.selected") + "]";
                    }
                    return result;
                }
            }
        });
    }

    public String getStoreNames(int type) {
        // Lists the names of smart card readers from the default TerminalFactory that currently
        // hold a card, joined by "|", for store types 4, 14 and 15. Any other type only prints a
        // message for each present card and adds nothing. The result is null when no reader
        // qualifies or when the terminal list throws CardException, which is logged.
        String result = null;
        try {
            TerminalFactory tf = TerminalFactory.getDefault();
            List<CardTerminal> terminals = tf.terminals().list();
            for (CardTerminal terminal : terminals) {
                System.out.println(terminal.getName() + " = isPresent = " + terminal.isCardPresent());
                if (terminal.isCardPresent()) {
                    switch (type) {
                        case 4:
                            if (terminal.getName() != null) {
                                // Two readers holding cards, "R1" and "R2", give "R1|R2".
                                result = result == null ? terminal.getName() : result + "|" + terminal.getName();
                            }
                            break;
                        case 14:
                            if (terminal.getName() != null) {
                                result = result == null ? terminal.getName() : result + "|" + terminal.getName();
                            }
                            break;
                        case 15:
                            if (terminal.getName() != null) {
                                result = result == null ? terminal.getName() : result + "|" + terminal.getName();
                            }
                            break;
                        default:
                            System.err.println("Smartcard type is unknown!");
                    }
                }
            }
        } catch (CardException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }

    public String getKeyNames(final int storeType, final String storePath, final String password) throws PrivilegedActionException, Exception {
        // Opens the store and returns its aliases in whatever joined form KeyStoreRoutine
        // produces; the callers here split that form on "|".
        final KeyStore aStore = getKeyStore(storeType, storePath, password);
        return KeyStoreRoutine.getInstance().getAliases(aStore);
    }

    public String getKeyNames(final KeyStore keyStore) throws PrivilegedActionException, Exception {
        return KeyStoreRoutine.getInstance().getAliases(keyStore);
    }

    private KeyStore getKeyStore(final int storeType, final String storePath, final String password) {
        // Returns null instead of throwing when any of the listed checked exceptions occurs, and
        // logs each of them at SEVERE. Unchecked exceptions still propagate to the caller.
        KeyStore aStore = null;
        try {
            aStore = KeyStoreRoutine.getInstance().getStore(storeType, storePath, password);
        } catch (KeyStoreException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchProviderException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (CertificateException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        } catch (PrivilegedActionException ex) {
            Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
        }
        return aStore;
    }

    public String getECPParams() {
        // Always answers asynchronously: it returns "0" at once and later passes a
        // "storeType=..;storePath=..;password=.." string to the page's setECPParams function.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {

            @Override
            public String run() {
                Thread thread = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        StringBuilder builder = new StringBuilder();
                        // Asks SignUtil for new parameters when none are saved or the saved
                        // storeType is -1. Otherwise the saved values are reported again without
                        // calling SignUtil.
                        if (ecpParams == null || (Integer) ecpParams.get("storeType") == -1) {
                            ecpParams = SignUtil.getECPParams(lastPath);
                            builder.append("storeType=").append(ecpParams.get("storeType")).append(";")
                                    .append("storePath=").append(ecpParams.get("storePath")).append(";")
                                    .append("password=").append(ecpParams.get("password"));
                            // The path is remembered in lastPath only for storeType 17 with a
                            // non-null path, and the next lookup passes it to SignUtil.
                            if ((Integer) ecpParams.get("storeType") == 17 && ecpParams.get("storePath") != null) {
                                lastPath = (String) ecpParams.get("storePath");
                            }
                        } else if (ecpParams != null) {
                            builder.append("storeType=").append(ecpParams.get("storeType")).append(";")
                                    .append("storePath=").append(ecpParams.get("storePath")).append(";")
                                    .append("password=").append(ecpParams.get("password"));
                        }
                        System.out.println("before result");
                        JSObject.getWindow(CryptoApplet.this).call("setECPParams", builder.toString());
                        System.out.println("after result");
                    }
                });
                thread.start();
                return "0";
            }
        });
    }

    public void clearECPParams() {
        // After this, sign, getCertificate and createPKCS7 fail on the missing map inside their
        // try block, and the catch-all reports the failure as lastError "Exception". The next
        // getECPParams call asks SignUtil again.
        ecpParams = null;
    }

    public void setECPParams(Map<String, Object> params) {
        // The NP methods cast storeType to Integer and storePath and password to String, so the
        // map must hold those types under those keys.
        this.ecpParams = params;
    }

    public String sign(final String data) {
        System.out.println(data);
        // data is hex text that is decoded to raw bytes before signing; for example, "616263"
        // becomes the three bytes of "abc".
        final byte[] text = Hex.decode(data);
        lastError = "";
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return signNP(text);
            }
        });
    }

    public String signNP(byte[] text) {
        // Signs raw bytes with the saved ecpParams and returns the Base64 signature. On failure it
        // returns "" and sets lastError to the label of the caught exception type.
        lastError = "";
        byte[] signed = null;
        try {
            signed = SignUtil.signData(((Integer) ecpParams.get("storeType")), (String) ecpParams.get("storePath"), (String) ecpParams.get("password"), text);
        } catch (KaztokenException e) {
            lastError = "KaztokenException";
            e.printStackTrace();
        } catch (KeyStoreException e) {
            lastError = "KeyStoreException";
            e.printStackTrace();
        } catch (CMSException e) {
            lastError = "CMSException";
            e.printStackTrace();
        } catch (CertStoreException e) {
            lastError = "CertStoreException";
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            lastError = "UnrecoverableKeyException";
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            lastError = "InvalidAlgorithmParameterException";
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            lastError = "NoSuchProviderException";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException one, because FileNotFoundException is
            // its subclass and Java rejects a catch that can never be reached.
            lastError = "FileNotFoundException";
        } catch (IOException e) {
            lastError = "IOException";
        } catch (NoSuchAlgorithmException e) {
            lastError = "NoSuchAlgorithmException";
            e.printStackTrace();
        } catch (CertificateException e) {
            lastError = "CertificateException";
            e.printStackTrace();
        } catch (Exception e) {
            lastError = "Exception";
            e.printStackTrace();
        }
        // A null or empty signature both produce "", so the caller checks lastError to tell why.
        if (signed != null && signed.length != 0) {
            return new String(Base64.encode(signed));
        } else {
            return "";
        }
    }

    public String getCertificate() {
        // Resets lastError, then reads the certificate of the saved parameters under doPrivileged.
        lastError = "";
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                return getCertificateNP();
            }
        });
    }

    public String getCertificateNP() {
        // Returns the Base64 of the bytes SignUtil.getCertificate gives for the saved ecpParams.
        // On failure it returns "" and sets lastError to the caught exception type.
        lastError = "";
        byte[] certificate = null;
        try {
            certificate = SignUtil.getCertificate(((Integer)ecpParams.get("storeType")), (String) ecpParams.get("storePath"), (String) ecpParams.get("password"));
        } catch (KaztokenException e) {
            lastError = "KaztokenException";
            e.printStackTrace();
        } catch (KeyStoreException e) {
            lastError = "KeyStoreException";
            e.printStackTrace();
        } catch (CMSException e) {
            lastError = "CMSException";
            e.printStackTrace();
        } catch (CertStoreException e) {
            lastError = "CertStoreException";
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            lastError = "UnrecoverableKeyException";
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            lastError = "InvalidAlgorithmParameterException";
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            lastError = "NoSuchProviderException";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            lastError = "FileNotFoundException";
        } catch (IOException e) {
            lastError = "IOException";
        } catch (NoSuchAlgorithmException e) {
            lastError = "NoSuchAlgorithmException";
            e.printStackTrace();
        } catch (CertificateException e) {
            lastError = "CertificateException";
            e.printStackTrace();
        } catch (Exception e) {
            lastError = "Exception";
            e.printStackTrace();
        }
        if (certificate != null && certificate.length != 0) {
            return new String(Base64.encode(certificate));
        } else {
            return "";
        }
    }

    public String createPKCS7(final boolean bAttached, final String hex) {
        // The hex is decoded and the bytes are read as UTF-8 text before signing. Every Java
        // platform supports UTF-8, so the empty catch leaves the result "" only in theory.
        final byte[] text = Hex.decode(hex);
        lastError = "";
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
            @Override
            public String run() {
                String result = "";
                try {
                    result = createPKCS7NP(bAttached, new String(text, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                }
                return result;
            }
        });
    }

    public String createPKCS7NP(boolean bAttached, String text) {
        // Builds a PKCS#7 signature of text using the saved ecpParams, passing bAttached through
        // to SignUtil.createPkcs7. On failure it returns null with lastError naming the exception,
        // unlike signNP, which returns "".
        lastError = "";
        String result = null;
        try {
            result = SignUtil.createPkcs7(((Integer) ecpParams.get("storeType")), (String) ecpParams.get("storePath"), (String) ecpParams.get("password"), bAttached, text);
        } catch (KaztokenException e) {
            lastError = "KaztokenException";
            e.printStackTrace();
        } catch (KeyStoreException e) {
            lastError = "KeyStoreException";
            e.printStackTrace();
        } catch (CMSException e) {
            lastError = "CMSException";
            e.printStackTrace();
        } catch (CertStoreException e) {
            lastError = "CertStoreException";
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            lastError = "UnrecoverableKeyException";
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            lastError = "InvalidAlgorithmParameterException";
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            lastError = "NoSuchProviderException";
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            lastError = "FileNotFoundException";
        } catch (IOException e) {
            lastError = "IOException";
        } catch (NoSuchAlgorithmException e) {
            lastError = "NoSuchAlgorithmException";
            e.printStackTrace();
        } catch (CertificateException e) {
            lastError = "CertificateException";
            e.printStackTrace();
        } catch (Exception e) {
            lastError = "Exception";
            e.printStackTrace();
        }
        return result;
    }
}
