/*
 * Stand-in for the KALKAN crypto provider: as the IOLA stand-in (Bouncy Castle's services, PKCS#12 key
 * files, key-named signatures, the XML signature URIs) under the name KALKAN, with the token key store types.
 */
package kz.gov.pki.kalkan.jce.provider;

import java.security.Provider;

import kz.iola.jce.provider.IolaProvider;
import kz.iola.jce.provider.XmlDsigMore;

public class KalkanProvider extends Provider {

	public KalkanProvider() {
		super("KALKAN", 1.0, "KALKAN stand-in over Bouncy Castle");
		IolaProvider.fill(this);
		XmlDsigMore.register();
		for (String token : new String[] { "AKKaztokenStore", "AKKZIDCardStore", "AKEToken72KStore" }) {
			put("KeyStore." + token, TokenKeyStore.class.getName());
		}
	}
}
