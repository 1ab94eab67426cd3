/*
 * JAXB binding for an interpretation's instance element, whose SWI_literalTimings child carries
 * the word alignment. The getter returns null when that element is absent.
 */
package com.jalsator.diamant.modules.asr.parser.deepasr;

import javax.xml.bind.annotation.XmlElement;

public class DeepAsrInstance {

    private SWILiteralTimings swiLiteralTimings;

    /**
     * @return the swiLiteralTimings
     */
    public SWILiteralTimings getSwiLiteralTimings() {
        return swiLiteralTimings;
    }

    /**
     * @param swiLiteralTimings the swiLiteralTimings to set
     */
    @XmlElement(name = "SWI_literalTimings")
    public void setSwiLiteralTimings(SWILiteralTimings swiLiteralTimings) {
        this.swiLiteralTimings = swiLiteralTimings;
    }

}
