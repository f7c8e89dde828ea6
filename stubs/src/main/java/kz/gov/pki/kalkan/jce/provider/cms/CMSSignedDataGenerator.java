/* Stand-in for KALKAN's CMS signed data generator: Bouncy Castle's; the GOST digests are its GOST R 34.11. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509Certificate;

public class CMSSignedDataGenerator {

	public static final String DIGEST_SHA1 = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA1;
	public static final String DIGEST_SHA256 = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_SHA256;
	public static final String DIGEST_GOST34311_95 = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_GOST3411;
	public static final String DIGEST_GOST3411_GT = org.bouncycastle.cms.CMSSignedDataGenerator.DIGEST_GOST3411;

	private final org.bouncycastle.cms.CMSSignedDataGenerator generator = new org.bouncycastle.cms.CMSSignedDataGenerator();

	public void addSigner(PrivateKey key, X509Certificate cert, String digestOID) {
		generator.addSigner(key, cert, digestOID);
	}

	public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException, CMSException {
		try {
			generator.addCertificatesAndCRLs(certStore);
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}

	public CMSSignedData generate(CMSProcessableByteArray content, boolean encapsulate, String provider) throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
		try {
			return new CMSSignedData(generator.generate(content, encapsulate, provider));
		} catch (org.bouncycastle.cms.CMSException e) {
			throw new CMSException(e);
		}
	}
}
