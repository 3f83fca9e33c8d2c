package org.brivebex.wslayer.stubs;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

import org.brivebex.wslayer.Credential;
import org.brivebex.wslayer.CredentialResponse;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the org.brivebex.wslayer.stubs package. <p>An
 * ObjectFactory allows you to programatically construct new instances of the Java
 * representation for XML content. The Java representation of XML content can
 * consist of schema derived interfaces and classes representing the binding of
 * schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory
{

	private final static QName _GetAuthorizationWSResponse_QNAME = new QName(
	"http://wslayer.brivebex.org/", "getAuthorizationWSResponse");
	private final static QName _CloseSessionWS_QNAME = new QName(
	"http://wslayer.brivebex.org/", "closeSessionWS");
	private final static QName _GetAuthorizationWS_QNAME = new QName(
	"http://wslayer.brivebex.org/", "getAuthorizationWS");
	private final static QName _CloseSessionWSResponse_QNAME = new QName(
	"http://wslayer.brivebex.org/", "closeSessionWSResponse");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: org.brivebex.wslayer.stubs
	 * 
	 */
	public ObjectFactory()
	{

	}

	/**
	 * Create an instance of {@link GetAuthorizationWS }
	 * 
	 */
	public GetAuthorizationWS createGetAuthorizationWS()
	{
		return new GetAuthorizationWS();
	}

	/**
	 * Create an instance of {@link GetAuthorizationWSResponse }
	 * 
	 */
	public GetAuthorizationWSResponse createGetAuthorizationWSResponse()
	{
		return new GetAuthorizationWSResponse();
	}

	/**
	 * Create an instance of {@link CloseSessionWS }
	 * 
	 */
	public CloseSessionWS createCloseSessionWS()
	{
		return new CloseSessionWS();
	}

	/**
	 * Create an instance of {@link CredentialResponse }
	 * 
	 */
	public CredentialResponse createCredentialResponse()
	{
		// Credential and CredentialResponse are imported from org.brivebex.wslayer, not this stubs
		// package, but are still created through this registry.
		return new CredentialResponse();
	}

	/**
	 * Create an instance of {@link CloseSessionWSResponse }
	 * 
	 */
	public CloseSessionWSResponse createCloseSessionWSResponse()
	{
		return new CloseSessionWSResponse();
	}

	/**
	 * Create an instance of {@link Credential }
	 * 
	 */
	public Credential createCredential()
	{
		return new Credential();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link GetAuthorizationWSResponse }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://wslayer.brivebex.org/", name = "getAuthorizationWSResponse")
	public JAXBElement<GetAuthorizationWSResponse> createGetAuthorizationWSResponse(
			GetAuthorizationWSResponse value)
	{
		// Unlike the no-argument creators above, these overloads wrap an existing bean under its
		// element name for marshalling. The null scope makes the element global, matching the
		// top-level @XmlElementDecl.
		return new JAXBElement<GetAuthorizationWSResponse>(
				_GetAuthorizationWSResponse_QNAME,
				GetAuthorizationWSResponse.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link CloseSessionWS }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://wslayer.brivebex.org/", name = "closeSessionWS")
	public JAXBElement<CloseSessionWS> createCloseSessionWS(
			CloseSessionWS value)
	{
		return new JAXBElement<CloseSessionWS>(_CloseSessionWS_QNAME,
				CloseSessionWS.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link GetAuthorizationWS }{@code >}
	 * 
	 */
	@XmlElementDecl(namespace = "http://wslayer.brivebex.org/", name = "getAuthorizationWS")
	public JAXBElement<GetAuthorizationWS> createGetAuthorizationWS(
			GetAuthorizationWS value)
	{
		return new JAXBElement<GetAuthorizationWS>(_GetAuthorizationWS_QNAME,
				GetAuthorizationWS.class, null, value);
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link CloseSessionWSResponse }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://wslayer.brivebex.org/", name = "closeSessionWSResponse")
	public JAXBElement<CloseSessionWSResponse> createCloseSessionWSResponse(
			CloseSessionWSResponse value)
	{
		return new JAXBElement<CloseSessionWSResponse>(
				_CloseSessionWSResponse_QNAME,
				CloseSessionWSResponse.class, null, value);
	}

}
