package org.brivebex.accesscontrollayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.utils.IAccessLogFormatter;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Manages the whole configuration of iAccess.
 * Instances of this class should not manage iAccess in a multiple way, 
 * except for those facilities whose configuration could be dynamically
 * updated and benefits to pick up changes from configuration managers, 
 * such as {@link CertificateManager}
 */
public class IAccessManager {
	
	private static final Logger logger = Logger.getLogger(IAccessManager.class.getName());
	
	/**
	 * This token in a configured path is replaced with the root directory. It has no regex
	 * metacharacters, so replaceAll matches it literally.
	 */
	public static final String IACCESS_ROOT = "IACCESS_ROOT";
	/**
	 * The configuration file value is matched against these two constants without regard to case.
	 */
	public static final String CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS = "CAUTIOUS";
	public static final String CREDENTIAL_NEGOTIATION_MODE_BRAVE = "BRAVE";
	
	// ======================================  FILE SYSTEM AND SOFTWARE SETTINGS =========================================
	
	/** The environment local directory that contains all files */ 
	private String iAccessRootDir = null;
	/** The certificate manager */
	private CertificateManager certificateManager=null;
	/**
	* The time (in milliseconds) for which a session with the client is valid, by 
	* default 40 seconds. The number will be added to the time at which the iAccess 
	* checks the request coming from the client to form the expiration date (time) 
	* of the session.
	*/
	private long sessionTimeValidity=40000; // 40 seconds
    
	// ======================== Authorization service parameters
	/** Whether main policy includes the iQAS minimality criterion or not */
	private boolean minimalityCriterion=true;
	/**
	* The configuration file for the DLV Wrapper. DLV Wrapper is the program that returns 
	* to the access decision component the missing credentials that must be submitted by 
	* the client.
	* Initialized in Constructor
	*/
	private String dlvWrapperConfigFile=null;
	
	//================================= key Store
	/** Location of the key store */ 
	private String keyStoreLocation=null;
	/** A password to unlock a key stores */
	private String keyStorePassword=null;
    
	/** Key store alias for the particular key pair */
	private String privateKeyAlias=null;
	/** Private key password */
	private String privateKeyPassword=null;
    
	/** The type of operating system (1 Linux, 2 Windows, 3 Mac OS X) */
	private int osType=1;
   
	//============ Trust Store of SOA
	/** Trust store of the SOA */
	private String soaTrustStoreLocation=null;
	/** Password of the trust store of the SOA */
	private String soaTrustStorePassword=null;
	
	/**  The directory where the possible certificates to be presented to other parties*/
	private String certificatesDir = null;
	
	/** Public key certificates store (Certificate Authorities (CA)). Stored in trust store. */
	private String caTrustStoreLocation=null;
	/** Public key certificate stores password */
	private String caTrustStorePassword=null;
	/** Alias of the server's certificate inside the trust store (this is optional) */
	private String caTrustStoreAlias=null;
	// ======================== Access Control settings
	/**
	 *  Whether enable decision caching or not. Initialized as true.
	 */
	private boolean cacheAccessDecision=true; // Default ON
	/**
	 * Negotiation mode, original iAccess is cautious. Initialized as cautious.
	 */
	private String credentialNegotiationMode = CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS;
	/**
	 * Whether enforce domain of the server certificate or not, false is initialized.
	 *  If true, the domain of the server certificate must equal to the server name 
	 *  and domain of the accessed server.
	 */
	private boolean enforceDomainOfServerCertificate = false;
	
	/**
	 *  <caution> The startup and configuration methods can only be run once. If you call them
	 *  after services are presumed to be up and running, you could crash them.</caution>
	 */
	private boolean initiated = false;
	
	/**
	 * Constructs a manager by instantiating a default system path for storing files 
	 * necessary and defined or imposed by the iAccess. 
	 * 
	 * @throws Exception Let a fail initialization
	 * 
	 */
	public IAccessManager() throws Exception{
		// The root directory falls back to the JVM working directory.
		this(System.getProperty("user.dir"));
	}

	/**
	 * Constructs a manager by a abstract path for storing files necessary 
	 * and defined or imposed by the iAccess.
	 * 
	 * @param iAccessRootDir The root directory
	 * 
	 * @throws Exception Let a fail initialization
	 */
	public IAccessManager(String iAccessRootDir) throws Exception{
	
		// A null or blank root also falls back to the working directory.
		if(iAccessRootDir==null || iAccessRootDir.trim().equals("")) {
			iAccessRootDir = System.getProperty("user.dir");
		}
		// One trailing separator is removed so the "/..." suffixes below do not double it. For
		// example, "/opt/ia/" becomes "/opt/ia", but "/opt/ia//" only becomes "/opt/ia/".
		if (iAccessRootDir.endsWith("\\") || iAccessRootDir.endsWith("/")) {
            iAccessRootDir = iAccessRootDir.substring(0,iAccessRootDir.length()-1);
        }
        // This must be set before initLoggingSystem and loadDefaultConfigFile, because both build
        // paths from it.
        this.iAccessRootDir = iAccessRootDir;
		// Set path for file of configuration of DLV
        this.dlvWrapperConfigFile = iAccessRootDir + "/data/config_dlv.xml";

		// ********* SOA ********
		// For waiting client request (TLS)
     	this.soaTrustStoreLocation = iAccessRootDir + "/data/trusted_authorities/iAccessTrustStore.jks";
     	// will be used to get the authorized entities' public key during the client-server authentication (TLS)
     	this.soaTrustStorePassword = "CHANGE_ME";

		// ********* CA ********
    	this.certificatesDir = iAccessRootDir + "/data/certificates";
    	/* For TLS validation - These CAs are also used for security token verification, i.e., 
		 * by the client to verify the signature of the security token that is obtained from 
		 * another party. */
    	this.caTrustStoreLocation = iAccessRootDir + "/data/trusted_authorities/iAccessTrustStore.jks";
		/* Password of the CA trust store */
    	this.caTrustStorePassword = "CHANGE_ME"; 		
		
		// ********* Client **************
    	this.keyStoreLocation = iAccessRootDir + "/data/ssl/demo_client.jks";
    	// These defaults stay in effect unless config.xml supplies the matching elements.
    	this.keyStorePassword = "CHANGE_ME";
    	this.privateKeyPassword = "CHANGE_ME";
    	this.privateKeyAlias = "demo_client";
		
		// Init logging system by using iAccess property file
		initLoggingSystem();
			
		// ********* Operating System Type *********
		String os_name = System.getProperty("os.name");
		// The architecture is read only for the error message below.
		String os_arch = System.getProperty("os.arch");
		
		// Parse operating system
		if(os_name.startsWith("Mac OS X")){
			this.osType =  3;
		} else if(os_name.startsWith("Windows")) {
	   		this.osType =  2;
		} else if(os_name.startsWith("Linux")) {
			this.osType = 1;
		} else {
			// Exceptional Case not supported
			throw new Exception("Unsupported Operating System Type: "+os_name+" with "+os_arch);
		}

		// A missing or bad config file is only logged. Settings read before the failing element
		// keep their new values, and the rest keep their defaults.
		try{
			// iAccess is initiated using the configuration file
			this.loadDefaultConfigFile();
        	
        } catch(Exception e) {
			String message = "IAccess config file was not loaded.";
        	if (e.getMessage()!=null) {
                message+=" "+e.getMessage();
            }
        	logger.warning(message);
		}
    }

	/**
	 * Creates the certificate manager and marks this instance as initiated.
	 * 
	 * @throws java.lang.Exception If errors occur while creating the certificate manager
	 */
	public void init() throws Exception {
		// ********** Certificate Manager*********
		this.certificateManager = new CertificateManager(this);
		// The flag is set only after the CertificateManager is built. If that throws, the flag
		// stays false and a later client calls init() again.
		this.initiated = true;
	}

	/**
	 * 
	 * @return Whether this instance has been initiated or not.
	 */
	public boolean isInitiated() {
		return this.initiated;
	}

	/**
     * Load default configuration file to run iAccess by using as default location
     * where iAccess was installed.
     * 
     * @throws Exception Whenever could not load configuration file
     */
    public void loadDefaultConfigFile() throws Exception {
		// The default file is config.xml directly under the root directory.
		this.loadConfigFile(this.iAccessRootDir+"/config.xml");
    }
	
    /**
     * Load a configuration file. A configuration file let configure 
     * several things concerning to logging, database paths, policy and so on.
     * 
     * @param configFile A configuration file path
     * 
     * @throws Exception If any parse problem
     */
	public void loadConfigFile(String configFile) throws Exception{
		
    	// Open XML file and read it contents
        File file = new File(configFile);
		// Check File Existing
        if(!file.isFile()) {
            // Directories and paths that do not exist are both rejected here.
            throw new Exception("The specified configuration file does not exist!");
        }
        String configPath=file.getPath();
        String newConfigFile="";
        try (BufferedReader configFileToModify = new BufferedReader(new FileReader(configPath))) {
            String readLine;
            while ((readLine = configFileToModify.readLine()) != null){
              // Lines are joined with no separator. Text split across lines is glued together, so
              // "ab" on one line and "cd" on the next become "abcd".
              newConfigFile+=readLine; // files to read
            }
        }
        // Parses the document String to a DOM
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // No DTD validation is done.
        factory.setValidating(false);
	    DocumentBuilder documentBuilder=factory.newDocumentBuilder();
	    // Never resolve external entities or DTDs
	    documentBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
   		// The external-entity resolver above returns empty input, so DOCTYPE references load
   		// nothing.
   		Document doc=documentBuilder.parse(new InputSource(new StringReader(newConfigFile)));
        
        // Load parameters
        String resul;
        // Session values
        resul = this.getElementFromXML(doc,"SessionTimeLimit");
        if (resul != null) {
            // The configured value is in seconds and is stored in milliseconds, so 30 becomes
            // 30000. Text that is not a number throws NumberFormatException to the caller.
            this.sessionTimeValidity=1000*Long.parseLong(resul);
        }
        
        // Authorization service values
		
		// minimality criterion
		resul = this.getElementFromXML(doc,"MinimalityCriterion");
		// ON and OFF are accepted in any case. Any other value throws, and settings applied before
		// this one stay in place.
		if(resul != null){
         	if(resul.equalsIgnoreCase("ON")) {
                this.minimalityCriterion=true;
            } else if(resul.equalsIgnoreCase("OFF")) {
                this.minimalityCriterion=false;
            } else {
                throw new Exception("IACCESS: CONFIG: The specified value of MinimalityCriterion does not match (only ON/OFF value).");
            }
		}
		// Cache access decision
		resul = this.getElementFromXML(doc,"CacheAccessDecision");
        if (resul!= null) {
         	if(resul.equalsIgnoreCase("ON")) {
                this.cacheAccessDecision=true;
            } else if(resul.equalsIgnoreCase("OFF")) {
                this.cacheAccessDecision=false;
            } else {
                throw new Exception("IACCESS: CONFIG: The specified value of CacheAccessDecision does not match (only ON/OFF value).");
            }
		}
		// Credential negotiation mode
        resul = this.getElementFromXML(doc,"CredentialNegotiationMode");
        if(resul != null){
            if(resul.equalsIgnoreCase(CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS)) {
                this.credentialNegotiationMode=CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS;
            } else if(resul.equalsIgnoreCase(CREDENTIAL_NEGOTIATION_MODE_BRAVE)) {
                this.credentialNegotiationMode=CREDENTIAL_NEGOTIATION_MODE_BRAVE;
            } else {
                throw new Exception("IACCESS: CONFIG: The specified value of CredentialNegotiationMode does not match (only BRAVE/CAUTIOUS value).");
            }
        }
        // Enforce domain of server's certificate
        resul = this.getElementFromXML(doc,"EnforceDomainOfServerCertificate");
        if(resul != null){
            if(resul.equalsIgnoreCase("ON")) {
                this.enforceDomainOfServerCertificate=true;
            } else if(resul.equalsIgnoreCase("OFF")) {
                this.enforceDomainOfServerCertificate=false;
            } else {
                throw new Exception("IACCESS: CONFIG: The specified value of EnforceDomainOfServerCertificate does not match (only ON/OFF value).");
            }
        }
        resul = this.getElementFromXML(doc,"DLVConfigFilePath");
        if (resul != null) {
            // Path values have ';' turned into '/' and IACCESS_ROOT expanded.
            this.dlvWrapperConfigFile=this.escapeSpecialCharacters(resul);
        }
        
        // Keystore settings
        resul = this.getElementFromXML(doc,"KeyStoreLocation");
        if (resul!=null) {
            this.keyStoreLocation=this.escapeSpecialCharacters(resul);
        }
        
        resul = this.getElementFromXML(doc,"KeyStorePassword");
        if (resul!=null) {
            // Passwords and aliases are taken exactly as written, with no path escaping.
            this.keyStorePassword=resul;
        }
        resul = this.getElementFromXML(doc,"PrivateKeyAlias");
        if (resul!=null) {
            this.privateKeyAlias=resul;
        }
        resul = this.getElementFromXML(doc,"PrivateKeyPassword");
        if (resul!=null) {
            this.privateKeyPassword=resul;
        }
        // Set Server certificate location
        resul = this.getElementFromXML(doc,"TrustedCAStoreLocation");
        if (resul != null) {
            this.caTrustStoreLocation=this.escapeSpecialCharacters(resul);
        }
        resul = this.getElementFromXML(doc,"TrustedCAStorePassword");
        if (resul != null) {
            this.caTrustStorePassword = resul;
        }
        resul = this.getElementFromXML(doc,"ServerPublicCertificateAlias");
        if (resul != null) {
            this.caTrustStoreAlias = resul;
        }
        // Set SOA trust store
        resul = this.getElementFromXML(doc,"TrustedSOAStoreLocation");
        if (resul != null) {
            this.soaTrustStoreLocation=this.escapeSpecialCharacters(resul);
        }
        resul = this.getElementFromXML(doc,"TrustedSOAStorePassword");
        if (resul != null) {
            this.soaTrustStorePassword=resul;
        }
		//====================================== Set Certificates ===============================================
        resul = this.getElementFromXML(doc,"CertificatesDB");
        if (resul!=null) {
            this.certificatesDir=this.escapeSpecialCharacters(resul);
        }
    
		// ============================  LAST CHECKING OF VALUES =========================================
		
		if (this.sessionTimeValidity<0) {
            // Only the session time is checked, and zero passes. The value has already been stored
            // when this throws.
            throw new Exception("Incorrect Values For SessionTimeLimit and/or DynamicSessionTimeExtension and/or AccessDecisionTimeValidity");
        }

		// Log config file
		logger.info("IAccess config file loaded: "+configFile);
    }

	public CertificateManager getCertificateManager() {
		return certificateManager;
	}

	public String getIAccessRootDir() {
		return iAccessRootDir;
	}

	public void setIAccessRootDir(String iAccessRootDir) {
		this.iAccessRootDir = iAccessRootDir;
	}

	public long getSessionTimeValidity() {
		return sessionTimeValidity;
	}

	public void setSessionTimeValidity(long sessionTimeValidity) {
		this.sessionTimeValidity = sessionTimeValidity;
	}

	/**
	 *  Get whether access decisions are cached.
	 * 
	 * @return The cache level state
	 */
	public boolean isCacheAccessDecisionEnabled() {
		return cacheAccessDecision;
	}

	/**
	 *  Set the cache level of iAccess in the server.  See isCacheAccessDecisionEnabled() method
	 *  for further description.
	 */
	public void setCacheAccessDecisionEnabled(boolean cacheAccessDecision) {
		this.cacheAccessDecision = cacheAccessDecision;
	}

	/**
	 * Get the current negotiation mode, whether is <i>cautious</i> or <i>brave</i>.
	 * 
	 * @return Constant value
	 * 
	 * @see #CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS
	 * @see #CREDENTIAL_NEGOTIATION_MODE_BRAVE
	 */
	public String getCredentialNegotiationMode() {
		return credentialNegotiationMode;
	}

	/**
	 * Set as <i>cautious</i> the negotiation mode
	 */
	public void setCredentialNegotiationModeCautious() {
		this.credentialNegotiationMode = CREDENTIAL_NEGOTIATION_MODE_CAUTIOUS;
	}

	/**
	 * Set as <i>brave</i> the negotiation mode
	 */
	public void setCredentialNegotiationModeBrave() {
		this.credentialNegotiationMode = CREDENTIAL_NEGOTIATION_MODE_BRAVE;
	}

	public void setDomainEnforcementEnabled(boolean enforceDomainOfServerCertificate) {
		this.enforceDomainOfServerCertificate = enforceDomainOfServerCertificate;
	}

	public boolean isDomainEnforcementEnabled() {
		return enforceDomainOfServerCertificate;
	}

	public boolean isMinimalityCriterion() {
		return minimalityCriterion;
	}

	public void setMinimalityCriterion(boolean minimalityCriterion) {
		this.minimalityCriterion = minimalityCriterion;
	}

	public String getDlvWrapperConfigFile() {
		return dlvWrapperConfigFile;
	}

	public void setDlvWrapperConfigFile(String dlvWrapperConfigFile) {
		this.dlvWrapperConfigFile = dlvWrapperConfigFile;
	}

	public int getOsType() {
		return osType;
	}

	public void setOsType(int osType) {
		this.osType = osType;
	}

	public String getSOATrustStoreLocation() {
		return soaTrustStoreLocation;
	}

	public void setSOATrustStoreLocation(String trustStore) {
		this.soaTrustStoreLocation = trustStore;
	}

	public String getSOATrustStorePassword() {
		return this.soaTrustStorePassword;
	}

	public void setSOATrustStorePassword(String passwd) {
		this.soaTrustStorePassword = passwd;
	}

	public String getCertificatesDir() {
		return certificatesDir;
	}

	public void setCertificatesDir(String certificateDB) {
		this.certificatesDir = certificateDB;
	}

	public String getCATrustStoreLocation() {
		return caTrustStoreLocation;
	}

	public void setCATrustStoreLocation(String caTrustStore) {
		this.caTrustStoreLocation = caTrustStore;
	}

	public String getCATrustStorePassword() {
		return caTrustStorePassword;
	}

	public void setCATrustStorePassword(String caTrustStorePassword) {
		this.caTrustStorePassword = caTrustStorePassword;
	}

	public String getCATrustStoreAlias() {
		return caTrustStoreAlias;
	}

	public void setCATrustStoreAlias(String caTrustStoreAlias) {
		this.caTrustStoreAlias = caTrustStoreAlias;
	}

	public String getKeyStoreLocation() {
		return keyStoreLocation;
	}

	public void setKeyStoreLocation(String keyStoreLocation) {
		this.keyStoreLocation = keyStoreLocation;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getPrivateKeyAlias() {
		return privateKeyAlias;
	}

	public void setPrivateKeyAlias(String alias) {
		this.privateKeyAlias = alias;
	}

	public String getPrivateKeyPassword() {
		return privateKeyPassword;
	}

	public void setPrivateKeyPassword(String privKeyPassword) {
		this.privateKeyPassword = privKeyPassword;
	}

	// ************** Utils ******************** 
	
	private String getElementFromXML(Document doc,String tagName){
		try{
	    	// This reads the first element with the tag anywhere under the root, and returns its
	    	// first child's value trimmed.
	    	return doc.getDocumentElement().getElementsByTagName(tagName).item(0).getFirstChild().getNodeValue().trim();
		}catch(Exception e){
			// A missing tag, an empty element, or a first child without a node value all end here.
			// The setting is then treated as absent.
			return null;
		}
	}

	public String escapeSpecialCharacters(String cad){
		// For example, with root "/opt/ia", "IACCESS_ROOT;data;x.jks" becomes
		// "/opt/ia/data/x.jks".
		String result = cad.replace(';','/');
        // quoteReplacement makes '\' and '$' in a Windows-style root copy literally and not act as
        // group references.
        result = result.replaceAll(IACCESS_ROOT,Matcher.quoteReplacement(this.iAccessRootDir));
        return result;
	}
	
	/**
	 * Initializes logging control by using the iAccess logging.properties file
	 * of the root directory, or a default format when that file cannot be read.
	 */
	private void initLoggingSystem(){
		// The stream is declared outside the try so it can be closed whether or not
		// readConfiguration succeeds.
		FileInputStream fis = null;
		
		try{ 
			// The properties file is looked up under the root directory, not the working
			// directory.
			fis = new FileInputStream(this.iAccessRootDir +"/logging.properties");
			LogManager.getLogManager().readConfiguration(fis);
			logger.info("logging.properties file found");
		} catch (IOException ex) {
			// If there is no readable properties file, only the formatters of the existing root
			// handlers are replaced. No handlers are added.
			Handler[] handlers = Logger.getLogger("").getHandlers();
			for (Handler handler : handlers) {
				if (handler instanceof ConsoleHandler) {
					handler.setFormatter(new IAccessLogFormatter());                       
				} else if (handler instanceof FileHandler) {
					handler.setFormatter(new SimpleFormatter());
				}
			}
			// The root level INFO applies to every logger that does not set its own level.
			Logger.getLogger("").setLevel(Level.INFO);
			logger.info("logging.properties file not found");
		}
		
		try { 
			if (fis != null) {
                // An error while closing is ignored, because logging has already been set up by
                // this point.
                fis.close();
            }
		} catch(IOException ex){}
	}
}
