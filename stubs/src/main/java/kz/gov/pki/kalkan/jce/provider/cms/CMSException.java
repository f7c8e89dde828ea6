/* Stand-in for KALKAN's CMS exception: wraps Bouncy Castle's. */
package kz.gov.pki.kalkan.jce.provider.cms;

public class CMSException extends Exception {

	public CMSException(Exception cause) {
		super(cause.getMessage(), cause);
	}
}
