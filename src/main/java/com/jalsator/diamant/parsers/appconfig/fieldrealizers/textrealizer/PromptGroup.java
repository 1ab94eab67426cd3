package com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * a prompt group.
 *
 * Java class for PromptGroup complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="PromptGroup">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Language" type="{}Language" maxOccurs="unbounded"/>
 *       </sequence>
 *       <attribute name="type" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="tagAll" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="description" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       <attribute name="register" type="{http://www.w3.org/2001/XMLSchema}boolean" default="true" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PromptGroup")
public class PromptGroup
{

    /**
     * JAXB fills this from the Language child elements, and getLanguages replaces null with an
     * empty list.
     */
    @XmlElement(name = "Language", required = true)
    protected List<Language> languages;
    @XmlAttribute(name = "type")
    protected String         type;
    @XmlAttribute(name = "tagAll")
    protected String         tagAll;
    @XmlAttribute(name = "description")
    protected String         description;
    /**
     * Defaults to TRUE when the register attribute is absent. Because it is a Boolean object,
     * setRegister(null) makes isRegister return null.
     */
    @XmlAttribute(name = "register")
    protected Boolean        register = Boolean.TRUE;

    /**
     *
     * Gets the value of the languages property. <p> This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This
     * is why there is not a <CODE>set</CODE> method for the languages property. <p> For example, to add a new item, do
     * as follows: <pre> getLanguages().add(newItem); </pre> <p> Objects of the following type(s) are allowed in the
     * list {@link Language }
     *
     *
     */
    public List<Language> getLanguages()
    {
        // The list is created on first access, so callers never get null, even when the XML has no
        // Language elements.
        if (languages == null)
        {
            languages = new ArrayList<Language>();
        }
        return this.languages;
    }

    /**
     * Gets the value of the type property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getType()
    {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setType(String value)
    {
        this.type = value;
    }

    /**
     * Gets the value of the tagAll property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getTagAll()
    {
        return tagAll;
    }

    /**
     * Sets the value of the tagAll property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setTagAll(String value)
    {
        this.tagAll = value;
    }

    /**
     * Gets the value of the description property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the value of the description property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setDescription(String value)
    {
        this.description = value;
    }

    /**
     * Gets the value of the register property.
     *
     * @return possible object is {@link Boolean }
     *
     */
    public Boolean isRegister()
    {
        // This returns the wrapper object. Unboxing it into a boolean throws NullPointerException
        // if register was set to null.
        return register;
    }

    /**
     * Sets the value of the register property.
     *
     * @param value allowed object is {@link Boolean }
     *
     */
    public void setRegister(Boolean value)
    {
        this.register = value;
    }

}
