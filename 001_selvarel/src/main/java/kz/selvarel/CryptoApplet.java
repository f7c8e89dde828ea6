/*
 * Exposes signing and key-store helpers as applet methods, with JavaScript calling them through
 * the applet bridge. The applet registers the crypto provider in init and removes it in destroy.
 * Key-file signing runs through CryptoUtil using a store path and password passed on each call.
 * The sign, getCertificate and createPKCS7 group instead reads the shared ecpParams map, which
 * getECPParams fills on a background thread and reports back through a JavaScript callback, so
 * that map must be set before those calls. Failures come back as bracketed "[ERROR: ...]" strings,
 * as empty or null results, or as a name left in lastError.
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.JFileChooser;

import kz.selvarel.kalkan.SignUtil;
import kz.gov.pki.kalkan.exception.KaztokenException;
import kz.gov.pki.kalkan.jce.provider.KalkanProvider;
import kz.gov.pki.kalkan.jce.provider.cms.CMSException;
import kz.gov.pki.kalkan.util.encoders.Base64;
import kz.gov.pki.kalkan.util.encoders.Hex;

import netscape.javascript.JSObject;

public class CryptoApplet extends Applet {
    
    /**
     * Prefix used in every bracketed error string, so callers can detect failure by the leading
     * "[ERROR".
     */
    private static final String exceptionText = "ERROR";
    /**
     * Name of the provider currently registered by setProvider, passed to CryptoUtil on each
     * signing call.
     */
    private String providerName;   
    /**
     * Shared signing parameters with keys "storeType", "storePath" and "password"; read by the NP
     * methods and replaced by getECPParams, setECPParams and clearECPParams.
     */
    private Map<String, Object> ecpParams = null;
    /**
     * Store path remembered from the last file-based choice (store type 17), handed to
     * SignUtil.getECPParams on the next lookup.
     */
    private String lastPath = null;
    /**
     * Holds the simple name of the exception caught by the last sign, certificate or PKCS7 call,
     * or "" when it succeeded.
     */
    private String lastError = "";
    
    public String getLastError() {
  	  return lastError;
    }
    	
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws Exception {
        // Console demo: prompts for a .p12 file, opens it as store type 17 with a fixed password
        // and prints each alias on its own line. If the dialog is cancelled, the bracketed error
        // string is passed on as the path.
        CryptoApplet c = new CryptoApplet();       
               
        String sp = "1234";
               
        int st = 17;
        String p12 = c.selectFile("p12", "sssssssssssssss");
        String aliases = c.getKeyNames(st, p12, sp);
       
        // Aliases come back joined by "|", which must be escaped in the regex because a bare "|"
        // would split between every character.
        String[] keysArr = aliases.split("\\|");
               
        for (String key : keysArr) {
            System.out.println(key);
        }
    }
       
    @Override
    public void init()
    {
        // The provider is registered before the page is told the applet is ready, so calls that
        // follow "unblock" find it already loaded.
        super.init();
        setProvider("KALKAN");        
        JSObject.getWindow(this).call("unblock", null);
    }
	
    @Override
    public void destroy()
    {	        
        // Removing the provider by name undoes the registration that init made.
        unloadProvider(providerName);
        super.destroy();
    }
	
    public void setProvider(final String provName)
    {        
        // Re-selecting the current name does nothing, so repeated calls do not remove and re-add
        // the provider.
        if(!provName.equals(this.providerName)){
            if(this.providerName != null){
                unloadProvider(this.providerName);
            }                                    
            loadProvider(provName);
            this.providerName = provName;
        }        
    }
	
    private void loadProvider(final String provName)
    {	      		 
        // Only "KALKAN" is ever added, and only when it is not already registered; for any other
        // name the old provider is removed and the new name is recorded, but nothing is added.
        if ("KALKAN".equals(provName) && Security.getProvider(provName) == null) {
            Security.addProvider(new KalkanProvider());
        }
    }
	
    private void unloadProvider(String provName)
    {		
        Security.removeProvider(provName);
    }
       
    /**
     * Signs with an explicit store path and key id; any exception is turned into the fixed
     * localized error string, without printing it.
     */
    public String signString(String input, int storeType, String storePath, 
			String keyId, String keyPass){
        CryptoUtil cu = CryptoUtil.getInstance();
        try {
            return cu.signPlainData(providerName, input, storeType, storePath, keyId, keyPass);
        } catch (Exception e) {
            return "[" + exceptionText + ": \u041e\u0448\u0438\u0431\u043a\u0430 " + 
					"\u043f\u0440\u0438 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438! " + 
					"\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0443\u0442\u044c " + 
					"\u043a \u043a\u043b\u044e\u0447\u0443 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c.]";
        }
    }
        
    /**
     * Splits a full key-file path into a directory and a key id. For example,
     * "/home/u/keys/RSA123.p12" gives storePath "/home/u/keys" and keyId "RSA123". If the path has
     * no separator or no dot after it, substring throws here, outside the privileged block and its
     * catch, so the exception reaches the caller.
     */
    public String signString(final String input, final int storeType, final String path, final String keyPass){
        System.out.println("in sign String");
        final int separator_index = path.lastIndexOf(File.separator);
        final String storePath = path.substring(0, separator_index);
        final String keyId = path.substring(separator_index + 1, path.lastIndexOf("."));      
        // Runs in a privileged block so that file and provider access use the applet's own
        // permissions rather than those of the calling script.
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
 
            @Override
            public String run() {
                CryptoUtil cu = CryptoUtil.getInstance();
                try {
                    return cu.signPlainData(providerName, input, storeType, storePath, keyId, keyPass);
                } catch (Exception e) {
                    e.printStackTrace();
                    return "[" + exceptionText + ": \u041e\u0448\u0438\u0431\u043a\u0430 " + 
					"\u043f\u0440\u0438 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438! " + 
					"\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0443\u0442\u044c " + 
					"\u043a \u043a\u043b\u044e\u0447\u0443 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c.]";
                }
            }
        });
    }
        
    /**
     * Uses the same path split as signString, then returns "sign=<signature>&cert=<Base64 DER
     * certificate>". The certificate is read from the same store and key, so a failure in either
     * step yields the single error string.
     */
    public String getSignAndCert(final String input, final int storeType, final String path, final String keyPass){
        System.out.println("in sign String");
        final int separator_index = path.lastIndexOf(File.separator);
        final String storePath = path.substring(0, separator_index);
        final String keyId = path.substring(separator_index + 1, path.lastIndexOf("."));      
        return AccessController.doPrivileged(new PrivilegedAction<String>() {
 
            @Override
            public String run() {
                CryptoUtil cu = CryptoUtil.getInstance();
                try {
                    String sign = cu.signPlainData(providerName, input, storeType, storePath, keyId, keyPass);
                    X509Certificate x509 = (X509Certificate) cu.getCertificate(providerName, storeType, storePath, keyId, keyPass);
                    return "sign=" + sign + "&cert=" + new String(Base64.encode(x509.getEncoded()));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "[" + exceptionText + ": \u041e\u0448\u0438\u0431\u043a\u0430 " + 
					"\u043f\u0440\u0438 \u0430\u0432\u0442\u043e\u0440\u0438\u0437\u0430\u0446\u0438\u0438! " + 
					"\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u0443\u0442\u044c " + 
					"\u043a \u043a\u043b\u044e\u0447\u0443 \u0438 \u043f\u0430\u0440\u043e\u043b\u044c.]";
                }
            }
        });
    }
    
    public String selectFile(String exts, String descr) throws Exception {        
	return selectFile(exts, descr, null);
    }
    
    /**
     * Shows a modal file chooser and returns the canonical path of the chosen file, or a bracketed
     * error string if the choice was cancelled, was not a regular file, or the path could not be
     * resolved.
     */
    public String selectFile(final String exts, final String descr, final String store) throws Exception {
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
 
			@Override
			public String run() {
			JFileChooser fc = new JFileChooser();
			int fileSelectionMode = JFileChooser.FILES_ONLY;
			fc.setDialogTitle("\u0423\u043a\u0430\u0436\u0438\u0442\u0435 \u043f\u0443\u0442\u044c \u043a \u043a\u043b\u044e\u0447\u0435\u0432\u043e\u043c\u0443 \u0444\u0430\u0439\u043b\u0443");
			// A suggested store is applied only when it contains a path separator and exists, so a
			// bare name or a missing path leaves the chooser's default location.
			if(store != null && store.indexOf(File.separator) >= 0){
				File currentDirectory = new File(store);
				if(currentDirectory.exists()){
					fc.setSelectedFile(currentDirectory);
				}	 
			}
						
			fc.setFileSelectionMode(fileSelectionMode);
	 	    // Extensions arrive comma-separated, for example "p12,pfx". Turning off the accept-all
	 	    // filter leaves only these types in the chooser.
	 	    String[] formats = exts.split(",");
	 	    KeyFileFilter kff = new KeyFileFilter(formats, descr);
	 	        kff.setExtensionListInDescription(false);	 	 	 
	 	    fc.setAcceptAllFileFilterUsed(false);
	 	    fc.addChoosableFileFilter(kff);	 	  	 	 	    
	 	    
	 	    // A throwaway Frame serves as the dialog owner and is disposed once the modal dialog
	 	    // returns.
	 	    Frame owner = new Frame();
	 	    int answer = fc.showDialog(owner, "\u0412\u044b\u0431\u043e\u0440");
	 	    owner.dispose();
	 	    if (answer == JFileChooser.APPROVE_OPTION) {	 	      
	 	      File f = fc.getSelectedFile();
	 	      if (!f.isFile()) {
	 	    	  return "[" + exceptionText + ": " + "\u0412\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u043e\u0431\u044a\u0435\u043a\u0442 \u043d\u0435 \u044f\u0432\u043b\u044f\u0435\u0442\u0441\u044f \u0444\u0430\u0439\u043b\u043e\u043c!]";
	 	      }	 	      
	 	      try {
	 	    	  return f.getCanonicalPath();
	 	      }catch (IOException e) {
	 	    	  e.printStackTrace();
	 	    	  return "[" + exceptionText + ": " + e.getLocalizedMessage() + "]";
	 	      }
	 	      
	 	      
	 	    }else{
	 	    	return "[" + exceptionText + ": " + "\u0424\u0430\u0439\u043b \u043d\u0435 \u0432\u044b\u0431\u0440\u0430\u043d!]";
	 	    }
	      }
	    });
		    
	  }                
        
    /**
     * Returns the names of readers that currently hold a card, joined by "|", or null when none
     * has a card or the terminal list cannot be read. Store types 4, 14 and 15 are handled the
     * same way. Any other type adds nothing and prints a message for each reader that has a card.
     */
    public String getStoreNames(int storeType){
        String aliases = null;
		try {
			TerminalFactory factory = TerminalFactory.getDefault();
			List<CardTerminal> terminals = factory.terminals().list();
			
			for (CardTerminal card : terminals) {
				System.out.println(card.getName() + " = isPresent = " + card.isCardPresent());
				// Readers without a card are skipped before the type is checked, so they never
				// appear in the result.
				if (!card.isCardPresent()) {
					continue;
				}
						
				switch(storeType) {	
				case 4:					
					if (card.getName() != null) {
						if (aliases == null) {
							aliases = card.getName();
						} else {
							aliases += ("|" + card.getName());
						}
					}
					break;	
				case 14:				
					if (card.getName() != null) {
						if (aliases == null) {
							aliases = card.getName();
						} else {
							aliases += ("|" + card.getName());
						}
					}
					break;	
				case 15:					
					if (card.getName() != null) {
						if (aliases == null) {
							aliases = card.getName();
						} else {
							aliases += ("|" + card.getName());
						}
					}
					break;	
					default: {																				
							System.err.println("Smartcard type is unknown!");							
					}
				}
			}	
		} catch (CardException ex) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, ex);
		}
		return aliases;
        
    }
       
    /**
     * Opens the store and returns its aliases joined by "|", in the form main splits. If loading
     * fails, getKeyStore has already logged the error and a null store is passed on.
     */
    public String getKeyNames(int st, String storePath, String pass) throws PrivilegedActionException, Exception{
        KeyStore ks = getKeyStore(st, storePath, pass);                
        KeyStoreRoutine ksRoutine = KeyStoreRoutine.getInstance();                                                
        return ksRoutine.getAliases(ks);
    }
    	
	/**
	 * Logs each checked failure from KeyStoreRoutine and returns null instead of throwing, so
	 * callers must tolerate a null store.
	 */
	private KeyStore getKeyStore(int st, String storePath, String pass){
        KeyStore ks = null;
        try {
			ks = KeyStoreRoutine.getInstance().getStore(st, storePath, pass);
		} catch (KeyStoreException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (NoSuchProviderException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (FileNotFoundException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (IOException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (NoSuchAlgorithmException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (CertificateException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		} catch (PrivilegedActionException e) {
			Logger.getLogger(CryptoApplet.class.getName()).log(Level.SEVERE, null, e);
		}
        return ks;        
    }       
       
    /**
     * Returns "0" at once and delivers the real result later, on a new thread, by calling the
     * page's setECPParams function with "storeType=..;storePath=..;password=..". This lets the
     * parameter lookup run without blocking the calling script.
     */
    public String getECPParams() 
    {		 	     
     	return AccessController.doPrivileged(new PrivilegedAction<String>() {
			 
			@Override
			public String run() {
				final Thread thread = new Thread(new Runnable() {
					
					@Override
					public void run() {
						StringBuilder result = new StringBuilder();
						// Parameters are looked up again only when none are cached or the cached
						// storeType is -1; otherwise the cached map is reported unchanged.
						if(ecpParams == null || (ecpParams != null && (Integer) ecpParams.get("storeType") == -1)){
							ecpParams = SignUtil.getECPParams(lastPath);   							
							result.append("storeType=").append(ecpParams.get("storeType"))
									.append(";storePath=").append(ecpParams.get("storePath"))
									.append(";password=").append(ecpParams.get("password"));
							
							// For a file store (type 17) the chosen path is remembered, so the
							// next lookup can start from it.
							if ((Integer) ecpParams.get("storeType") == 17 
									&& ecpParams.get("storePath") != null){
								lastPath = (String) ecpParams.get("storePath");
							}									
						}else if(ecpParams != null){
							result.append("storeType=").append(ecpParams.get("storeType"))
									.append(";storePath=").append(ecpParams.get("storePath"))
									.append(";password=").append(ecpParams.get("password"));
						}  
	        	 
						System.out.println("before result");
						JSObject.getWindow(CryptoApplet.this).call("setECPParams", 
												new Object[]{result.toString()});
						System.out.println("after result");
					}
					
				});
			
				thread.start();
				
		        return "0";
			}
		});      
     }
        
    /**
     * After clearing, the next getECPParams call performs a fresh lookup, and the NP methods fail
     * until the map is set again.
     */
    public void clearECPParams() {
		ecpParams = null;
	}
	    
    public void setECPParams(Map<String, Object> ecpParams) {
    	this.ecpParams = ecpParams;
    }

	/**
	 * Takes the data as a hex string, for example "414243" for the bytes 'A','B','C', decodes it
	 * on the caller's thread and signs it with privileges. A malformed hex string fails in
	 * Hex.decode here, before lastError or the privileged block is reached.
	 */
	public String sign(final String dataHex) {
		System.out.println(dataHex);
		final byte[] data = Hex.decode(dataHex);
		lastError = "";
		return AccessController.doPrivileged(new PrivilegedAction<String>() {
			 
			@Override
			public String run() {
				return signNP(data);
			}
		});
	}
	
    /**
     * Signs with the key described by ecpParams and returns the Base64 signature, or "" on any
     * failure with the exception's simple name in lastError. If ecpParams is null, the resulting
     * NullPointerException is caught by the final catch, leaving "Exception".
     */
    public String signNP(byte[] data) 
    {    	
    	lastError = "";
    	byte[] buffer = null;   	
        try {
			buffer = SignUtil.signData((Integer) ecpParams.get("storeType"), 
						(String) ecpParams.get("storePath"), 
						(String) ecpParams.get("password"),
						data);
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
		
		// An empty signature from SignUtil is reported as "" just like a failure, so callers must
		// check lastError to tell the two apart.
		return (buffer == null || buffer.length == 0 ? "" : new String(Base64.encode(buffer)));  
    }
	
    /**
     * Privileged wrapper over getCertificateNP, which returns the certificate from the ecpParams
     * store as Base64.
     */
    public String getCertificate() 
    {
    	lastError = "";
    	return AccessController.doPrivileged(new PrivilegedAction<String>() {
			 
			@Override
			public String run() {
				return getCertificateNP();
			}
		});
    }
    
    /**
     * Uses the same error scheme as signNP: "" on failure, with lastError naming the caught
     * exception, including the NullPointerException case when ecpParams is unset.
     */
    public String getCertificateNP() 
    {    		
    	lastError = "";
    	byte[] buffer = null;   	
        try {
			buffer = SignUtil.getCertificate((Integer) ecpParams.get("storeType"), 
						(String) ecpParams.get("storePath"), 
						(String) ecpParams.get("password"));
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
		
		return (buffer == null || buffer.length == 0 ? "" : new String(Base64.encode(buffer)));
    }
        
    /**
     * Decodes the hex input to bytes, then reads them as UTF-8 text for the PKCS#7 builder. For
     * example, "d0b0" becomes the single character U+0430. An encoding failure returns "" without
     * setting lastError.
     */
    public String createPKCS7(final boolean includeData,final String dataHex)
    {
        final byte[] data = Hex.decode(dataHex);
    	
        lastError = "";
    	return AccessController.doPrivileged(new PrivilegedAction<String>() {
			 
			@Override
			public String run() {
				try {
					return createPKCS7NP(includeData, new String(data, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					return "";
				}
			}
		});
    }
    
    /**
     * Builds a PKCS#7 message from the ecpParams key, including the data when includeData is true.
     * Unlike the sibling methods it returns null rather than "" on failure, with lastError naming
     * the exception.
     */
    public String createPKCS7NP(boolean includeData, String data) 
    {    	
    	lastError = "";
    	String buffer = null;
        try {
			buffer = SignUtil.createPkcs7((Integer) ecpParams.get("storeType"), 
						(String) ecpParams.get("storePath"), 
						(String) ecpParams.get("password"), 
						includeData, data);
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
		
		return buffer;
    }
}
