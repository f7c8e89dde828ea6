/* Stand-in for IOLA's Base64 encoder: Bouncy Castle's. */
package kz.iola.util.encoders;

public class Base64 extends org.bouncycastle.util.encoders.Base64 {
}
