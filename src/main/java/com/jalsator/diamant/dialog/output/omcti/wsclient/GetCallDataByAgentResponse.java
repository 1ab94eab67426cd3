package com.jalsator.diamant.dialog.output.omcti.wsclient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCallDataByAgentResponse complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getCallDataByAgentResponse">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://ws.omcti.jalsator.com/}operationDataResponse" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCallDataByAgentResponse", propOrder = {"_return"})
public class GetCallDataByAgentResponse {

    // The field is named _return because return is a Java keyword. XmlElement maps it back to the
    // "return" element. That element is optional, so getReturn may give null.
    @XmlElement(name = "return")
    protected OperationDataResponse _return;

    /**
     * Gets the value of the return property.
     *
     * @return possible object is {@link OperationDataResponse }
     */
    public OperationDataResponse getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     *
     * @param value allowed object is {@link OperationDataResponse }
     */
    public void setReturn(OperationDataResponse value) {
        this._return = value;
    }

}
