package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMEncryptor;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMEncryptorBuilder;

/**
 * Facilitates creation, loading and saving of keystores.
 */
public final class KeyStoreUtil {
    private static final Logger s_log = LogManager.getLogger(KeyStoreUtil.class.getName());

    /**
     * Only static helpers; no instances.
     */
    private KeyStoreUtil() {
    }

    /**
     * Stores created or loaded through loadKeyStore and createEmptyKeyStore are PKCS12. The Java
     * and trust store variants below use JKS instead.
     */
    private static KeyStore getKeyStoreInstance() throws KeyStoreException {
        return KeyStore.getInstance("PKCS12");
    }

    private static KeyStore getJavaKeyStoreInstance() throws KeyStoreException {
        return KeyStore.getInstance("JKS");
    }

    /**
     * Used only for log and error messages. Canonical resolution can fail with an IOException, in
     * which case the absolute path is used instead.
     */
    private static String getFilePath(final File file) {
        try {
            return file.getCanonicalPath();
        }
        catch (IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * Loads a keystore.
     *
     * @param keyStoreFile the file that should be loaded
     * @param keyStorePassword the password used for protecting the keystore file
     * @return the keystore
     * @throws CAException thrown if the keystore could not be loaded
     */
    public static KeyStore loadKeyStore(final File keyStoreFile, final String keyStorePassword) throws CAException {
        // isFile is false both for a missing path and for a directory. Checking it first gives a
        // clearer message than the FileNotFoundException that FileInputStream would raise.
        if (keyStoreFile.isFile()) {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(keyStoreFile))) {
                s_log.debug("Loading keystore from file " + getFilePath(keyStoreFile));
                KeyStore keyStore = getKeyStoreInstance();
                // KeyStore.load reports a wrong password as an IOException, so it arrives as the
                // same CAException as an unreadable file.
                keyStore.load(in, keyStorePassword.toCharArray());
                return keyStore;
            }
            catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
                throw new CAException("Error loading keystore from file", e);
            }
        }
        throw new CAException("Error loading keystore from file " + getFilePath(keyStoreFile) + ": the file does not exist or is not a normal file");
    }

    /**
     * Loads a keystore.
     *
     * @param is the input stream that should be loaded
     * @param keyStorePassword the password used for protecting the keystore file
     * @return the keystore
     * @throws CAException thrown if the keystore could not be loaded
     */
    public static KeyStore loadKeyStore(final InputStream is, final String keyStorePassword) throws CAException {
        // The caller's stream is closed when this method returns, whether loading succeeded or
        // failed.
        try (BufferedInputStream in = new BufferedInputStream(is)) {
            s_log.debug("Loading keystore from stream");
            KeyStore keyStore = getKeyStoreInstance();
            keyStore.load(in, keyStorePassword.toCharArray());
            return keyStore;
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error loading keystore from stream", e);
        }
    }

    /**
     * Creates an empty keystore
     *
     * @return the loaded keystore
     * @throws CAException thrown if the keystore could not be loaded
     */
    public static KeyStore createEmptyKeyStore() throws CAException {
        try {
            KeyStore keyStore = getKeyStoreInstance();
            // Loading with a null stream initializes an empty store. Without this, setKeyEntry and
            // setCertificateEntry throw KeyStoreException for an uninitialized keystore.
            keyStore.load(null, null);
            return keyStore;
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error creating empty keystore", e);
        }
    }

    /**
     * Saves a keystore to a file.
     *
     * @param keyStoreFile the output file
     * @param keyStore the keystore
     * @param keyStorePassword the password used for protecting the keystore file
     * @throws CAException thrown if the keystore could not be saved
     */
    public static void saveKeyStore(final File keyStoreFile, final KeyStore keyStore, final String keyStorePassword) throws CAException {
        if (keyStoreFile.isFile()) {
            s_log.debug("Saving keystore to file " + keyStoreFile.getAbsolutePath() + ", replacing existing keystore file");
        }
        else {
            s_log.debug("Saving keystore to file " + keyStoreFile.getAbsolutePath());
        }
        // Opening the file truncates any existing keystore before store runs. A failure during
        // store leaves the file without its previous content.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(keyStoreFile))) {
            keyStore.store(out, keyStorePassword.toCharArray());
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error writing keystore to the certificate authority database", e);
        }
    }

    /**
     * Saves a keystore to an OutputStream.
     *
     * @param os the output stream
     * @param keyStore the keystore
     * @param keyStorePassword the password used for protecting the keystore file
     * @throws CAException thrown if the keystore could not be saved
     */
    public static void saveKeyStore(final OutputStream os, final KeyStore keyStore, final String keyStorePassword) throws CAException {

        // Closing the buffered wrapper also closes the caller's stream, so the stream cannot be
        // written after this call. The buffer is flushed on close, before the stream itself is
        // closed.
        try (BufferedOutputStream out = new BufferedOutputStream(os)) {
            s_log.debug("Saving keystore to output stream");
            keyStore.store(out, keyStorePassword.toCharArray());
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error writing keystore to output stream", e);
        }
    }

    /**
     * Adds a private key entry to a keystore.
     *
     * @param keyStore the keystore
     * @param privateKeyAlias the alias of the private key
     * @param privateKey the private key
     * @param privateKeyPassword the password used for protecting the private key
     * @param certificate the certificate of the private key
     * @param caCertificateChain the certificate chain for the certificate of the private key
     * @throws CAException thrown if the private key entry could not be added
     */
    public static void addToKeyStore(final KeyStore keyStore,
                                     final String privateKeyAlias, final PrivateKey privateKey, final String privateKeyPassword,
                                     final X509Certificate certificate, final X509Certificate... caCertificateChain) throws CAException {
        X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
        String subjectDN = X500Util.toString(subjectName);
        // The serial is logged in hex; for example, serial 4096 appears as "1000", matching the
        // alias format used for trusted entries.
        s_log.debug("Adding private key entry with alias '" + privateKeyAlias + "' and certificate number " + certificate.getSerialNumber().toString(16) + " for entity with X500 name '" + subjectName + "' and subject DN '" + subjectDN + "' to keystore");
        // The chain handed to setKeyEntry must run from the end-entity certificate towards the
        // root.
        X509Certificate[] certs = null;
        // With no varargs given, caCertificateChain is an empty array rather than null, and the
        // else branch builds a one-element chain the same way. This branch is taken only when null
        // is passed explicitly.
        if (caCertificateChain == null){
            certs = new X509Certificate[] { certificate };
        }
        else {
            certs = new X509Certificate[caCertificateChain.length + 1];
            certs[0] = certificate;
            for (int i = 0; i < caCertificateChain.length; ++i) {
                certs[i + 1] = caCertificateChain[i];
            }
        }

        try {
            // The private key is protected by its own password, which may differ from the keystore
            // password passed to saveKeyStore.
            keyStore.setKeyEntry(privateKeyAlias,
                              privateKey,
                              privateKeyPassword.toCharArray(),
                              certs);
        }
        catch (KeyStoreException e) {
            throw new CAException("Error adding private key entry to keystore", e);
        }
    }

    /**
     * Creates a keystore containing a private key entry.
     *
     * @param keyStoreFile the output file
     * @param keyStorePassword the keystore password
     * @param privateKeyAlias the alias of the private key
     * @param privateKey the private key
     * @param privateKeyPassword the password used for protecting the private key
     * @param certificate the certificate of the private key
     * @param caCertificateChain the certificate chain for the certificate of the private key
     * @throws CAException thrown if the keystore could not be created
     */
    public static void createKeyStore(final File keyStoreFile,
                                      final String keyStorePassword,
                                      final String privateKeyAlias,
                                      final PrivateKey privateKey,
                                      final String privateKeyPassword,
                                      final X509Certificate certificate,
                                      final X509Certificate... caCertificateChain) throws CAException {
        // Only the private key entry is written; the CA certificates appear solely within its
        // chain, not as trusted entries.
        KeyStore keyStore = createEmptyKeyStore();
        addToKeyStore(keyStore, privateKeyAlias, privateKey, privateKeyPassword, certificate, caCertificateChain);
        saveKeyStore(keyStoreFile, keyStore, keyStorePassword);
    }

    /**
     * Creates a keystore containing a private key entry and trusted certificate entries.
     *
     * @param keyStoreFile the output file
     * @param keyStorePassword the keystore password
     * @param privateKeyAlias the alias of the private key
     * @param privateKey the private key
     * @param privateKeyPassword the password used for protecting the private key
     * @param certificate the certificate of the private key
     * @param caCertificateChain the certificate chain for the certificate of the private key
     * @throws CAException thrown if the keystore could not be created
     */
    public static KeyStore createKeyStoreWithTrust(final File keyStoreFile,
                                                   final String keyStorePassword,
                                                   final String privateKeyAlias,
                                                   final PrivateKey privateKey,
                                                   final String privateKeyPassword,
                                                   final X509Certificate certificate,
                                                   final X509Certificate... caCertificateChain) throws CAException {
        KeyStore keyStore = createEmptyKeyStore();
        addToKeyStore(keyStore, privateKeyAlias, privateKey, privateKeyPassword, certificate, caCertificateChain);
        // Each CA certificate is stored twice: inside the key entry's chain and as its own trusted
        // entry. With a two-element chain the store ends up with exactly three aliases, which is
        // the layout isInvalid accepts.
        for (X509Certificate c: caCertificateChain) {
            addToTrustStore(keyStore, c);
        }
        saveKeyStore(keyStoreFile, keyStore, keyStorePassword);
        return keyStore;
    }

    /**
     * Creates a keystore, in jks format, containing a private key entry and trusted certificate entries.
     *
     * @param keyStoreFile the output file
     * @param keyStorePassword the keystore password
     * @param privateKeyAlias the alias of the private key
     * @param privateKey the private key
     * @param privateKeyPassword the password used for protecting the private key
     * @param certificate the certificate of the private key
     * @param caCertificateChain the certificate chain for the certificate of the private key
     * @throws CAException thrown if the keystore could not be created
     */
    public static void createJavaKeyStoreWithTrust(final File keyStoreFile,
                                                   final String keyStorePassword,
                                                   final String privateKeyAlias,
                                                   final PrivateKey privateKey,
                                                   final String privateKeyPassword,
                                                   final X509Certificate certificate,
                                                   final X509Certificate... caCertificateChain) throws CAException {
        KeyStore keyStore = createEmptyJavaKeyStore();
        addToKeyStore(keyStore, privateKeyAlias, privateKey, privateKeyPassword, certificate, caCertificateChain);
        // Same layout as createKeyStoreWithTrust, but in a JKS store.
        for (X509Certificate c: caCertificateChain) {
            addToTrustStore(keyStore, c);
        }
        saveKeyStore(keyStoreFile, keyStore, keyStorePassword);
    }

    /**
     * Creates a keystore, in jks format, containing a private key entry.
     *
     * @param keyStoreFile the output file
     * @param keyStorePassword the keystore password
     * @param privateKeyAlias the alias of the private key
     * @param privateKey the private key
     * @param privateKeyPassword the password used for protecting the private key
     * @param certificate the certificate of the private key
     * @param caCertificateChain the certificate chain for the certificate of the private key
     * @throws CAException thrown if the keystore could not be created
     */
    public static void createJavaKeyStore(final File keyStoreFile,
                                          final String keyStorePassword,
                                          final String privateKeyAlias,
                                          final PrivateKey privateKey,
                                          final String privateKeyPassword,
                                          final X509Certificate certificate,
                                          final X509Certificate... caCertificateChain) throws CAException {
        KeyStore keyStore = createEmptyJavaKeyStore();
        addToKeyStore(keyStore, privateKeyAlias, privateKey, privateKeyPassword, certificate, caCertificateChain);
        saveKeyStore(keyStoreFile, keyStore, keyStorePassword);
    }

    /**
     * Creates an empty keystore in jks format
     * @return an empty keystore
     * @throws CAException in case of error
     */
    private static KeyStore createEmptyJavaKeyStore() throws CAException {
        try {
            KeyStore keyStore = getJavaKeyStoreInstance();
            // Same initialization as createEmptyKeyStore, but for a JKS store.
            keyStore.load(null, null);
            return keyStore;
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error creating empty keystore", e);
        }
    }

    /**
     * Creates a JKS trust store.
     *
     * @param keyStoreFile the output file
     * @param keyStorePassword the keystore password
     * @param certificates the certificates to add as trusted certificate entries
     * @throws CAException thrown if the keystore could not be created
     */
    public static void createTrustStore(final File keyStoreFile,
                                        final String keyStorePassword,
                                        final X509Certificate... certificates) throws CAException {
        // With no certificates the file is still written, holding an empty JKS store.
        KeyStore keyStore = createEmptyTrustStore();
        for (X509Certificate certificate : certificates) {
            addToTrustStore(keyStore, certificate);
        }
        saveKeyStore(keyStoreFile, keyStore, keyStorePassword);
    }

    private static KeyStore createEmptyTrustStore() throws CAException {
        try {
            KeyStore keyStore = getTrustStoreInstance();
            keyStore.load(null, null);
            return keyStore;
        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
            throw new CAException("Error creating empty keystore", e);
        }
    }

    /**
     * Trust stores are always JKS, separate from the PKCS12 default used by createEmptyKeyStore.
     */
    private static KeyStore getTrustStoreInstance() throws KeyStoreException {
        return KeyStore.getInstance("JKS");
    }

    /**
     * Adds a certificate to a keystore as a trusted certificate entry, using its hexadecimal serial number as alias.
     *
     * @param keyStore the keystore
     * @param certificate the certificate
     * @throws CAException thrown if the trusted certificate entry could not be added
     */
    private static void addToTrustStore(final KeyStore keyStore, final X509Certificate certificate) throws CAException {
        X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
        String subjectDN = X500Util.toString(subjectName);
        // Trusted entries use the serial number in lower-case hex as their alias; for example,
        // serial 255 becomes "ff". Two certificates with the same serial share one alias.
        // setCertificateEntry replaces an existing trusted entry under that alias. It throws
        // KeyStoreException if the alias already names a private key entry, for example when
        // privateKeyAlias equals a CA serial in hex.
        String serialNumber = certificate.getSerialNumber().toString(16);
        s_log.debug("Adding certificate number " + serialNumber + " for entity with X500 name '" + subjectName + "' and subject DN '" + subjectDN + "' to truststore");

        try {
            keyStore.setCertificateEntry(serialNumber, certificate);
        }
        catch (KeyStoreException e) {
            throw new CAException("Error adding certificate entry to truststore", e);
        }
    }

    /**
     * Writes a certificate to a DER file.
     *
     * @param file the output file
     * @param certificate the certificate
     * @throws CAException Thrown if the certificate could not be written to a file
     */
    public static void writeCertificateToDerFile(final File file, final X509Certificate certificate) throws CAException {
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            s_log.debug("Writing certificate to DER file " + file.getCanonicalPath());
            // getEncoded yields the DER bytes, which are written with no PEM armour.
            out.write(certificate.getEncoded());
        }
        catch (CertificateEncodingException | IOException e) {
            throw new CAException("Error writing certificate to DER file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Writes a certificate to a PEM file.
     *
     * @param file the output file
     * @param certificate the certificate
     * @throws CAException Thrown if the certificate could not be written to a file
     */
    public static void writeCertificateToPemFile(final File file, final X509Certificate certificate) throws CAException {
        // The charset is named explicitly so the output does not depend on the platform default
        // encoding.
        try (JcaPEMWriter out = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            s_log.debug("Writing certificate to PEM file " + file.getCanonicalPath());
            out.writeObject(certificate);
        }
        catch (IOException e) {
            throw new CAException("Error writing certificate to PEM file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Writes a key to a PEM file.
     *
     * @param file the output file
     * @param key the key
     * @throws CAException Thrown if the key could not be written to a file
     */
    public static void writeKeyToPEMFile(final File file, final Key key) throws CAException {
        try (JcaPEMWriter out = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            s_log.debug("Writing key to PEM file " + file.getCanonicalPath());
            out.writeObject(key);
        }
        catch (IOException e) {
            throw new CAException("Error writing key to PEM file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Writes a key to a PEM file, encrypted with AES-128-CBC.
     *
     * @param file the output file
     * @param key the key
     * @param keyPassword the password used for protecting the key
     * @throws CAException Thrown if the key could not be written to a file
     */
    public static void writeKeyToPEMFile(final File file, final Key key, final String keyPassword) throws CAException {

        // Uses the same AES-128-CBC encryption as writeKeyPairToPEMWriter, so a private key
        // written here is read back by readKeyPairFromPEMFile with the same password.
        JcePEMEncryptorBuilder builder = new JcePEMEncryptorBuilder("AES-128-CBC");

        PEMEncryptor encryptor = builder.build(keyPassword.toCharArray());

        try (JcaPEMWriter out = new JcaPEMWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) {
            s_log.debug("Writing private key to PEM file " + file.getCanonicalPath());
            out.writeObject(key, encryptor);
        }
        catch (IOException e) {
            throw new CAException("Error writing private key to PEM file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Reads a keypair from a PEM file.
     *
     * @param file PEM file
     * @param keyPassword the password used for protecting the key pair
     * @return keypair
     * @throws CAException exception
     */
    public static KeyPair readKeyPairFromPEMFile(final File file, final String keyPassword) throws CAException {
        try {
            s_log.debug("Reading key pair from PEM file " + file.getCanonicalPath());
            // The file reader is not closed here; readKeyPairFromPEMReader closes it through its
            // PEMParser.
            return readKeyPairFromPEMReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), keyPassword);
        }
        catch (IOException e) {
            throw new CAException("Error reading key pair from PEM file " + file.getAbsolutePath());
        }
    }

    /**
     * Reads an encrypted keypair from a PEM reader.
     *
     * @param reader the PEM reader
     * @param keyPassword the password used for protecting the key pair
     * @return keypair
     * @throws CAException exception
     */
    public static KeyPair readKeyPairFromPEMReader(final Reader reader, final String keyPassword) throws CAException {

        // The converter below selects the provider by the name "BC", so it must be registered
        // first. A second concurrent registration is harmless because Security.addProvider returns
        // -1 when a provider of that name is already installed.
        if (Security.getProvider("BC") == null) {
            s_log.debug("Creating and registering the BouncyCastleProvider instance");
            Security.addProvider(new BouncyCastleProvider());
        }

        JcePEMDecryptorProviderBuilder builder = new JcePEMDecryptorProviderBuilder();
        PEMDecryptorProvider decryptorProvider = builder.build(keyPassword.toCharArray());

        // Closing the parser closes the reader passed in. Callers must not reuse it, and
        // readKeyPairFromPEMFile relies on this to close its file.
        try (PEMParser parser = new PEMParser(reader)) {
            Object pemObject = parser.readObject();
            // Only encrypted key pairs are accepted. An unencrypted PEMKeyPair, a certificate or a
            // bare key is rejected, so the input must come from a writer that used an encryptor,
            // such as writeKeyPairToPEMWriter.
            if (!(pemObject instanceof PEMEncryptedKeyPair)) {
                throw new CAException("Error reading encrypted key pair, the parsed object is an " + (pemObject == null ? "null" : pemObject.getClass().getName()) + " instance");
            }
            PEMEncryptedKeyPair keyPair = (PEMEncryptedKeyPair) pemObject;

            // A wrong password fails here or in the conversion below, not when the decryptor
            // provider is built.
            PEMKeyPair decryptedKeyPair = keyPair.decryptKeyPair(decryptorProvider);

            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
            return converter.getKeyPair(decryptedKeyPair);
        }
        catch (IOException e) {
            throw new CAException("Error reading key pair from PEM reader", e);
        }
    }

    /**
     * Writes a keypair to a PEM file.
     *
     * @param file the output file
     * @param keyPair the key pair
     * @param keyPassword the password used for protecting the key pair
     * @throws CAException exception
     */
    public static void writeKeyPairToPEMFile(final File file, final KeyPair keyPair, final String keyPassword) throws CAException {
        try {
            s_log.debug("Writing key pair to PEM file " + file.getCanonicalPath());
            // No try-with-resources here, because writeKeyPairToPEMWriter closes the writer, and
            // with it the file stream, when it finishes.
            writeKeyPairToPEMWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"), keyPair, keyPassword);
        }
        catch (IOException e) {
            throw new CAException("Error writing key pair to PEM file " + file.getAbsolutePath(), e);
        }
    }

    /**
     * Writes a keypair, encrypted with AES-128-CBC, to a writer and closes it.
     *
     * @param writer the PEM writer
     * @param keyPair the key pair
     * @param keyPassword the password used for protecting the key pair
     * @throws CAException exception
     */
    public static void writeKeyPairToPEMWriter(final Writer writer, final KeyPair keyPair, final String keyPassword) throws CAException {

        // Each build produces an OpenSSL-style encrypted block with Proc-Type and DEK-Info
        // headers. This is the form PEMParser returns as a PEMEncryptedKeyPair when reading back.
        JcePEMEncryptorBuilder builder = new JcePEMEncryptorBuilder("AES-128-CBC");

        PEMEncryptor encryptor = builder.build(keyPassword.toCharArray());

        // Closing the PEM writer also closes the caller's writer. Callers cannot append to it
        // afterwards.
        try (JcaPEMWriter out = new JcaPEMWriter(writer)) {
            out.writeObject(keyPair, encryptor);
        }
        catch (IOException e) {
            throw new CAException("Error writing key pair to PEM writer", e);
        }
    }

    /**
     * Checks that the keystore contains exactly three valid certificates forming the chain of the given alias. Returns false only if all the checks succeed, for any other case returns true.
     *
     * @param keyStore the keystore
     * @param endEntityCertAlias the certificate alias to test
     * @param expectedName the expected X500 subject name of the end-entity certificate
     * @return true, if the keyStore represents an invalid state, e.g. the certificate chain is not present, certificates are expired, the keystore does not contain exactly three certificates, or the CA certificates are not trusted entries
     */
    public static boolean isInvalid(final KeyStore keyStore, final String endEntityCertAlias, final X500Name expectedName) {
        s_log.debug("Verifying the validity of a keystore");
        try {
            int countOfCertificates = 0;
            Enumeration<String> aliases = keyStore.aliases();
             // Every alias is counted, whether it holds a private key entry or a trusted
             // certificate entry. An expired or not-yet-valid certificate makes checkValidity
             // throw a CertificateException subclass, which the catch below turns into true. In
             // the expected layout the three aliases are one private key entry and two trusted
             // entries holding the signing CA and the root CA.
             while (aliases.hasMoreElements()) {
                String nextElement = aliases.nextElement();
                countOfCertificates++;
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(nextElement);
                certificate.checkValidity();
            }

            //all certificates in the store are currently valid. Now, check that there are exactly 3 of them and that they form the chain of the given alias.
            if (countOfCertificates != 3) {
                s_log.warn("Incorrect number of certificates");
                return true;
            }

            // getCertificateChain returns null when the alias is absent or names a trusted
            // certificate entry rather than a private key entry.
            Certificate[] chain = keyStore.getCertificateChain(endEntityCertAlias);
            if (chain == null) {
                s_log.warn("The certificate chain is missing.");
                return true;
            }
            else if (chain.length != 3) {
                s_log.warn("Incorrect chain length");
                return true;
            }
            else {
                //At this point we sure have exactly three entries in the store, they belong to the same certificate chain.
                // If these three certificates are valid certificates and can form a chain by the established rules and all of them are valid, we check that they belong to the given node
                CertUtil.validateCertificateChain((X509Certificate)chain[0], (X509Certificate)chain[1], (X509Certificate)chain[2]);
                X509Certificate endEntityCert = (X509Certificate) chain[0];
                // Guards against a store whose chain is otherwise valid but was issued to a
                // different subject than expectedName.
                if (!X500Util.toX500Name(endEntityCert.getSubjectX500Principal()).equals(expectedName)) {
                    s_log.warn("The end-entity certificate in the key store is issued for another node");
                    return true;
                }
                else {
                    //all three certificates are there, they belong to the same chain, the end-entity certificate belongs to the given node. So now we check if the signing CA and the root CA certificates are stored as trustedCertEntry
                    String signingCAAlias = keyStore.getCertificateAlias(chain[1]);
                    String rootCAAlias = keyStore.getCertificateAlias(chain[2]);

                    if (signingCAAlias == null || !keyStore.isCertificateEntry(signingCAAlias)) {
                        s_log.warn("The signing CA certificate is not present as a trustedCertEntry");
                        return true;
                    }
                    if (rootCAAlias == null || !keyStore.isCertificateEntry(rootCAAlias)) {
                        s_log.warn("The root CA certificate is not present as a trustedCertEntry");
                        return true;
                    }
                }

                //all initial corruption checks passed
                return false;
            }
        }
        catch (KeyStoreException | CertificateException | CAException e) {
            s_log.warn("The certificates could not be confirmed.", e);
            return true;
        }
    }

    /**
     * Load a key pair from a key store.
     * @param keyStoreFile the input file
     * @param keyStorePassword the password used for protecting the keystore
     * @param certificateAlias the alias of the certificate
     * @return the loaded keypair
     * @throws CAException Thrown if the keypair could not be loaded from file
     */
    public static KeyPair loadKeyPair(final File keyStoreFile, final String keyStorePassword, final String certificateAlias) throws CAException {
        try {
            KeyStore keyStore = loadKeyStore(keyStoreFile, keyStorePassword);
            // The key is recovered with the keystore password. The entry must therefore have been
            // protected with that same password, for example a keystore password equal to
            // privateKeyPassword in createKeyStore.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificateAlias, keyStorePassword.toCharArray());
            if (privateKey == null) {
                throw new CAException("No private key associated with the given alias '" + certificateAlias + "' found");
            }
            Certificate certificate = keyStore.getCertificate(certificateAlias);
            if (certificate == null) {
                throw new CAException("No certificate associated with the given alias '" + certificateAlias + "' found");
            }
            // The public key comes from the certificate stored under the alias, which for a
            // private key entry is the first certificate of its chain.
            PublicKey publicKey = certificate.getPublicKey();
            return new KeyPair(publicKey, privateKey);
        }
        catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
            throw new CAException("Unable to load key pair", e);
        }
    }
}
