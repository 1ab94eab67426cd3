/*
 * Realizer that wraps a raw value in SSML-style markup. realizeValue optionally spells the value
 * out character by character. It then nests the value, from the inside out, in say-as, prosody and
 * p elements, each added only when its setting is non-empty. It returns a PromptID built from the
 * markup, with a "T-" prefix on the first argument.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.loggers.DialogLogger;

public class TTSRealizer extends RawRealizer {

    private String language;
    private String rate;
    private String volume;
    private String interpretAs;
    private boolean spelled;

    // true if a rate or a volume is given
    private boolean hasProsody;

    //language (p), interpret-as (say-as), rate and volume (prosody)
    public TTSRealizer(String language, String rate, String volume, String interpretAs, boolean spelled) {
        this.language = language;
        this.rate = rate;
        this.volume = volume;
        this.interpretAs = interpretAs;
        this.spelled = spelled;
        this.hasProsody = (rate != null && rate.length() > 0) || (volume != null && volume.length()>0);
    }

    /**
     * Shares this instance; the settings have no setters, so sharing exposes only the inherited
     * logger and app.
     */
    public FieldRealizer getCopy()
    {
        return this;
    }


    public PromptID realizeValue(String realizeType, String rawValue, FieldsContainer fieldsContainer, DialogLogger logger)
    {
        // rawValue must not be null, since the StringBuilder constructor throws on a null string.
        StringBuilder sb = new StringBuilder(rawValue);

        // Spelling puts a space after every character, the last included: "AB1" becomes "A B 1 ".
        if (spelled) {
            sb = new StringBuilder();
            for (int i=0; i<rawValue.length(); i++) {
                sb.append(rawValue.charAt(i)).append(" ");
            }
        }

        if (interpretAs != null && interpretAs.length()>0) {
            sb = new StringBuilder().append("<say-as interpret-as=\"").append(interpretAs).append("\">").append(sb).append("</say-as>");
        }

        if (hasProsody) {
            // The literal ends in a space and each attribute starts with one, so rate "slow" gives
            // <prosody  rate="slow"> with two spaces.
            String tmp = "<prosody ";

            if (rate != null && rate.length()>0) tmp += " rate=\""+rate+"\"";
            if (volume != null && volume.length()>0) tmp += " volume=\""+volume+"\"";

            sb = new StringBuilder().append(tmp).append(">").append(sb).append("</prosody>");
        }
        // Each wrap encloses the previous result, so with every setting and "42" the output is <p
        // ...><prosody ...><say-as ...>42</say-as></prosody></p>.
        if (language != null && language.length()>0) {
            sb = new StringBuilder().append("<p xml:lang=\"").append(language).append("\">").append(sb).append("</p>");
        }

        return new PromptID("T-" + sb.toString(), sb.toString());
    }

}
