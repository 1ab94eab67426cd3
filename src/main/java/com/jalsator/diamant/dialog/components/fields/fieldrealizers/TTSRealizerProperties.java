/*
 * Realizer properties for TTS output. Besides a type and name, they store a language, rate,
 * volume, interpret-as value and an interject-space flag, each changeable through setters.
 * toString lists only the settings that are non-empty or on.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

public class TTSRealizerProperties extends RealizerProperties {

    /** Used together with <p> to indicate the language in which content within this element is written. */
    private String xmlLang;

    /** The speaking rate, used in the prosody element. */
    private String rate;

    /** The volume level, used in the prosody element. */
    private String volume;

    /** The interpret-as attribute indicates the content type of the contained text construct. */
    private String interpretAs;

    /** Whether space interjection is on. */
    private boolean interjectSpace = false;

    public TTSRealizerProperties(RealizerType type, String name, String classPrefix, String xmlLang, String rate, String volume, String interpretAs, boolean interjectSpace)
    {
        // A null class name makes the base resolve the class name to the prefix, a dot and the
        // realizer name; the null preposition and false flags leave those base features off.
        super(type, name,classPrefix, null, null, false,false);
        this.xmlLang = xmlLang;
        this.rate = rate;
        this.volume = volume;
        this.interpretAs = interpretAs;
        this.interjectSpace = interjectSpace;
    }

    @Override
    public String toString()
    {
        // Builds its own text rather than the base form, showing each non-empty setting in SSML
        // attribute form; e.g. name "num", xmlLang "el" and interpretAs "digits" give
        // "TTS_REALIZER: num [xml:lang="el"] [interpret-as="digits"]" when passed TTS_REALIZER.
        String toReturn = type + ": " + name;
        if (xmlLang != null && xmlLang.length() > 0)
        {
            toReturn += " [xml:lang=\"" + xmlLang + "\"]";
        }
        if (interpretAs != null && interpretAs.length() > 0)
        {
            toReturn += " [interpret-as=\"" + interpretAs + "\"]";
        }
        // Rate and volume share one prosody bracket: both set give [prosody rate="fast"
        // volume="loud"], only one gives just that attribute, and neither adds nothing.
        if  (rate != null && rate.length() > 0)
        {
            if (volume != null && volume.length() > 0)
            {
                toReturn += " [prosody rate=\"" + rate + "\" volume=\"" + volume + "\"]";
            }
            else
            {
                toReturn += " [prosody rate=\"" + rate + "\"]";
            }
        }
        else if (volume != null && volume.length() > 0)
        {
            toReturn += " [prosody volume=\"" + volume + "\"]";
        }
        // Shown only when true, after every other setting.
        if (interjectSpace)
        {
            toReturn += " [interjectSpace is ON]";
        }
        return toReturn;
    }

    public String getXmlLang() {
        return xmlLang;
    }

    public void setXmlLang(String xmlLang) {
        this.xmlLang = xmlLang;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * Getter and setter for interpretAs under the Intas name.
     */
    public String getIntas() {
        return interpretAs;
    }

    public void setIntas(String interpretAs) {
        this.interpretAs = interpretAs;
    }

    /**
     * Getter and setter for interjectSpace; unlike the base flags, this one can be changed after
     * construction.
     */
    public boolean isInterjectSpaceON() {
        return interjectSpace;
    }

    public void setInterjectSpaceON(boolean interjectSpace) {
        this.interjectSpace = interjectSpace;
    }

}
