package com.jalsator.diamant.dialog.promptlibrary;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.application.appdata.dprops.AnnouncementProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Prompt Management for dialog.
 * 
 * Prompts are registered with registerPrompt / registerFlaggedPrompt
 * and associated with audio files by associateAudioFiles.
 * 
 * Separators for dynamic fields are "#" in the registered prompt string.
 *
 */
public class PromptLibrary {

	/**
	 * Arrays to host information about Static and Dynamic Prompts.
	 */
	private List<String> staticPrompts;
	private List<AudioElement> audioElements; 
	private Map<String, AudioElement> runtimeAudio;
	private final Object lock = new Object(); // sync object for save
	private Map<String, AudioElement> declaredAudio;
	private List<String> dynamicPrompts;
		
	private Map<AudioElement, Long> durations;
	private List<String> duplicateKeys;

	/**
	 * Logger where all Prompt and Audio messages are printed
	 */
	private GenericLogger logger;

	/**
	 * PromptID for errors
	 */
	private PromptID errorPid;

	/**
	 * If true, the config audio file checks are skipped
	 */
	private boolean skipFileCheck;

	/**
	 * If true, every audio logs on startup of application
	 */
	private boolean logAllAudio;
	
	/**
	 * Application instance
	 */
	private Application application;
	
	/**
	 * Locale set by the dialog-application properties.
	 */
	private Locale locale;

	/**
	 * Tags used for indexing prompts. (1P: first prompt only, 1Q: prompt=question)
	 * They can be used in the beginning of the prompts.
	 * 1p, 1Q, 1q are also working (not case-sensitive)
	 */
	private static final String TAG_1P = " [1P]";
	private static final String TAG_1Q = " [1Q]";
	private static final String TAG_MP = " [MP]";
	private static final String TAG_SP = " [SP]";

	/**
	 * Tag used for fields of a partially dynamic prompts. (EP: ending prompt-field)
	 */
	private static final String TAG_EP = " [EP]";
	
	/**
	 * Prefixes used when indexing prompts and prompt parts
	 */
	private String defaultPrefix;
	private String forcedPrefix;
	private String middlePrefix;
	private String endingPrefix;
	private String startPrefix;

	/**
	 * Matches custom markers like {markerText} in a prompt's text.
	 * The markers get removed from the text and are stored with the audio element.
	 */
	private Pattern customMarkerPattern = Pattern.compile("\\{[^}]*}");

	/**
	 * If the servlet manager is available, it handles warning messages during startup.
	 */
	private boolean servletActive; 

	/**
	 * the root audio folder path
	 */
	private String rootAudioUrl;

	/**
	 * A Set that contains all locales in the AudioLibrary
	 */
	private Set<String> locales;

	/**
	 * If true, TTS is used for prompts without an associated audio file
	 */
	private boolean ttsEnabled;

	/**
	 * Tts server to use, if a prompt does not have an associated audio File
	 */
	private String ttsServerUrl;

	private int fileCheckCount;
	
	/**
	 * If true, it skips Unused prompts check
	 */
	private boolean skipUnusedCheck;

	/**
	 * Constructor, initializes audio arrays and sets up logger
	 * @param application - The dialog application instance
	 */
	public PromptLibrary(Application application) {
		this.skipUnusedCheck = false;
		this.rootAudioUrl = "";
		this.locales = new HashSet<>();
		this.ttsEnabled = false;
		this.ttsServerUrl = "";
		this.fileCheckCount = 0;

		this.application = application;
		this.staticPrompts = new ArrayList<>();
		this.audioElements = new ArrayList<>();
		this.runtimeAudio = new ConcurrentHashMap<>();
		this.logger = DialogManager.getInstance().getLogger();
		this.errorPid = null;
		this.dynamicPrompts = new ArrayList<>();
		this.defaultPrefix = TAG_1P;
		this.forcedPrefix = TAG_1Q;
		this.middlePrefix = TAG_MP;
		this.endingPrefix = TAG_EP;
		this.startPrefix = TAG_SP;
		this.servletActive = DialogManager.getInstance().getServletManager() != null;
		
		setParsedApplicationProperties();
	}


	/**
	 * Registers a static prompt with the default locale.
	 * @param prompt - Prompt that contains text
	 * @param forced - If true, will be indexed with '1Q' tag
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return String identifier of the entered prompt: P-nr for static prompt
	 */
	@Deprecated
	public PromptID registerPrompt(String prompt, boolean forced, String usage, boolean forcePlay){
		return registerPrompt(this.locale, prompt, forced, usage, forcePlay);
	}

	/**
	 * Registers a static flagged prompt with the default locale, where the prompt-flag if it exists is placed in the start of the prompt.
	 * @param prompt - Prompt that contains text
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return String identifier of the entered prompt: P-nr for static prompt
	 */
	@Deprecated
	public PromptID registerFlaggedPrompt(String prompt, String usage, boolean forcePlay) {
		return registerFlaggedPrompt(this.locale, prompt, usage, forcePlay);
	}

	/**
	 * Registers a prompt of a specified locale.
	 * @param locale - Locale of the prompt
	 * @param prompt - Prompt that contains text
	 * @param forced - If true, will be indexed with '1Q' tag
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return String identifier of the entered prompt: P-nr for static prompt
	 */
	public PromptID registerPrompt(Locale locale, String prompt, boolean forced, String usage, boolean forcePlay){
		String promptPrefix = forced ? forcedPrefix : defaultPrefix;
		return parseTags(locale, promptPrefix + prompt, usage, forcePlay);
	}

	/**
	 * Registers a flagged prompt of a specified locale where the prompt-flag if it exists is placed in the start of the prompt.
	 * @param locale - Locale of the prompt
	 * @param prompt - Prompt that contains text
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return String identifier of the entered prompt: P-nr for static prompt
	 */
	public PromptID registerFlaggedPrompt(Locale locale, String prompt, String usage, boolean forcePlay) {

		if (!prompt.startsWith("[")) {
			prompt = defaultPrefix + prompt;
		}

		return parseTags(locale, prompt, usage, forcePlay);
	}

	/**
	 * Parses the tags of a prompt and generates the PromptID.
	 * @param locale - Locale of the prompt.
	 * @param fullText - Prompt text
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return PromptId delivering the indexes of the parsed prompt parts.
	 */
	private PromptID parseTags(Locale locale, String fullText, String usage, boolean forcePlay) {
		String start1 = "[";
		String end1 = "]";
		PromptID pid = new PromptID();
		int prevInd = fullText.indexOf(start1);
		int nextInd = fullText.indexOf(end1);
		int secondInd = fullText.indexOf(start1, nextInd);
		if (secondInd == -1) {
			secondInd = fullText.length();
		}

		String promptPrefix;
		while (prevInd > -1 && nextInd > prevInd && secondInd >= nextInd) {

			promptPrefix = fullText.substring(prevInd, nextInd + 1);

			if (promptPrefix.equals("[+]")) {
				promptPrefix = defaultPrefix;
			} else if (promptPrefix.startsWith("[MSG:")) {
				String tagId = fullText.substring(prevInd + "[MSG:".length(), nextInd).trim();
				PromptID promptID = indexAnnouncement(locale, tagId, usage);
				pid.postAdd(promptID, true);
				promptPrefix = defaultPrefix;
			} else if (!isKnownTag(promptPrefix)) {
				logger.logWarning("PromptLibrary:> unknown tag found: '" + promptPrefix + "'. Ignored!");
				application.addStartupWarning(new AppStartUpWarning(AppStartUpWarning.WarningType.AUDIO_CONFIG,
						"PromptLibrary: unknown tag found: '" + promptPrefix + "'. Ignored."));
				promptPrefix = defaultPrefix;
			}


			String prompt = fullText.substring(nextInd + 1, secondInd).trim();
			if (StringUtils.isNotEmpty(prompt)) {
				PromptID promptId = resolvePromptTag(locale, promptPrefix, prompt, usage, forcePlay);
				pid.postAdd(promptId, true);
			}

			prevInd = secondInd;
			nextInd = fullText.indexOf(end1, prevInd);
			secondInd = fullText.indexOf(start1, nextInd);
			if (secondInd == -1) {
				secondInd = fullText.length();
			}
		}

		return pid;
	}

	/**
	 * Resolves the tag of a prompt.
	 * @param locale - Locale of the prompt.
	 * @param promptPrefix - new prompt prefix
	 * @param fullPrompt - the full prompt that can contain many indexes from parsing ('#')
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return PromptID delivering the indexes of the prompt parts and fields.
	 */
	private PromptID resolvePromptTag(Locale locale, String promptPrefix, String fullPrompt, String usage, boolean forcePlay) {
		if (!fullPrompt.contains("#")) {
			return indexPrompt(locale, promptPrefix + fullPrompt, usage, forcePlay);
		}

		PromptID pid = new PromptID();
		char delimiter = '#';
		int nextStart = 0;
		int promptPartCount = 0;
		int i = fullPrompt.indexOf(delimiter);
		while (i > -1) {

			promptPrefix = promptPartCount == 0 ? startPrefix : middlePrefix;
			promptPartCount++;

			if (i == nextStart) {

				//field
				int endI = fullPrompt.indexOf(delimiter, i+1);
				String field = fullPrompt.substring(i,endI+1).trim();
				if (field.length() > 0) {
					pid.appendId(indexDynamicPrompt(field));
				}

				i = fullPrompt.indexOf(delimiter, endI+1);
				nextStart = endI + 1;
			} else {

				//prompt; the field starting at i is handled in the next iteration
				String prompt = fullPrompt.substring(nextStart, i).trim();
				if (prompt.length() > 0) {
					pid.appendId(indexPrompt(locale, promptPrefix + prompt, usage, forcePlay));
				}

				nextStart = i;
			}
		}

		String prompt = fullPrompt.substring(nextStart, fullPrompt.length()).trim();
		if (StringUtils.isNotEmpty(prompt)) {
			pid.appendId(indexPrompt(locale, endingPrefix + prompt, usage, forcePlay));
		}

		return pid;
	}

	/**
	 * Indexes a prompt and creates a related audio element instance for it.
	 * @param locale - Locale of the prompt
	 * @param text - Prompt text
	 * @param usage - Where prompt got used
	 * @param forcePlay - force-play flag stored on the prompt's audio element
	 * @return PromptID - P-Id of the static prompt.
	 */
	private PromptID indexPrompt(Locale locale, String text, String usage, boolean forcePlay){
		PromptID pid = null;
		String promptTrim = text.trim();
		String promptTrimWithLocale = buildIndexKey(locale, promptTrim);
		locales.add(locale.getValue());
		// The library stores prompts without their custom markers, so the lookup strips them too.
		String promptWithoutMarkers = promptTrim.replaceAll(customMarkerPattern.pattern(), "").trim();
		int index = staticPrompts.indexOf(buildIndexKey(locale, promptWithoutMarkers));
		if(index == -1){
			index = staticPrompts.size();

			// search for the custom markers of a prompt
			Matcher m = customMarkerPattern.matcher(" " + promptTrim);
			List<String> customMarkers = new ArrayList<>();
			while (m.find()) {
				customMarkers.add(m.group());
			}

			if(!customMarkers.isEmpty()){
				promptTrim = promptWithoutMarkers;
				promptTrimWithLocale = buildIndexKey(locale, promptTrim);

				logger.log("PromptLibrary:> Prompt: '" + promptTrimWithLocale + "' added to index: P-" + index + " with customMarkers: " + StringUtils.join(customMarkers, ", "));
			}

			audioElements.add(new AudioElement(locale, promptTrim, usage, forcePlay, customMarkers));
			staticPrompts.add(promptTrimWithLocale);
			if(forcePlay){
				logger.log("PromptLibrary:> Prompt: '" + promptTrimWithLocale + "' added to index: P-" + index + " with forcePlay: true");
			}
		} else{
			promptTrim = promptWithoutMarkers;
			String note = appendUsage(audioElements.get(index).getNote(), usage);
			audioElements.get(index).setNote(note);
		}
		pid = new PromptID("P-" + index, promptTrim);
		return pid;
	}

	private String buildIndexKey(Locale locale, String text) {
		return text + " | " + locale.getValue();
	}

	/**
	 * Indexes an AnnouncementProperty.
	 * @param locale - The locale of the AnnouncementProperty
	 * @param name - The name of the AnnouncementProperty
	 * @param usage - Where prompt got used
	 * @return PromptID - The pid of the AnnouncementProperty
	 */
	private PromptID indexAnnouncement(Locale locale, String name, String usage){
		PromptID pid = null;
		String promptTrim = "[MSG:" + name + "]";
		String promptTrimWithLocale = buildIndexKey(locale, promptTrim);
		locales.add(locale.getValue());
		int index = staticPrompts.indexOf(promptTrimWithLocale);
		if(index == -1){
			index = staticPrompts.size();
			audioElements.add(new AudioElement(locale, promptTrim, usage, false, new ArrayList<>()));
			staticPrompts.add(promptTrimWithLocale);
			logger.log("PromptLibrary:> AnnouncementProperty: '" + promptTrimWithLocale + "' added to index: M-" + index);

			// register announcementProperty
			application.registerAnnouncementProperty(name, index, locale);
		} else {
			String note = appendUsage(audioElements.get(index).getNote(), usage);
			audioElements.get(index).setNote(note);
		}

		pid = new PromptID("M-" + index , promptTrim);

		return pid;
	}

	private String appendUsage(String previousNote, String newUsage) {
		String used;
		if (previousNote.startsWith("[used:")) {
			int usedNumber = Integer.parseInt(previousNote.substring(6, previousNote.indexOf(']')));
			used = previousNote.substring(previousNote.indexOf(']')+1);
			previousNote = "[used:" + (usedNumber+1) + "] " + used;
		} else {
			previousNote = "[used:2] " + previousNote;
		}

		String newNote;
		if (previousNote.length() < 100) {
			newNote = previousNote + ", " + newUsage;
		} else {
			newNote = previousNote + ", and more...";
		}
		return newNote;
	}

	/**
	 * Indexes a dynamic prompt . 
	 * @param prompt - Dynamic prompt
	 * @return PromptID - The PromptID of the dynamic prompt.
	 */
	private PromptID indexDynamicPrompt(String prompt){
		PromptID pid = null;
		String promptTrim = prompt.trim(); 
		int index = dynamicPrompts.indexOf(promptTrim);
		if(index == -1){
			index = dynamicPrompts.size();
			dynamicPrompts.add(promptTrim);
		} 
		pid = new PromptID("V-" + index , promptTrim);
		return pid;
	}
	

	/**
	 * Loads the audio configuration, locates missing pieces, measures prompt durations and 
	 * writes the library report.
	 * @param audioConfigPath - Path to audio configuration file.
	 * @param checkFiles - If true, checks if audio files are valid, otherwise it just displays info for missing prompts.
	 * @throws ApplicationException Exception
	 */
	public void associateAudioFiles(String audioConfigPath, boolean checkFiles) throws ApplicationException {
		logger.logInfo("PromptLibrary:> Parsing audio configuration file...");
		loadAudioConfig(audioConfigPath);

		if (skipFileCheck) {
			application.addStartupWarning(new AppStartUpWarning(
					AppStartUpWarning.WarningType.AUDIO_CONFIG, "Audio file check is disabled."));
		}

		Map<String,String> missingFiles = new HashMap<>();
		List<String[]> notUsed = new ArrayList<>();
		boolean performFileCheck = !skipFileCheck && checkFiles;

		if (!performFileCheck) {
			if (skipFileCheck) {
				logger.logWarning("PromptLibrary:> Audio file check is disabled!");
			} else {
				logger.logWarning("PromptLibrary:> Audio file check is skipped due to quick reload process!");
			}
		} else {
			logger.log("PromptLibrary:> Applying audio file check process..." );
		}

		float duration;
		fileCheckCount = 0;
		for (Map.Entry<String, AudioElement> entry : declaredAudio.entrySet()) {
			String key = entry.getKey();
			AudioElement element = entry.getValue();

			// check file if specified on audio configuration file
			duration = performFileCheck && element.isFile() ? measureDuration(element) : 0;
			if (duration <= -1f) {
				logger.logError("PromptLibrary:> File: '" + element.getFileUrl() + "' not found!");
				declaredAudio.remove(key);
				missingFiles.put(key, element.getFilename());
			}

			if (!skipUnusedCheck && !staticPrompts.contains(key)) {
				// not used by any prompt -> drop the declaration
				declaredAudio.remove(key);
				notUsed.add(new String[] {element.getFilename(), key});
			}
		}

		logger.log("PromptLibrary:> Associating prompts to audio files..." );

		for(AudioElement element : audioElements){
			String key = buildIndexKey(element.getLocale(), element.getPrompt());
			AudioElement staticElement = declaredAudio.get(key);
			if (staticElement != null) {
				element.copyFrom(staticElement);
			}
		}

		loadRuntimeAudio();

		logger.log("PromptLibrary:> Checking Prompt Association...");
		int promptAssociated = 0;
		List<String[]> promptMissing = new ArrayList<>();
		for(AudioElement element : audioElements){
			if (!element.isPlainTxt() || element.getPrompt().startsWith("[MSG:")) {
				promptAssociated++;
			} else {
				promptMissing.add(new String[]{element.getLocale().getValue(), element.getPrompt(), element.getNote()});
			}
		}
		logger.logInfo("PromptLibrary:> Prompt Status is: TotalPrompts: " + staticPrompts.size() + ", prompts associated with audio files: " + promptAssociated);

		if(!ttsEnabled){
			writeAudioReport(promptMissing, missingFiles, performFileCheck, duplicateKeys, notUsed, promptAssociated);
		} else {
			if(!promptMissing.isEmpty()) {
				logger.logInfo("PromptLibrary:> TTS is enabled for this app, it will be used for: " + promptMissing.size() + " prompts that are not associated with audio files.");
			}
		}
	}

	/**
	 * Writes the audio library warnings file
	 * @param missing list of constructed Strings that contain the missing prompt info (audio declaration)
	 * @param missingFiles KeySet = notFound prompt, value = notFound file
	 * @param fileCheckWasApplied true, if the process had checked the files for missing ones
	 * @param duplicates list of duplicated audio declarations
	 * @param notUsed list of audio declarations, that do not get used in the application
	 * @param promptAssociated number of the audio-associated prompts
	 */
	private void writeAudioReport(List<String[]> missing, Map<String, String> missingFiles, boolean fileCheckWasApplied, List<String> duplicates, List<String[]> notUsed, int promptAssociated) {

		StringBuilder sb = new StringBuilder();
		StringBuilder xml = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		int declarationsMissing = 0;
		int filesNotFound = 0;

		// (failed declarations)
		for(String[] miss : missing) {
			String locale = miss[0];
			String prompt = miss[1];
			String usage = miss[2];
			String missingKey = prompt.trim() + " | " + locale;
			if(missingFiles.containsKey(missingKey)){
				filesNotFound++;
				errors.append(filesNotFound).append(" | ").append(missingFiles.get(missingKey)).append(" | ")
					.append(prompt).append(" | ").append(locale).append(" | ").append(usage).append("\n");
				continue;
			}
			// suggested file name for the missing declaration
			StringBuilder fileName = new StringBuilder("DMT_");
			if(++declarationsMissing < 10) {
				fileName.append("00").append(declarationsMissing);
			} else if(declarationsMissing < 100) {
				fileName.append("0").append(declarationsMissing);
			} else {
				fileName.append(declarationsMissing);
			}
			sb.append(declarationsMissing).append(" | ").append(fileName).append(".wav | ").append(prompt).append(" | ").append(locale)
				.append(" | ").append(usage).append("\n");
			xml.append("\t<Audio file=\"").append(fileName).append(".wav\" locale=\"").append(locale)
				.append("\" utterance=\"").append(prompt).append("\" />\n");
		}

		// Status line
		String promptTxtLine = "Total prompts missing: " + missing.size()
				+ ", Audio declarations missing: " + declarationsMissing
				+ ", Files not found: "
				+ (fileCheckWasApplied ? String.valueOf(filesNotFound) : " [check skipped]")
				+ ", duplicated: " + duplicates.size()
				+ ", notUsed: " + notUsed.size();

		// Warning Messages
		if(missing.isEmpty()) {
			logger.logGreen("PromptLibrary:> " + promptTxtLine);
		} else {
			logger.logWarning("PromptLibrary:> " + promptTxtLine);
			if(servletActive) {
				DialogManager.getInstance().getServletManager().appendWarningMessageOnAppStart(
						"PromptLibrary Warning: " + promptTxtLine);
			}
			application.addStartupWarning(new AppStartUpWarning(
					AppStartUpWarning.WarningType.AUDIO_CONFIG, "PromptLibrary Warning: " + promptTxtLine));
		}

		File libraryReport = new File(application.getHomeFolder(), "audioLibraryReport.md");
		try (PrintStream out = new PrintStream(new FileOutputStream(libraryReport), true, "utf-8")){

			out.println("# PromptLibrary status: ");
			out.println("\n---\n## Total prompts: " + staticPrompts.size() + " - audio-associated prompts: " + promptAssociated);
			out.println("\n## Total prompt missing: " + missing.size());
			out.println("\n### Audio declarations missing: " + declarationsMissing);
			out.println("### Files not found: " + (fileCheckWasApplied ? String.valueOf(filesNotFound) : "(file-check-process not applied)" ));
			out.println("### Duplicated audio declarations: " + duplicates.size());
			if (!skipUnusedCheck) {
				out.println("### Useless audio declarations: " + notUsed.size());
			} else {
				out.println("### Useless audio declarations: (not checked, ignored)");
			}

			if(!runtimeAudio.isEmpty()){
				out.println("### Audio declarations added on runtime: " + runtimeAudio.size());
			}
			out.println("\n\n");

			if (filesNotFound > 0) {
				// file not found
				out.println("\n\n---\n## File-Not-Found Errors: " + filesNotFound);
				out.println("\nThe following audios where declared but the files were not found in the audio folder.");
				out.println("\nPlease check that the root audio folder is correct and contains the following files.");
				out.println("\n");
				out.println("num | filename | prompt | locale | usage" );
				out.println("--- | --- | --- | --- | ---" );
				out.println(errors.toString());
			}

			if (!duplicates.isEmpty()) {
				// duplicates
				out.println("\n\n---\n## Duplicated audio declarations: " + duplicates.size());
				out.println("\nThe following audios where declared two or more times. The last declared file is chosen and only this was optionally checked");
				out.println("\nPlease choose the audio file that is wanted to get used and remove the other declarations for consistency.");
				out.println("\n");
				out.println("num | prompt | locale" );
				out.println("--- | --- | ---" );
				int i = 0;
				for(String rem : duplicates)
					out.println((++i) + " | "+ rem);
			}

			if (!notUsed.isEmpty()) {
				// unused declarations
				out.println("\n\n---\n## Useless audio declarations: " + notUsed.size());
				out.println("\nThe following audios where declared in the audio config, but they are not used in any part of the application.");
				out.println("\nPlease remove them from the audio config file for consistency.");
				out.println("\n");
				out.println("num | file | prompt | locale" );
				out.println("--- | --- | --- | ---" );
				int i = 0;
				for(String[] rem : notUsed)
					out.println((++i) + " | " + rem[0] + " | "+ rem[1]);
			}

			if (declarationsMissing > 0) {
				// missing declarations
				out.println("\n\n---\n## Audio declarations missing: " + declarationsMissing);
				out.println("\nThe following audios where not declared at all in the audio configuration file.");
				out.println("\nThey need to get recorded and added on the configuration file, with any filename.");
				out.println("\nBelow is the missing audio list in a table. The list is printed again in xml format, as is may be used in the audio config file");
				out.println("\n");
				out.println("num | filename | prompt | locale | usage" );
				out.println("--- | --- | --- | --- | ---" );
				out.println(sb.toString());
				out.println("\n");
				out.println("\n```xml");
				out.println(xml.toString());
				out.println("```");
			}

			logger.logInfo("PromptLibrary:> Audio library report is printed on file: " + libraryReport.getAbsolutePath());

		} catch (Exception e) {
			logger.logError("PromptLibrary:> Error while printing audioLibraryReport: " + e);
		}
	}

	/**
	 * Generate audio index print
	 * @return String - The Audio Indexes read by the PromptLibrary
	 */
	public String printAudioIndexes(){
		StringBuilder sb = new StringBuilder();

		// dynamic prompts
		sb.append("PromptLibrary:> \nDynamic Prompts Index List: \n");
		for(int i=0; i<dynamicPrompts.size(); i++){
			String prompt = dynamicPrompts.get(i);
			sb.append("V-" + i).append(": ").append(prompt).append("\n");
		}

		// static prompts
		sb.append("\n\nStatic Prompts Index List: \n");
		for(int i=0; i<staticPrompts.size(); i++){
			String prompt = staticPrompts.get(i);
			sb.append("P-" + i).append(": ").append(prompt).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Measures the duration of an audio file and returns the durations in ms.
	 * @param element - Element to measure its url
	 * @return float - The duration in ms, 1 if not checked, -1 on failure.
	 */
	private float measureDuration(AudioElement element) {
		fileCheckCount++;
		if(!element.isFile()){
			// text only not measured
			return 1;
		}
		if(element.hasSsmlFlag()){
			// "fileCheck" disabled for this element
			return 1;
		}

		float durationInMillis = 0;
		File file = null;
		URL url = null;

		// Online audio check
		if(element.getFileUrl().startsWith("http://") || element.getFileUrl().startsWith("https://")){
			try {
				if(logAllAudio){
					logger.log("PromptLibrary:> Checking url: " + element.getFileUrl());
				}
				url = new URL(element.getFileUrl());
				// connect timeout of 2 s, then test reading one byte
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout(2000);
				try (InputStream in = urlConnection.getInputStream()) {
					int testByte = in.read();
					if(testByte <= 0){
						logger.logError("Cannot read audio from url: " + url.toString());
						return -1;
					}
				}
			} catch(Exception e){
				logger.logError("Exception: " + e);
				return -1;
			}
		} else{
			file = new File(element.getFileUrl());
			if(logAllAudio){
				logger.log("PromptLibrary:> Checking file: " + file.getAbsolutePath());
			}
		}

		try {
			// Get Frame Rate and Length in order to calculate audio duration
			float frameRate;
			int frames;
			AudioFileFormat audioFileFormat;
			if(file != null){
				audioFileFormat = AudioSystem.getAudioFileFormat(file);
			} else{
				audioFileFormat = AudioSystem.getAudioFileFormat(url);
			}
			frameRate = audioFileFormat.getFormat().getFrameRate();
			frames =  audioFileFormat.getFrameLength();
			durationInMillis = (frames / frameRate)*1000;
			if(logAllAudio){
				logger.logInfo("PromptLibrary:> " + fileCheckCount + ": File: " + element.getFilename() + " FrameRate: " + frameRate + " Frames: " + frames + " Duration:" + durationInMillis + " ms.");
			}
			durations.put(element, (long)durationInMillis);
			return durationInMillis;
		} catch (UnsupportedAudioFileException e) {
			if(file != null) logger.logError("PromptLibrary:> UnsupportedAudioFileException for file:" + file.toString());
			else logger.logError("PromptLibrary:> UnsupportedAudioFileException for file");
		} catch (IOException e) {
			if(file != null) logger.logError("PromptLibrary:> IOException during checkFile for file:" + file.toString());
			else logger.logError("PromptLibrary:> IOException during checkFile for file");
		}
		
		// cannot calculate file duration
		return -1;
	}

	/**
	 * Loads the audio configuration file and fills the declared audio (Audio, Pause and TTS entries).
	 * audioConfigFilePath - The path of the audio configuration file.
	 */
	private void loadAudioConfig(String audioConfigFilePath) throws ApplicationException {
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		docFactory.setIgnoringElementContentWhitespace(true);
		this.declaredAudio = new ConcurrentHashMap<>();
		this.durations = new HashMap<>();
		this.duplicateKeys = new ArrayList<>();

		// parse and load document
		DocumentBuilder docBuilder;
		try {
			// no external entities
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilder = docFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			logger.logError("PromptLibrary:> Error in configuration parsing: " + e1.getMessage());
			throw new ApplicationException("Error in audio configuration parsing.");
		}

		Document doc;
		try {
			doc = docBuilder.parse(new File(audioConfigFilePath));
		} catch (SAXException e) {
			logger.logError("PromptLibrary:> Wrong XML file structure: " + e.getMessage());
			throw new ApplicationException("Error in audio configuration parsing: wrong XML structure.");
		} catch (Exception e) {
			logger.logError("PromptLibrary:> Could not read source file: " + e.getMessage());
			throw new ApplicationException("Error in audio configuration file parsing.");
		}

		Element rootElement = doc.getDocumentElement();

		try {
			// get nodes from config file
			NodeList nodeList = getConfigNodes(rootElement);
			rootAudioUrl = readConfigRoot(rootElement);

			for(int i = 0; i < nodeList.getLength(); i++){
				Node node = nodeList.item(i);
				if(node.getNodeType() ==  Node.ELEMENT_NODE){

					if(node.getNodeName().equals("Audio")){
						// Read Element's attributes

						String utterance = node.getAttributes().getNamedItem("utterance").getNodeValue().trim();
						
						// Check if the element has a specific locale else take the one from config
						Locale locale = this.locale;
						if(node.getAttributes().getNamedItem("locale") != null){
							locale = Locale.getLocale(node.getAttributes().getNamedItem("locale").getNodeValue());
						}

						String plainTxtWithLocale = buildIndexKey(locale, utterance);
						AudioElement currElement = new AudioElement(locale, utterance);
						String fileName = node.getAttributes().getNamedItem("file").getNodeValue();
						currElement.setFile(rootAudioUrl + fileName, fileName);

						// Check if the element has an absolute path
						if(node.getAttributes().getNamedItem("path") != null){
							String path = node.getAttributes().getNamedItem("path").getNodeValue();
							if(path.equals("absolute")){
								currElement.setFile(fileName, null);
								currElement.setSsmlFlag(true);
							}
						}

						// Check if the element has skipCheck
						if(node.getAttributes().getNamedItem("skipCheck") != null){
							boolean skipFileCheck = node.getAttributes().getNamedItem("skipCheck").getNodeValue().equalsIgnoreCase("true");
							currElement.setSsmlFlag(skipFileCheck);
						}

						if(declaredAudio.containsKey(plainTxtWithLocale)){
							duplicateKeys.add(plainTxtWithLocale);
						}
						declaredAudio.put(plainTxtWithLocale, currElement);
					} else if(node.getNodeName().equals("Pause")){
						String time = node.getAttributes().getNamedItem("time").getNodeValue();
						String utterance = node.getAttributes().getNamedItem("utterance").getNodeValue().trim();
						
						// Check if the element has a specific locale else take the one from config
						Locale locale = this.locale;
						if(node.getAttributes().getNamedItem("locale") != null){
							locale = Locale.getLocale(node.getAttributes().getNamedItem("locale").getNodeValue());
						}

						String plainTxtWithLocale = buildIndexKey(locale, utterance);
						if(declaredAudio.containsKey(plainTxtWithLocale)){
							logger.logWarning("PromptLibrary:> Audio Config File contains duplicated (Pause) utterance for: " + utterance);
						}
						
						AudioElement currElement = new AudioElement(locale, utterance);
						currElement.setPause(time);
						if(declaredAudio.containsKey(plainTxtWithLocale)){
							duplicateKeys.add(plainTxtWithLocale);
						}
						declaredAudio.put(plainTxtWithLocale, currElement);

					} else if(node.getNodeName().equals("TTS")){

						String utterance = node.getAttributes().getNamedItem("utterance").getNodeValue().trim();
						
						// Check if the element has a specific locale else take the one from config
						Locale locale = this.locale;
						if(node.getAttributes().getNamedItem("locale") != null){
							locale = Locale.getLocale(node.getAttributes().getNamedItem("locale").getNodeValue());
						}

						String plainTxtWithLocale = buildIndexKey(locale, utterance);
						SsmlTagProperties properties = new SsmlTagProperties();

						if(declaredAudio.containsKey(plainTxtWithLocale)){
							logger.logWarning("PromptLibrary:> Audio Config File contains duplicated (PlainTXT) utterance for: " + utterance);
						}

						// AVAILABLE TTS ATTRIBUTES
						// ----------          | ----------
						//  prosody.rate  	 | use for speed
						//  prosody.volume   | use for volume
						//  prosody.pitch    | use for pitch
						//  prosody.range 	 | use for range
						//  emphasis.level 	 | use for emphasis
						//  sayAs 			 | use for say-as
						//  xmlLang  		 | use for lang
						//  voice.name 		 | use for voice name
						//  voice.gender 	 | use for voice gender
						//  voice.age 		 | use for voice age 

						// SPEED
						if(node.getAttributes().getNamedItem("prosody.rate") != null){
							String rate = node.getAttributes().getNamedItem("prosody.rate").getNodeValue();
							if(rate.length()>0){
								properties.setRate(rate);
							}
						}

						// VOLUME
						if(node.getAttributes().getNamedItem("prosody.volume") != null){
							String volume = node.getAttributes().getNamedItem("prosody.volume").getNodeValue();
							if(volume.length()>0){
								properties.setVolume(volume);
							}
						}

						// PITCH
						if(node.getAttributes().getNamedItem("prosody.pitch") != null){
							String pitch = node.getAttributes().getNamedItem("prosody.pitch").getNodeValue();
							if(pitch.length()>0){
								properties.setPitch(pitch);
							}
						}

						// RANGE
						if(node.getAttributes().getNamedItem("prosody.range") != null){
							String range = node.getAttributes().getNamedItem("prosody.range").getNodeValue();
							if(range.length()>0){
								properties.setRange(range);
							}
						}

						// EMPHASIS
						if(node.getAttributes().getNamedItem("emphasis.level") != null){
							String emphasis = node.getAttributes().getNamedItem("emphasis.level").getNodeValue();
							if(emphasis.length()>0){
								properties.setEmphasisLevel(emphasis);
							}
						}

						// SAY-AS
						if(node.getAttributes().getNamedItem("sayAs") != null){
							String sayAs = node.getAttributes().getNamedItem("sayAs").getNodeValue();
							if(sayAs.length() > 0){
								properties.setSayAs(sayAs);
							}
						}

						// LANG
						if(node.getAttributes().getNamedItem("xmlLang") != null){
							String lang = node.getAttributes().getNamedItem("xmlLang").getNodeValue();
							if(lang.length() > 0){
								properties.setXmlLang(lang);
							}
						}

						// VOICE NAME
						if(node.getAttributes().getNamedItem("voice.name") != null){
							String voiceName = node.getAttributes().getNamedItem("voice.name").getNodeValue();
							if(voiceName.length() > 0){
								properties.setVoiceName(voiceName);
							}
						}

						// GENDER
						if(node.getAttributes().getNamedItem("voice.gender") != null){
							String gender = node.getAttributes().getNamedItem("voice.gender").getNodeValue();
							if(gender.length() > 0){
								properties.setGender(gender);
							}
						}

						// AGE
						if(node.getAttributes().getNamedItem("voice.age") != null){
							String age = node.getAttributes().getNamedItem("voice.age").getNodeValue();
							if(age.length() > 0){
								properties.setAge(age);
							}
						}

						AudioElement currElement = new AudioElement(locale, utterance);
						currElement.setTts(properties);
						if(declaredAudio.containsKey(plainTxtWithLocale)){
							duplicateKeys.add(plainTxtWithLocale);
						}
						declaredAudio.put(plainTxtWithLocale, currElement);
					} else {
						logger.logWarning("PromptLibrary:> Unknown node in audio configuration file ignored: " + node.getNodeName());
						application.addStartupWarning(new AppStartUpWarning(
								AppStartUpWarning.WarningType.AUDIO_CONFIG, "Unknown node in audio configuration file ignored: " + node.getNodeName()));
					}
				}
			}

		} catch (Exception e) {
			logger.logError("PromptLibrary:> Exception while parsing configuration: " + e.getMessage());
			throw new ApplicationException("Exception in audio configuration parsing.");
		}
	}

	/**
	 * Returns nodes to parse from root element.
	 * @param rootTag - Root node.
	 * @return NodeList - Returns the root element nodes (childNodes) for parsing of the root element tags.
	 */
	private NodeList getConfigNodes(Node rootTag) throws ApplicationException {
		if(!rootTag.getNodeName().equals("AudioConfiguration")){
			throw new ApplicationException("AudioConfiguration Root node not found");
		}
		else {
			return rootTag.getChildNodes();
		}
	}

	/**
	 * Read the configuration root path for audio config file.
	 * @param rootTag - Root node.
	 * @return Returns the rootAudio folder url defined as attribute of the root element tag = rootAudioFolder
	 */
	private String readConfigRoot(Node rootTag) throws ApplicationException {
		String url = rootTag.getAttributes().getNamedItem("rootAudioFolder").getNodeValue();
		url = DialogManager.getInstance().checkForHostAliases(url);
		if(url == null) {
			throw new ApplicationException("AudioConfiguration attribute: 'rootAudioFolder' not found");
		} else {
			logger.log("PromptLibrary:> Root audio url: " + url);
			if(rootTag.getAttributes().getNamedItem("skipCheck") != null){
				skipFileCheck = rootTag.getAttributes().getNamedItem("skipCheck").getNodeValue().equalsIgnoreCase("true");
			}
			if(rootTag.getAttributes().getNamedItem("logAllAudio") != null){
				logAllAudio = rootTag.getAttributes().getNamedItem("logAllAudio").getNodeValue().equalsIgnoreCase("true");
			}

			if(!ttsServerUrl.isEmpty()) {
				ttsServerUrl = DialogManager.getInstance().checkForAlias(ttsServerUrl);
				logger.log("PromptLibrary:> TTS Server url is set: " + ttsServerUrl);
			}

			return url;
		}
	}

	/**
	 * Return the AudioElement linked to a PromptID. Unknown ids give an
	 * empty AudioElement, "T-" ids give a text AudioElement.
	 * 
	 * @param promptID - Prompt ID of component.
	 * @return AudioElement - Returns AudioElement associated with the PromptID identitifier.
	 */
	public AudioElement getAudio(String promptID) {
		return getAudio(promptID, true);
	}

	/**
	 * Return the AudioElement linked to a PromptID. Unknown ids give an
	 * empty AudioElement, "T-" ids give a text AudioElement.
	 * 
	 * @param promptID - Prompt ID of component.
	 * @param logMissingAudio - If true, warns when the element has no associated file
	 * @return AudioElement - Returns AudioElement associated with the PromptID identifier.
	 */
	public AudioElement getAudio(String promptID, boolean logMissingAudio) {
		if (promptID.startsWith("P-") || promptID.startsWith("M-") || promptID.startsWith("V-") || promptID.startsWith("MARKER_")) {
			int i;
			try {
				i = Integer.parseInt(promptID.substring(2));
			} catch (NumberFormatException e) {
				logger.logError("PromptLibrary:> PromptID: " + promptID + " cannot get converted to audio index");
				return new AudioElement(locale, "");
			}

			if (i < audioElements.size() && i >= 0) {
				AudioElement audio = audioElements.get(i);
				if(audio == null){
					logger.logError("PromptLibrary:> PromptID: " + promptID +" was not found in Audio Library array (null element)!");
					return new AudioElement(locale, "");
				} else {
					if (logMissingAudio && !audio.isFile() && !ttsEnabled){
						logger.logWarning("PromptLibrary:> PromptID: " + promptID + " does not have an associated file.");
					}
					return audio;
				}
			} else {
				logger.logError("PromptLibrary:> PromptID: " + promptID +" not found in Audio Library (wrong index)!");
				return new AudioElement(locale, "");
			}
		} else if (promptID.startsWith("T-")) {
			return new AudioElement(locale, promptID.substring(2));
		} else{
			return new AudioElement(locale, "");
		}
	}


	/**
	 * Get PromptString for a promptID.
	 * 
	 * @param promptID - Prompt ID of component.
	 * @return String - Returns Prompt associated with the PromptID identifier.
	 */
	public String getPromptStr(String promptID) {
		return this.getAudio(promptID, false).getPrompt();
	}

	public boolean getForcePlayFlag(String promptID) {
		if ((promptID.startsWith("P-") || promptID.startsWith("V-") || promptID.startsWith("MARKER_")) && this.getAudio(promptID, true).isForcePlay()) {
			return true;
		} else {
			return false;
		}
	}

	public List<String> getPromptCustomMarkers(String promptID) {
		if (promptID.startsWith("P-") || promptID.startsWith("V-") || promptID.startsWith("MARKER_")) {
			return this.getAudio(promptID, true).getAlternates();
		}
		return new ArrayList<>();
	}

	/**
	 * Returns a small html fragment containing the prompt index
	 * 
	 * @param promptID - Prompt ID of component.
	 * @return String - Returns Prompt associated with the PromptID identifier.
	 */
	public String printIDinfo(String promptID) {
		if (promptID.startsWith("P-") || promptID.startsWith("V-") || promptID.startsWith("MARKER_")) {
			if(promptID.startsWith("MARKER_")){
				return "<small>[" + promptID + "]</small><br>";
			}
			StringBuilder idInfo = new StringBuilder("<small>[PromptID: ");
			idInfo.append(promptID).append(" / '<i>");

			try{
				int i = Integer.parseInt(promptID.substring(2));
				AudioElement audio;
				if (i < audioElements.size() && i >= 0) {
					audio = audioElements.get(i);
				} else {
					logger.logWarning("PromptLibrary:> PromptID: " + promptID +" not found in AudioList array (outOfIndex)!");
					audio = new AudioElement(locale, "");
				}
				idInfo.append(audio.describe()).append(" / ");
				idInfo.append(i < staticPrompts.size() && i >= 0 ? staticPrompts.get(i) : "");

			} catch(NumberFormatException e){
				idInfo.append(promptID);
			}
			idInfo.append("</i>' ]</small><br>");
			return idInfo.toString();
		} else{
			return "<small>[" + promptID + "]</small><br>";
		}
	}

	/**
	 * Remove all tags related to dialogue flow terms.
	 * 
	 * @param promptStr - Prompt string to remove tags.
	 * @return String - the prompt string without tags.
	 */
	public static String clearTags(String promptStr) {
		return promptStr.replaceAll("\\p{Punct}1P\\p{Punct}|\\p{Punct}1p\\p{Punct}|\\p{Punct}1Q\\p{Punct}|\\p{Punct}1q\\p{Punct}|\\p{Punct}SP\\p{Punct}|\\p{Punct}sp\\p{Punct}|\\p{Punct}MP\\p{Punct}|\\p{Punct}mp\\p{Punct}|\\p{Punct}EP\\p{Punct}|\\p{Punct}ep\\p{Punct}|\\p{Punct}EQ\\p{Punct}|\\p{Punct}eq\\p{Punct}|\\p{Punct}MSG\\p{Punct}", "").trim();
	}

	/**
	 * Checks if a tag is known for parsing
	 * @param tag tag to check
	 * @return true, if the tag is known
	 */
	private boolean isKnownTag(String tag) {
		return "[1P]".equalsIgnoreCase(tag) || "[MP]".equalsIgnoreCase(tag) || "[EP]".equalsIgnoreCase(tag) || "[SP]".equalsIgnoreCase(tag) || "[1Q]".equalsIgnoreCase(tag) || "[EQ]".equalsIgnoreCase(tag);
	}

	/**
	 * Sets the Error PromptID
	 * @param errorPid PromptID for errors
	 */
	public void setErrorPID(PromptID errorPid) {
		this.errorPid = errorPid;
	}

	/**
	 * Gets the Error PromptID
	 * @return PromptID for errors
	 */
	public PromptID getErrorPID() {
		return errorPid;
	}

	/**
	 * Finds the field names of a fieldsPId
	 * @param fieldsPId - field prompt id
	 * @return List<String> - field name list
	 */
	public List<String> findFields(PromptID fieldsPId) {
		List<String> fieldNames = splitFieldNames(fieldsPId.getString());
		return fieldNames;
	}

	/**
	 * Finds the field names of a string
	 * @param str - field prompt string
	 * @return List<String> - field name list
	 */
	private List<String> splitFieldNames(String str) {
		int fields = str.split("#").length/2;
		List<String> fieldNames = new ArrayList<String>();
		int endIfield=-1;
		for(int i=0; i<fields; i++){
			int startIfield = str.indexOf('#', endIfield+1);
			endIfield = str.indexOf('#', startIfield+1);
			fieldNames.add(str.substring(startIfield+1, endIfield));
		}
		return fieldNames;
	}

	/**
	 * Creates prompt from static and field pids. Substitutes fields in dynamic prompt.
	 * @param dynamicId - The dynamic prompt
	 * @param randomIDs - Field Prompt IDs
	 * @param logger - the session logger
	 * @return PromptID - The binded PromptID
	 */
	public PromptID bindPrompt(PromptID dynamicId,  PromptID[] randomIDs, GenericLogger logger){
		try {
			if(!dynamicId.isDynamic()){
				return dynamicId;
			}
			else{
				logger.log("PromptLibrary:> Binding prompts...");
				PromptID newPromptID = new PromptID();
				newPromptID.postAdd(dynamicId, false);
				String promptStr = newPromptID.getString();
				int endI = -1, startI, iterator = 0, strSize;
				while(promptStr.contains("#")){
					startI = promptStr.indexOf('#', endI+1);
					endI = promptStr.indexOf('#', startI+1);
					String field = promptStr.substring(startI+1, endI);
					strSize = promptStr.length();
					promptStr = promptStr.replaceFirst("#" + field + "#", Matcher.quoteReplacement(randomIDs[iterator++].getString()));
					endI = endI + (promptStr.length() - strSize);
				}
				newPromptID.setString(promptStr);
				
				List<String> idList = newPromptID.getListOfIDs();
				int fieldsCount = 0;
				for(int i = 0; i < idList.size(); i++){
					String currStr = idList.get(i);
					if(currStr.startsWith("V-")){
						idList.remove(i);
						i--;
						for(int j = 0; j < randomIDs[fieldsCount].getListOfIDs().size(); j++){
							i++;
							idList.add(i, randomIDs[fieldsCount].getListOfIDs().get(j));
						}
						fieldsCount++;
					}
				}
				
				return newPromptID;
			}
		}  catch (Exception e) {
			logger.logError("PromptLibrary:> Error occurred while binding prompt: " + dynamicId + "\n" + ExceptionUtils.getStackTrace(e));
			this.logger.logError("PromptLibrary:> Error occurred while binding prompt: " + dynamicId + "\n" + ExceptionUtils.getStackTrace(e));
			return errorPid;
		}
	}

	/**
	 * Searches for announcement properties on the prompt. Replaces "[MSG:id]" with the transcription of the announcement property.
	 * If the announcementProperty is enabled, the transcription overwrites the "[MSG:id]" .
	 * If the announcementProperty is disabled, the prompt index is removed from the pid's list of ids.
	 * @param pid - the prompt id
	 * @param logger - the session logger
	 * @return String The announcement property names added to the pid.
	 */
	public String replaceAnnouncementProperties(PromptID pid, GenericLogger logger) {
		StringBuilder addedProperties = new StringBuilder();
		String promptStr = pid.getString();
		int i = promptStr.indexOf("[MSG:");
		if(i == -1){
			return addedProperties.toString();
		}

		int endI = promptStr.indexOf("]", i);
		while (i > -1 && endI > i) {
			String fullMarker = promptStr.substring(i, endI + 1);
			String announcementPropertyName = promptStr.substring(i + "[MSG:".length(), endI).trim();
			AnnouncementProperty currAnnouncementProperty = application.getAnnouncementProperty(announcementPropertyName);

			if (currAnnouncementProperty == null) {
				logger.logError("PromptLibrary:> No AnnouncementProperty found with id: " + announcementPropertyName);
			} else {
				if (currAnnouncementProperty.isEnabled()) {
					// adding the announcement transcription
					String transcription = currAnnouncementProperty.getTaggedTranscription();
					logger.logInfo("PromptLibrary:> Prompt contains the enabled AnnouncementProperty: " + announcementPropertyName + ". Adding transcription to prompt: " + transcription);
					promptStr = promptStr.replace(fullMarker, transcription);
					endI += transcription.length() - fullMarker.length();
					addedProperties.append("MSG:").append(currAnnouncementProperty.getName()).append(",");
				} else {
					// removing the announcement prompt index
					String announcementPromptIndex = currAnnouncementProperty.getPromptIndex();
					logger.logInfo("PromptLibrary:> Prompt contains the disabled AnnouncementProperty: " + announcementPropertyName + ". Removing prompt index from prompt: " + announcementPromptIndex);
					List<String> plainArrayOfIDs = pid.getListOfIDs();

					int removedPrompts = 0;
					while(plainArrayOfIDs.remove(announcementPromptIndex)){
						removedPrompts++;
					}

					if (removedPrompts == 0) {
						logger.logError("PromptLibrary:> Cannot find prompt index '" + announcementPromptIndex + "' in the pid!");
					} else if (removedPrompts > 1) {
						logger.log("PromptLibrary:> prompt index '" + announcementPromptIndex + "' removed from pid " + removedPrompts + " times.");
					}

					promptStr = promptStr.replace(fullMarker, "");
					endI += -fullMarker.length();
				}
			}

			i = promptStr.indexOf("[MSG:", endI);
			endI = promptStr.indexOf("]", i);
		}
		
		pid.setString(promptStr.replace("   ", " ").replace("  ", " "));
		
		if (addedProperties.length() > 0) {
			return addedProperties.toString().substring(0, addedProperties.length() - 1);
		} else {
			return addedProperties.toString();
		}
	}
	

	/**
	 * Searches for matching {@link AnnouncementProperty} in the prompt string.
	 * Replaces "[MSG:id]" with the relative announcement property's transcription if enabled, otherwise replaces the tag with an empty string.
	 *
	 * @param promptStr - the prompt string
	 * @param logger - the session logger
	 * @return String The prompt string after the replacements.
	 */
	public String replaceAnnouncementPropertiesStr(String promptStr, GenericLogger logger) {
		int i = promptStr.indexOf("[MSG:");
		int endI = promptStr.indexOf("]", i);
		if(i == -1){
			return promptStr;
		}

		while (i > -1 && endI > i) {
			String fullMarker = promptStr.substring(i, endI + 1);
			String announcementPropertyName = promptStr.substring(i + 1, endI).substring(4).trim();
			AnnouncementProperty announcementProperty = application.getAnnouncementProperty(announcementPropertyName);

			if (announcementProperty == null) {
				logger.logError("PromptLibrary:> No AnnouncementProperty with found with id: " + announcementPropertyName);
			} else {
				if (announcementProperty.isEnabled()) {
					// add the announcement transcription
					String transcription = announcementProperty.getTaggedTranscription();
					logger.logInfo("PromptLibrary:> Prompt contains the enabled AnnouncementProperty: " + announcementPropertyName + ". Adding transcription to promptStr: " + transcription);
					promptStr = promptStr.replace(fullMarker, transcription);
				} else {
					// remove the announcement marker
					String announcementPrompt = announcementProperty.getPromptIndex();
					logger.logInfo("PromptLibrary:> Prompt contains the disabled AnnouncementProperty: " + announcementPropertyName + ". Removing prompt from promptStr: " + announcementPrompt);
					promptStr = promptStr.replace(fullMarker, "");
				}
			}
			
			i = promptStr.indexOf("[MSG:", endI);
			endI = promptStr.indexOf("]", i);
		}
		return promptStr;
	}

	/**
	 * Replaces the prompt dynamic fields ("#FieldName#") with the relative prompts.
	 * @param promptStr - the dynamic prompt
	 * @param randomIDs - the prompt ids whose strings replace the fields
	 * @param logger - the dialogSession logger
	 * @return the bound string, or an empty string on error
	 */
	public String bindString(String promptStr, PromptID[] randomIDs, GenericLogger logger) {
		try{
			int endI = -1;
			int startI;
			int iterator = 0;
			int strSize;
			while (promptStr.contains("#")) {
				startI = promptStr.indexOf('#', endI + 1);
				endI = promptStr.indexOf('#', startI + 1);
				String field = promptStr.substring(startI + 1, endI);
				strSize = promptStr.length();
				promptStr = promptStr.replaceFirst("#" + field + "#", Matcher.quoteReplacement(randomIDs[iterator++].getString()));
				endI = endI + (promptStr.length() - strSize);
			}
		}  catch (Exception e) {
			logger.logError("PromptLibrary:> Error occurred while binding string: " + promptStr + "\n Exception was: " + e.getMessage());
			this.logger.logError("PromptLibrary:> Error occurred while binding string: " + promptStr + "\n Exception was: " + e.getMessage());
			return "";
		}
		return promptStr;
	}

	/**
	 * Returns the audio element -> duration map
	 * @return Map<AudioElement,Long> : audio element -> duration
	 */
	public Map<AudioElement, Long> getAudioElementsWithDuration() {
		return durations;
	}

	/**
	 * Returns the prompt duration in ms.
	 * @param element - AudioElement to check
	 * @return long prompt duration (ms)
	 */
	public long getPromptDuration(AudioElement element) {
		Long duration = durations.get(element);
		return duration == null ? 0 : duration;
	}

	/**
	 * adds new prompt to the Audio Library and associates the audio file to it.
	 * @param locale - the locale of the association
	 * @param prompt - the prompt that gets associated to it
	 * @param audioFileName - the filename of the audio to associate (the full url is constructed as rootAudioUrl + filename)
	 * @param user - the user that adds the audio association
	 * @param time - the update time
	 * @return true : on success, false otherwise
	 */
	public boolean addNewPrompt(String locale, String prompt, String audioFileName, String user, long time) {
		String promptTrim = prompt;
		if (!promptTrim.startsWith("[")) {
			promptTrim = defaultPrefix + promptTrim;
		}
		promptTrim = promptTrim.trim();
		
		Locale l = locale.isEmpty() ? this.locale : Locale.getLocale(locale);
		logger.logInfo("PromptLibrary:> Adding prompt on run-time: \"" + promptTrim + "\" for locale: " + l.getValue() + " with audio: " + audioFileName);
		PromptID promptId = indexPrompt(l, promptTrim, "Added on runtime", false);
		AudioElement currElement = getAudio(promptId.getId(), false);
		AudioElement updAudioElement = new AudioElement(l, "");
		updAudioElement.setFile(rootAudioUrl + audioFileName, audioFileName);
		updAudioElement.setSsmlFlag(skipFileCheck);
		if (skipFileCheck) {
			logger.logWarning("PromptLibrary:> audio check is skipped for the new audio!");
		}
		float duration = measureDuration(updAudioElement);
		if(duration > -1){
			currElement.copyFrom(updAudioElement);
			logger.logInfo("PromptLibrary:> new audio association added on PromptLibrary by user: " + user);
			// add on this runtime and update storage file
			synchronized (lock) {
				currElement.setUpdateInfo(user, time);
				runtimeAudio.put(currElement.getPrompt(), currElement);
				saveRuntimeAudio();
			}
			return true;
		} else{
			logger.logWarning("PromptLibrary:> audio check failed. New audio will be used as text only.");
			return false;
		}
	}

	/**
	 * Updates the audio library to also use a declaration that was stored on runtime on the dynamic audio file
	 * @param updElement - the declaration to use
	 */
	private void restoreRuntimeAudio(AudioElement updElement) {
		logger.logInfo("PromptLibrary:> Adding prompt that was set set on run-time: \"" + updElement.getPrompt() + "\" with audio: " + updElement.getFilename());
		PromptID promptId = indexPrompt(updElement.getLocale(), updElement.getPrompt(), "Added on runtime on "+updElement.getUpdateTime() +
				" by user: " + updElement.getUser(), false);
		AudioElement currElement = getAudio(promptId.getId(), false);
		updElement.setSsmlFlag(skipFileCheck);
		float duration = measureDuration(updElement);
		if(duration > -1){
			currElement.copyFrom(updElement);
		} else{
			logger.logWarning("PromptLibrary:> audio check failed. New audio will be used as text only.");
		}
		runtimeAudio.put(updElement.getPrompt(), updElement);
	}

	/**
	 * writes the runtime audio updates to the dynamic audio file
	 */
	private void saveRuntimeAudio() {
		File dynamicAudioFile = application.getDynamicAudioFile();
		try (PrintStream out = new PrintStream(new FileOutputStream(dynamicAudioFile), true, "utf-8")){
			// write runtime audio updates to file
			out.println("### This file contains audio associations that have been created or updated on runtime.");
			out.println("\n### You can use the xml part that is printed below to set the new info on the audio config file.");
			out.println("\n\n### [do not edit below this line]");
			out.println("### Total updated prompts: " + runtimeAudio.size());
			for (AudioElement runtimeElement : runtimeAudio.values()) {
				out.println(runtimeElement.serialize());
			}
			out.println("\n\n\n### xml config ready to use: ");
			out.println("\n```xml");
			for (AudioElement runtimeElement : runtimeAudio.values()) {
				out.println("\t<Audio file=\"" + runtimeElement.getFilename() + "\" locale=\""+runtimeElement.getLocale().getValue()+"\" utterance=\"" + runtimeElement.getPrompt()+"\" />\n");
			}
			out.println("```");

			logger.logInfo("PromptLibrary:> Audio update report is printed on file: " + dynamicAudioFile.getAbsolutePath());

		} catch (Exception e) {
			logger.logError("PromptLibrary:> Error while storing audio updates to file: " + e);
		}
	}

	/**
	 * Loads the runtime audio updates from the dynamic audio file
	 */
	private void loadRuntimeAudio() {
		File dynamicAudioFile = application.getDynamicAudioFile();
		if(!dynamicAudioFile.exists()){
			logger.log("No run time prompts found");
			return;
		}
		
		logger.log("Loading runtime updated prompts...");
		
		String utf8 = "utf-8";
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(dynamicAudioFile), utf8));){

			AudioElement element;
			String line, prefixAmount = "### Total updated prompts: ";
			while ((line = in.readLine()) != null) {
				if (line.startsWith(prefixAmount)) {
					int cnt = Integer.parseInt(line.substring(prefixAmount.length()));
					for (int i = 0; i < cnt; i++) {
						element = AudioElement.read(locale, in);
						restoreRuntimeAudio(element);
						application.updateRunTimeAudioTime(element.getUpdateMillis());
					}
				}
			}
			logger.logInfo("Loaded runtime updated prompts: " + runtimeAudio.size());

		} catch (Exception e) {
			logger.logError("PromptLibrary:> Error while loading updated audios from file: " + DiaManTUtils.getStackTrace(e));
		}
	}

	/**
	 * removes an audio update from the runtimeList
	 * @param locale - the locale of the prompt
	 * @param prompt - the prompt that will it get disassociated
	 */
	public void removeRuntimePrompt(String locale, String prompt) {
		Locale l = locale.isEmpty() ? this.locale : Locale.getLocale(locale);
		logger.logInfo("PromptLibrary:> Removing prompt on run-time: \"" + prompt + "\" for locale: " + l.getValue());
		PromptID promptId = findPromptId(l, prompt);
		if(promptId == null) {
			logger.logInfo("PromptLibrary:> Prompt not found. Ignoring delete command.");
			return;
		}
		AudioElement currElement = getAudio(promptId.getId(), false);

		// remove from runtime list and update storage file
		synchronized (lock) {
			runtimeAudio.remove(currElement.getPrompt());
			logger.logInfo("PromptLibrary:> Prompt removed from runtime additions list.");
			saveRuntimeAudio();
		}
	}

	/**
	 * gets the pid of the string prompt
	 * @param promptStr - the prompt string
	 * @return the pid
	 */
	public PromptID getPid(String promptStr) {
		return findPromptId(this.locale, promptStr);
	}

	/**
	 * private helper for pid search
	 * @param locale - the prompt locale
	 * @param promptStr - the prompt string
	 * @return the pid
	 */
	private PromptID findPromptId(Locale locale, String promptStr) {
		if(promptStr == null){
			return null;
		}
		if (!promptStr.startsWith("[")) {
			promptStr = defaultPrefix + promptStr;
		}
		String promptTrim = promptStr.trim();
		String plainTxtWithLocale = buildIndexKey(locale, promptTrim);
		int index = staticPrompts.indexOf(plainTxtWithLocale);
		if(index == -1){
			logger.logWarning("PromptLibrary:> Prompt: '" + promptTrim + "' NOT found on audio library for locale: " + locale.getValue());
			return null;
		} else {
			logger.log("PromptLibrary:> Prompt: '" + promptTrim + "' found on library for locale " + locale.getValue() + " on index: P-" + index);
			return new PromptID("P-" + index , promptTrim);
		}
	}

	/**
	 * Checks for the audio file of an announcement property. If the file is found, then it adds it to the prompt library
	 * @param currAnnouncementProperty - the AnnouncementProperty to check
	 * @return true on success, false otherwise
	 */
	public boolean checkAnnouncementPropertyAudio(AnnouncementProperty currAnnouncementProperty) {
		AudioElement currElement = getAudio(currAnnouncementProperty.getPromptIndex(), false);
		AudioElement updAudioElement = new AudioElement(currAnnouncementProperty.getLocale(), "");
		updAudioElement.setFile(rootAudioUrl + currAnnouncementProperty.getFilename(), null);
		updAudioElement.setSsmlFlag(skipFileCheck);
		float duration = measureDuration(updAudioElement);
		if(duration > -1){
			currElement.copyFrom(updAudioElement);
			logger.logInfo("PromptLibrary:> audio of Announcement checked and added on PromptLibrary.");
			return true;
		} else {
			logger.logWarning("PromptLibrary:> Announcement audio check failed!");
			return false;
		}
	}

	/**
	 * Returns the audio's full path url
	 * @param fullPath - the relative url of the audio
	 * @return the full path of a file
	 */
	public String getFullPath(String fullPath) {
		return (rootAudioUrl + fullPath);
	}

	public String getRelativeAudioPath(){
		List<Integer> slashIndexes = new ArrayList<>();
		int slashIndex = rootAudioUrl.indexOf('/');
		while(slashIndex >= 0){
			slashIndexes.add(slashIndex);
			slashIndex = rootAudioUrl.indexOf('/', slashIndex + 1);
		}
		int startingIndex = slashIndexes.size() > 1 ? slashIndexes.get(slashIndexes.size() - 2) : -1;

		return rootAudioUrl.substring(startingIndex + 1);
	}

	public void setParsedApplicationProperties() {
		// default locale of the application
		this.locale = Locale.getLocale(application.getApplicationProperty("dm.locale"));
		locales.add(locale.getValue());
		this.ttsEnabled = Boolean.parseBoolean(application.getApplicationProperty("nlg.ttsEnabled"));
		this.ttsServerUrl = application.getApplicationProperty("nlg.ttsServerUrl");
	}

	public Set<String> getLocales() {
		return locales;
	}

	public boolean isMiddlePrompt(String content) {
		return content != null && !content.isEmpty() && (content.trim().startsWith(middlePrefix.trim()) || content.trim().startsWith(startPrefix.trim()));
	}

	public boolean isEndingPrompt(String content) {
		return content != null && !content.isEmpty() && content.trim().startsWith(endingPrefix.trim());
	}

	public String getTtsServerUrl() {
		return this.ttsServerUrl;
	}
}
