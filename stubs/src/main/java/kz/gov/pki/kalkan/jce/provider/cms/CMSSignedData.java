/* Stand-in for KALKAN's CMS signed data: Bouncy Castle's, in the calling forms the applets use. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertStore;

import org.bouncycastle.cms.CMSProcessable;

public class CMSSignedData {

	private final org.bouncycastle.cms.CMSSignedData data;

	CMSSignedData(org.bouncycastle.cms.CMSSignedData data) {
		this.data = data;
	}

	public CMSSignedData(byte[] encoded) throws CMSException {
		try {
			data = new org.bouncycastle.cms.CMSSignedData(encoded);
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}

	public CMSSignedData(CMSProcessableByteArray content, byte[] encoded) throws CMSException {
		try {
			data = new org.bouncycastle.cms.CMSSignedData(content, encoded);
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}

	public CMSProcessableByteArray getSignedContent() {
		CMSProcessable content = data.getSignedContent();
		return content == null ? null : new CMSProcessableByteArray((byte[]) content.getContent());
	}

	public byte[] getEncoded() throws IOException {
		return data.getEncoded();
	}

	public SignerInformationStore getSignerInfos() {
		// Each call wraps the signers in a new store, whereas Bouncy Castle's CMSSignedData builds
		// its signer store once and hands back that same object.
		return new SignerInformationStore(data.getSignerInfos());
	}

	public CertStore getCertificatesAndCRLs(String type, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		try {
			return data.getCertificatesAndCRLs(type, provider);
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}
}
