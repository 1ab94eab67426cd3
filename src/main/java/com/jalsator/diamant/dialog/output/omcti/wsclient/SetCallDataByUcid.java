package com.jalsator.diamant.dialog.output.omcti.wsclient;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for setCallDataByUcid complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "setCallDataByUcid", propOrder = {
    "ucid",
    "serverName",
    "callDataArray"
})
public class SetCallDataByUcid {

    // propOrder fixes the order as ucid, serverName, callDataArray; a null ucid or serverName is
    // left out of the marshalled element.
    protected String ucid;
    // serverName travels alongside ucid in this request and is set separately from it.
    protected String serverName;
    // Unlike OperationDataResponse, this list is not marked nillable.
    protected List<CallData> callDataArray;

    /**
     * Gets the value of the ucid property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUcid() {
        return ucid;
    }

    /**
     * Sets the value of the ucid property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUcid(String value) {
        this.ucid = value;
    }

    /**
     * Gets the value of the serverName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServerName() {
        return serverName;
    }

    /**
     * Sets the value of the serverName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServerName(String value) {
        this.serverName = value;
    }

    /**
     * Gets the value of the callDataArray property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the callDataArray property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCallDataArray().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link CallData }
     * 
     * 
     */
    public List<CallData> getCallDataArray() {
        // Created on first access so callers can add to it directly; later calls return that same
        // list, so edits go into the request.
        if (callDataArray == null) {
            callDataArray = new ArrayList<CallData>();
        }
        return this.callDataArray;
    }

}
