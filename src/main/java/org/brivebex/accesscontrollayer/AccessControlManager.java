package org.brivebex.accesscontrollayer;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.logging.Logger;

import org.brivebex.credentiallayer.CertificateLogical;
import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.logiclayer.BasicAccessControlAlgorithm;
import org.brivebex.logiclayer.ResultOfOperation;
import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;

/**
 * AccessControlManager
 * Controller of the access control process when the role of the negotiation is a CLIENT or SERVER
 */
public class AccessControlManager {

	private CertificateManager certificateManager = null;
		
	/** Logger */
	private static Logger logger = Logger.getLogger(AccessControlManager.class.getName());
	
	private IAccessManager iAccessManager = null;
	
	/**
	 * Constructor
	 * @param iAccessManager - instance of the IAccessManager class
	 * @throws Exception - when IAccessManager provides no CertificateManager
	 */
	public AccessControlManager(IAccessManager iAccessManager) throws Exception {
		
		this.iAccessManager = iAccessManager;
		//get an instance of the CertificateManager class
		certificateManager = iAccessManager.getCertificateManager();
		// Construction fails before the algorithm configuration is loaded when no
		// CertificateManager is available.
		if (certificateManager == null)
			throw new Exception("IAccessManager not initialized");

		//read in the configuration of the access control algorithm
		BasicAccessControlAlgorithm.loadConfiguration(iAccessManager);		

		logger.info("AccessControlManager initialized.");
	}
       
	/**
	 * Perform the access control process on a client
	 * @param servicePolicy - the copy of the service resource policy
	 * @param credentialToRetrieve - the credential to retrieve
	 * @param credentialsForVerification - not used
	 * @param deniedCredentialToBeImported - denied credentials to add to the current session
	 * @param currentSessionInfo - TSessionInfo object which stores all access control elements related to the session
	 * @return CredentialResponse object, i.e. result of retrieving a credential
	 */
	public CredentialResponse lookForLocalCredentialOnClient(String servicePolicy, String credentialToRetrieve, List<Credential> credentialsForVerification,
																 List<String> deniedCredentialToBeImported, TSessionInfo currentSessionInfo){
		CredentialResponse result = new CredentialResponse();
		
		//credential has not been asked
		if (credentialToRetrieve == null) {
			//deny it by default
			result.setResult("denied");
			return result;
		}
		//allowed by configuration: any available local credential can be disclosed without checking if it satisfies a service policy
		if (iAccessManager.getCredentialNegotiationMode().equals(IAccessManager.CREDENTIAL_NEGOTIATION_MODE_BRAVE)) { 
			//attempt to retrieve the credential locally
			String x509token_base64format = certificateManager.getCredentialFile(credentialToRetrieve);	
			//the requested credential is found locally
			if (x509token_base64format != null) {
				logger.info("Credential Negotiation Mode: BRAVE. <" + credentialToRetrieve + "> credential granted");
				result.setResult("granted");
				//prepare the encoded credential for sending
				Credential newCred = new Credential();
				newCred.setCredentialToken(x509token_base64format);
				newCred.setCredential(credentialToRetrieve);
				result.setPresentedCredential(newCred);
			}
			//credential is not found
			else {
				result.setResult("denied");
			}	
			return result;
		}
		//BasicAccessControlAlgorithm object which performs an access control procedure
		BasicAccessControlAlgorithm newAccessDecisionObj = new BasicAccessControlAlgorithm();
		//encapsulate the current request
		TRequest tRequest = new TRequest();	
		tRequest.serviceRequest = credentialToRetrieve;
		// This is a fresh ID per request, not the session's ID. It is the current milliseconds
		// followed by a random double, e.g. 123 and 0.5 give "1230.5".
		tRequest.sessionID =  Long.toString(Calendar.getInstance().getTimeInMillis()) + Double.toString(Math.random());
		tRequest.isService = false; //not a service request
		//if the session information is not available, do not perform the access control process
		if (currentSessionInfo == null) {
			logger.warning("denied request <" + tRequest.serviceRequest + ">: TSessionInfo was null");
			result.setResult("denied");
			return result;
		}
		//add the denied credentials to TSessionInfo
		for (String credDen : deniedCredentialToBeImported) {
			currentSessionInfo.addDeniedCredential(credDen);
		}
		//retrieve the already verified credentials (presented and denied) from the current session info object
		Vector<String> CN = new Vector<String>(currentSessionInfo.getStoredDeniedCredentials());
		Vector<String> CP = new Vector<String>(currentSessionInfo.getStoredPresentedCredentials());
		
      	//------------------------------------
		ResultOfOperation ret1 = newAccessDecisionObj.SetUp(tRequest, servicePolicy, CP, CN, currentSessionInfo.getSessionStartTime());	
		if (!ret1.isSuccessful()) {
			//failed access control setup, prudently deny the request
			logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret1.getOperationResult().toString());	
			result.setResult("denied");
			return result;
		}
		//------------------------------------
		
		//perform the access control decision
		ResultOfOperation ret2 = newAccessDecisionObj.computeAccessDecision();
		if (!ret2.isSuccessful()) {
			//failed access decision, prudently deny the request
			logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret2.getOperationResult().toString());	
			result.setResult("denied");
			return result;
		}
		
		// The decision comes back either as an Integer, which is final, or as a Vector of missing
		// credentials. The cast failure below is what selects the missing-credentials path.
		Vector CM = new Vector();
		try{
			//regarded answer: granted if the decision (returned as Integer object) equals 1, and otherwise denied
			Integer explicitResult = (Integer) ret2.getOperationResult();
			// Only the value 1 grants; any other Integer, e.g. 0 or 2, is denied.
			if (explicitResult.compareTo(new Integer(1))==0){
				result.setResult("granted");
				
				//prepare the encoded credential for sending
				Credential newCred = new Credential();		    	
		    	String x509token_base64format = certificateManager.getCredentialFile(credentialToRetrieve);	
		    	newCred.setCredentialToken(x509token_base64format);
		    	newCred.setCredential(credentialToRetrieve);
		    	result.setPresentedCredential(newCred);
			}
			else{
				result.setResult("denied");
			}
			return result;
			
		}
		catch(ClassCastException e){
			//if the the computed decision is returned as a Vector object, then it is a missing solution
			CM = (Vector) ret2.getOperationResult();	
			
			//------------------------------------
			ResultOfOperation ret3 = newAccessDecisionObj.doStepwiseDisclosure(CM);	
			//delete the temporary files generated during the access control decision process
			newAccessDecisionObj.deleteTempFiles();
			
			if (!ret3.isSuccessful()){
				//failed computation of the one-step missing credentials, prudently deny the request
				logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret3.getOperationResult().toString());	
				result.setResult("denied");
				return result;

			}			
			// isSuccessful() is already known to be true here. A successful but null result means
			// no one-step subset could be computed.
			if (ret3.isSuccessful() && ret3.getOperationResult() == null){
				//unable to compute the one-step missing credentials, denied
				logger.warning("Denied request <" + tRequest.serviceRequest + ">: " +
						"StepwiseDisclosure: Unable to compute one-step missing credentials, although missing credentials do exist.");
				result.setResult("denied");
				return result;
			}
			//------------------------------------
					
			Vector CM1 = (Vector)ret3.getOperationResult();
			// Denied with a non-empty missing list means "present these credentials". Recording
			// them in the session lets hasItBeenRequested accept them on a later round.
			result.setResult("denied");
			//add missing credential(s)
			for (int i=0; i<CM1.size(); i++) {
				result.getMissingCredentials().add((String)CM1.get(i));
				currentSessionInfo.addMissingCredential((String)CM1.get(i));
			}	
			return result;			
		}
    }	

	/**
	 * Perform the access control process on a server 
	 * @param servicePolicy - the copy of the service resource policy
	 * @param serviceRequest - the requested credential, or null for a service request
	 * @param credentialsForVerification - credentials submitted along with the service request
	 * @param deniedCredentialToBeImported - denied credentials to add to the current session if they have been requested
	 * @param currentSessionInfo - TSessionInfo object which stores all access control elements related to the session
	 * @return CredentialResponse object, i.e. result of retrieving a credential
	 */
	public CredentialResponse lookForLocalCredentialOnServer(String servicePolicy, String serviceRequest, List<Credential> credentialsForVerification,
			List<String> deniedCredentialToBeImported, TSessionInfo currentSessionInfo) {

		CredentialResponse result = new CredentialResponse();
		// BRAVE mode applies only to credential requests. A null serviceRequest means a service
		// request, and that always goes through policy evaluation. Here BRAVE and the cache check
		// both run before the session null check, so they work without session info.
		if (serviceRequest!=null) {
			//credential negotiation mode = BRAVE, i.e. the access is automated
			if (iAccessManager.getCredentialNegotiationMode().equals(IAccessManager.CREDENTIAL_NEGOTIATION_MODE_BRAVE)) { 
				String x509token_base64format = certificateManager.getCredentialFile(serviceRequest);	
				//the requested credential is found locally
				if (x509token_base64format!=null) {
					result.setResult("granted");
					//prepare the encoded credential for sending
					Credential newCred = new Credential();		    	
			    	newCred.setCredentialToken(x509token_base64format);
			    	newCred.setCredential(serviceRequest);
			    	result.setPresentedCredential(newCred);
				}
				//credential not found
				else {
					result.setResult("denied");
				}
				return result;
			}
		}
	
		//Client is to present credentials for verification by the server
		//-----------------------------------------------------------
		TRequest tRequest = new TRequest();
			
		tRequest.sessionID = Long.toString(Calendar.getInstance().getTimeInMillis()) + Double.toString(Math.random());
	
		if (serviceRequest == null) {
			tRequest.isService = true;
			tRequest.serviceRequest = servicePolicy;
			
			//trying to bypass the access control process by looking in the cache of access decisions for the current session
			if (iAccessManager.isCacheAccessDecisionEnabled() && currentSessionInfo != null) { 
				String cachedDecision = currentSessionInfo.getCachedAccessDecision(servicePolicy);
				if (cachedDecision != null) {//bypassing with the cached access decision
					logger.info("Bypassed access decision for service <" + tRequest.serviceRequest + "> with " + cachedDecision + ".");
					result.setResult(cachedDecision);
					result.setPresentedCredential(new Credential());
					return result;	
				}
			}
		}
		else {
			tRequest.isService = false;
			tRequest.serviceRequest = serviceRequest;
		}
		//----------------------------------------------------------
		
		//BasicAccessControlAlgorithm object which performs an access control procedure
		BasicAccessControlAlgorithm newAccessDecisionObj = new BasicAccessControlAlgorithm();
		// Session info is required for policy evaluation, because CP, CN and the session start
		// time all come from it.
		if (currentSessionInfo == null) {
			logger.warning("denied request <" + tRequest.serviceRequest + ">: TSessionInfo was null");
			result.setResult("denied");
			return result;
		}
		
		boolean presentedNotAskedCredential = false;
		
		//add denied credentials to TSessionInfo
		for (String deniedCred : deniedCredentialToBeImported) {
			//store the credential only if it has been previously requested 
			if (hasItBeenRequested(deniedCred, currentSessionInfo)) 
				currentSessionInfo.addDeniedCredential(deniedCred);
		}
		//add presented credentials to TSessionInfo
		for (Credential presCred : credentialsForVerification) {
			//empty credential
			if (presCred.getCredentialToken() == null) {
				continue;
			}
			logger.info("Received X.509 token:\n--------\n" + presCred.getCredentialToken() + "\n--------");			
			CertificateLogical tempCertLog = certificateManager.verifyAndValidateCredential(presCred.getCredentialToken(), 
					currentSessionInfo.getSessionValidityNotAfter());
			//trustworthy credential
			if (tempCertLog != null) {
				String newcert = tempCertLog.getRepresentation();
				//store the credential only if it has been previously requested
				if (hasItBeenRequested(newcert, currentSessionInfo)) {
					//valid
					if (tempCertLog.getIsAccepted()) {
						currentSessionInfo.addPresentedCredential(newcert);			
						logger.info("Trusted and valid X.509 token <" + newcert + ">. Added to the user's presented tokens.");
					}
					//otherwise deny it
					else {
						currentSessionInfo.addDeniedCredential(newcert);
						logger.info("Trusted but NOT valid X.509 token <" + newcert + ">. Added to the user's denied tokens.");
					}	
				}
				//otherwise, penalize the client for presenting not asked credentials
				else {
					presentedNotAskedCredential = true;
					logger.info("Trusted, BUT the received X.509 token has NOT been requested in this session. Rejected. ");
				}
			}
			//credential was distrusted 
			else {
				presentedNotAskedCredential = true;
				logger.info("Distrusted X.509 token. Rejected.");
			}
		}
		
		//retrieve verified credentials from TSessionInfo
		Vector<String> CN = new Vector<String>(currentSessionInfo.getStoredDeniedCredentials());
		Vector<String> CP = new Vector<String>(currentSessionInfo.getStoredPresentedCredentials());
		
		logger.info("Received a request for <" + tRequest.serviceRequest + "> with a status IsService <" +
                tRequest.isService + ">. " + "Session info: CP=" + currentSessionInfo.getStoredPresentedCredentials() + "; CN=" +
                currentSessionInfo.getStoredDeniedCredentials() + ".");
		
		//-------------------------------------------------------------------
		ResultOfOperation ret1 = newAccessDecisionObj.SetUp(tRequest, servicePolicy, CP, CN, currentSessionInfo.getSessionStartTime());	
		if (!ret1.isSuccessful()) {
			//failed access control setup, prudently deny the request
			logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret1.getOperationResult().toString());	
			result.setResult("denied");
			return result;
		}
		//-------------------------------------------------------------------
		
		//perform the access control decision
		ResultOfOperation ret2 = newAccessDecisionObj.computeAccessDecision();
		if (!ret2.isSuccessful()){
			//failed access decision, prudently deny the request
			logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret2.getOperationResult().toString());	
			result.setResult("denied");
			return result;
		}
		
		Vector CM = new Vector();
		try {
			try {
				//regarded answer: granted if the decision (returned as Integer object) equals 1, and otherwise denied
				Integer explicitResult = (Integer) ret2.getOperationResult();
				if (explicitResult.compareTo(new Integer(1))==0) {
					result.setResult("granted");
					
					//prepare the encoded credential for sending
					Credential newCred = new Credential();
					// A granted service request returns a Credential with no token. Only a granted
					// credential request carries the local encoded credential.
					if (!tRequest.isService) {
						//choose from the available local credentials
				    	String x509token_base64format = certificateManager.getCredentialFile(tRequest.serviceRequest);	
				    	newCred.setCredentialToken(x509token_base64format);
				    	logger.info("Granted credential request <" + tRequest.serviceRequest + ">.");			    	
					}
					else {
						logger.info("Granted service request <" + tRequest.serviceRequest + ">.");
					}
					result.setPresentedCredential(newCred);
				}
				else {
					result.setResult("denied");
					if (tRequest.isService) {
						logger.info("Denied service request <" + tRequest.serviceRequest + ">.");
					}
					else {
						logger.info("Denied credential request <" + tRequest.serviceRequest + ">.");
					}
				}
				return result;
			}
			catch(ClassCastException e) {
				//a client that presented not requested credentials is penalized: missing credentials are not requested
				if (presentedNotAskedCredential) {
					logger.info("Denied request <" + tRequest.serviceRequest + ">: " + 
							"client penalized for presenting not requested credentials. Missing credentials not requested.");
					result.setResult("denied");
					return result;
				}
				
				//if the the computed decision is returned as a Vector object, then it is a missing solution
				CM = (Vector) ret2.getOperationResult();	
				logger.info("Computed missing solution/credentials CM=" + CM.toString());
			}
			catch(Exception e) {
				logger.info("Denied request <" + tRequest.serviceRequest + ">: " + e.toString());
				result.setResult("denied");
				return result;				
			}
		}
		//check and store the computed decision for a service, if allowed (cache access decision)
		finally {
			if (iAccessManager.isCacheAccessDecisionEnabled() && tRequest.isService && result.getResult()!=null) { 
				logger.info("Cached decision for service <" + tRequest.serviceRequest + "> with " + result.getResult() + ".");
				currentSessionInfo.cacheAccessDecision(tRequest.serviceRequest, result.getResult());
			}
		}
		
		//------------------------------------------------------------------------------------------
		ResultOfOperation ret3 = newAccessDecisionObj.doStepwiseDisclosure(CM);
		
		//delete the temporary files generated during the access control decision process
		newAccessDecisionObj.deleteTempFiles();

		if (!ret3.isSuccessful()){
			//failed computation of the one-step missing credentials, prudently deny the request
			logger.warning("EXCEPTION: denied request <" + tRequest.serviceRequest + ">: " + ret3.getOperationResult().toString());	
			result.setResult("denied");
			return result;
		}		
		if (ret3.isSuccessful() && ret3.getOperationResult() == null){
			//unable to compute one-step missing credentials, denied
			logger.warning("Denied request <" + tRequest.serviceRequest + ">: " +
					"StepwiseDisclosure: Unable to compute one-step missing credentials, although missing credentials do exist.");
			result.setResult("denied");
			return result;
		}
		Vector CM1 = (Vector) ret3.getOperationResult();
		logger.info("Requested credentials to a client: CM1=" + CM1.toString());
		//----------------------------------------------------------------------------------
		
		result.setResult("denied");
		//add missing credential(s)
		for (int i=0; i<CM1.size(); i++) {
			result.getMissingCredentials().add((String)CM1.get(i));
			currentSessionInfo.addMissingCredential((String)CM1.get(i));
		}	
		return result;			
	}
	
	
	/**
	 * Check if a credential has been requested during the current session on the side of the server
	 * @param credential - credential representation
	 * @param currentSessionInfo - TSessionInfo object which stores all access control elements related to the session
	 * @return true if a credential has been requested, otherwise false
	 */
	private boolean hasItBeenRequested(String credential, TSessionInfo currentSessionInfo) {
		
		// This is an exact string match against the missing credentials stored in the session.
		// With none stored, nothing counts as requested.
		for (String missingCredential : currentSessionInfo.getStoredMissingCredentials()) {
			if (missingCredential.compareTo(credential) == 0) {
				return true;
			}
		}
		//not found
		return false;
	}
	
	/**
	 * Verify and validate a credential that has been requested in the current session
	 * @param receivedCredential - encoded X509 credential
	 * @param requestedCredential - credentials that has been requested and should be sent to satisfy the resource policy
	 * @param currentSessionInfo - TSessionInfo object which stores all access control elements related to the session
	 * @return true if a credential has been verified and held valid
	 */
	public boolean verifyAndValidateRequestedCredential(Credential receivedCredential, String requestedCredential,
														TSessionInfo currentSessionInfo) {
		// This returns true only when the token is trusted, accepted, and its representation
		// equals requestedCredential. Every other path with session info records
		// requestedCredential, not the received token, as denied.
		boolean result = false;
		if (currentSessionInfo == null)
			return result;
		
		// A missing Credential or an empty token is treated like a failed verification, and the
		// requested credential is denied.
		if (receivedCredential != null && receivedCredential.getCredentialToken() != null) {
			String receivedCredentialToken = receivedCredential.getCredentialToken();
			logger.info("Received X.509 token:\n--------\n" + receivedCredentialToken + "\n--------");	
					
			CertificateLogical certLog = certificateManager.verifyAndValidateCredential(receivedCredentialToken, 
					currentSessionInfo.getSessionValidityNotAfter());
			//trustworthy credential
			if (certLog != null) {
				String newcert = certLog.getRepresentation();
				//requested credential
				if (requestedCredential.equals(newcert)) {
					//valid
					if (certLog.getIsAccepted()) {
						currentSessionInfo.addPresentedCredential(newcert);
						logger.info("Trusted and valid X.509 token <" + newcert + ">. " + 
								"Requested token added to the server's presented credentials.");
						//success
						result = true;
					}
					//otherwise deny it
					else {
						logger.info("Trusted but NOT valid X.509 token <" + newcert + ">. " + 
								"Requested token added to the server's denied tokens.");
						currentSessionInfo.addDeniedCredential(requestedCredential);
					}	
				}
				//otherwise, deny it because the token does not match the one that was explicitly requested
				else {
					logger.info("X.509 token <" + newcert + "> did not match the requested credential. " + 
							"Requested token added to the server's denied tokens.");
					currentSessionInfo.addDeniedCredential(requestedCredential);
				}
			}
			//credential was distrusted 
			else {
				logger.info("Distrusted X.509 token. Requested credential has been added to the server's denied tokens.");
				
				currentSessionInfo.addDeniedCredential(requestedCredential);
			}
		}
		else {			
			currentSessionInfo.addDeniedCredential(requestedCredential);
		}
		
		return result;
	}

}
