package com.jalsator.diamant.dialog.output.omcti.wsclient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getCallDataByUcid complex type.
 * <p/>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p/>
 * <pre>
 * &lt;complexType name="getCallDataByUcid">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ucid" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCallDataByUcid", propOrder = {"ucid"})
public class GetCallDataByUcid {

    // Request wrapper for getCallDataByUcid. ucid is optional in the schema, so a null value
    // leaves the element out instead of failing.
    protected String ucid;

    /**
     * Gets the value of the ucid property.
     *
     * @return possible object is {@link String }
     */
    public String getUcid() {
        return ucid;
    }

    /**
     * Sets the value of the ucid property.
     *
     * @param value allowed object is {@link String }
     */
    public void setUcid(String value) {
        this.ucid = value;
    }

}
