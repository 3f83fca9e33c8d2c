/*
 * Holds one credential exchanged between the two sides and is bound by JAXB through field access,
 * so both fields become XML elements in the order credential, then credentialToken.
 */
package org.brivebex.wslayer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A credential exchanged with the remote party: its logical representation and the encoded
 * certificate text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "credential", namespace = "http://wslayer.brivebex.org/", propOrder = {
        "credential",
        "credentialToken"
})
public class Credential {

    protected String credential;
    // The certificate text itself; the test helpers set only this field and leave the logical
    // representation null.
    protected String credentialToken;

    public String getCredential() {
        return credential;
    }

    public void setCredential(String value) {
        this.credential = value;
    }

    public String getCredentialToken() {
        return credentialToken;
    }

    public void setCredentialToken(String value) {
        this.credentialToken = value;
    }
}
