/*
 * Stand-in for the IOLA crypto provider: Bouncy Castle's services under the name IOLA, PKCS#12 key
 * files as today's keytool and openssl write them, key algorithm names as signature names, and the
 * XML signature URIs the applet writes registered with Santuario.
 */
package kz.iola.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class IolaProvider extends Provider {

	public static final String PROVIDER_NAME = "IOLA";

	public IolaProvider() {
		super(PROVIDER_NAME, 1.0, "IOLA stand-in over Bouncy Castle");
		fill(this);
		XmlDsigMore.register();
	}

	/** Gives provider Bouncy Castle's services, the PKCS#12 key store and the key-named signatures. */
	public static void fill(Provider provider) {
		Provider bc = new BouncyCastleProvider();
		provider.putAll(bc);
		provider.put("KeyStore.PKCS12", PKCS12KeyStore.class.getName());
		provider.put("Signature.RSA", bc.getService("Signature", "SHA1withRSA").getClassName());
		provider.put("Signature.ECGOST34310", bc.getService("Signature", "ECGOST3410").getClassName());
	}
}
