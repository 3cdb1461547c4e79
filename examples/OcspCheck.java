/*
 * Reads a certificate and its issuer from the two files named on the command line, takes the first
 * OCSP responder URL from the certificate's Authority Information Access extension, and sends a
 * nonce-enabled status request for that pair over HTTP. The same certificate and issuer build the
 * request and then pick the matching answer out of the response, whose status is printed.
 */
import com.oracle.jipher.pki.ocsp.CertResponse;
import com.oracle.jipher.pki.ocsp.OcspClient;
import com.oracle.jipher.pki.ocsp.OcspRequest;
import com.oracle.jipher.pki.ocsp.OcspResponse;
import com.oracle.jipher.pki.x509.AuthInfoAccess;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Checks a certificate's status with the OCSP responder named in its Authority Information
 * Access extension. Usage: java -cp target/security.jar examples/OcspCheck.java cert.pem issuer.pem
 */
public class OcspCheck {

    public static void main(String[] args) throws Exception {
        X509Certificate cert = read(args[0]);
        X509Certificate issuer = read(args[1]);
        AuthInfoAccess aia = AuthInfoAccess.decode(cert);
        // Exit status 1 stops the run before any URL is taken from the extension.
        if (aia == null || aia.getOcsp() == null) {
            System.err.println("The certificate names no OCSP responder");
            System.exit(1);
        }
        // Only the first OCSP access location is used, read as its string form.
        String url = aia.getOcsp().get(0).getName(String.class);
        OcspRequest request = new OcspRequest.Builder(cert, issuer).nonceEnabled(true).build();
        OcspResponse response = new OcspClient().queryResponse(
                (HttpURLConnection) new URL(url).openConnection(), request);
        // Null when the response holds no entry for this certificate and issuer pair.
        CertResponse status = response.getResponse(cert, issuer);
        if (status == null) {
            System.out.println("No status for the certificate in the response from " + url);
        } else if (status.getStatus() == CertResponse.Status.REVOKED) {
            // The revocation reason is appended in parentheses only when the response gives one.
            System.out.println("REVOKED at " + status.getRevocationTime()
                    + (status.getRevocationReason() == null ? "" : " (" + status.getRevocationReason() + ")"));
        } else {
            System.out.println(status.getStatus());
        }
    }

    private static X509Certificate read(String file) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            // Only the first certificate in the file is read; the X.509 CertificateFactory takes
            // DER or Base64 PEM input.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
