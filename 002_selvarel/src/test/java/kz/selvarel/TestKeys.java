/*
 * Builds test PKI material with Bouncy Castle: each instance makes its own self-signed CA, then
 * issues certificates signed by that CA with a chosen validity, key usage, extended key usage and
 * CRL distribution points, writes PKCS#12 key files and DER CRLs, and checks SHA1withRSA
 * signatures. The constructor must finish before issue or crl run, because generator and crl read
 * caCert for the issuer name. While caCert is still null, generator makes the certificate
 * self-issued. Serial numbers come from one static counter shared by every instance.
 */
package kz.selvarel;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/** Key material the tests make: a CA, certificates it issues, PKCS#12 key files and CRLs. */
@SuppressWarnings("deprecation")
public class TestKeys {

	/**
	 * Used both as the PKCS#12 store password and as the key entry password in p12.
	 */
	public static final String PASSWORD = "123456";
	/**
	 * Extended key usage OIDs from RFC 5280: id-kp-clientAuth here and id-kp-emailProtection
	 * below.
	 */
	public static final String AUTH = "1.3.6.1.5.5.7.3.2";
	public static final String SIGN = "1.3.6.1.5.5.7.3.4";
	/**
	 * KeyUsage bit flags ORed together, passed as the keyUsage argument of issue.
	 */
	public static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;
	/**
	 * Milliseconds per day as a long, so fromDays * DAY is computed in long and cannot overflow
	 * int.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	/**
	 * Seeded from the clock and incremented once per generated certificate, so certificates from
	 * different TestKeys instances in one JVM still get distinct serials.
	 */
	private static long serial = System.currentTimeMillis();

	static {
		// Registers BC only once; every generate and CRL call names the "BC" provider explicitly.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Field initializers run before the constructor body, so the CA keys exist when the CA
	 * certificate is generated while caCert is still null.
	 */
	public final KeyPair caKeys = keyPair();
	public final X509Certificate caCert;

	public TestKeys(String caName) throws Exception {
		// Valid from one day ago to a year ahead; with caCert null the issuer equals the subject.
		X509V3CertificateGenerator gen = generator("CN=" + caName, caKeys, -1, 365);
		// Critical basic constraints with cA true mark this certificate as a CA.
		gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		caCert = gen.generate(caKeys.getPrivate(), "BC");
	}

	public static KeyPair keyPair() {
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// 1024-bit RSA keys.
			kpg.initialize(1024);
			return kpg.generateKeyPair();
		} catch (Exception e) {
			// Wraps checked exceptions so keyPair() can be used in a field initializer.
			throw new IllegalStateException(e);
		}
	}

	private X509V3CertificateGenerator generator(String subject, KeyPair keys, int fromDays, int toDays) {
		X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
		gen.setSerialNumber(BigInteger.valueOf(serial++));
		gen.setIssuerDN(new X509Name(caCert == null ? subject : caCert.getSubjectX500Principal().getName()));
		gen.setSubjectDN(new X509Name(subject));
		// For example, fromDays -1 and toDays 365 give notBefore 24 hours ago and notAfter 365
		// days ahead, so the certificate is already valid when it is used.
		gen.setNotBefore(new Date(System.currentTimeMillis() + fromDays * DAY));
		gen.setNotAfter(new Date(System.currentTimeMillis() + toDays * DAY));
		gen.setPublicKey(keys.getPublic());
		// A default only: issue replaces it with its sigAlg argument.
		gen.setSignatureAlgorithm("SHA1withRSA");
		return gen;
	}

	/** A certificate for keys, valid from fromDays to toDays from now; crlUrl (space-separated locations) and the purposes are left out when null or none. */
	public X509Certificate issue(KeyPair keys, String subject, int fromDays, int toDays, int keyUsage, String crlUrl, String sigAlg, String... purposes) throws Exception {
		X509V3CertificateGenerator gen = generator(subject, keys, fromDays, toDays);
		gen.setSignatureAlgorithm(sigAlg);
		// Key usage is added as a critical extension.
		gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
		if (purposes.length > 0) {
			Vector<DERObjectIdentifier> ids = new Vector<DERObjectIdentifier>();
			for (String purpose : purposes) {
				ids.add(new DERObjectIdentifier(purpose));
			}
			// Extended key usage is non-critical and only added when at least one purpose is
			// given.
			gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(ids));
		}
		if (crlUrl != null) {
			ASN1EncodableVector urls = new ASN1EncodableVector();
			for (String url : crlUrl.split(" ")) {
				urls.add(new GeneralName(GeneralName.uniformResourceIdentifier, url));
			}
			GeneralNames names = new GeneralNames(new DERSequence(urls));
			gen.addExtension(X509Extensions.CRLDistributionPoints, false,
					new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(new DistributionPointName(names), null, null) }));
		}
		// Always signed with the CA private key, whatever keys the certificate is for.
		return gen.generate(caKeys.getPrivate(), "BC");
	}

	/** A signing certificate (SHA1withRSA, valid now) for keys. */
	public X509Certificate issue(KeyPair keys, String subject, String crlUrl) throws Exception {
		// Both AUTH and SIGN purposes are set, and the validity runs from one day ago to a year
		// ahead.
		return issue(keys, subject, -1, 365, SIGNING, crlUrl, "SHA1withRSA", AUTH, SIGN);
	}

	/** Writes dir/name.p12 (today's JDK format), the key under alias name, PASSWORD. */
	public static File p12(File dir, String name, KeyPair keys, X509Certificate cert) throws Exception {
		// Uses the JDK's own SUN PKCS12 implementation, not Bouncy Castle's.
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		// Loading from null makes an empty store.
		ks.load(null, null);
		// The chain holds only the leaf certificate, not the CA certificate.
		ks.setKeyEntry(name, keys.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { cert });
		File file = new File(dir, name + ".p12");
		FileOutputStream out = new FileOutputStream(file);
		ks.store(out, PASSWORD.toCharArray());
		out.close();
		return file;
	}

	/** Writes a CRL of this CA that lists the revoked certificates; returns its file: URL. */
	public String crl(File file, X509Certificate... revoked) throws Exception {
		X509V2CRLGenerator gen = new X509V2CRLGenerator();
		gen.setIssuerDN(new X509Name(caCert.getSubjectX500Principal().getName()));
		// thisUpdate one day back and nextUpdate one day ahead, so the CRL counts as current now.
		gen.setThisUpdate(new Date(System.currentTimeMillis() - DAY));
		gen.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		gen.setSignatureAlgorithm("SHA1withRSA");
		for (X509Certificate cert : revoked) {
			// Entries are keyed by serial number, revoked now with reason keyCompromise.
			gen.addCRLEntry(cert.getSerialNumber(), new Date(), CRLReason.keyCompromise);
		}
		write(file, gen.generate(caKeys.getPrivate(), "BC").getEncoded());
		// Returns a file: URL, ready to be passed to issue as a crlUrl.
		return file.toURI().toString();
	}

	/** Whether sign (Base64) is cert's key's SHA1withRSA signature of the UTF-8 data. */
	public static boolean verifies(String data, String sign, X509Certificate cert) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initVerify(cert);
		signature.update(data.getBytes("UTF-8"));
		// Uses the basic java.util Base64 decoder.
		return signature.verify(java.util.Base64.getDecoder().decode(sign));
	}

	public static File write(File file, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}
}
