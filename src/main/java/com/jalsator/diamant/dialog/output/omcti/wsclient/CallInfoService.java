package com.jalsator.diamant.dialog.output.omcti.wsclient;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "CallInfoService", targetNamespace = "http://ws.omcti.jalsator.com/")
public class CallInfoService
    extends Service
{

    /**
     * SERVICE and CallInfoPort must match the service and port names in the WSDL, or the port
     * lookup fails.
     */
    public final static QName SERVICE = new QName("http://ws.omcti.jalsator.com/", "CallInfoService");
    public final static QName CallInfoPort = new QName("http://ws.omcti.jalsator.com/", "CallInfoPort");

    /**
     * wsdlLocation must resolve to a WSDL that declares SERVICE.
     */
    public CallInfoService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     *
     * @return
     *     returns CallInfo
     */
    @WebEndpoint(name = "CallInfoPort")
    public CallInfo getCallInfoPort() {
        return super.getPort(CallInfoPort, CallInfo.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code>
     *      parameter will have their default values.
     * @return
     *     returns CallInfo
     */
    @WebEndpoint(name = "CallInfoPort")
    public CallInfo getCallInfoPort(WebServiceFeature... features) {
        // Features that are supported but not passed keep their default values.
        return super.getPort(CallInfoPort, CallInfo.class, features);
    }

}
