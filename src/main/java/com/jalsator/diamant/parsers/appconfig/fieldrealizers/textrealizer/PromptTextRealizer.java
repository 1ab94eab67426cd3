package com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer;

import com.jalsator.diamant.dialog.promptlibrary.PromptID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 *         Class for simple prompts
 *
 * Java class for PromptTextRealizer complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * <complexType name="PromptTextRealizer">
 *   <simpleContent>
 *     <extension base="<http://www.w3.org/2001/XMLSchema>string">
 *       <attribute name="code" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     </extension>
 *   </simpleContent>
 * </complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PromptTextRealizer")
public class PromptTextRealizer
{

    /**
     * The code attribute is the key used by Language.getPromptMap.
     */
    @XmlAttribute(name = "code")
    protected String code;
    /**
     * The prompt text is the element's text content, not an attribute.
     */
    @XmlValue
    protected String prompt;
    /**
     * XmlTransient keeps the id out of XML reading and writing. It is null after unmarshalling
     * until setId is called.
     */
    @XmlTransient
    private PromptID promptID;

    /**
     * Gets the value of the code property.
     *
     * @return possible object is {@link String }
     *
     */
    public String getCode()
    {
        return code;
    }

    /**
     * Sets the value of the code property.
     *
     * @param value allowed object is {@link String }
     *
     */
    public void setCode(String value)
    {
        this.code = value;
    }

    /**
     * @return the prompt
     */
    public String getPrompt()
    {
        return prompt;
    }

    /**
     * @param prompt the prompt to set
     */
    public void setPrompt(String prompt)
    {
        this.prompt = prompt;
    }

    /**
     * @return the promptID
     */
    public PromptID getId()
    {
        // This returns null until setId has been called.
        return promptID;
    }

    /**
     * @param id the promptID to set
     */
    public void setId(PromptID id)
    {
        this.promptID = id;
    }

}
