/* Stand-in for KALKAN's CMS signer information: Bouncy Castle's. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.SignerId;

public class SignerInformation {

	private final org.bouncycastle.cms.SignerInformation signer;

	SignerInformation(org.bouncycastle.cms.SignerInformation signer) {
		this.signer = signer;
	}

	public SignerId getSID() {
		return signer.getSID();
	}

	public boolean verify(X509Certificate cert, String provider) throws NoSuchAlgorithmException, NoSuchProviderException,
			CertificateExpiredException, CertificateNotYetValidException, CMSException {
		try {
			return signer.verify(cert, provider);
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}
}
