package com.jalsator.diamant.modules.asr.parser.deepasr;

import javax.xml.bind.annotation.XmlElement;

/**
 * Maps SWI_literalTimings. The alignment is null when that child element is missing.
 */
public class SWILiteralTimings {

    private Alignment alignment;

    /**
     * @return the alignment
     */
    public Alignment getAlignment() {
        return alignment;
    }

    /**
     * @param alignment the alignment to set
     */
    @XmlElement(name = "alignment")
    public void setAlignment(Alignment alignment) {
        this.alignment = alignment;
    }

}
