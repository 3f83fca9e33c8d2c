package org.brivebex.wslayer.stubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import org.brivebex.wslayer.Credential;

/**
 * <p>Java class for getAuthorizationWS complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getAuthorizationWS">
 * &lt;complexContent>
 * &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 * &lt;sequence>
 * &lt;element name="requestedService" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 * &lt;element name="requestedCredential" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 * &lt;element name="presentedCredentials" type="{http://wslayer.brivebex.org/}credential" maxOccurs="unbounded" minOccurs="0"/>
 * &lt;element name="deniedCredentials" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 * &lt;/sequence>
 * &lt;/restriction>
 * &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getAuthorizationWS", propOrder = {
        "requestedService",
        "requestedCredential",
        "presentedCredentials",
        "deniedCredentials"
})
public class GetAuthorizationWS {

    // Field names must match the propOrder list and the schema element names, because field access
    // makes JAXB bind these fields directly; renaming one changes the XML sent.
    protected String requestedService;
    protected String requestedCredential;
    // Stays null until first read; a message with no presentedCredentials elements also leaves it
    // null.
    protected List<Credential> presentedCredentials;
    protected List<String> deniedCredentials;

    /**
     * Gets the value of the requestedService property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRequestedService() {
        return requestedService;
    }

    /**
     * Sets the value of the requestedService property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRequestedService(String value) {
        this.requestedService = value;
    }

    /**
     * Gets the value of the requestedCredential property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRequestedCredential() {
        return requestedCredential;
    }

    /**
     * Sets the value of the requestedCredential property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRequestedCredential(String value) {
        this.requestedCredential = value;
    }

    /**
     * Gets the value of the presentedCredentials property.
     * <p/>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the presentedCredentials property.
     * <p/>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPresentedCredentials().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Credential }
     */
    public List<Credential> getPresentedCredentials() {
        // Created on first access so callers never get null: an absent list reads as empty, and
        // adding to the returned list is the only way to supply items, as there is no setter.
        if (presentedCredentials == null) {
            presentedCredentials = new ArrayList<Credential>();
        }
        return this.presentedCredentials;
    }

    /**
     * Gets the value of the deniedCredentials property.
     * <p/>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the deniedCredentials property.
     * <p/>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDeniedCredentials().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getDeniedCredentials() {
        // Same rule as presentedCredentials: an empty list and a null one both produce no
        // deniedCredentials elements.
        if (deniedCredentials == null) {
            deniedCredentials = new ArrayList<String>();
        }
        return this.deniedCredentials;
    }

}
