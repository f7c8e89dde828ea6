/* Stand-in for KALKAN's CMS content: Bouncy Castle's. */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSProcessableByteArray extends org.bouncycastle.cms.CMSProcessableByteArray {

	public CMSProcessableByteArray(byte[] bytes) {
		super(bytes);
	}
}
