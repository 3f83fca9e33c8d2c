/*
 * Loads a JKS key store and a JKS CA trust store from the locations and passwords given by an
 * IAccessManager. From these it takes the trusted CA public keys, the user's own certificate and
 * private key, and an optional server certificate, while a separate SOA trust store supplies the
 * public keys used to trust attribute certificates. The constructor runs initAll, whose order
 * matters: both stores must be loaded before anything is read from them. Each .cer file in the
 * certificates directory is read as an X.509 ID certificate or, failing that, as a Base64
 * attribute certificate, and its raw text is kept under its CertificateLogical representation.
 * verifyAndValidateCredential checks incoming credentials against the trusted keys and a session
 * end time, and static helpers parse, convert, store and match certificates to a server host.
 */
package org.brivebex.credentiallayer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.x509.X509V2AttributeCertificate;
import org.brivebex.accesscontrollayer.IAccessManager;

public class CertificateManager {

  private static Logger logger = Logger.getLogger(CertificateManager.class.getName());

  private KeyStore keyStore = null; // The key store with the local certificates.
  private KeyStore caTrustStore = null; // The trusted CAs.
  private List<PublicKey> soaPublicKeys = null; // The public keys of the trusted SOAs to be used when local bearer's credentials are Attribute Certificates.
  private List<PublicKey> caPublicKeys = null; // The public keys of the trusted CAs to be used when credentials are ID Certificates.

  private IAccessManager iAccessManager = null;

  /**
   * Maps each credential's CertificateLogical representation to the full text of its file; a
   * second file with the same representation replaces the first, and Hashtable accepts neither
   * null keys nor null values.
   */
  private Hashtable<String, String> myCredentials = new Hashtable<String, String>();

  private X509Certificate ownPublicCertificate = null; // The user's own public certificate as loaded from key store.
  private PrivateKey privateKey = null; // The user's Private Key as loaded from key store.
  private X509Certificate serverPublicCertificate = null; // The IAccess Server's Public Certificate for two-way Authentication.

  static {
    // Registers BouncyCastle once per JVM; attribute certificate verification and keyStoreToPKCS12
    // ask for this provider by name and fail if it is absent.
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
      BouncyCastleProvider  BC_provider = new BouncyCastleProvider();
      Security.addProvider(BC_provider); // Add the security provider of BouncyCastle.
      logger.info("Loaded " + BC_provider.getInfo());
    }
  }

  public CertificateManager(IAccessManager iAccessManager) throws Exception {
    this.iAccessManager = iAccessManager;
    initAll();
  }

  /**
   * Order is required: loadCAPublicKeys reads caTrustStore, and the own-certificate, private-key
   * and server-certificate steps read the stores loaded first. Failures in the two store loads
   * propagate and stop the rest, while the later steps log a warning and leave their field null or
   * empty. myCredentials is not cleared, so a repeated call adds to or overwrites earlier entries.
   */
  public void initAll() throws Exception {
    loadKeyStore(); // loads the local keystore.
    loadCATrustStore(); // loads the trusted CAs.
    caPublicKeys = loadCAPublicKeys(); // load the public keys of the trusted CAs.
    soaPublicKeys = loadSOAPublicKeys(); // load the public keys of the trusted SOAs.
    loadMyCredentials(); // loads the local credentials.
    loadOwnPublicCertificate(); // loads the public certificate of the current user.
    loadMyPrivateKey(); // loads the private key of the current user.
    loadServerPublicCertificate(); // loads the Public Certificate for two-way Authentication.
  }

  public Set<String> getCredentialSet(){
    // Returns the Hashtable's live key view, so later changes to the credentials show through it.
    return myCredentials.keySet();
  }

  public String getCredentialFile(String certificateLogicLevel){
    // Guarded because Hashtable.get throws NullPointerException on a null key.
    if (certificateLogicLevel == null){
      return null;
    }
    return myCredentials.get(certificateLogicLevel);
  }

  public X509Certificate getOwnPublicCertificate() {
    return ownPublicCertificate;
  }

  public X509Certificate getServerPublicCertificate() {
    return serverPublicCertificate;
  }

  /**
   * Replaces the certificate taken from the trust store; a later initAll loads it from the trust
   * store again.
   */
  public void setServerPublicCertificate(X509Certificate certificate) {
    this.serverPublicCertificate = certificate;
  }

  public PrivateKey getPrivateKey() {
    return privateKey;
  }

  public KeyStore getKeyStore(){
    return keyStore;
  }

  public KeyStore getCATrustStore(){
    return caTrustStore;
  }

  private void loadKeyStore() throws KeyStoreException,
                                     FileNotFoundException,
                                     IOException,
                                     NoSuchAlgorithmException,
                                     CertificateException {



    keyStore = KeyStore.getInstance("JKS");
    FileInputStream fis = new FileInputStream(iAccessManager.getKeyStoreLocation());
    keyStore.load( fis, iAccessManager.getKeyStorePassword().toCharArray() );
    fis.close();
    logger.info("Loaded KeyStore");
    return;
  }

  private void loadCATrustStore() throws KeyStoreException,
                                         FileNotFoundException,
                                         IOException,
			                                   NoSuchAlgorithmException,
			                                   CertificateException {


    caTrustStore = KeyStore.getInstance("JKS");
    FileInputStream fis = new FileInputStream(iAccessManager.getCATrustStoreLocation());
    caTrustStore.load(fis, iAccessManager.getCATrustStorePassword().toCharArray());
    fis.close();
    logger.info("Loaded CA TrustStore");

    return;
  }

  /**
   * The own certificate is the certificate stored under the private key alias, kept only if it is
   * X.509 and valid at the current time; an expired or missing certificate leaves the field null
   * and logs a warning.
   */
  private void loadOwnPublicCertificate() {

    ownPublicCertificate = null;
    try{

      Certificate cert = keyStore.getCertificate(iAccessManager.getPrivateKeyAlias());
      if (cert instanceof X509Certificate) {
        ((X509Certificate)cert).checkValidity();
        ownPublicCertificate = (X509Certificate)cert;
      }
    }
    catch(Exception ex){
       logger.warning("Error loading Public Certificate from KeyStore: " + ex.getMessage());
    }

  }

  private void loadMyPrivateKey() {

    privateKey = null;

    try {
      // The key is recovered with the private key password, which is separate from the key store
      // password used in loadKeyStore; an entry that is not a PrivateKey leaves the field null.
      Key key = keyStore.getKey(iAccessManager.getPrivateKeyAlias(), iAccessManager.getPrivateKeyPassword().toCharArray());
      if (key instanceof PrivateKey) {
        privateKey = (PrivateKey)key;
      }
    }
    catch(Exception ex) {
      logger.warning("Error loading Private Key from KeyStore: " + ex.getMessage());
    }

  }

  private void loadServerPublicCertificate(){

    serverPublicCertificate = null; // set to null;
    // A null alias means no server certificate is configured, so the field stays null with nothing
    // logged.
    if (iAccessManager.getCATrustStoreAlias() == null){
      return;
    }

    try{
      Certificate cert = caTrustStore.getCertificate(iAccessManager.getCATrustStoreAlias());
      if (cert instanceof X509Certificate) {
         ((X509Certificate)cert).checkValidity();
         serverPublicCertificate = (X509Certificate)cert;
         logger.info("Loaded Server Public Certificate from CA TrustStore");
      }
    }
    catch(Exception ex){
      logger.warning("Error loading Server Public Certificate from CA TrustStore: " + ex.getMessage());
    }

  }

  private void loadMyCredentials() {

    logger.info("Initializing own credentials...");

    try {
      // If the directory does not exist, listFiles returns null, the loop throws, and the outer
      // catch logs it, so no credentials are loaded.
      File[] credentialsDir = new File( iAccessManager.getCertificatesDir() ).listFiles();

      for(int y=0; y < credentialsDir.length; y++) {

        // Only .cer files are considered; each one is tried first as an ID certificate and then as
        // an attribute certificate.
        if(credentialsDir[y].getPath().endsWith(".cer")) {

          // Try to read X509 ID Certificate
          try{

            FileInputStream is = new FileInputStream( credentialsDir[y] );

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate)cf.generateCertificate(is);
	    // An expired or not yet valid ID certificate throws here and falls into the
	    // attribute-certificate attempt below, where it normally fails again and is logged.
	    cert.checkValidity();

            CertificateLogical cl = new CertificateLogical(cert);
            is.close();
            if (cl != null) {
              // The stored value is the file text read again from disk, not the parsed certificate
              // object.
              myCredentials.put(cl.getRepresentation(),loadCertificateFromFile(credentialsDir[y].getPath()));
              logger.info("Loaded X509IDCert:   " + cl.getRepresentation());
            }
          }
          catch(Exception e){
            // Try to read X509 Attribute Certificate
          	try{

          		FileInputStream is = new FileInputStream( credentialsDir[y] );
          		byte[] buffer = new byte[(int)credentialsDir[y].length()];
          		is.read(buffer);
          		String certAsString = (new String(buffer));
          		// decodeCertificate and createX509AttrObject return null on failure instead of
          		// throwing, so a bad file reaches checkValidity on null and is logged by the catch
          		// below.
          		X509V2AttributeCertificate certificate = createX509AttrObject(decodeCertificate(certAsString));
          		certificate.checkValidity();
              CertificateLogical cl = new CertificateLogical(certificate);
              is.close();
              if (cl != null) {
                myCredentials.put(cl.getRepresentation(),loadCertificateFromFile(credentialsDir[y].getPath()));
                logger.info("Loaded X509AttrCert: " + cl.getRepresentation());
              }

            }catch(Exception ee){
              logger.warning("EXCEPTION: CertificateManager.loadMyCredentials: " + ee.getMessage());
            }
          }
        }
      }
      logger.info("Own credentials initialized.");
    }
    catch(Exception e) {
      logger.warning("EXCEPTION: CertificateManager.loadMyCredentials: " + e.getMessage());
    }

    return;
  }


  // Initializes a list with the public keys of the trusted SOAs.
  private List<PublicKey> loadSOAPublicKeys(){

    // Opens its own SOA trust store just to collect public keys and does not keep the store. Any
    // failure returns the keys gathered so far, and an empty list means no attribute certificate
    // can be trusted.
    ArrayList<PublicKey> keys = new ArrayList<PublicKey>();

    try {
      String SOAKeys = iAccessManager.getSOATrustStoreLocation();
      String SOAKeysPassword = iAccessManager.getSOATrustStorePassword();
	  // the truststore file containing the public key certificates of the trusted identity providers (SOAs)
	  KeyStore keystore = KeyStore.getInstance("JKS");

	  FileInputStream isK = new FileInputStream(SOAKeys);
      keystore.load(isK, SOAKeysPassword.toCharArray());
      isK.close();

      Enumeration enumK = keystore.aliases();
      Certificate certK;
      while (enumK.hasMoreElements()) { // we are interested only in the certificate and key entries in the trustStore
        String alias = (String) enumK.nextElement();
        // Both trusted-certificate entries and key entries contribute; for a key entry,
        // getCertificate returns the first certificate of its chain.
        if ((keystore.isCertificateEntry(alias)) || (keystore.isKeyEntry(alias))) {
          certK = keystore.getCertificate(alias);
          keys.add(certK.getPublicKey());
        }
      }
      logger.info("Loaded trusted SOAs public keys: " + keys.size());
    }
    catch(Exception e) {
      logger.warning("EXCEPTION: KeysManager.loadSOAPublicKeys: "+ e.getMessage());
    }

    return keys;
  }

  // Initializes a list with the public keys of the trusted CAs.
  private List<PublicKey> loadCAPublicKeys(){

    ArrayList<PublicKey> keys = new ArrayList<PublicKey>();

    // An empty list means no ID certificate ever passes the signature check in
    // verifyAndValidateCredential.
    if (caTrustStore == null){
      logger.warning("CertificateManager.loadCAPublicKeys: CA TrustStore is not initialized");
	  return keys;
    }

    try {
      Enumeration enumK = caTrustStore.aliases();
      Certificate certK;
      while (enumK.hasMoreElements()) { // we are interested only in the certificate and key entries in the trustStore
        String alias = (String) enumK.nextElement();
        if ((caTrustStore.isCertificateEntry(alias)) || (caTrustStore.isKeyEntry(alias))) {
          certK = caTrustStore.getCertificate(alias);
          keys.add(certK.getPublicKey());
        }
      }
      logger.info("Loaded trusted CAs public keys: " + keys.size());
    }
    catch(Exception e) {
      logger.warning("CertificateManager.loadCAPublicKeys:" + e.getMessage());
    }

    return keys;
  }

  /**
   * Reads the whole file into a String using the platform default charset; on any error it logs
   * and returns null.
   */
  public static String loadCertificateFromFile(String certFilePath){

    if (certFilePath == null){
       return null;
    }

    String certAsString = null;
    try{
      File inputcertfile = new File(certFilePath);
      FileInputStream is = new FileInputStream( inputcertfile );
      byte[] buffer = new byte[(int)inputcertfile.length()];
      is.read(buffer);
      certAsString = (new String(buffer));
      is.close();

    } catch(Exception e) {
      logger.warning("EXCEPTION: CertificateManager.loadCertificateFromFile: " + e.getMessage());
    }

    return certAsString;
  }


  public static byte[] decodeCertificate(String certAsString){
	    byte[] result = null;
	    try{
	      // Returns null for text that is not valid Base64, and callers must handle that null.
	      result = Base64.decode(certAsString);
	    }catch(Exception e){
	      logger.warning("EXCEPTION: CertificateManager.decodeCertificate: " + e.getMessage());
	    }
	    return result;
	  }

    public static X509V2AttributeCertificate createX509AttrObject(byte[] certDecoded){
	    X509V2AttributeCertificate result = null;
	    try{
	      result = new X509V2AttributeCertificate(certDecoded);
	    }catch(Exception e){
	      logger.warning("EXCEPTION: CertificateManager.createX509AttrObject: " + e.getMessage());
	    }
		return result;
	}


  // Verifies an X509 ID Certificate, or otherwise an X509 Attribute Certificate.
  public CertificateLogical verifyAndValidateCredential(String certAsString, long sessionValidNotAfter) {
    CertificateLogical result = null;
    if (certAsString == null){
      return null;
    }
    try {

      boolean IsTrusted = false;
      boolean IsValid = false;

      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      X509Certificate cert = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(certAsString.getBytes()));

      // Verify the signature on the certificate.
      for (int i=0; i < caPublicKeys.size(); i++){
        try {
          cert.verify(caPublicKeys.get(i));
          IsTrusted = true;
          break;
        }
        catch(Exception e){
          if (i == caPublicKeys.size()-1){
            logger.info("Verify X509 ID Cert: Check Signature: " + e.getMessage());
          }
        }
      }

      if (!IsTrusted){
        return null; //not trusted
      }

      // Check if the certificate is still valid (i.e. not expired).
      try {
        // Validity is checked at the session end time rather than now. For example, a certificate
        // valid today whose notAfter falls before sessionValidNotAfter is returned but not
        // accepted.
        cert.checkValidity(new Date(sessionValidNotAfter));
        IsValid = true;
      }
      catch(Exception e){
        // do nothing
      }

      result = new CertificateLogical(cert);
      if (IsValid) {
        result.setIsAccepted(true);
      }
      return result;
    }
    catch(Exception e){
      // try to read trusted X509 Attribute Certificates and check them
      result = null;
      boolean IsTrusted = false;
      boolean IsValid = false;
      try{
        // In this path the string is taken as Base64 of a DER attribute certificate.
        X509V2AttributeCertificate cert = new X509V2AttributeCertificate( Base64.decode(certAsString) );
    	   // Verify the signature on the certificate.
        for (int i=0; i < soaPublicKeys.size(); i++){
          try {
            // Verification names the BouncyCastle provider, so it depends on the registration in
            // the static block.
            cert.verify(soaPublicKeys.get(i), BouncyCastleProvider.PROVIDER_NAME);
            IsTrusted = true;
            break;
          }
    	    catch(Exception ee){
    	      if (i==soaPublicKeys.size()-1){
            logger.warning("Verifying X509 Attr Cert: Check Signature: " + ee.getMessage());
    	      }
          }
        }

        if (!IsTrusted){
          return null; //not trusted
        }

        // Check if the certificate is still valid (i.e. not expired).
        try {
        	cert.checkValidity(new Date(sessionValidNotAfter));
        	IsValid = true;
        }
        catch(Exception ee){
          // do nothing
        }

        result = new CertificateLogical(cert);
        if (IsValid) {
          result.setIsAccepted(true);
        }
      }
      catch(Exception ee){
        logger.warning("EXCEPTION: CertificateManager.verifyAndValidateCredential: " + ee.getMessage());
      }
    return result;
   }
  }



  /**
   * Uses the same trust and validity rules as the string version, but with no attribute fallback;
   * an exception after the trust check returns null.
   */
  public CertificateLogical verifyAndValidateCredential(X509Certificate certAsObj, long sessionValidNotAfter) {
    CertificateLogical result = null;
    if (certAsObj == null){
      return null;
    }
    try {

      boolean IsTrusted = false;
      boolean IsValid = false;


      // Verify the signature on the certificate.
      for (int i=0; i < caPublicKeys.size(); i++){
        try {
          certAsObj.verify(caPublicKeys.get(i));
          IsTrusted = true;
          break;
        }
        catch(Exception e){
          if (i == caPublicKeys.size()-1){
            logger.info("Verify X509 ID Cert: Check Signature: " + e.getMessage());
          }
        }
      }

      if (!IsTrusted){
        return null; //not trusted
      }

      // Check if the certificate is still valid (i.e. not expired).
      try {
    	certAsObj.checkValidity(new Date(sessionValidNotAfter));
        IsValid = true;
      }
      catch(Exception e){
        // do nothing
      }

      result = new CertificateLogical(certAsObj);
      if (IsValid) {
        result.setIsAccepted(true);
      }
    }
    catch(Exception e){
      result = null;
    }
    return result;
  }

  /**
   * First parses the bytes directly, as DER or PEM; if that fails, it treats them as Base64 text
   * and parses the decoded form. When both attempts fail, it logs the first exception's message
   * and returns null.
   */
  public static Certificate getCertificateFromArrayOfBytes(byte[] certificate){
    if (certificate== null){
      return null;
    }
	CertificateFactory cf = null;
	try{
	  cf = CertificateFactory.getInstance("X.509");
	}
	catch(Exception e){
	 logger.warning("CertificateManager.getCertificateFromArrayOfBytes: " + e.getMessage());
	 return null;
	}
	try{
		return cf.generateCertificate(new ByteArrayInputStream(certificate));
	} catch(Exception e){
	    try{
	      return cf.generateCertificate(new ByteArrayInputStream(Base64.decode(certificate)));
	    } catch(Exception ee){
	      logger.warning("CertificateManager.getCertificateFromArrayOfBytes: " + e.getMessage());
	      return null;
	    }
	}

  }

  // Converts a KeyStore to PKCS#12 format.
  public static KeyStore keyStoreToPKCS12(KeyStore keyStore, String keyStorePassword) {

    KeyStore keystoreP12 = null;

    try {
      keystoreP12 = KeyStore.getInstance("PKCS12", BouncyCastleProvider.PROVIDER_NAME);
      keystoreP12.load(null,keyStorePassword.toCharArray());

      Enumeration<String> allAliases = keyStore.aliases();

      while ( allAliases.hasMoreElements() ) { // Iterate over all key store entries.
        String alias = allAliases.nextElement();
        try {
          if ( keyStore.isCertificateEntry(alias) ) { // Certificate Entry (does not include own certificate).
            keystoreP12.setCertificateEntry(alias, keyStore.getCertificate(alias));
          } else if ( keyStore.isKeyEntry(alias) ) { // User's own private key/public certificate entry.
              keystoreP12.setKeyEntry(alias,
                                      keyStore.getKey(alias, keyStorePassword.toCharArray()),
                                      keyStorePassword.toCharArray(),
                                      keyStore.getCertificateChain(alias));
          }
        } catch(Exception e) {
            e.printStackTrace();
        }
      }
    } catch (Exception e) {
        e.printStackTrace();
    }

    return keystoreP12;
  }

  /**
   * Writes a PEM-style file whose Base64 body sits on a single unwrapped line between the header
   * and footer, replacing any existing file at the path.
   */
  public static void storeUserCertificate(Certificate userIDCert, String userCertPath) throws Exception {

    //Store the user's own certificate.

    FileOutputStream fos = new FileOutputStream(userCertPath);
    Writer wr = new OutputStreamWriter(fos, Charset.forName("UTF-8"));
    wr.write("-----BEGIN CERTIFICATE-----\n");
    wr.write(new String(Base64.encode(userIDCert.getEncoded())));
    wr.write("\n-----END CERTIFICATE-----\n");
    wr.flush();
    wr.close();
    fos.close();
  }

  // Checks if the certificate subject is issued for the domain this server belongs.
  public static boolean verifyIdCertificateDomain(X509Certificate cert, URL serverURL) {

    // A null server URL applies no domain restriction, so any certificate passes, including a null
    // one.
    if (serverURL == null) {
      return true;
    }

    if (cert == null) {
      return false;
    }

    // Errors while building the CertificateLogical are logged and treated as a mismatch.
    try{
      CertificateLogical cl = new CertificateLogical(cert);
      return verifyIdCertificateDomain(cl, serverURL);
    } catch(Exception ex) {
      logger.warning("CertificateManager.verifyIdCertificateDomain: " + ex.getMessage());
    }
    return false;
  }

  // Checks if the certificate subject is issued for the domain this server belongs.
  public static boolean verifyIdCertificateDomain(CertificateLogical cert, URL serverURL) {

    if (serverURL == null) {
      return true;
    }

    if (cert == null) {
      return false;
    }

    try {
      // The holder is lowercased and its first character dropped before matching against the host.
      String certDomain = cert.getHolder().toLowerCase().substring(1);
      String host = serverURL.getHost().toLowerCase();
      if (!certDomain.startsWith(host)) {
        return false;
      }
      // The host must be a prefix of the holder text, followed either by its end or by a character
      // that is not a letter, digit, dot or hyphen. For host example.org: "example.org" matches;
      // "example.org,o=x" matches because of the comma; "example.orgs" fails on 's';
      // "example.org.net" fails on '.'.
      if (certDomain.length() == host.length()) {
        return true;
      }
      char next = certDomain.charAt(host.length());
      return !(Character.isLetterOrDigit(next) || next == '.' || next == '-');
    } catch(Exception ex) {
      logger.warning("CertificateManager.verifyIdCertificateDomain: " + ex.getMessage());
    }

    return false;
  }
}
