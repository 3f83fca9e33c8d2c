package org.brivebex.wslayer.stubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.brivebex.wslayer.CredentialResponse;

/**
 * <p>Java class for getAuthorizationWSResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getAuthorizationWSResponse">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="return" type="{http://wslayer.brivebex.org/}credentialResponse" minOccurs="0"/>
 * &lt;/sequence>
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAuthorizationWSResponse", propOrder = {
        "_return"
})
public class GetAuthorizationWSResponse {

    // "return" is a Java keyword, so the field is named _return and mapped back to the element
    // name here; propOrder uses the field name, not the element name.
    @XmlElement(name = "return")
    protected CredentialResponse _return;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is
     * {@link CredentialResponse }
     */
    public CredentialResponse getReturn() {
        // May be null, since the element has minOccurs="0".
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is
     *              {@link CredentialResponse }
     */
    public void setReturn(CredentialResponse value) {
        this._return = value;
    }

}
