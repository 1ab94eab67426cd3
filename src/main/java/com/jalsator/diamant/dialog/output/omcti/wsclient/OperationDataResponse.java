package com.jalsator.diamant.dialog.output.omcti.wsclient;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for operationDataResponse complex type.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "operationDataResponse", propOrder = {
    "success",
    "errorDescription",
    "callDataSize",
    "callDataArray"
})
public class OperationDataResponse {

    // success is a primitive, so it reads as false when the element is absent from the response.
    protected boolean success;
    protected String errorDescription;

    // callDataSize is its own element and is not derived from callDataArray; nothing here keeps
    // the two in step.
    protected int callDataSize;
    
    // nillable = true makes a null entry in the list marshal as an xsi:nil element instead of
    // being left out.
    @XmlElement(nillable = true)
    protected List<CallData> callDataArray;

    /**
     * Gets the value of the success property.
     * 
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Sets the value of the success property.
     * 
     */
    public void setSuccess(boolean value) {
        this.success = value;
    }

    /**
     * Gets the value of the errorDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Sets the value of the errorDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setErrorDescription(String value) {
        this.errorDescription = value;
    }

    /**
     * Gets the value of the callDataSize property.
     * 
     */
    public int getCallDataSize() {
        return callDataSize;
    }

    /**
     * Sets the value of the callDataSize property.
     * 
     */
    public void setCallDataSize(int value) {
        this.callDataSize = value;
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
        // The list is created on first access, so this never returns null and an absent element
        // reads as an empty list.
        if (callDataArray == null) {
            callDataArray = new ArrayList<CallData>();
        }
        return this.callDataArray;
    }

}
