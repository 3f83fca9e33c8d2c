/*
 * Declares the client-side contract for the remote access server, with two operations. A call to
 * getAuthorizationWS has its four arguments packed into a GetAuthorizationWS request bean, and the
 * return element of GetAuthorizationWSResponse is unpacked as the CredentialResponse result.
 * closeSessionWS exchanges the empty CloseSessionWS and CloseSessionWSResponse beans. Callers get
 * an implementation as a proxy from IAccessServerWSService.getIAccessServerWSPort.
 */
package org.brivebex.wslayer.stubs;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;

/**
 * XmlSeeAlso adds ObjectFactory to the JAXB context built for this interface, so the classes it
 * references can be bound too.
 */
@WebService(targetNamespace = "http://wslayer.brivebex.org/", name = "IAccessServerWS")
@XmlSeeAlso({ObjectFactory.class})
public interface IAccessServerWS {

    // The empty target namespace on the result and the parameters leaves those elements
    // unqualified, while the wrapper elements are in the service namespace.
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAuthorizationWS", targetNamespace = "http://wslayer.brivebex.org/", className = "org.brivebex.wslayer.stubs.GetAuthorizationWS")
    @ResponseWrapper(localName = "getAuthorizationWSResponse", targetNamespace = "http://wslayer.brivebex.org/", className = "org.brivebex.wslayer.stubs.GetAuthorizationWSResponse")
    @WebMethod
    @Action(input = "http://wslayer.brivebex.org/IAccessServerWS/getAuthorizationWSRequest", output = "http://wslayer.brivebex.org/IAccessServerWS/getAuthorizationWSResponse")
    public CredentialResponse getAuthorizationWS(
            @WebParam(name = "requestedService", targetNamespace = "")
            String requestedService,
            @WebParam(name = "requestedCredential", targetNamespace = "")
            String requestedCredential,
            @WebParam(name = "presentedCredentials", targetNamespace = "")
            List<Credential> presentedCredentials,
            @WebParam(name = "deniedCredentials", targetNamespace = "")
            List<String> deniedCredentials
    );

    // Takes and returns nothing, so both wrappers carry no content, and only the operation name
    // and action URIs identify the call.
    @RequestWrapper(localName = "closeSessionWS", targetNamespace = "http://wslayer.brivebex.org/", className = "org.brivebex.wslayer.stubs.CloseSessionWS")
    @ResponseWrapper(localName = "closeSessionWSResponse", targetNamespace = "http://wslayer.brivebex.org/", className = "org.brivebex.wslayer.stubs.CloseSessionWSResponse")
    @WebMethod
    @Action(input = "http://wslayer.brivebex.org/IAccessServerWS/closeSessionWSRequest", output = "http://wslayer.brivebex.org/IAccessServerWS/closeSessionWSResponse")
    public void closeSessionWS();
}
