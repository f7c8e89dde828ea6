/* Stand-in for KALKAN's CryptoPro object identifiers: Bouncy Castle's; GOST R 34.10 as its 2001 form. */
package kz.gov.pki.kalkan.asn1.cryptopro;

import org.bouncycastle.asn1.DERObjectIdentifier;

public interface CryptoProObjectIdentifiers extends org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers {

	DERObjectIdentifier gostR3411_94_with_gostR34310_2004 = gostR3411_94_with_gostR3410_2001;
}
