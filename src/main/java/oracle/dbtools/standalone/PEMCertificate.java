/*
 * Loads a certificate chain and private key from a pair of PEM files, or creates a fresh RSA key
 * with a self-signed certificate. It then hands both to Jetty's SslContextFactory through an
 * in-memory PKCS12 key store, or saves them back as PEM. Reading parses the certificates with the
 * X.509 CertificateFactory and turns the key text into PKCS#8 bytes before KeyFactory sees them.
 * The nested Der helper builds each ASN.1 value as a complete tag-length-value byte array, so
 * structures are assembled inside-out by passing finished children to sequence or set.
 */
package oracle.dbtools.standalone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * A TLS certificate chain and its private key, kept as PEM files: {@code NAME.pem} holds the certificates and
 * {@code NAME.key} the key (PKCS#8 {@code PRIVATE KEY}, or PKCS#1 {@code RSA PRIVATE KEY} when read). A self-signed
 * certificate is made here from an RSA key, encoded in DER by hand.
 */
public final class PEMCertificate {
	/**
	 * Group 1 is the label, and the backreference forces the END line to repeat it; group 2 is the
	 * Base64 body. Only the PKCS#8 and RSA PKCS#1 labels match, so a file holding only another
	 * kind of key, such as an encrypted one, ends in the No private key error.
	 */
	private static final Pattern PEM_KEY = Pattern
			.compile("-----BEGIN ((?:RSA )?PRIVATE KEY)-----([^-]+)-----END \\1-----");
	private static final String CERTIFICATE_SUFFIX = ".pem";
	private static final String KEY_SUFFIX = ".key";

	private final List<X509Certificate> chain;
	private final PrivateKey key;

	private PEMCertificate(final List<X509Certificate> chain, final PrivateKey key) {
		this.chain = chain;
		this.key = key;
	}

	/** Whether both files are given and exist. */
	public static boolean exists(final Resource certificate, final Resource key) {
		// The null checks come first, so a missing argument gives false instead of calling exists
		// on null.
		return certificate != null && key != null && certificate.exists() && key.exists();
	}

	public static boolean exists(final Resource folder, final String name) throws IOException {
		return exists(folder.addPath(name + CERTIFICATE_SUFFIX), folder.addPath(name + KEY_SUFFIX));
	}

	public static PEMCertificate read(final Resource folder, final String name) throws IOException {
		return read(folder.addPath(name + CERTIFICATE_SUFFIX), folder.addPath(name + KEY_SUFFIX));
	}

	public static PEMCertificate read(final Resource certificate, final Resource key) throws IOException {
		try {
			final List<X509Certificate> chain = new ArrayList<>();
			try (InputStream in = certificate.getInputStream()) {
				final Collection<? extends java.security.cert.Certificate> read = CertificateFactory
						.getInstance("X.509").generateCertificates(in);
				for (java.security.cert.Certificate c : read) {
					chain.add((X509Certificate) c);
				}
			}
			// checkValidity reads element 0, so at least one certificate must be present.
			if (chain.isEmpty()) {
				throw new IOException("No certificate in " + certificate);
			}
			final String text;
			try (InputStream in = key.getInputStream()) {
				text = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
			}
			// find takes the first matching block; text around it and any later key are ignored.
			final Matcher pem = PEM_KEY.matcher(text);
			if (!pem.find()) {
				throw new IOException("No private key in " + key);
			}
			// The MIME decoder skips the line breaks inside the PEM body.
			byte[] der = Base64.getMimeDecoder().decode(pem.group(2));
			// A PKCS#1 RSA key is wrapped into a PKCS#8 PrivateKeyInfo, since PKCS8EncodedKeySpec
			// takes only that form. The wrapper holds version 0, the RSA algorithm identifier with
			// NULL parameters, and the PKCS#1 bytes as an OCTET STRING.
			if (pem.group(1).startsWith("RSA")) {
				der = Der.sequence(Der.integer(BigInteger.ZERO), Der.sequence(Der.oid(RSA_ENCRYPTION), Der.NULL),
						Der.tlv(0x04, der));
			}
			return new PEMCertificate(chain, privateKey(der));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// Malformed Base64 raises IllegalArgumentException and parsing failures raise
			// GeneralSecurityException; both reach the caller as IOException.
			throw new IOException(e);
		}
	}

	/**
	 * Tries RSA, EC and EdDSA in that order and returns the first key a factory accepts. Only
	 * InvalidKeySpecException moves on to the next algorithm, and when all three reject the bytes
	 * the last of those exceptions is thrown.
	 */
	private static PrivateKey privateKey(final byte[] pkcs8) throws GeneralSecurityException {
		final PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(pkcs8);
		GeneralSecurityException failure = null;
		for (String algorithm : new String[] { "RSA", "EC", "EdDSA" }) {
			try {
				return KeyFactory.getInstance(algorithm).generatePrivate(spec);
			} catch (InvalidKeySpecException e) {
				failure = e;
			}
		}
		throw failure;
	}

	/** Writes the certificate and key to the folder, creating it when missing. */
	public void write(final Resource folder, final String name) throws IOException {
		// getFile needs a resource backed by the file system.
		final Path dir = folder.getFile().toPath();
		Files.createDirectories(dir);
		final StringBuilder certificates = new StringBuilder();
		try {
			for (X509Certificate c : chain) {
				certificates.append(pem("CERTIFICATE", c.getEncoded()));
			}
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		Files.writeString(dir.resolve(name + CERTIFICATE_SUFFIX), certificates, StandardCharsets.US_ASCII);
		// The key is written under the PRIVATE KEY label whatever label it was read with.
		Files.writeString(dir.resolve(name + KEY_SUFFIX), pem("PRIVATE KEY", key.getEncoded()),
				StandardCharsets.US_ASCII);
	}

	/** Throws when the first certificate is expired or not yet valid. */
	public void checkValidity() throws CertificateException {
		// Only the first certificate in the chain is checked.
		chain.get(0).checkValidity();
	}

	/** Puts the key and chain into the factory's key store. */
	public void configure(final SslContextFactory factory) {
		// A new random password is made on each call and given to the factory for both the store
		// and the key entry, so the two always match.
		final String password = UUID.randomUUID().toString();
		try {
			final KeyStore store = KeyStore.getInstance("PKCS12");
			// Loading with null creates an empty store instead of reading one.
			store.load(null, null);
			// The whole chain goes under the single alias server, together with the key.
			store.setKeyEntry("server", key, password.toCharArray(), chain.toArray(new X509Certificate[0]));
			factory.setKeyStore(store);
			factory.setKeyStorePassword(password);
			factory.setKeyManagerPassword(password);
		} catch (GeneralSecurityException | IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A new RSA key and a certificate for the host, signed with that key, valid from now for the duration. */
	public static PEMCertificate selfSigned(final String host, final Duration validity) {
		try {
			final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			final KeyPair keys = generator.generateKeyPair();
			// The start of validity is backdated five minutes, so a peer whose clock runs a little
			// behind already finds the certificate valid.
			final ZonedDateTime from = ZonedDateTime.now(ZoneOffset.UTC).minusMinutes(5);
			// The same AlgorithmIdentifier is placed inside the signed part and beside the
			// signature, and X.509 requires the two to agree.
			final byte[] algorithm = Der.sequence(Der.oid(SHA256_WITH_RSA), Der.NULL);
			// A Name with one relative name holding the common name as a UTF8String (tag 0x0c). It
			// serves as both issuer and subject, which is what makes the certificate self-signed.
			final byte[] name = Der.sequence(Der.set(Der.sequence(Der.oid(COMMON_NAME),
					Der.tlv(0x0c, host.getBytes(StandardCharsets.UTF_8)))));
			// GeneralNames with one dNSName (context tag 0x82) carrying the host, encoded as ASCII
			// here, unlike the UTF-8 common name.
			final byte[] altNames = Der.sequence(Der.tlv(0x82, host.getBytes(StandardCharsets.US_ASCII)));
			// One Extension without the critical flag: the OID, then the encoded names wrapped in
			// an OCTET STRING.
			final byte[] extensions = Der.sequence(Der.sequence(Der.oid(SUBJECT_ALT_NAME), Der.tlv(0x04, altNames)));
			// TBSCertificate fields in X.509 order: explicit [0] version 2 (meaning v3), a
			// non-negative random 64-bit serial, algorithm, issuer, validity, subject, the public
			// key as SubjectPublicKeyInfo from getEncoded, then the extensions in explicit [3].
			final byte[] tbs = Der.sequence(
					Der.tlv(0xa0, Der.integer(BigInteger.valueOf(2))),
					Der.integer(new BigInteger(64, new SecureRandom())),
					algorithm,
					name,
					Der.sequence(Der.time(from), Der.time(from.plus(validity))),
					name,
					keys.getPublic().getEncoded(),
					Der.tlv(0xa3, extensions));
			final Signature signer = Signature.getInstance("SHA256withRSA");
			signer.initSign(keys.getPrivate());
			signer.update(tbs);
			final byte[] signature = signer.sign();
			// A BIT STRING starts with the count of unused bits in its last byte; the extra
			// leading zero says there are none.
			final byte[] bits = new byte[signature.length + 1];
			System.arraycopy(signature, 0, bits, 1, signature.length);
			final byte[] certificate = Der.sequence(tbs, algorithm, Der.tlv(0x03, bits));
			// Parsing the built bytes back yields an X509Certificate, and a malformed encoding
			// fails here as a CertificateException.
			final X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(certificate));
			return new PEMCertificate(List.of(x509), keys.getPrivate());
		} catch (GeneralSecurityException e) {
			// Failures become IllegalStateException, so callers of selfSigned handle no checked
			// exception.
			throw new IllegalStateException(e);
		}
	}

	private static String pem(final String type, final byte[] der) {
		// The Base64 body is split into 64-character lines joined by newlines, and a newline
		// follows the END line.
		return "-----BEGIN " + type + "-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
				+ "\n-----END " + type + "-----\n";
	}

	/**
	 * Dotted object identifiers, turned into bytes by Der.oid.
	 */
	private static final String RSA_ENCRYPTION = "1.2.840.113549.1.1.1";
	private static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
	private static final String COMMON_NAME = "2.5.4.3";
	private static final String SUBJECT_ALT_NAME = "2.5.29.17";

	/** The few DER encodings a certificate needs. */
	private static final class Der {
		/**
		 * ASN.1 NULL is tag 0x05 with length 0, used here as the algorithm parameters.
		 */
		static final byte[] NULL = { 0x05, 0x00 };
		/**
		 * Both patterns print the time's own fields followed by a literal Z, so the time must
		 * already be in UTC, as selfSigned ensures.
		 */
		private static final DateTimeFormatter UTC_TIME = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'");
		private static final DateTimeFormatter GENERALIZED_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'");

		static byte[] tlv(final int tag, final byte[] value) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(tag);
			// Lengths below 128 take one byte. Longer ones take 0x80 plus the count of length
			// bytes, then the length big-endian: 300 gives 0x82 0x01 0x2C.
			if (value.length < 0x80) {
				out.write(value.length);
			} else {
				final byte[] length = BigInteger.valueOf(value.length).toByteArray();
				// toByteArray adds a zero sign byte when the top bit is set, and that byte is
				// dropped here. So 200 encodes as 0x81 0xC8 instead of 0x82 0x00 0xC8.
				final int skip = length[0] == 0 ? 1 : 0;
				out.write(0x80 | (length.length - skip));
				out.write(length, skip, length.length - skip);
			}
			out.writeBytes(value);
			return out.toByteArray();
		}

		static byte[] sequence(final byte[]... items) {
			return tlv(0x30, concat(items));
		}

		static byte[] set(final byte[]... items) {
			return tlv(0x31, concat(items));
		}

		static byte[] integer(final BigInteger value) {
			// toByteArray gives two's complement in the fewest bytes, which is what DER wants; a
			// positive value with its top bit set keeps a leading zero.
			return tlv(0x02, value.toByteArray());
		}

		static byte[] oid(final String dotted) {
			final String[] parts = dotted.split("\\.");
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The first two arcs share one byte, 40 times the first plus the second: 1.2 gives 42.
			out.write(Integer.parseInt(parts[0]) * 40 + Integer.parseInt(parts[1]));
			for (int i = 2; i < parts.length; ++i) {
				long arc = Long.parseLong(parts[i]);
				final byte[] base128 = new byte[10];
				int n = 0;
				// Each later arc is split into 7-bit groups, lowest first. They are then written
				// back highest first, with 0x80 set on every group but the last: 200 is 1*128+72,
				// so it becomes 0x81 0x48.
				do {
					base128[n++] = (byte) (arc & 0x7f);
					arc >>>= 7;
				} while (arc != 0);
				while (n > 0) {
					// --n runs before the n > 0 test, so the flag is clear only on the final,
					// lowest group.
					out.write(base128[--n] | (n > 0 ? 0x80 : 0));
				}
			}
			return tlv(0x06, out.toByteArray());
		}

		/** UTCTime up to 2049, GeneralizedTime after (RFC 5280). */
		static byte[] time(final ZonedDateTime time) {
			// The choice is made for each time on its own, so a certificate valid past 2049 gets a
			// UTCTime start and a GeneralizedTime end.
			return time.getYear() < 2050
					? tlv(0x17, UTC_TIME.format(time).getBytes(StandardCharsets.US_ASCII))
					: tlv(0x18, GENERALIZED_TIME.format(time).getBytes(StandardCharsets.US_ASCII));
		}

		private static byte[] concat(final byte[]... items) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] item : items) {
				out.writeBytes(item);
			}
			return out.toByteArray();
		}
	}
}
