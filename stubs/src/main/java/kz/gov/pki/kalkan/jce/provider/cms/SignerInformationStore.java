/* Stand-in for KALKAN's CMS signer store: Bouncy Castle's signers. */
package kz.gov.pki.kalkan.jce.provider.cms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SignerInformationStore {

	private final List<SignerInformation> signers = new ArrayList<SignerInformation>();

	SignerInformationStore(org.bouncycastle.cms.SignerInformationStore store) {
		for (Object signer : store.getSigners()) {
			signers.add(new SignerInformation((org.bouncycastle.cms.SignerInformation) signer));
		}
	}

	public Collection<SignerInformation> getSigners() {
		// Returns its own list; Bouncy Castle's returns a copy.
		return signers;
	}
}
