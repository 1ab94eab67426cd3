package com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for TextRealizerConfig complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="TextRealizerConfig">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="PromptGroup" type="{}PromptGroup" maxOccurs="unbounded"/>
 *       </sequence>
 *       <attribute name="version" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlRootElement(name = "TextRealizerConfig")
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextRealizerConfig")
public class TextRealizerConfig
{

    /**
     * This holds the PromptGroup children of the root element, and getPromptGroups replaces null
     * with an empty list.
     */
    @XmlElement(name = "PromptGroup", required = true)
    protected List<PromptGroup> promptGroups;
    /**
     * The version is read as a plain string. Nothing here checks or compares it.
     */
    @XmlAttribute(name = "version")
    protected String            version;

    /**
     *
     * Gets the value of the promptGroups property. <p> This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This
     * is why there is not a <CODE>set</CODE> method for the promptGroups property. <p> For example, to add a new item,
     * do as follows: <pre> getPromptGroups().add(newItem); </pre> <p> Objects of the following type(s) are allowed in
     * the list {@link PromptGroup }
     *
     *
     */
    public List<PromptGroup> getPromptGroups()
    {
        // The list is created on first access, so a file with no PromptGroup elements yields an
        // empty list, not null.
        if (promptGroups == null)
        {
            promptGroups = new ArrayList<PromptGroup>();
        }
        return this.promptGroups;
    }

    /**
     * Gets the value of the version property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getVersion()
    {
        return version;
    }

    /**
     * Sets the value of the version property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setVersion(String value)
    {
        this.version = value;
    }

}
