package com.jalsator.diamant.dialog.output.omcti.wsclient;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java element interface
 * in the com.jalsator.diamant.dialog.output.omcti.wsclient package.
 * <p>An ObjectFactory allows you to programatically construct new instances of the Java representation for XML content. The Java representation of XML content can consist of schema derived interfaces and classes representing the binding of schema type definitions, element declarations and model groups.  Factory methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Element names for the request and response wrappers, all in the service namespace. Each must
     * match the name in its XmlElementDecl below and the localName in the matching CallInfo
     * wrapper. Otherwise JAXB cannot pair the element with its class.
     */
    private final static QName _GetCallDataByUcidQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByUcid");
    private final static QName _SetCallDataByAgentResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByAgentResponse");
    private final static QName _GetCallDataByAgentQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByAgent");
    private final static QName _GetCallDataByUcidResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByUcidResponse");
    private final static QName _SetCallDataByUcidResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByUcidResponse");
    private final static QName _GetCallDataByAgentResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByAgentResponse");
    private final static QName _GetCallDataByExtensionResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByExtensionResponse");
    private final static QName _GetCallDataByExtensionQNAME = new QName("http://ws.omcti.jalsator.com/", "getCallDataByExtension");
    private final static QName _SetCallDataByAgentQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByAgent");
    private final static QName _SetCallDataByUcidQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByUcid");
    private final static QName _SetCallDataByExtensionQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByExtension");
    private final static QName _SetCallDataByExtensionResponseQNAME = new QName("http://ws.omcti.jalsator.com/", "setCallDataByExtensionResponse");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.jalsator.diamant.dialog.output.omcti.wsclient
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SetCallDataByExtension }
     *
     */
    public SetCallDataByExtension createSetCallDataByExtension() {
        // The no-argument creators only return new empty instances, and every field starts null.
        // Callers fill in the fields before marshalling.
        return new SetCallDataByExtension();
    }

    /**
     * Create an instance of {@link SetCallDataByExtensionResponse }
     *
     */
    public SetCallDataByExtensionResponse createSetCallDataByExtensionResponse() {
        return new SetCallDataByExtensionResponse();
    }

    /**
     * Create an instance of {@link SetCallDataByUcid }
     *
     */
    public SetCallDataByUcid createSetCallDataByUcid() {
        // This overload builds the bare value object. The overload that takes a SetCallDataByUcid
        // wraps a filled value in a named element.
        return new SetCallDataByUcid();
    }

    /**
     * Create an instance of {@link SetCallDataByAgent }
     *
     */
    public SetCallDataByAgent createSetCallDataByAgent() {
        return new SetCallDataByAgent();
    }

    /**
     * Create an instance of {@link GetCallDataByExtension }
     *
     */
    public GetCallDataByExtension createGetCallDataByExtension() {
        return new GetCallDataByExtension();
    }

    /**
     * Create an instance of {@link SetCallDataByAgentResponse }
     *
     */
    public SetCallDataByAgentResponse createSetCallDataByAgentResponse() {
        return new SetCallDataByAgentResponse();
    }

    /**
     * Create an instance of {@link GetCallDataByUcid }
     *
     */
    public GetCallDataByUcid createGetCallDataByUcid() {
        return new GetCallDataByUcid();
    }

    /**
     * Create an instance of {@link GetCallDataByExtensionResponse }
     *
     */
    public GetCallDataByExtensionResponse createGetCallDataByExtensionResponse() {
        return new GetCallDataByExtensionResponse();
    }

    /**
     * Create an instance of {@link GetCallDataByAgentResponse }
     *
     */
    public GetCallDataByAgentResponse createGetCallDataByAgentResponse() {
        return new GetCallDataByAgentResponse();
    }

    /**
     * Create an instance of {@link GetCallDataByAgent }
     *
     */
    public GetCallDataByAgent createGetCallDataByAgent() {
        return new GetCallDataByAgent();
    }

    /**
     * Create an instance of {@link GetCallDataByUcidResponse }
     *
     */
    public GetCallDataByUcidResponse createGetCallDataByUcidResponse() {
        return new GetCallDataByUcidResponse();
    }

    /**
     * Create an instance of {@link SetCallDataByUcidResponse }
     *
     */
    public SetCallDataByUcidResponse createSetCallDataByUcidResponse() {
        return new SetCallDataByUcidResponse();
    }

    /**
     * Create an instance of {@link CallData }
     *
     */
    public CallData createCallData() {
        // CallData, OperationResponse and OperationDataResponse appear only as nested types. They
        // get a plain creator here but no JAXBElement creator.
        return new CallData();
    }

    /**
     * Create an instance of {@link OperationResponse }
     *
     */
    public OperationResponse createOperationResponse() {
        return new OperationResponse();
    }

    /**
     * Create an instance of {@link OperationDataResponse }
     *
     */
    public OperationDataResponse createOperationDataResponse() {
        return new OperationDataResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByUcid }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByUcid }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByUcid")
    public JAXBElement<GetCallDataByUcid> createGetCallDataByUcid(GetCallDataByUcid value) {
        // Passing null as scope makes this a global element declaration. The element name comes
        // from the QName constant, not from the class name. The value is wrapped as passed,
        // without checks, so a null value gives an element with no content.
        return new JAXBElement<GetCallDataByUcid>(_GetCallDataByUcidQNAME, GetCallDataByUcid.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByAgentResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByAgentResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByAgentResponse")
    public JAXBElement<SetCallDataByAgentResponse> createSetCallDataByAgentResponse(SetCallDataByAgentResponse value) {
        // Same pattern as above: the fixed QName names the element, the class gives its declared
        // type, and a null scope makes the declaration global.
        return new JAXBElement<SetCallDataByAgentResponse>(_SetCallDataByAgentResponseQNAME, SetCallDataByAgentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByAgent }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByAgent }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByAgent")
    public JAXBElement<GetCallDataByAgent> createGetCallDataByAgent(GetCallDataByAgent value) {
        return new JAXBElement<GetCallDataByAgent>(_GetCallDataByAgentQNAME, GetCallDataByAgent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByUcidResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByUcidResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByUcidResponse")
    public JAXBElement<GetCallDataByUcidResponse> createGetCallDataByUcidResponse(GetCallDataByUcidResponse value) {
        return new JAXBElement<GetCallDataByUcidResponse>(_GetCallDataByUcidResponseQNAME, GetCallDataByUcidResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByUcidResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByUcidResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByUcidResponse")
    public JAXBElement<SetCallDataByUcidResponse> createSetCallDataByUcidResponse(SetCallDataByUcidResponse value) {
        return new JAXBElement<SetCallDataByUcidResponse>(_SetCallDataByUcidResponseQNAME, SetCallDataByUcidResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByAgentResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByAgentResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByAgentResponse")
    public JAXBElement<GetCallDataByAgentResponse> createGetCallDataByAgentResponse(GetCallDataByAgentResponse value) {
        return new JAXBElement<GetCallDataByAgentResponse>(_GetCallDataByAgentResponseQNAME, GetCallDataByAgentResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByExtensionResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByExtensionResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByExtensionResponse")
    public JAXBElement<GetCallDataByExtensionResponse> createGetCallDataByExtensionResponse(GetCallDataByExtensionResponse value) {
        return new JAXBElement<GetCallDataByExtensionResponse>(_GetCallDataByExtensionResponseQNAME, GetCallDataByExtensionResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetCallDataByExtension }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link GetCallDataByExtension }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "getCallDataByExtension")
    public JAXBElement<GetCallDataByExtension> createGetCallDataByExtension(GetCallDataByExtension value) {
        return new JAXBElement<GetCallDataByExtension>(_GetCallDataByExtensionQNAME, GetCallDataByExtension.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByAgent }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByAgent }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByAgent")
    public JAXBElement<SetCallDataByAgent> createSetCallDataByAgent(SetCallDataByAgent value) {
        return new JAXBElement<SetCallDataByAgent>(_SetCallDataByAgentQNAME, SetCallDataByAgent.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByUcid }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByUcid }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByUcid")
    public JAXBElement<SetCallDataByUcid> createSetCallDataByUcid(SetCallDataByUcid value) {
        // Reuses the name of the no-argument creator as an overload. Only the argument list tells
        // the two apart, so keep both signatures distinct.
        return new JAXBElement<SetCallDataByUcid>(_SetCallDataByUcidQNAME, SetCallDataByUcid.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByExtension }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByExtension }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByExtension")
    public JAXBElement<SetCallDataByExtension> createSetCallDataByExtension(SetCallDataByExtension value) {
        return new JAXBElement<SetCallDataByExtension>(_SetCallDataByExtensionQNAME, SetCallDataByExtension.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SetCallDataByExtensionResponse }{@code >}}
     *
     * @param value Java instance representing xml element's value.
     * @return the new instance of {@link JAXBElement }{@code <}{@link SetCallDataByExtensionResponse }{@code >}}
     */
    @XmlElementDecl(namespace = "http://ws.omcti.jalsator.com/", name = "setCallDataByExtensionResponse")
    public JAXBElement<SetCallDataByExtensionResponse> createSetCallDataByExtensionResponse(SetCallDataByExtensionResponse value) {
        return new JAXBElement<SetCallDataByExtensionResponse>(_SetCallDataByExtensionResponseQNAME, SetCallDataByExtensionResponse.class, null, value);
    }

}
