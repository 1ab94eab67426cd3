/*
 * Declares the SOAP interface of the call-information service, from which JAX-WS builds the proxy
 * that CallInfoService.getCallInfoPort returns. It has three reads, by ucid, agent id or
 * extension, each answering with an OperationDataResponse, and three writes of a CallData list, by
 * agent id, by ucid plus a server name, or by extension, each answering with an OperationResponse.
 * On every method the @Action pair names the request and response actions, the wrapper annotations
 * give each message's element name, and @WebParam names the child elements. OmCtiService calls
 * only getCallDataByUcid and setCallDataByUcid.
 */
package com.jalsator.diamant.dialog.output.omcti.wsclient;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Action;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://ws.omcti.jalsator.com/", name = "CallInfo")
@XmlSeeAlso({
    // Listing ObjectFactory here makes JAXB bind it together with this interface, so the classes
    // it creates, the request and response wrappers, CallData, OperationResponse and
    // OperationDataResponse, along with its element declarations for each operation's request and
    // response, are all known to the context that reads and writes these messages. Each element
    // declaration there wraps a value in a JAXBElement under its operation's QName in this same
    // namespace.
    ObjectFactory.class
})
public interface CallInfo {


    /**
     * 
     * @param ucid
     * @return
     *     returns OperationDataResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByUcidRequest", output = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByUcidResponse")
    @RequestWrapper(localName = "getCallDataByUcid", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByUcid")
    @ResponseWrapper(localName = "getCallDataByUcidResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByUcidResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationDataResponse getCallDataByUcid(
        @WebParam(name = "ucid", targetNamespace = "")
        String ucid);

    /**
     * 
     * @param agentId
     * @return
     *     returns OperationDataResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByAgentRequest", output = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByAgentResponse")
    @RequestWrapper(localName = "getCallDataByAgent", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByAgent")
    @ResponseWrapper(localName = "getCallDataByAgentResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByAgentResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationDataResponse getCallDataByAgent(
        @WebParam(name = "agentId", targetNamespace = "")
        String agentId);

    /**
     * 
     * @param extension
     * @return
     *     returns OperationDataResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByExtensionRequest", output = "http://ws.omcti.jalsator.com/CallInfo/getCallDataByExtensionResponse")
    @RequestWrapper(localName = "getCallDataByExtension", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByExtension")
    @ResponseWrapper(localName = "getCallDataByExtensionResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.GetCallDataByExtensionResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationDataResponse getCallDataByExtension(
        @WebParam(name = "extension", targetNamespace = "")
        String extension);

    /**
     * 
     * @param agentId
     * @param callDataArray
     * @return
     *     returns OperationResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByAgentRequest", output = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByAgentResponse")
    @RequestWrapper(localName = "setCallDataByAgent", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByAgent")
    @ResponseWrapper(localName = "setCallDataByAgentResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByAgentResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationResponse setCallDataByAgent(
        @WebParam(name = "agentId", targetNamespace = "")
        String agentId,
        @WebParam(name = "callDataArray", targetNamespace = "")
        List<CallData> callDataArray);

    /**
     * 
     * @param serverName
     * @param ucid
     * @param callDataArray
     * @return
     *     returns OperationResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByUcidRequest", output = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByUcidResponse")
    @RequestWrapper(localName = "setCallDataByUcid", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByUcid")
    @ResponseWrapper(localName = "setCallDataByUcidResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByUcidResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationResponse setCallDataByUcid(
        @WebParam(name = "ucid", targetNamespace = "")
        String ucid,
        @WebParam(name = "serverName", targetNamespace = "")
        String serverName,
        @WebParam(name = "callDataArray", targetNamespace = "")
        List<CallData> callDataArray);

    /**
     * 
     * @param callDataArray
     * @param extension
     * @return
     *     returns OperationResponse
     */
    @WebMethod
    @Action(input = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByExtensionRequest", output = "http://ws.omcti.jalsator.com/CallInfo/setCallDataByExtensionResponse")
    @RequestWrapper(localName = "setCallDataByExtension", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByExtension")
    @ResponseWrapper(localName = "setCallDataByExtensionResponse", targetNamespace = "http://ws.omcti.jalsator.com/", className = "jalsator.dialog.output.omcti.wsclient.SetCallDataByExtensionResponse")
    @WebResult(name = "return", targetNamespace = "")
    public OperationResponse setCallDataByExtension(
        @WebParam(name = "extension", targetNamespace = "")
        String extension,
        @WebParam(name = "callDataArray", targetNamespace = "")
        List<CallData> callDataArray);

}
