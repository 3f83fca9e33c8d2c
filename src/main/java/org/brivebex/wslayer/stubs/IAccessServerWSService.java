/*
 * Builds JAX-WS client proxies for the access server. A static initializer parses the fixed WSDL
 * URL once. The no-URL constructors fetch it through __getWsdlLocation, which rethrows any stored
 * parse failure. The other constructors take a WSDL URL from the caller, and optionally a service
 * name. getIAccessServerWSPort then asks the base Service for a proxy that implements
 * IAccessServerWS on the named port.
 */
package org.brivebex.wslayer.stubs;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "IAccessServerWSService",
        wsdlLocation = "http://localhost:9090/iAccessLiteServer/IAccessServerWSService?wsdl",
        targetNamespace = "http://wslayer.brivebex.org/")
public class IAccessServerWSService extends Service {

    private static final QName IACCESSSERVERWSSERVICE_QNAME = new QName("http://wslayer.brivebex.org/",
            "IAccessServerWSService");

    private static final URL IACCESSSERVERWSSERVICE_WSDL_LOCATION;
    private static final WebServiceException IACCESSSERVERWSSERVICE_EXCEPTION;
    static {
        // The parse failure is kept rather than thrown, so loading the class still succeeds; it is
        // raised only when a constructor that needs the default location runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("http://localhost:9090/iAccessLiteServer/IAccessServerWSService?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        IACCESSSERVERWSSERVICE_WSDL_LOCATION = url;
        IACCESSSERVERWSSERVICE_EXCEPTION = e;
    }

    public IAccessServerWSService() {
        super(__getWsdlLocation(), IACCESSSERVERWSSERVICE_QNAME);
    }

    public IAccessServerWSService(WebServiceFeature... features) {
        super(__getWsdlLocation(), IACCESSSERVERWSSERVICE_QNAME, features);
    }

    /**
     * Uses the caller's WSDL and never reads the default location, so a stored parse failure does
     * not affect this constructor or the ones below it.
     */
    public IAccessServerWSService(URL wsdlLocation) {
        super(wsdlLocation, IACCESSSERVERWSSERVICE_QNAME);
    }

    public IAccessServerWSService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, IACCESSSERVERWSSERVICE_QNAME, features);
    }

    public IAccessServerWSService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public IAccessServerWSService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    @WebEndpoint(name = "IAccessServerWSPort")
    public IAccessServerWS getIAccessServerWSPort() {
        // The port name must match a port of this service in the WSDL; otherwise getPort throws a
        // WebServiceException.
        return super.getPort(new QName("http://wslayer.brivebex.org/", "IAccessServerWSPort"), IAccessServerWS.class);
    }

    /**
     * The given features, such as addressing settings, are applied to the proxy that is returned.
     */
    @WebEndpoint(name = "IAccessServerWSPort")
    public IAccessServerWS getIAccessServerWSPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://wslayer.brivebex.org/", "IAccessServerWSPort"), IAccessServerWS.class, features);
    }

    /**
     * After a failed parse, every call throws the same stored exception instance.
     */
    private static URL __getWsdlLocation() {
        if (IACCESSSERVERWSSERVICE_EXCEPTION != null) {
            throw IACCESSSERVERWSSERVICE_EXCEPTION;
        }
        return IACCESSSERVERWSSERVICE_WSDL_LOCATION;
    }
}
