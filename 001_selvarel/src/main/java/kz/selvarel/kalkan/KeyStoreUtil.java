/*
 * Loads a KeyStore from the KALKAN provider, either from a file path or from a string's bytes. It
 * also joins the store's aliases into one pipe-separated string; getAliases reads a store such as
 * the one getStore returns.
 */
package kz.selvarel.kalkan;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import kz.gov.pki.kalkan.exception.KaztokenException;

public class KeyStoreUtil {
	
	public static KeyStore getStore(int type, String param, String pass) throws KeyStoreException, NoSuchProviderException, FileNotFoundException, IOException, NoSuchAlgorithmException, CertificateException, KaztokenException {

		// The int type picks the store type name through KalkanStoreConstants.StoreType; if the
		// KALKAN provider is not registered, this throws NoSuchProviderException.
		KeyStore ks = KeyStore.getInstance(KalkanStoreConstants.StoreType(type), "KALKAN");
		InputStream is = null;
		// store type 17 reads the store from the file path in param; other types read param's bytes
	    if( type == 17 ){
	    	is = new FileInputStream(param);
	    }
	    else {
	    	is = new ByteArrayInputStream(param.getBytes() );
	    }
	    try {
	    	ks.load( is, pass.toCharArray() );
	    } finally {
	    	// The finally block releases the stream even when load fails, for example on a wrong
	    	// password.
	    	is.close();
	    }
	    return ks;
	}

	public static String getAliases(KeyStore ks) throws KeyStoreException {
		String result = "";
        for ( Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements(); ) {
        	// A separator goes before every alias except the first, so aliases a and b give "a|b",
        	// and an empty store gives the empty string.
        	if (result != null && result.length() > 0 ) result += "|";
        	result += aliases.nextElement(); 
        }
        return result;		
	}
}
