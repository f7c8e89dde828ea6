/* Stand-in for KALKAN's XML security loader: Santuario's init and the URIs the applets write. */
package kz.gov.pki.kalkan.xmldsig;

import kz.iola.jce.provider.XmlDsigMore;

public class KncaXS {

	public static void loadXMLSecurity() {
		XmlDsigMore.register();
	}
}
