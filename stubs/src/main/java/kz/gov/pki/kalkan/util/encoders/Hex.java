/* Stand-in for KALKAN's hex encoder: Bouncy Castle's, with encodeStr. */
package kz.gov.pki.kalkan.util.encoders;

public class Hex extends org.bouncycastle.util.encoders.Hex {

	public static String encodeStr(byte[] data) {
		return new String(encode(data));
	}
}
