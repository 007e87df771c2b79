/*
 * Collects X.509 certificates from files or streams and builds a TLS SSLContext whose single trust
 * manager checks server chains first against those certificates and then against the platform's
 * default trust store. Added certificates are kept in a list in the order they were added. The
 * trust manager reads that list each time a server is checked, so certificates added after build
 * still affect contexts that were already built. The default trust manager is looked up once per
 * build call.
 */
package com.belraro.cli.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A builder class to help create a SSLContext.
 * 
 */
public class SSLContextBuilder {

	private static final Logger log = LoggerFactory.getLogger(SSLContextBuilder.class);

	private List<X509Certificate> userCertificates = new ArrayList<>();

	/**
	 * Every loading failure reaches the caller as an IOException, because loadCertificateFromFile
	 * converts non-IO errors into one.
	 */
	public SSLContextBuilder addCertificateFromFile(File userCertificateFile) throws IOException {
		addCertificate(loadCertificateFromFile(userCertificateFile));
		return this;
	}

	/**
	 * Parses exactly one certificate from the stream and leaves closing the stream to the caller.
	 */
	public SSLContextBuilder addCertificate(InputStream inputStream) throws CertificateException {
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(inputStream);
		addCertificate(certificate);
		return this;
	}

	private SSLContextBuilder addCertificate(X509Certificate certificate) {
		userCertificates.add(certificate);
		return this;
	}

	public SSLContext build() throws IOException {
		// Resolved before the custom trust manager is created, so a missing default trust manager
		// makes build fail with an IOException rather than failing later during a handshake.
		X509TrustManager defaultTrustManager = getDefaultX509TrustManager();
		TrustManager[] customTrustManagers = new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
				// The chain is accepted as soon as a certificate in it verifies against the
				// public key of any added certificate, provided that it and every certificate
				// before it are within their validity period and each earlier certificate is
				// signed by the one after it. Failed verifications against added certificates
				// are ignored and the next pair is tried. With no added certificates only the
				// default check below runs.
				for (int i = 0; i < chain.length; i++) {
					try {
						// A certificate that is out of its validity period, or a broken signature
						// link to the previous one, stops the scan here. For example, in the chain
						// [leaf, intermediate, root] with an expired intermediate, only the leaf
						// is matched against added certificates, and then the default check
						// decides.
						chain[i].checkValidity();
						if (i > 0) {
							chain[i - 1].verify(chain[i].getPublicKey());
						}
					} catch (Exception e) {
						break;
					}
					for (X509Certificate userCertificate : userCertificates) {
						try {
							chain[i].verify(userCertificate.getPublicKey());
							log.trace("Validated via custom certificate");
							return;
						} catch (Exception e) {
						}
					}
				}
				try {
					defaultTrustManager.checkServerTrusted(chain, authType);
				} catch (CertificateException e) {
					// A default rejection is reported as an unchecked IllegalArgumentException,
					// and the original CertificateException is not attached as its cause.
					throw new IllegalArgumentException("Server certificate is not trusted");
				}
				log.trace("Validated via default certificate");

			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				// An empty array means no issuer hints are advertised to the peer.
				return new X509Certificate[0];
			}
		} };
		try {
			SSLContext customSslContext = SSLContext.getInstance("TLS");
			// A null key manager array means no client certificate is offered, and a null
			// SecureRandom leaves the choice of randomness to the provider's default.
			customSslContext.init(null, customTrustManagers, null);
			return customSslContext;
		} catch (Exception ex) {
			throw new IOException("Unable to load SSL context", ex);
		}
	}

	/**
	 * Returns the first X509TrustManager produced by the default factory. When none is found, the
	 * IOException thrown inside the try is caught and wrapped in a second IOException, the same
	 * way as any other failure.
	 */
	private static X509TrustManager getDefaultX509TrustManager() throws IOException {
		try {
			TrustManager[] trustManagers = getDefaultTrustManagers();
			log.debug("TTrustManagers: {}", Arrays.asList(trustManagers));
			for (TrustManager trustManager : trustManagers) {
				if (trustManager instanceof X509TrustManager) {
					return (X509TrustManager) trustManager;
				}
			}
			throw new IOException("Unable to get default trust manager");
		} catch (Exception ex) {
			throw new IOException("Unable to get default trust manager", ex);
		}
	}

	private static TrustManager[] getDefaultTrustManagers() throws KeyStoreException, NoSuchAlgorithmException {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory fall back to the platform's default trust store.
		trustManagerFactory.init((KeyStore) null);
		return trustManagerFactory.getTrustManagers();
	}

	/**
	 * Static, so certificates can be loaded without a builder. The file is closed by
	 * try-with-resources, IOExceptions are rethrown unchanged, and parsing or cast errors are
	 * wrapped in an IOException.
	 */
	public static X509Certificate loadCertificateFromFile(File userCertificateFile) throws IOException {
		try (FileInputStream is = new FileInputStream(userCertificateFile)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(is);
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			throw new IOException(e);
		}
	}
}
