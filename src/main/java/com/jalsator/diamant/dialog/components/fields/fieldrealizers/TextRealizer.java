/*
 * Maps a raw field value to a PromptID through the prompt groups of a TextRealizerConfig.
 * registerPrompts has to run first, because it stores a PromptID on every configured prompt.
 * realizeValue then uses findPromptMap to pick a group by cook type and a language by the
 * container's locale. It looks the raw value up in that language's map and, failing that, tries
 * the library, the "+" and "*" entries, pass-through, or an empty PromptID.
 */
package com.jalsator.diamant.dialog.components.fields.fieldrealizers;

import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.Language;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.PromptGroup;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.PromptTextRealizer;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.TextRealizerConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextRealizer implements FieldRealizer {

	public static final String DO_NOT_REGISTER = "[DNR]";
	
	private static final String unknownCookTypeKey = "ERROR_UNKNOWN_COOK_TYPE";
	private static final String unknownLanguageKey = "ERROR_UNKNOWN_LANGUAGE";

	protected String cookType = null;
	protected String realizerName = "noName";
	protected PromptLibrary promptLibrary;
	
	protected boolean cacheable;
	boolean passThrough;
	boolean multiValued;
	
	private TextRealizerConfig config;
	private List<PromptGroup> promptGroups;

	/**
	 * promptGroups is captured once from config here, and getCopy hands the same config object to
	 * every copy.
	 */
	public TextRealizer(PromptLibrary promptLibrary, String name, TextRealizerConfig config, boolean cacheable, boolean passThrough, boolean isMultiValMap) {
		this.promptLibrary = promptLibrary;
		this.realizerName = name;
		this.config = config;
		this.cacheable = cacheable;
		this.passThrough = passThrough;
		this.multiValued = isMultiValMap;
		this.promptGroups = this.config.getPromptGroups();
	}

	/**
	 * Registers all configured prompts and assigns their prompt ids.
	 */
	@Override
	public void registerPrompts(PromptLibrary promptLibrary, String realizerName) {
		
		// Registration uses the library passed as an argument, while realizeValue's runtime lookup
		// uses the library stored in the field.
		this.realizerName = realizerName;
		
		for (PromptGroup group : this.config.getPromptGroups()) {
			for (Language language : group.getLanguages()) {
				for (PromptTextRealizer prompt : language.getPrompts()) {
					PromptID promptID;
					String tagAll = (group.getTagAll() == null ? "" : group.getTagAll());
					// Only groups flagged for registration go to the library, under the text
					// tagAll + prompt and the description "realizerName: group description". Every
					// other prompt gets a PromptID holding just its text.
					if (group.isRegister())
						promptID = promptLibrary.registerFlaggedPrompt(tagAll + prompt.getPrompt(), realizerName + ": " + group.getDescription(),false);
					else
						promptID = new PromptID(prompt.getPrompt());
					prompt.setId(promptID);
				}
			}
		}
	}

	@Override
	public PromptID realizeValue(String realizeType, String rawValue, FieldsContainer fc, DialogLogger logger) {
		String cookType;
		if (multiValued) {
			int pos;
			try {
				
				// A multi-valued type is two cook-type characters followed by a 1-based index. For
				// "AB2" with raw value "x, y, z", the cook type is "AB", pos is 1 and the value
				// used is "y". A type shorter than two characters, or one with a non-numeric tail,
				// lands in the catch.
				cookType = realizeType.substring(0, 2);
				pos = Integer.parseInt(realizeType.substring(2)) - 1;
			
			} catch (Exception ex) {
				logger.logError("TextRealizer:> MultiValued Realizer: " + realizerName + " was asked for realizeType: '" + realizeType + "' with value: '" + rawValue + "'. Failed to parse value index! Last two chars on cooktype should be a number!");
				return new PromptID();
			}
			String[] rawValues = rawValue.split(",");
			// Out-of-range indexes are clamped: "AB5" on "x, y, z" gives pos 4, clamped to 2
			// ("z"), and "AB0" gives -1, clamped to 0.
			if (pos >= rawValues.length)
				pos = rawValues.length -1;
			if (pos < 0)
				pos = 0;
			
			rawValue = rawValues[pos].trim();
		}
		else
			cookType = realizeType;
		
		Map<String,PromptTextRealizer> promptMap = findPromptMap(cookType, fc,logger);
		
		// These keys exist only in the one-entry map that findPromptMap returns when nothing
		// matched, so that map holds neither "+" nor "*". With passThrough off, the result can
		// then come only from the library lookup, or it is an empty PromptID.
		if (promptMap.containsKey(unknownCookTypeKey) || promptMap.containsKey(unknownLanguageKey)) {
		
			// With passThrough on, an unmatched type or locale returns at once. "undefined" gives
			// an empty PromptID, and any other value gives a PromptID built from "T-" + value and
			// the value.
			if (passThrough)
				return (rawValue.equals("undefined"))? new PromptID(): new PromptID("T-" + rawValue, rawValue);
			
			logger.logWarning("TextRealizer:> Realizer: " + realizerName + " was asked for realizeType: '" + cookType + "' with value: '" + rawValue + "' and locale: '" + fc.getLocale().getLocaleValue().getValue() + "'.");
			
			if (promptMap.containsKey(unknownCookTypeKey))
				logger.logWarning("TextRealizer:> Realizer: " + realizerName + " CookType '" + cookType + "' not configured.");
			else if (promptMap.containsKey(unknownLanguageKey) ) 
				logger.logWarning("TextRealizer:> Realizer: " + realizerName + " Locale '" + fc.getLocale().getLocaleValue().getValue() + "' not configured for realizeType '" + cookType + "'.");
			else 
				logger.logError("TextRealizer:> Realizer: " + realizerName + " Unknown error occured.");
		}

		PromptID result = (promptMap.get(rawValue) == null)? null : promptMap.get(rawValue).getId();
		
		if (result == null) {
			logger.logWarning("TextRealizer:> Realizer: " + realizerName + " no prompt is registered for value: '" + rawValue + "'. Checking for runtime additions on PromptLibrary...");
			result = promptLibrary.getPid(rawValue);
		}

		if (result == null) {
		
			// The order matters: "+" catches any value except "undefined", "*" catches everything,
			// and only then does "undefined" alone map to an empty PromptID, before pass-through.
			if (promptMap.containsKey("+") && !rawValue.equals("undefined"))
				return promptMap.get("+").getId();
			else if (promptMap.containsKey("*"))
				return promptMap.get("*").getId();
			else if (rawValue.equals("undefined"))
					return new PromptID();
			else if (passThrough)
				return new PromptID("T-" + rawValue, rawValue);
			else {
				logger.logWarning("TextRealizer:> Realizer: " + realizerName + " was asked for realizeType: '" + cookType + "' with value: '" + rawValue + "'. RawValue was NOT found. Returning empty prompt...");
			
				return new PromptID();
			}
		}
		
		return result;
	}

	private Map<String,PromptTextRealizer>  findPromptMap(String cookType, FieldsContainer fc, DialogLogger logger) {
		
		boolean foundCookType = false;
		
		Map<String,PromptTextRealizer> wildcardPromptMap = null;
		
		// Groups are scanned in configured order. An exact locale match returns at once. A
		// matching group that offers only a "*" language returns that wildcard map before any
		// later group of the same type is checked.
		for (PromptGroup pg :  promptGroups) {

			if (pg.getType().equals(cookType)) {
				
				foundCookType = true;
				
				for (Language language :  pg.getLanguages()) {
					if (fc.getLocale().getLocaleValue().getValue().equals(language.getLocale())) 
						return language.getPromptMap();
					else if ("*".equals(language.getLocale()))
						wildcardPromptMap = language.getPromptMap();
				}
				
				/*No language matched the fc locale, fall back to the wildcard locale if one was found*/
				if (wildcardPromptMap != null) {
					logger.logWarning("TextRealizer:> Realizer: " + realizerName + " will use the Prompts with locale='*'");
					return wildcardPromptMap;
				}
			}
		}			
		
		// The sentinel holds one key with a null value: the unknown-type key if no group had the
		// cook type, otherwise the unknown-language key.
		Map<String,PromptTextRealizer> result = new HashMap<String, PromptTextRealizer>();
		
		if (!foundCookType)
			result.put(unknownCookTypeKey, null);
		else
			result.put(unknownLanguageKey, null);
				
		return result;
		
	}

	@Override
	public String realizeValueToString(String rawValue, FieldsContainer fc, DialogLogger logger) {
		// The text form is the raw value itself, with no lookup.
		return rawValue;
	}

	@Override
	public FieldRealizer getCopy() {
		return new TextRealizer(this.promptLibrary, this.realizerName, this.config, this.cacheable, this.passThrough, this.multiValued);
	}

}
