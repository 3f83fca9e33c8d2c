package org.brivebex.accesscontrollayer;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

import org.brivebex.credentiallayer.CertificateLogical;
import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;

/**
 * Represents an entity in Access Control Problem that acts as a <i>client</i> for a remote server. 
 * A client may need to be authorized by the server to access a specific resource. Therefore, 
 * a client could obtain (remotely and/or locally) those credentials if some is missing. It is 
 * important to mention that it is mandatory write all those methods in order to make possible obtain
 * a credential (remotely or locally) and try to get authorization.
 * 
 * @see CredentialResponse
 */
public abstract class IAccessClient {
    
	/** Delegate to use services of other layers */
	private IAccessManager iAccessManager = null;
	/** Delegate to manage access control */
	private AccessControlManager accessControlManager = null;
	/** Keep information about current session being persisted */
	private TSessionInfo currentSessionInfo = null;
	/** 
	 * Keep the credentials which are being obtained remotely, so that a
	 * cyclic request for the same credential is detected.
	 */
	private HashSet<String> pendingRemoteCredentials = null;
    
    /**
     * One logger is shared by all client instances.
     */
    private static Logger logger = Logger.getLogger(IAccessClient.class.getName());
    
    /**
     * Constructs a client by using a valid configuration and by creating a writable transient session.
     * 
     * @param iAccessManager A correct configuration of the iAccess manager
     * 
     * @throws Exception When configuration is mistaken
     */
    public IAccessClient(IAccessManager iAccessManager) throws Exception{
                
    	// Initialize the manager if it was not done yet
        if (!iAccessManager.isInitiated()) {
    		// init() builds the certificate manager that checkServerCertificate relies on. The
    		// flag check keeps a manager that is already initiated from being set up a second
    		// time.
    		iAccessManager.init();
    	}
        // The manager is stored first because the session and the access control manager below are
        // both built from this.iAccessManager.
        this.iAccessManager = iAccessManager;
        // Initialize session registry
        this.currentSessionInfo = new TSessionInfo(this.iAccessManager.getSessionTimeValidity());
        // Initialize access management facility 
        this.accessControlManager = new AccessControlManager(this.iAccessManager);
        // This set starts empty and belongs to this client. It is filled and emptied only by
        // getRemoteCredentials, so it holds just the credentials whose remote fetch is still in
        // progress.
        this.pendingRemoteCredentials = new HashSet<String>();
                
    }
    
    /**
     * Closes any used resource.
     */
    public void close(){
    	logger.info(IAccessClient.class.getSimpleName()+" closed.");
    }
         
    /**
     * Gets the iAccess core, used by the client
     * 
     * @return The iAccess core
     */
    public IAccessManager getIAccessManager() {
    	return this.iAccessManager;
    }
    
    /**
     * Sets the certificate of the remote party that this client has connected 
     * and it is used in the current session.
     *  
     * @param remoteCertificateID The certificate ID
     */
    public void setRemotePartCertificateID(String remoteCertificateID){
    	// The remote party's certificate ID counts as a credential already presented in this
    	// session.
    	this.currentSessionInfo.addPresentedCredential(remoteCertificateID);
    }
    
    // ******************************** GET CREDENTIALS BY LOOKING FOR THEM ****************************
   
    /**
     * Connects to a remote application server.
     * 
     * @param endpoint An address where the remote application server is listening for remote request
	 * @throws java.lang.Exception A problem connecting
     */
    public abstract void connect(String endpoint) throws Exception;
    
    /**
     * Gives access to the component that maintains information of the current session.
     * 
     * @return The TSession object
     */
    protected TSessionInfo getTSessionInfo(){
    	return this.currentSessionInfo;
    }
    
    /**
     * Tries to obtain a credential which is missing according to policy regardless
     * if it was possible or not to be obtain it. Whenever the 
     * credential was obtained locally by using Security Token Releasing (STR)
     * the result leads to a Security Token. The Security Token
     * is the proof of knowledge of a given credential and ready to be
     * disclose to a server in order to get authorization. Whenever a the 
     * credential must be obtained in a remotely way then the user logins 
     * to the remote server in order to get this credential and disclose once again
     * with the server in order to get authorization to access a given service.  
     * 
     * @param service A service name
     * @param missingCredentials A list of missing credentials to judge any service access
     * @return A list of obtained credentials, empty if no credential was obtained
     */
    public List<Credential> obtainMissingCredentials(String service,List<String> missingCredentials){
    
    	// An empty missing list gives an empty result without any local or remote lookup.
    	List<Credential> obtainedCredentials = new ArrayList<Credential>();
    	// Loop over every missing credential
    	for (String cred : missingCredentials) {
    		// Try to get the missing credential. It will lead to ST request for local 
    		// and/or remote access depending on the granted policy
    		Credential obtainedCred = this.obtainMissingCredential(service,cred,new ArrayList<Credential>(),new ArrayList<String>());
    		// Add the credential if it is not null, otherwise it means that there
    		// is no way that we can get a given credential (e.g. missing remote user or even
    		// combination of remote/local access).
    		if (obtainedCred != null) {
                // Credentials that could not be obtained are left out. Callers find them by
                // subtracting the credential names of this list from their missing list.
                obtainedCredentials.add(obtainedCred);
            }
    	}
    	return obtainedCredentials;
    }
    /**
     * Tries to obtain a credential which is missing according to policy regardless
     * if it was possible or not to be obtain it. Whenever the 
     * credential was obtained locally by using Security Token Releasing (STR)
     * the result leads to a Security Token. The Security Token
     * is the proof of knowledge of a given credential and ready to be
     * disclose to a server in order to get authorization. Whenever a the 
     * credential must be obtained in a remotely way then the user logins 
     * to the remote server in order to get this credential and disclose once again
     * with the server in order to get authorization to access a given service.  
     * 
     * @param service A service name
     * @param cred A given credential to judge an access to a given service
     * @param presentedCredentials List of known credentials (obtained with success in previous iterations)
     * @param deniedCredentials List of unknown credentials (which was not possible to obtain in previous iterations) 
     * @return A presented credential locally or remotely or null a missing remote certificate or missing a local security token.
     */
    private Credential obtainMissingCredential(String service,String cred,List<Credential> presentedCredentials,List<String> deniedCredentials){
    	// The message records this round's inputs, so each step of the recursion can be traced in
    	// the log.
    	String msg = "obtainMissingCredential() called.\n" 
    	+	"  + Service: <"+service+">\n"
    	+  	"  + Credential: <"+cred+">\n"
    	+  	"  + Presented Credentials: "+printListCredentials(presentedCredentials) +"\n"
    	+  	"  + Denied Credentials: "+ printListCredentialsD(deniedCredentials)+"\n"
    	+ 	"  --> Result: ";
    	// The first round passes empty presented and denied lists. Later rounds pass only what the
    	// previous remote round obtained or failed to obtain.
    	CredentialResponse result = this.accessControlManager.lookForLocalCredentialOnClient(service,
    			                                                                             cred,
    			                                                                             presentedCredentials,
    			                                                                             deniedCredentials,
    			                                                                             this.currentSessionInfo);
    	// Whenever a local credential is granted then no remote is needed
    	if (result.getResult().equals("granted")) {
            // A local grant ends the search, and no remote request is made.
            logger.info(msg+"Granted");
            return result.getPresentedCredential();
        }
    	// Check if there are missing credentials (both local and remote)
    	if (result.getMissingCredentials().size() == 0) {
            // The answer was not granted and nothing is left to fetch, so the credential is
            // denied.
            logger.info(msg+"Denied");
            return null; // Denied Credential locally
        }

    	// Get the credentials remotely and repete
        logger.info(msg+"Remote Missing Credentials: "+printListCredentialsD(result.getMissingCredentials()));
        // Remember to avoid already gotten credentials
        List<Credential> remoteCA = this.getRemoteCredentials(service,result.getMissingCredentials());
        // This is a copy, so removing entries does not change the response's own list. For
        // example, missing [A, B] with only A obtained remotely leaves the denied list [B].
        List<String> remoteCN = new ArrayList<String>(result.getMissingCredentials());
        for (Credential obtainedCred : remoteCA) {
        	// remove() drops only the first matching name, so a name listed twice stays once in
        	// the denied list.
        	remoteCN.remove(obtainedCred.getCredential());
        }
        // The same credential is asked again with the new lists. These lists replace the earlier
        // round's lists and are not added to them.
        return this.obtainMissingCredential(service,cred,remoteCA,remoteCN);
    }
	
    /**
     * Tries to obtain remotely those credentials which are missing according to policy.
     *  
     * @param service A service name
     * @param remoteCredentials A list of missing credentials policy in a service request
     * @return A list of presented credentials or an empty list if the no credential was obtained
     */
    private List<Credential> getRemoteCredentials(String service, List<String> remoteCredentials){
    	List<Credential> obtainedCredentials = new ArrayList<Credential>();
    	for (String cred : remoteCredentials) {
    		// Avoid Deadlock
    		if (this.pendingRemoteCredentials.contains(cred)) {
                logger.warning("Deadlock detected obtaining remote credential <"+cred+"> --> Denied");
            } else {
            	// The mark is added before the remote call, so nested calls made by that request
            	// can see it.
            	this.pendingRemoteCredentials.add(cred);
            	// Each credential is requested on its own with empty presented and denied lists.
            	CredentialResponse credResponse = this.getRemoteCredential(service,cred,new ArrayList(),new ArrayList());
            	if (credResponse != null && 
            		credResponse.getResult().equals("granted") &&
            		credResponse.getPresentedCredential()!=null) {
                    // A credential is kept only when the answer is granted and actually carries a
                    // presented credential.
                    obtainedCredentials.add(credResponse.getPresentedCredential());
           	 	}
            	// The pending mark is cleared after the attempt, so a later request for the same
            	// credential that is not nested is tried again.
            	this.pendingRemoteCredentials.remove(cred);
            }
    	}
    	// The result may be empty, and it never has more entries than the remoteCredentials list.
    	return obtainedCredentials;
    }
    
    // **************************** LOOK FOR CREDENTIALS REMOTELY   ********************
   
    /**
     * Connects to a specific service of a remote application server.
     * 
     * @param service A service name
     * @return True if the authorization was granted, otherwise false.
     */
    public boolean getAuthorization(String service){
    	
		// The session is no longer valid, so the remote certificate is checked again
    	if (!this.currentSessionInfo.isValidAccordingtoCurrentTime()) {
    		// The certificate is fetched and checked again only when the session has expired. A
    		// certificate that fails the check is not stored, and no request is sent.
    		X509Certificate cert = this.obtainRemoteCertificate();
        	// Check remote certificate if it is valid
    		CertificateLogical certLog = this.checkServerCertificate(cert);
    		// Save certificate if the remote client was authenticated with a valid certificate
        	this.storeServerCertificate(cert,certLog);
        	if (certLog == null || !certLog.getIsAccepted()) {
        		return false;
        	}
    	}
    	// Send request
    	CredentialResponse cr = this.getRemoteCredential(service,
    			                                         null,
    			                                         new ArrayList<Credential>(),
    			                                         new ArrayList<String>());
    	// A null response counts as not granted.
    	return cr!=null && cr.getResult().equals("granted");
    }
    
    /**
     * Connects to a specific service of a remote application server.
     * 
     * @param service A service name
     * @param missingCredentials A list of missing credentials to judge any service access
     * @return True if the authorization was granted, otherwise false   
     */
    public boolean getAuthorization(String service,List<String> missingCredentials){
    	
    	// Local Access Decision as a client
    	List<Credential> obtainedCredentials = this.obtainMissingCredentials(service, missingCredentials);
        // Prepare denied list for Local client access decision
    	List<String> deniedCredentials = new ArrayList<String>(missingCredentials);
    	// Denied credentials are the missing ones minus those obtained. For example, missing [A,
    	// B, C] with B obtained gives denied [A, C].
    	for (Credential obtainedCred : obtainedCredentials) {
    		deniedCredentials.remove(obtainedCred.getCredential());
    	}
    	// Request for remote access with Security Tokens and Denied missing credentials as DE_Policy
    	CredentialResponse cr = this.getRemoteCredential(service,
                                             			 null,
                                             			 obtainedCredentials,
                                             			 deniedCredentials);
    	// Either the local or the remote stage may have obtained nothing. The remote server still
    	// decides, using whatever lists result.
    	return cr!=null && cr.getResult().equals("granted");		
    }
    
    /**
     * Connects to a specific service of a remote application server for a specific credential.
     * As a procedure it is necessary tries to get some local credential, in the other hand 
     * it also possible request to the remote server for an existing credential 
     * (or check if the remote call back is correct if the credential was locally looked).
     * 
     * @param service A service name
     * @param credential A given credential to judge an access to a given service
     * @return A presented credential which fulfills some given credential or null if there is any way to get a credential
     */
    public Credential getRemoteCredential(String service,String credential){
    	
		// The session is no longer valid, so the remote certificate is checked again
    	if (!this.currentSessionInfo.isValidAccordingtoCurrentTime()) {
    		// This is the same session-expiry re-check as in getAuthorization(String).
    		X509Certificate cert = this.obtainRemoteCertificate();
        	// Check remote certificate if it is valid
    		CertificateLogical certLog = this.checkServerCertificate(cert);
    		// Save certificate if the remote client was authenticated with a valid certificate
        	this.storeServerCertificate(cert,certLog);
        	if (certLog == null || !certLog.getIsAccepted()) {
        		return null;
        	}
    	}
    	// Send request
    	CredentialResponse cr = this.getRemoteCredential(service,
    			                              			 credential,
    			                              			 new ArrayList<Credential>(),
    			                              			 new ArrayList<String>());
    	// Only a granted response hands back a credential. Denied, missing-credential and null
    	// responses all give null.
    	if (cr != null && cr.getResult().equals("granted")) {
           return cr.getPresentedCredential();
        }
    	return null;
    }
           
    /**
     * Connects to a specific service of a remote application server for a specific credential.
     * As a procedure it is necessary tries to get some local credential, in the other hand 
     * it also possible request to the remote server for an existing credential 
     * (or check if the remote call back is correct if the credential was locally looked).
     * 
     * @param service A service name
     * @param credential A given credential to judge an access to a given service
     * @param presentedCredentials List of known credentials (obtained with success in previous iterations)
     * @param deniedCredentials List of unknown credentials (which was not possible to obtain in previous iterations) 
     * @return A credential response
     */
    private CredentialResponse getRemoteCredential(String service,String credential,List<Credential> presentedCredentials,List<String> deniedCredentials){
		// The message is built before the call, so the log shows the lists that were sent in this
		// round.
		String msg = "getRemoteCredential() called.\n" 
			+	"  + Service: <"+service+">\n"
			+  	"  + Credential: <"+credential+">\n"
			+  	"  + Presented Credentials: "+printListCredentials(presentedCredentials) +"\n"
			+  	"  + Denied Credentials: "+ printListCredentialsD(deniedCredentials)+"\n"
			+ 	"  --> Result: ";
		
    	// Ask the remote party; a null response means no answer
    	CredentialResponse result = this.getRemoteAuthorization(service,credential, presentedCredentials, deniedCredentials);
    	// When the remote side gives no answer, null is returned and nothing is logged.
    	if (result==null) {
            return null;
        }
    	// A null credential means a plain service request. The granted token is then named after
    	// the service and is not verified.
    	if(result.getResult().equals("granted")){
    		// Return ok
    		if(credential==null){
                // Label the presented credential with the requested service name
                result.getPresentedCredential().setCredential(service);
                logger.info(msg+"Service granted");
                return result;
            }
    		// Verify the presented Object if it is null or invalid --> DENIED
    		else if (!this.accessControlManager.verifyAndValidateRequestedCredential(result.getPresentedCredential(),
    																									  credential,
    																									  this.currentSessionInfo)) {
    			// The remote side said granted, but the token did not pass local verification, so
    			// the result is treated as a denial.
    			logger.info(msg+"Credential denied: Protocol message \"granted\" but the given security token was not valid/or did not match.");
    			return null;
    		}
    		// Label the presented credential with the requested credential
    		result.getPresentedCredential().setCredential(credential);
    		// The token is renamed to the requested credential only after it has passed
    		// verification.
    		logger.info(msg+"Credential granted");
    		return result;
    	}
    	// Missing Credentials
    	else if (result.getMissingCredentials()==null || result.getMissingCredentials().size()==0) {
            // A missing-credential list that is null or empty, with no grant, is a denial.
            logger.info(msg+"Denied");
            return null;
        } else {
            logger.info(msg+"Missing Credentials: "+printListCredentialsD(result.getMissingCredentials()));
            // Collecting the missing credentials may itself start nested remote requests. Cycles
            // among these are broken through pendingRemoteCredentials.
            List<Credential> newCA = obtainMissingCredentials(service,result.getMissingCredentials());
            // This copy is turned into the denied list by taking out the names that were obtained,
            // the same way as in obtainMissingCredential.
            List<String> newCN = new ArrayList<String>(result.getMissingCredentials());
            for (Credential obtainedCred : newCA) newCN.remove(obtainedCred.getCredential());
            // The original request is sent again with only this round's obtained and denied lists.
            return getRemoteCredential(service,credential,newCA,newCN);
    	}
    }
    
    /**
     * Check server's public certificate of a given certificate in order to validate its value or not.
     * 
     * @param remoteCertificate Public Certificate of the SOA
     * 
     * @return  A CertificateLoical which represents the certificate, return null if the certificate is not valid (expired, not trusted, not valid according to policy) 
     * 
     * @see CertificateLogical 
     */
    protected CertificateLogical checkServerCertificate(Certificate remoteCertificate){
	   
    	// Each failure path clears the session's remote certificate, so no certificate from an
    	// earlier session stays in use.
    	if (remoteCertificate == null) {
            logger.warning("The remote party's certificate is empty");
            this.currentSessionInfo.setRemotePartCertificate(null);
            return null;  // The server certificate was not sent
        }
    	
    	// Only X.509 certificates can be passed to the certificate manager.
    	if (!(remoteCertificate instanceof X509Certificate)) {
            logger.warning("The remote party's certificate must be in X.509 format");
            this.currentSessionInfo.setRemotePartCertificate(null);
            return null; // Certificate format is not X.509
        }
    	
    	// The session's not-after time is passed along, so the certificate is checked against when
    	// the session ends.
    	X509Certificate certificate = (X509Certificate) remoteCertificate;
        // Check the certificate validity using the certificate manager
    	CertificateLogical tempCertLog = this.iAccessManager
                .getCertificateManager()
                .verifyAndValidateCredential(certificate,this.currentSessionInfo.getSessionValidityNotAfter());
    	
    	// Certificate is not valid
    	if (tempCertLog==null) {
            // A null result from the certificate manager means the certificate is not trusted.
            logger.warning("The remote party's certificate is not trusted");
            this.currentSessionInfo.setRemotePartCertificate(null);
            return null;
        }
    	// A non-null result may still be marked not accepted. storeServerCertificate decides what
    	// to record from getIsAccepted().
    	return tempCertLog;
    }
	  
	/**
	 * Save the server's certificate for further operations. This step almost always is 
	 * mandatory just after check it. Nothing is stored if the certificate or its 
	 * logical representation is null.
	 * 
	 * @param cert Certificate used by the remote party in the current session
	 * @param certLog A internal logical representation of a given certificate which 
	 *                have to be validated and explicitly shown according to minimal local policy.
	 */
	protected void storeServerCertificate(X509Certificate cert,CertificateLogical certLog){
		// With a null input nothing is recorded, so the session keeps whatever
		// checkServerCertificate left there.
		if (cert==null || certLog==null) {
			return;
		}
		// The logical representation is used as the credential name, whether it goes to the
		// presented list or the denied list.
		String certRepresent = certLog.getRepresentation();

		if (certLog.getIsAccepted()) {
		    // Even that the certificate is only valid just for this session,
			// at this point is correct to remember that the remote party 
			// want to prove its identity
			this.currentSessionInfo.setRemotePartCertificate(cert);
			// An accepted certificate becomes a presented credential for the rest of this session.
			this.currentSessionInfo.addPresentedCredential(certRepresent); 
			logger.info("Remote party's certificate stored: "+certRepresent);
		} else {
		    logger.warning("The remote party's certificate is not valid");
		    this.currentSessionInfo.setRemotePartCertificate(null);
		    // A rejected certificate is recorded as denied, so later decisions in this session can
		    // see that it failed.
		    this.currentSessionInfo.addDeniedCredential(certRepresent);
		}
		
	}
    		
	/**
     * Obtains the server's public certificate.
     *
     * @return Server's public certificate
     */
    protected abstract X509Certificate obtainRemoteCertificate();  
    
    /**
     * Obtains the CredentialResponse from the remote server: a response might be "granted",
     * "denied" or "missing credential".
     *
     * @param service A service name
     * @param credential A given credential to judge an access to a given service
     * @param presentedCredentials List of presented credentials
     * @param deniedCredentials List of denied credentials
     * 
     * @return Response from the remote server
     */
    protected abstract CredentialResponse getRemoteAuthorization(String service,
            											String credential,
            											List<Credential> presentedCredentials,
            											List<String> deniedCredentials);

	/**
	 * Prints a list of credentials 
	 * 
	 * @param credentials A list of credentials
	 * 
	 * @return The human readable list of credentials.
	 */
	private String printListCredentials(List<Credential> credentials){
		// For example, [a, b] gives "<a;b>" and an empty list gives "<>".
		String result = "<";
		for (Credential c : credentials) {
            result+=c.getCredential()+";";
        }
		// Each entry adds at least ";", so a length above 1 means the list was not empty. The
		// trailing ";" is then removed.
		if (result.length()>1) {
            result = result.substring(0,result.length()-1);
        }
		return result+">";
	}
    
    /**
	 * Prints a list of denied credentials 
	 * 
	 * @param credentials A list of credentials
	 * 
	 * @return The human readable list of credentials.
	 */
	private String printListCredentialsD(List<String> credentials){
		// This has the same format as printListCredentials, but for plain names.
		String result = "<";
		for (String c : credentials) {
			result+=c+";";
		}
		// The same rule applies: a length above 1 means at least one name was added, and the
		// trailing ";" is removed.
		if (result.length()>1) {
            result = result.substring(0,result.length()-1);
        }
		return result+">";
	}
}
