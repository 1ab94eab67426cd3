package com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for Language complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="Language">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Prompt" type="{}PromptTextRealizer" maxOccurs="unbounded"/>
 *       </sequence>
 *       <attribute name="locale" type="{http://www.w3.org/2001/XMLSchema}string" default="en-US" />
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Language")
public class Language
{

    /**
     * JAXB fills this from the Prompt child elements. It stays null when there are none, which
     * getPrompts covers.
     */
    @XmlElement(name = "Prompt", required = true)
    protected List<PromptTextRealizer> prompts;
    /**
     * The initializer is the default when the locale attribute is absent. setLocale(null) can
     * still clear it.
     */
    @XmlAttribute(name = "locale")
    protected String                   locale = "en-US";

    /**
     *
     * Gets the value of the prompts property. <p> This accessor method returns a reference to the live list, not a
     * snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This
     * is why there is not a <CODE>set</CODE> method for the prompts property. <p> For example, to add a new item, do as
     * follows: <pre> getPrompts().add(newItem); </pre> <p> Objects of the following type(s) are allowed in the list
     * {@link PromptTextRealizer }
     *
     *
     */
    public List<PromptTextRealizer> getPrompts()
    {
        // The list is created on first access, so callers always get a non-null list, even for a
        // Language read with no prompts.
        if (prompts == null)
        {
            prompts = new ArrayList<PromptTextRealizer>();
        }
        return this.prompts;
    }

    /**
     * Method that returns the prompts map for easy access.
     *
     * @return Map<String, PromptTextRealizer> with PromptTextRealizer's
     */
    public Map<String, PromptTextRealizer> getPromptMap()
    {
        // A new map is built on every call, so changes to it do not reach the prompts list.
        // Callers that look up often should keep the result.
        Map<String, PromptTextRealizer> map = new HashMap<String, PromptTextRealizer>();
        for (PromptTextRealizer promptTextRealizer : getPrompts())
        {
            // Keys are prompt codes. When two prompts share a code, the later one in the list
            // wins. A prompt without a code is stored under the null key.
            map.put(promptTextRealizer.getCode(), promptTextRealizer);
        }
        return map;
    }

    /**
     * Gets the value of the locale property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getLocale()
    {
        return locale;
    }

    /**
     * Sets the value of the locale property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setLocale(String value)
    {
        this.locale = value;
    }

}
