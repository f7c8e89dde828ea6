/*
 * Checks whether an X.509 certificate is revoked, returning 0 when it is not, 5 when it is, and 4
 * when no answer was obtained. One path goes straight to CRLs read from the certificate's
 * distribution-points extension. The other first looks for the issuer among CA files in a
 * directory, asks up to two OCSP servers, and falls back to CRLs only if neither gives a definite
 * answer. CRL loading records in the crlReceived field whether any source was parsed, and
 * crlStatus reads that field, so a load must come before each status check on the same instance.
 */
package kz.selvarel.gamma;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import kz.iola.jce.provider.X509CRLParser;

import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.RevokedStatus;

public class GammaCheckUtils {

	/**
	 * Well-known object identifier of the CRL distribution points extension, whose raw value
	 * getCRLs scans for locations.
	 */
	private static final String CRL_EXTENSION = "2.5.29.31";
	/**
	 * Exposed through isCrlOK; the shown code only ever clears it, before each CRL parse.
	 */
	private boolean crlOK;
	/**
	 * Set by loadCRLs and read by crlStatus to tell an unrevoked certificate apart from having no
	 * CRL at all.
	 */
	private boolean crlReceived;
	
	// Returns 0 if the certificate is not revoked, 5 if it is revoked,
	// 4 if no CRL could be received.
	public int checkCert(String errorsPath, X509Certificate cert, 
			String proxyHost, String proxyPort){
		if(cert == null)
			throw new IllegalArgumentException("Certificate can't be null");
		List<X509CRL> crls = loadCRLs(errorsPath, cert, proxyHost, 
				proxyPort);
		return crlStatus(crls, cert);
	}

	// Returns 0 if the certificate is not revoked, 5 if it is revoked,
	// 4 if neither an OCSP server (ocspServ, then altOcspServ) nor a CRL
	// (altCrlUrl when given, else the distribution points) answered.
	public int checkCert(String provider, X509Certificate cert, String rootDir,
			String ocspServ, String altOcspServ, String altCrlUrl){
		if(cert == null)
			throw new IllegalArgumentException("Certificate can't be null");
		// May be null when rootDir is missing or holds no matching CA; checkOcsp then returns -1
		// for both servers and the CRL path decides.
		X509Certificate issuer = findIssuer(provider, cert, rootDir);
		// A null server also yields -1, so either OCSP address can be omitted.
		for(String server : new String[]{ocspServ, altOcspServ}){
			int status = checkOcsp(provider, cert, issuer, server);
			// Only a definite good (0) or revoked (5) answer stops the search.
			if(status >= 0)
				return status;
		}
		// The single alternative location goes through the same loader, which tries it as a URL
		// and then as a local file path.
		List<X509CRL> crls = (altCrlUrl != null) ? loadCRLs(Arrays.asList(altCrlUrl)) 
				: loadCRLs(null, cert, null, null);
		return crlStatus(crls, cert);
	}

	// The CA certificate in rootDir whose subject is the certificate's issuer.
	private X509Certificate findIssuer(String provider, X509Certificate cert, String rootDir){
		File[] files = (rootDir != null) ? new File(rootDir).listFiles() : null;
		for(int i = 0; files != null && i < files.length; i++){
			// Files that fail to parse are logged and skipped, so the directory may also hold
			// other files.
			try{
				InputStream is = new FileInputStream(files[i]);
				X509Certificate ca = (X509Certificate)CertificateFactory.getInstance("X.509", provider).generateCertificate(is);
				is.close();
				// The first file whose subject name equals the issuer name wins; keys are not
				// compared.
				if(ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
					return ca;
			}
			catch(Exception e){
				System.out.println("Not a CA certificate: " + files[i]);
			}
		}
		return null;
	}

	// Asks the OCSP server at url: 0 good, 5 revoked, -1 no answer.
	private int checkOcsp(String provider, X509Certificate cert, X509Certificate issuer, String url){
		if(url == null || issuer == null)
			return -1;
		try{
			OCSPReqGenerator generator = new OCSPReqGenerator();
			// The ID pairs SHA-1 hashes of the issuer's name and key with the certificate's serial
			// number, which is why an issuer is required.
			generator.addRequest(new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber(), provider));
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/ocsp-request");
			OutputStream os = con.getOutputStream();
			// The DER-encoded request is sent as the POST body, which setDoOutput enables.
			os.write(generator.generate().getEncoded());
			os.close();
			BasicOCSPResp resp = (BasicOCSPResp)new OCSPResp(con.getInputStream()).getResponseObject();
			// Only the first single response is read; an unknown status maps to -1, so the caller
			// moves on to the next source.
			Object status = resp.getResponses()[0].getCertStatus();
			return (status == CertificateStatus.GOOD) ? 0 : (status instanceof RevokedStatus) ? 5 : -1;
		}
		catch(Exception e){
			System.out.println("No OCSP answer from " + url + ": " + e.getLocalizedMessage());
			return -1;
		}
	}

	/**
	 * If the preceding load read no source, the result is 4 even for an empty list; otherwise it
	 * is 5 if any loaded CRL lists the certificate, else 0.
	 */
	private int crlStatus(List<X509CRL> crls, X509Certificate cert){
		int status = 0;
		if(isCrlReceived()){
			for(X509CRL crl : crls){
				if(isCrlReceived() && crl.isRevoked(cert))
					status = 5;
			}
		}
		else
			status = 4;
		return status;
	}
	
	// Extracts CRL distribution point locations: http first, then ftp, then the rest.
	private List<String> getCRLs(X509Extension ext){
		byte[] crlValue = ext.getExtensionValue(CRL_EXTENSION);
		List<String> output = new LinkedList<String>();
		List<String> ftps = new LinkedList<String>();
		List<String> others = new LinkedList<String>();
		
		if(crlValue == null || crlValue.length == 0){
			return output;
		}
		else{
			String crlString = null;
			try {
				crlString = new String(crlValue, "UTF8");
			} catch (UnsupportedEncodingException e) {
			}
			int start = 0;
			String cdp = ".crl";
			while(start >= 0){
				int end, ndx;
				int[] arr = new int[4];
				arr[0] = crlString.indexOf("http", start);
				arr[1] = crlString.indexOf("ldap", start);
				arr[2] = crlString.indexOf("file", start);
				arr[3] = crlString.indexOf("ftp", start);
				// Sorting puts -1 (not found) first, so the loop picks the earliest scheme found;
				// {-1, 7, -1, 40} sorts to {-1, -1, 7, 40} and ndx becomes 7.
				Arrays.sort(arr);
				ndx = -1;
				for(int i = 0; i < arr.length; i++){
					if(arr[i] >= 0){
						ndx = arr[i];
						break;
					}
				}
				if(ndx >= 0){
					// Searches for a NUL character; if there is none, end is -1 and the rest of
					// the string is taken.
					end = crlString.indexOf(0, ndx);
					String url = (end > ndx)?crlString.substring(ndx, end-1):crlString.substring(ndx);
					if(end > ndx && url.endsWith("0"))
						url = url.substring(0, url.length()-1);
					String tmp = url.trim().toLowerCase();
					if(tmp.startsWith("http")){
						url = url.substring(0, url.indexOf(cdp) >= 0 ? url.indexOf(cdp) + cdp.length() : url.length());
						output.add(url);
					}
					else if(tmp.startsWith("ftp"))
						ftps.add(url);
					else
						others.add(url);
					// Advancing past the extracted text makes the next search find the following
					// location; when none remains, ndx is -1, start becomes -1 and the loop ends.
					start = ndx + url.length();
				}
				else
					start = ndx;
			}
			output.addAll(ftps);
			output.addAll(others);
		}
		return output;
	}
	protected List<X509CRL> loadCRLs(String errorsPath, X509Certificate cert, 
			String proxyHost, String proxyPort){
		
		// The proxy is stored as JVM-wide system properties, so it stays in effect for later HTTP
		// connections across the whole process; it is set only when both values are given.
		if(proxyHost != null && proxyPort != null){
			Properties systemProps = System.getProperties();
			systemProps.put("http.proxyHost", proxyHost);
			systemProps.put("http.proxyPort", proxyPort);
		}
		return loadCRLs(getCRLs(cert));
	}

	private List<X509CRL> loadCRLs(List<String> crlURLs){
		X509CRLParser crlParser = new X509CRLParser();
		InputStream is = null;
		Collection<? extends CRL> crls;
		List<X509CRL> output = new LinkedList<X509CRL>();
		// Assigned directly because setCrlReceived can only raise the flag; this reset makes each
		// load report on its own sources, and an empty list leaves it false.
		crlReceived = false;
		if(crlURLs.size() > 0){
			System.out.println("CRL urls size = " + crlURLs.size());
			for(String crlURL : crlURLs){
				System.out.println("Next url in CRL list: " + crlURL);
				try{
					try{
						URL url = new URL(crlURL);
						is = url.openStream();
					}
					catch(Exception e1){
						// not a URL, treat it as a local file path
						is = new FileInputStream(crlURL);	
					}
					// One parser is reused for every location and re-initialised with each new
					// stream.
					crlParser.engineInit(is);
					setCrlOK(false);
					crls = crlParser.engineReadAll();
					System.out.println("CRLParser returnes elements: " + crls.size());
					for(CRL crl : crls){
						output.add((X509CRL)crl);
					}
					setCrlReceived(true);
					System.out.println("CRL received = " + isCrlReceived());
				}
				catch (Exception e){
					System.out.println("Couldn't get CRL. Exception message:\n" + 
							e.getLocalizedMessage());
					// This does not clear the flag, so an earlier success still counts after a
					// later failure, and CRLs already collected are kept.
					setCrlReceived(false);
				}
				finally{
					if(is != null){
						try{
							is.close();
						}
						catch(Exception e){}
					}
				}
			}
		}
		return output;
		
	}

	public boolean isCrlOK() {
		return crlOK;
	}

	public void setCrlOK(boolean crlOK) {
		this.crlOK = crlOK;
	}

	public boolean isCrlReceived() {
		return crlReceived;
	}

	// Once set to true, the flag stays true until the next CRL load.
	public void setCrlReceived(boolean crlReceived) {
		this.crlReceived |= crlReceived;
	}
	
}
