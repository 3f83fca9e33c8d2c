package org.brivebex.wslayer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The answer to a request: "granted" or "denied", the credential handed over, and the credentials
 * still missing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "credentialResponse", namespace = "http://wslayer.brivebex.org/", propOrder = {
        "result",
        "presentedCredential",
        "missingCredentials"
})
public class CredentialResponse {

    protected String result;
    protected Credential presentedCredential;
    protected List<String> missingCredentials;

    public String getResult() {
        return result;
    }

    public void setResult(String value) {
        this.result = value;
    }

    public Credential getPresentedCredential() {
        return presentedCredential;
    }

    public void setPresentedCredential(Credential value) {
        this.presentedCredential = value;
    }

    /**
     * Returns the live list, created on first access, so callers add to it.
     */
    public List<String> getMissingCredentials() {
        if (missingCredentials == null) {
            missingCredentials = new ArrayList<String>();
        }
        return this.missingCredentials;
    }
}
