/*
 * Mutable holder pairing a session ID with an optional service request.
 */
package org.brivebex.accesscontrollayer;

public class TRequest {

	public String sessionID = null;
	public boolean isService;
	public String serviceRequest = null;

	public TRequest() {
		super();
		this.isService = false;
	}

}
