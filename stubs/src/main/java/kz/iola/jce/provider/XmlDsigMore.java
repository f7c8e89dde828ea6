/*
 * Part of the IOLA and KALKAN stand-ins: registers with Santuario the XML signature and digest URIs
 * that the applets write (xmldsig-more rsa-sha1, sha1, gost34310-gost34311, gost34311), the GOST
 * ones as Bouncy Castle's GOST3411withECGOST3410 and GOST3411.
 */
package kz.iola.jce.provider;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureBaseRSA;
import org.apache.xml.security.signature.XMLSignatureException;

public class XmlDsigMore {

	private static final String MORE = "http://www.w3.org/2001/04/xmldsig-more#";
	private static final String GOST_SIGNATURE = MORE + "gost34310-gost34311";
	private static boolean registered;

	public static synchronized void register() {
		if (registered) {
			return;
		}
		Init.init();
		JCEMapper.register(MORE + "sha1", new JCEMapper.Algorithm("", "SHA-1", "MessageDigest"));
		JCEMapper.register(MORE + "gost34311", new JCEMapper.Algorithm("", "GOST3411", "MessageDigest"));
		JCEMapper.register(GOST_SIGNATURE, new JCEMapper.Algorithm("", "GOST3411withECGOST3410", "Signature"));
		try {
			SignatureAlgorithm.register(MORE + "rsa-sha1", SignatureBaseRSA.SignatureRSASHA1.class);
			SignatureAlgorithm.register(GOST_SIGNATURE, Gost.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		registered = true;
	}

	/** The signature over the JCE algorithm that JCEMapper gives its URI. */
	public static class Gost extends SignatureBaseRSA {

		public Gost() throws XMLSignatureException {
			super();
		}

		@Override
		public String engineGetURI() {
			return GOST_SIGNATURE;
		}
	}
}
