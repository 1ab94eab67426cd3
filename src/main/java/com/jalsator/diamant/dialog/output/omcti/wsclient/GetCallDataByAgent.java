package com.jalsator.diamant.dialog.output.omcti.wsclient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCallDataByAgent complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getCallDataByAgent">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="agentId" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCallDataByAgent", propOrder = {"agentId"})
public class GetCallDataByAgent {

    // Request wrapper for getCallDataByAgent. agentId is optional in the schema, so a null value
    // leaves the element out instead of failing.
    protected String agentId;

    /**
     * Gets the value of the agentId property.
     *
     * @return possible object is {@link String }
     */
    public String getAgentId() {
        return agentId;
    }

    /**
     * Sets the value of the agentId property.
     *
     * @param value allowed object is {@link String }
     */
    public void setAgentId(String value) {
        this.agentId = value;
    }

}
