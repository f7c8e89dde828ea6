/* Stand-in for KALKAN's Base64 encoder: Bouncy Castle's. */
package kz.gov.pki.kalkan.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
