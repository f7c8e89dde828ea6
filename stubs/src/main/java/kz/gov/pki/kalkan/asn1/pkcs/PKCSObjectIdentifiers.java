/* Stand-in for KALKAN's PKCS object identifiers: Bouncy Castle's. */
package kz.gov.pki.kalkan.asn1.pkcs;

public interface PKCSObjectIdentifiers extends org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers {
}
