/*
 * Supplies the server-side WS-Security runtime with the CA trust store whenever it asks through a
 * KeyStoreCallback. The constructor looks up the CertificateManager once, through the
 * IAccessServerWS instance and its access manager, and keeps it. handle passes each callback in
 * turn to handleKeyStoreCallback, which fills in the trust store. If a lookup fails, the failure
 * is only logged, so the handler is still built and later callbacks go unfilled.
 */
package org.brivebex.wslayer.metro;

import com.sun.xml.wss.impl.callback.KeyStoreCallback;

import java.io.IOException;
import java.security.KeyStore;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.brivebex.accesscontrollayer.IAccessManager;
import org.brivebex.credentiallayer.CertificateManager;
import org.brivebex.wslayer.IAccessServerWS;

/**
 * Gets CA TrustStore objects for WS authentication via X509 tokens. This class
 * must be used in the server side.
 * 
 */
public class TrustStoreCBHandlerServer implements CallbackHandler {
	private static Logger logger = Logger
			.getLogger(TrustStoreCBHandlerServer.class.getName());

	/**
	 * Stays null when either lookup in the constructor fails; handleKeyStoreCallback checks for
	 * this instead of throwing.
	 */
	private CertificateManager certificateManager = null;

	/**
	 * Class constructor
	 */
	public TrustStoreCBHandlerServer() {
		IAccessServerWS iAccessServer = IAccessServerWS.getInstance();
		IAccessManager iAccessManager = iAccessServer.getIAccessManager();
		if (iAccessManager != null) {
			this.certificateManager = iAccessManager.getCertificateManager();
			if (this.certificateManager != null) {
				logger.info("TrustStoreCallbackHandler created correctly");
			} else {
				logger.severe("TrustStoreCallbackHandler created, but "
						+ "there was a problem getting the "
						+ "CertificateManager instance");
			}
		} else {
			logger.severe("TrustStoreCallbackHandler created, but "
					+ "there was a problem getting the "
					+ "IAccessManager instance");
		}
	}

	/**
	 * Callbacks to handle
	 * 
	 * @param callbacks Array of generic callback objects to get specific
	 *        children
	 */
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {

		// Callbacks are handled in order, so with [KeyStoreCallback, other] the first is filled
		// before the second throws.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof KeyStoreCallback) {
				KeyStoreCallback callback = (KeyStoreCallback) callbacks[i];
				this.handleKeyStoreCallback(callback);
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}

	}

	/**
	 * Manages KeyStoreCallbacks
	 * 
	 * @param callback Received KeyStoreCallback
	 */
	private void handleKeyStoreCallback(KeyStoreCallback callback) {
		String info = "A KeyStoreCallback received in "
				+ "TrustStoreCallbackHandler --> ";

		// On null, the callback's keystore is left as it was and no exception reaches the caller.
		if (this.certificateManager == null) {
			logger.warning(info + "CertificateManager is null");
		} else {
			// The trust store is asked for again on every callback rather than cached here.
			KeyStore trustStore = this.certificateManager.getCATrustStore();
			if (trustStore != null) {
				callback.setKeystore(trustStore);
				logger.info(info + "TrustStore selected correctly");
			} else {
				logger.warning(info
						+ "TrustStore NOT selected correctly (it was null)");
			}
		}
	}
}
