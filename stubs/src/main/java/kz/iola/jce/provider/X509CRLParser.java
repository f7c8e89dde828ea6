/* Stand-in for IOLA's CRL stream parser: Bouncy Castle's. */
package kz.iola.jce.provider;

public class X509CRLParser extends org.bouncycastle.jce.provider.X509CRLParser {
}
