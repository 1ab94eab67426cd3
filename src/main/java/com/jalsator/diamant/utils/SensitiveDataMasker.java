package com.jalsator.diamant.utils;

import com.jalsator.diamant.application.Application;

import org.apache.commons.lang3.StringUtils;

/**
 * This class provides services to suppress secured data before the data is exposed to log.
 */
public class SensitiveDataMasker {
	
	
	/**
	 * Various levels of suppression 
	 */
	/** no suppression levels */
    public static final int LEVEL_NONE = 0; 
    /** semi suppression levels */  
    public static final int LEVEL_SEMI = 1; 
    /** full suppression levels */  
    public static final int LEVEL_FULL = 2; 

    private static final String[] levelNames = {"NONE", "SEMI", "FULL"};
	
    
    /**
     * Sources of suppression to differentiate between them 
     */
    /** file logging */  
    public static final int FILE_LOG = 0; 
    /** database logging */    
    public static final int DB_LOG  = 1; 

    /**
     * Predefined masking levels translations according to configuration
     * In case of mismatch suppression ranking will be ***MAXIMUM*** LEVEL_FULL
     */
    
    /** mask with no encryption */  
    public static final String NO_MASK = "None";
    /** mask with no encryption (full)*/  
    public static final String FULL_MASK = "Full";
    /** mask for credit card numbers */  
    public static final String CREDIT_CARD_MASK = "CreditCard";
    /** Semi mask */  
    public static final String SEMI_MASK = "Semi";
    /** Semi mask for credit card numbers */  
    public static final String CREDIT_CARD_SEMI_MASK = "CC_Semi"; 
    // custom encryption for all cases
    /* general encryption */  
    public static final String CUSTOM_ENCRYPTION_MASK = "CustomEncryption";
    /** CC_CUSTOM_ENCRYPTION mask*/  
    public static final String CC_CUSTOM_ENCRYPTION_MASK = "CC_CustomEncryption"; 
    /** CC_CUSTOM_MASK is a mask for credit card number with encryption level of None  */  
    public static final String CC_CUSTOM_MASK = "CC_Custom";
    /** CUSTOM_MASK is a mask with no encryption  */ 
    public static final String CUSTOM_MASK = "Custom";
    /** FULL_ENVELOPE_ENCRYPTION_MASK (full)*/  
    public static final String FULL_ENVELOPE_ENCRYPTION_MASK = "FullEnvelopeEncryption";
    /** CC_ENVELOPE_ENCRYPTION_MASK is a mask for credit card number */  
    public static final String CC_ENVELOPE_ENCRYPTION_MASK = "CCEnvelopeEncryption";

    

    /** Partial encryption identifier prefix*/  
    public static final String PARTIAL_ENCRYPTION_IDENTIFIER_PREFIX = "{[#_"; 
    /** Partial encryption identifier suffix*/  
    public static final String PARTIAL_ENCRYPTION_IDENTIFIER_SUFFIX = "_#]}";
    /** CreditCard mask - this array stores 2 sub masks: [0]-> the mask and [1]-> mask/replacement value */ 
    private static final String[] creditCardMask = { "(?:[0-9](?:\\s*)){12}([0-9](?:\\s*))([0-9](?:\\s*))([0-9](?:\\s*))([0-9](?:\\s*))", "...$1$2$3$4" };
	
    
	/**
	 * Allow instantiation only from within this class
	 */
	private SensitiveDataMasker(){
	}
	
	
	/**
	 * Suppress value according to predefined suppression level
	 * @param maskingType - masking type
	 * @param value - value to mask
	 * @param source source of suppression
	 * @param app the referencing diamant application
	 * @return the suppressed String
	 */
	public static String mask(String maskingType, String value, int source, Application app) {
		
    	// Null, empty and "undefined" values are returned as they are under every masking type.
    	if (StringUtils.isEmpty(value))
    	{
    		return value;
    	}
    	// may be undefined sentence with null value
    	if ("undefined".equals(value))
    	{
    		return value;
    	}
    	
		// An empty type means no masking, while an unknown type means full masking below.
		if (StringUtils.isEmpty(maskingType)){
			return value;
		}
		// A "#P_" type names a dynamic property of app whose value is the real type; app is only
		// used in this case.
		if (maskingType.startsWith("#P_")){
			String foundType = app.getDynamicProperty(maskingType.substring("#P_".length()));
			if (foundType != null){
				maskingType = foundType;
			}			
		}
		switch (maskingType){
		case NO_MASK:
			return value;
		case FULL_MASK:
			return "***";
    	case CREDIT_CARD_MASK:
    	    // Twelve digits followed by four more, each digit allowing trailing whitespace, are
    	    // cut down to the last four: "4111111111111234" becomes "...1234".
    	    return value.replaceAll(creditCardMask[0], creditCardMask[1]);
    	// SEMI mask is applied to file logging only
    	case SEMI_MASK:
    		// Database logging gets the value unmasked.
    		if (source==FILE_LOG){
    			return "***";
    		}
    		return value;
    	// CC_SEMI mask is applied to file logging only
    	case CREDIT_CARD_SEMI_MASK:
    		if (source==FILE_LOG){
    	   	    return value.replaceAll(creditCardMask[0], creditCardMask[1]);
    		}
    		return value;
		default:
			// Any unlisted type is fully masked, including the encryption and Custom types and a
			// "#P_" name whose property could not be resolved.
			return "***";
		}
	}
	
	
	/**
	 * Suppress value according to predefined suppression level, regardless of the source
	 * @param maskingType - masking type
	 * @param value - value to mask
	 * @return the suppressed String
	 */
	public static String mask(String maskingType, String value) {
		
		// maskingType must not be null, since switching on a null String throws
		// NullPointerException. Unlike the four-argument version, there is no "#P_" lookup or
		// empty check, and Semi and CC_Semi always mask.
		switch (maskingType){
		case NO_MASK:
			return value;
		case FULL_MASK:
			return "***";
    	case CREDIT_CARD_MASK:
    	    return value.replaceAll(creditCardMask[0], creditCardMask[1]);
	    // Note:we relate also to encrypted cases below!
		case SEMI_MASK:
    		return "***";
		case CREDIT_CARD_SEMI_MASK:
    	    return value.replaceAll(creditCardMask[0], creditCardMask[1]);
		default:
			return "***";
		}
	}
	
	
	
    /**
     * Get the level in which the current configuration affects the params/variables received
     * @return level in which the current configuration affects the values received 
     * */
    public static int rankSuppressionLevel(String maskingType, Application app) {
    	
		if (StringUtils.isEmpty(maskingType)){
			return LEVEL_NONE;
		}
		if (maskingType.startsWith("#P_")){
			String foundType = app.getDynamicProperty(maskingType.substring("#P_".length()));
			if (foundType != null){
				maskingType = foundType;
			}			
		}
		if ((NO_MASK.equals(maskingType))) {
			return LEVEL_NONE;
		}
		// A credit card type counts as full even though the last four digits stay visible.
		if (CREDIT_CARD_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		if (FULL_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		if (SEMI_MASK.equals(maskingType)){
			return LEVEL_SEMI;
		}
		if (CREDIT_CARD_SEMI_MASK.equals(maskingType)){
			return LEVEL_SEMI;
		}
		if (CC_CUSTOM_ENCRYPTION_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		if (CUSTOM_ENCRYPTION_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		if (FULL_ENVELOPE_ENCRYPTION_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		if (CC_ENVELOPE_ENCRYPTION_MASK.equals(maskingType)){
			return LEVEL_FULL;
		}
		 
		// Unrecognised types, Custom and CC_Custom included, rank as full, matching the default
		// branch of mask.
		return LEVEL_FULL;
    }


    /**
     * Get the corresponding string for a level
     * @param suppressionLevel the level 
     * @return corresponding suppression level name 
     */
    public static String getSupresionLevelStr(int suppressionLevel) {
		// suppressionLevel must be one of the LEVEL_ constants, 0 to 2, because it indexes
		// levelNames directly; any other value throws ArrayIndexOutOfBoundsException.
		return levelNames[suppressionLevel];
	}
    
    
    

}
