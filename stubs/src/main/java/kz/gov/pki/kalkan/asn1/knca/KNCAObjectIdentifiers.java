/* Stand-in for KALKAN's KNCA object identifiers: the one the applets compare, GOST 34.311-95 with GOST 34.310-2004. */
package kz.gov.pki.kalkan.asn1.knca;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface KNCAObjectIdentifiers {

	DERObjectIdentifier gost34311_95_with_gost34310_2004 = new DERObjectIdentifier("1.3.6.1.4.1.6801.1.2.2");
}
