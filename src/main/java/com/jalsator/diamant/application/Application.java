/*
 * Holds one dialog application's configuration and runtime resources. init parses the application
 * config into a new prompt library, checks the OM_CTI settings, loads logging and scoring
 * configuration, builds the NLU applications and loads an optional custom module jar with its
 * field realizers. It then resolves audio for announcement properties, and it stores the new
 * prompt library and parser in their fields only at the end. checkConfiguration runs the same
 * parsing against a throwaway Application, so a new config can be checked without changing this
 * one. After init, the getters hand out getCopy() results of the parsed lists, and handleIO serves
 * the runtime commands for dynamic properties and runtime audio, passing any other request to the
 * custom module. Dynamic properties are stored as one JSON object per line in a per-application
 * file and guarded by a private lock, and shutdown releases the custom module, can delete the
 * per-application files and restores the defaults.
 */
package com.jalsator.diamant.application;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.application.appdata.ApplicationProperties;
import com.jalsator.diamant.application.appdata.AudioReply;
import com.jalsator.diamant.application.appdata.ConnectionIdOptions;
import com.jalsator.diamant.application.appdata.CustomIVRVariables;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.application.appdata.Reply;
import com.jalsator.diamant.application.appdata.dprops.AnnouncementProperty;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperties;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.ctioptions.OmCtiOptions;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.application.reporting.Reporting;
import com.jalsator.diamant.application.transfer.ADParam;
import com.jalsator.diamant.application.transfer.AttachedDataModule;
import com.jalsator.diamant.application.transfer.TelephonyProvider;
import com.jalsator.diamant.application.transfer.TransferModule;
import com.jalsator.diamant.application.transfer.TransferToOperator;
import com.jalsator.diamant.custommodule.CustomModuleHandler;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.custommodule.DefaultCustomModuleAdaptor;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.actions.ActionList;
import com.jalsator.diamant.dialog.components.eventtrackers.TrackerList;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.FieldRealizer;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RawRealizer;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerList;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerProperties;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.RealizerType;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.TTSRealizer;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.TTSRealizerProperties;
import com.jalsator.diamant.dialog.components.fields.fieldrealizers.TextRealizer;
import com.jalsator.diamant.dialog.components.grammars.GrammarManager;
import com.jalsator.diamant.dialog.components.reactions.ReactionList;
import com.jalsator.diamant.dialog.components.targets.TargetList;
import com.jalsator.diamant.dialog.knowledgebase.Inference;
import com.jalsator.diamant.dialog.knowledgebase.ambiguities.AmbiguitiesList;
import com.jalsator.diamant.dialog.knowledgebase.speakerverification.Biometrics;
import com.jalsator.diamant.dialog.output.exit.ExitModule;
import com.jalsator.diamant.dialog.output.omcti.OmCtiService;
import com.jalsator.diamant.dialog.promptlibrary.AudioElement;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.hubot.exception.ApplicationApiException;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.profiles.ProfilesManager;
import com.jalsator.diamant.managers.server.ServletManager;
import com.jalsator.diamant.modules.nlu.NLUConfiguration;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.parsers.LogOptions;
import com.jalsator.diamant.parsers.appconfig.AppConfigParser;
import com.jalsator.diamant.parsers.appconfig.AppLogConfigParser;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.TextRealizerConfig;
import com.jalsator.diamant.parsers.appconfig.fieldrealizers.textrealizer.TextRealizerParser;
import com.jalsator.diamant.parsers.scoringconfigparser.ScoringConfigParser;
import com.jalsator.diamant.simulations.Simulations;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.nluengine.nlu.components.NLUManager;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUEngineGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 *  Class that handles Applications.
 *
 */
public class Application {
    /**
     * These are the two values that connIdType takes in this class. resetToDefaults restores
     * CONNID_FROM_PLATFORM_PARAM, and setConnIdType accepts any int without checking it against
     * these.
     */
    public final static int CONNID_FROM_PLATFORM_PARAM = 0;
    public final static int CONNID_FROM_ATTACHED_DATA = 1;
    /**
     * These suffixes are appended to the application id to name its per-application files in the
     * configuration manager's props folder. For an id of "demo" the constructor builds
     * demo_dynamicProperties.conf, demo_dynamicAudio.md and demo_simulations.properties in that
     * folder.
     */
    private static final String DYNAMIC_PROPERTIES_FILE_SUFFIX = "_dynamicProperties.conf";
    private static final String DYNAMIC_AUDIO_FILE_SUFFIX = "_dynamicAudio.md";
    private static final String SIMULATIONS_FILE_SUFFIX = "_simulations.properties";
    /**
     * isDeepASR compares this name with recognitionModule, ignoring case, together with one other
     * literal name written in that method.
     */
    private static final String DEEP_ASR_NAME = "deepASR";

    /**
     * The 30 here does not survive construction: the constructor calls resetToDefaults, which sets
     * this threshold to 0. The three prediction-count thresholds are reset to the same 3, 4 and 5
     * they start with.
     */
    private float confidenceLowThreshold = 30;
    private int predictionCountMinimumThreshold = 3;
    private int predictionCountMediumThreshold = 4;
    private int predictionCountHighThreshold = 5;

    /**
     * These are the constants for criticalErrorHandlingType. The setter stores any string, and
     * resetToDefaults sets the field to the empty string, which matches neither constant.
     */
    public final static String CRITICAL_ERROR_HANDLING_MANUAL = "manual";
    public final static String CRITICAL_ERROR_HANDLING_AUTO = "auto";

    private String title="NoTitle";
    private String version="1.0";
    private String appName;
    private String appConfigUuid;
    private String genConfigFile;
    /**
     * This is the base folder for the audio config file read in init and for the Reporting object
     * built in verifyNluApplications. It defaults to empty, and in that case the audio config path
     * built in init starts with the file separator.
     */
    private String homeFolder = "";
    private String dialogServletUrl = "DialogServlet";
    private String dialogRootUrl = "";
    private String dialogLogServletUrl = "log";
    private String vxmlLocale;
    private String confirmationSlot = "AUX_confirm";
    private String positiveConfirmationValue = "yes";
    private String negativeConfirmationValue = "no";
    private String serializeConfSlot;
    private String nlsmlVariable="";
    private String logVXMLPageExt = "vxml";
    private String startTypeField = "";
    private String profileUserId;
    private String profileSet;
    private String recognitionModule = "";
    private String recognitionModuleHost = "";
    private String recognitionModulePort = "";
    private String appStateTokensPrefix;
    private String asrInfoToken;
    private String attachedDataOnFarHup;
    private String attachedDataOnTransfer;
    private String criticalErrorHandlingType;
    private boolean hupAfterTransfer;
    private boolean logAllParametersSent;
    private boolean logDailyFolders;
    private boolean logAudioIndexes;
    private boolean readNlsml;
    private boolean serializeResults;
    private boolean transferOnCriticalError;
    private boolean vxmlToWebBrowser;
    private boolean useDiaMantSessionID;
    private boolean useVXMLOnly;
    private boolean userProfiling;
    private boolean logVXMLPages;
    /**
     * Set to true only as the last step of a successful init, and cleared by shutdown. init
     * returns early while it is true, and shutdown does nothing while it is false.
     */
    private boolean initialized;
    private boolean readAttachedDataFirst;
    private boolean attachedDataEnabled;
    private boolean useAttachedDataParser;
    private boolean useAttachedDataSimulation;
    private boolean logAttachedData;
    private boolean asrSupportsGramParams;
    private boolean vxmlLoggerEnabled;
    /**
     * Becomes true after the first successful init and is never cleared, not even by
     * resetToDefaults or shutdown. Until then, init forces reloadFlag to true when it parses.
     */
    private boolean configParsed;
    private boolean sendAttachedDataAtNearHup;
    private boolean sendAttachedDataAtFarHup;

    private int connIdType=CONNID_FROM_PLATFORM_PARAM;
    private ProfilesManager profilesManager;
    private AttachedDataModule attachedDataModule;
    private ServletManager servletManager;
    private DataPooler dataPooler;
    /**
     * Maps realizer names to realizers. loadCustomModule fills it and getRealizer reads it; it
     * stays null until init reaches the custom module step.
     */
    private Map<String, FieldRealizer> realizerMap;
    /**
     * Holds the parser from the last successful init. Almost every list getter reads it, so those
     * getters throw NullPointerException before the first successful init.
     */
    private AppConfigParser appConfigParser;
    private ScoringConfigParser scoringConfigParser;
    private PromptLibrary promptLibrary;

    private LogOptions dialogLogOptions, scoringLogOptions;
    private Map<String, String> sensitiveFields; // keys are the field names, values are replace values for logging
    private List<String[]> paramsToFields;
    private List<ADParam> attachedDataParams;

    private TelephonyProvider telephonyProvider = TelephonyProvider.getDefault();

    private Biometrics biometric;
    private CustomIVRVariables customIVRVariables;
    private String[] mobilePrefixes;
    private String[] unknownANIFormats;
    /**
     * resetToDefaults replaces this object. getSimulations hands out getCopy() of it, while
     * setSimulationStatus switches this instance itself on or off.
     */
    private Simulations simulations = new Simulations();
    private SetupFailureAction setupFailureAction;
    private List<NLUConfiguration> nluConfigurations;
    /**
     * Maps each NLU configuration to its loaded application. loadNluEngines rebuilds it from
     * scratch on every init, and getNLUConfigurations reads its keys rather than
     * nluConfigurations.
     */
    private Map<NLUConfiguration, NLUApplication> nluApplications;

    private RecognitionResultType recResultsType;

    /**
     * dynamicProperties is the live table that runtime commands read and change.
     * pendingDynamicProperties is filled from the file at the start of init, so that
     * registerAnnouncementProperty can add to it while parsing. After the audio files are
     * associated it is moved into dynamicProperties and set back to null.
     */
    private Map<String, DynamicProperty> dynamicProperties;
    private Map<String, DynamicProperty> pendingDynamicProperties;
    private File dynamicPropertiesFile;
    private File dynamicAudioFile;
    private File simulationsFile;
    /**
     * This object is the monitor for the dynamic properties table and its file in load, save,
     * reply, set and remove. It is a separate monitor from the instance that the synchronized init
     * and checkConfiguration methods lock.
     */
    private final Object lock = new Object();
    /**
     * A single Jackson mapper set to leave out null fields. It writes and reads the JSON lines of
     * the dynamic properties file and writes the JSON replies of handleIO.
     */
    private final ObjectMapper objectMapper;

    private ConnectionIdOptions connectionIdOptions;

    private OmCtiOptions omCtiOptions;

    private ExitModule exitModule = new ExitModule();

    private ApplicationProperties applicationProperties;

    private Platform platform;
    private Reporting reporting;

    private Map<String, String> vxmlSessionParametersMap;

    /**
     * publishTime comes from the constructor. The two last-update marks start at 0 and only move
     * forward, keeping the largest update time seen; resetToDefaults does not reset them.
     * newAnnouncementCount counts the announcement properties created while parsing.
     */
    private long publishTime;
    private long dynamicPropLastUpdate = 0;
    private long runTimeAudioLastUpdate = 0;
    private int newAnnouncementCount = 0;

    /**
     * Warnings collected during init and logged at its end. init does not clear this list; only
     * resetToDefaults does, which happens at construction and at shutdown.
     */
    private List<AppStartUpWarning> startupWarnings;

    static final String LOG_PREFIX = "Application:> ";


    /**
     * Only records the identity and derives the per-application file locations; nothing is parsed
     * until init. resetToDefaults runs last, so every configurable field starts from the same
     * values that shutdown restores.
     */
    public Application(String appId, String genConfigFile, String appConfigUuid, long publishTimeMillis) {
        this.initialized = false;
        this.appName = appId;
        this.appConfigUuid = appConfigUuid;
        this.publishTime = publishTimeMillis;
        DialogManager mgr = DialogManager.getInstance();
        this.servletManager = mgr.getServletManager();
        this.genConfigFile = genConfigFile;

        // All three per-application files are in the shared props folder and differ only by the
        // application id prefix. Two Application objects built with the same id therefore use the
        // same files.
        File props = mgr.getConfigurationManager().getPropsFolder();
        dynamicPropertiesFile = new File(props, appName + DYNAMIC_PROPERTIES_FILE_SUFFIX);
        dynamicAudioFile = new File(props, appName + DYNAMIC_AUDIO_FILE_SUFFIX);
        simulationsFile = new File(props, appName + SIMULATIONS_FILE_SUFFIX);

        objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);
        resetToDefaults();
    }

    /**
     * Restores the configurable settings and runtime tables to their starting values; shutdown
     * calls it before a later init. It does not touch the identity fields, file locations,
     * configParsed, appConfigParser, promptLibrary, nluApplications, scoringConfigParser or the
     * two last-update marks. Several flags, such as userProfiling and logDailyFolders, also keep
     * their values.
     */
    private void resetToDefaults() {
        this.title="NoTitle";
        this.version="1.0";
        this.dialogServletUrl = "DialogServlet";
        this.dialogRootUrl = "";
        this.dialogLogServletUrl = "log";
        this.confidenceLowThreshold = 0;
        this.predictionCountMinimumThreshold = 3;
        this.predictionCountMediumThreshold = 4;
        this.predictionCountHighThreshold = 5;
        this.hupAfterTransfer = true;
        this.confirmationSlot = "AUX_confirm";
        this.positiveConfirmationValue = "yes";
        this.negativeConfirmationValue = "no";
        this.nlsmlVariable="";
        this.vxmlLocale = "el-GR";
        this.startTypeField = "";
        this.connIdType=CONNID_FROM_PLATFORM_PARAM;
        this.attachedDataModule =  AttachedDataModule.GVP;
        this.recResultsType=RecognitionResultType.LAST_RESULT_SLOTS;
        this.sensitiveFields = new HashMap<>();
        this.logVXMLPageExt = "vxml";
        this.telephonyProvider = TelephonyProvider.getDefault();
        this.paramsToFields = new ArrayList<>();
        this.recognitionModule = "";
        this.recognitionModuleHost= "";
        this.recognitionModulePort = "";
        this.vxmlLoggerEnabled = true;
        this.asrSupportsGramParams = true;
        this.appStateTokensPrefix = "";
        this.mobilePrefixes = new String[0];
        this.unknownANIFormats = new String[0];
        this.setupFailureAction = SetupFailureAction.NO_ACTION;
        this.asrInfoToken = "swirec_app_state_tokens";
        this.logAttachedData = true;
        // Only the in-memory table is emptied here; the file on disk stays and init reads it
        // again.
        this.dynamicProperties = new HashMap<>();
        this.newAnnouncementCount = 0;
        this.attachedDataOnFarHup = "";
        this.attachedDataOnTransfer = "";
        this.criticalErrorHandlingType = "";
        this.sendAttachedDataAtNearHup = true;
        this.sendAttachedDataAtFarHup = true;
        this.exitModule = new ExitModule();
        this.platform = Platform.OMIVR;
        this.applicationProperties = new ApplicationProperties();
        this.startupWarnings=new ArrayList<>();
        this.simulations = new Simulations();
        this.vxmlSessionParametersMap = new HashMap<>();
    }

    /**
     * Builds the whole runtime state in a fixed order, and each step relies on the ones before it.
     * Dynamic properties are loaded before parsing so the parser can register announcements,
     * logging options come before NLU and scoring, realizers exist before fields receive theirs,
     * and audio files are associated before announcement audio is resolved. Any failure throws
     * ApplicationException and leaves initialized false, while the promptLibrary and
     * appConfigParser fields keep their earlier values because they are assigned only at the end.
     */
    public synchronized void init(boolean reloadFlag) throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();
        // Read here, not only when built: the apps listed at startup exist before the ServletManager.
        servletManager = mgr.getServletManager();
        mgr.logInfo(LOG_PREFIX + appName + ":> Initializing application: " + appName + " [configUuid: " + appConfigUuid + "] [publish time: " + DiaManTUtils.printDateTime(publishTime) + "]");

        // Because of this guard, reloadConfiguration parses again only after shutdown has cleared
        // initialized; otherwise it only logs a warning and returns.
        if(isInitialized()) {
            mgr.logWarning(LOG_PREFIX + appName + ":> App init() reasked!!! Ignoring...");
            if(servletManager != null)
                servletManager.appendWarningMessageOnAppStart("App init() reasked!!! Ignoring...");
            return;
        }

        // The first parse of an instance runs with reloadFlag set to true, whatever the caller
        // passed.
        if(!configParsed)
            reloadFlag = true;

        initialized = false;
        // Built as a local variable and stored in the field only after every step succeeds, so a
        // failure partway through keeps the previous library.
        PromptLibrary promptLibrary = new PromptLibrary(this);
        Map<String, FieldRealizer> realizerMap = new HashMap<>();

        // This must come before parsing: registerAnnouncementProperty adds entries to this map,
        // and it ignores calls while the map is null.
        pendingDynamicProperties = loadDynamicProperties();

        AppConfigParser appConfigParser = new AppConfigParser(genConfigFile, this, pendingDynamicProperties);
        appConfigParser.parseFile(promptLibrary, reloadFlag);

        mgr.logInfo(LOG_PREFIX + appName + ":> Configuration parsing completed for application: " + appName);

        // Checked before logging, NLU and custom module setup, so an OM_CTI attached-data module
        // without enabled options fails before any heavier loading.
        if(attachedDataModule == AttachedDataModule.OM_CTI && (omCtiOptions == null || !omCtiOptions.isEnabled())){
            mgr.logError(LOG_PREFIX + appName + ":> omCTI module is declared but omCTI options are not valid!");
            throw new ApplicationException("omCTI module is declared but omCTI options are not valid!");
        }

        loadLoggingConfiguration(); // App logging levels.

        try {
            FieldsContainer fieldList = appConfigParser.getFieldList();

            // verifyNluApplications either returns true or throws, and it also builds and stores
            // the reporting object from the loaded NLU applications.
            if(! verifyNluApplications())
                throw new ApplicationException("Cannot create NLU app!");

            loadScoringConfiguration(); // scoringParams are needed for scoring configurations

            // A missing realizer list is replaced by an empty one. loadCustomModule then still
            // installs a custom module and registers the system raw realizer.
            RealizerList realizerList = appConfigParser.getRealizerList();
            if (realizerList == null) {
                realizerList = new RealizerList("");
            }
            loadCustomModule(realizerList, promptLibrary, appConfigParser.getCustomModuleParams(), realizerMap);
            // Stored in the field before setupFieldRealizers, because getRealizer reads the field
            // and not the local map.
            this.realizerMap = realizerMap;

            setupFieldRealizers(fieldList);

            // Registers a fixed error prompt in the locale named by the dm.locale application
            // property and marks it as the library's error prompt. This runs after the realizers
            // have registered their own prompts.
            promptLibrary.setErrorPID(promptLibrary.registerPrompt(Locale.getLocale(getApplicationProperty("dm.locale")), "The service is temporarily unavailable.", false, "Default platform error prompt.", false));

            // If profiling is requested but the profiles manager is missing or inactive, profiling
            // is turned off and a startup warning is added instead of failing init.
            // profilesManager is assigned only in this branch, so loadProfile, saveProfile and
            // clearProfile need profiling to have stayed on.
            if (userProfiling) {
                profilesManager = mgr.getProfilesManager();
                if (profilesManager != null && profilesManager.isActive()) {
                    mgr.log(LOG_PREFIX + appName + ":> User Profiling activated.");
                } else {
                    setUserProfiling(false);
                    mgr.logWarning(LOG_PREFIX + appName + ":> App requested UserProfiling, but ProfileManager is not active in the platform! Disabling it...");
                    addStartupWarning( new AppStartUpWarning(AppStartUpWarning.WarningType.SERVER_SETTINGS, "App requested UserProfiling, but ProfileManager is not active in the server! App will not use profiling.") ) ;
                    setUserProfiling(false);
                }
            }

            ApplicationUtils.logConfiguration(mgr.getLogger(),this, appConfigParser);

        } catch (Exception e) {
            // Every failure in the block, checked or unchecked, is logged with its stack trace and
            // rethrown as ApplicationException carrying only the message.
            mgr.logError(LOG_PREFIX + appName + ":> Exception while loading configuration: " + ExceptionUtils.getStackTrace(e));
            throw new ApplicationException("Exception while loading configuration for app '" + appName + "': " + ExceptionUtils.getMessage(e));
        }

        mgr.log(LOG_PREFIX + appName + ":> Registering Audio Files to PromptLibrary...");
        // The audio config file is read from the home folder. With homeFolder "/srv/app", the path
        // is /srv/app, then the separator, then the fixed file name.
        final String mdFilePath = homeFolder + File.separator + "DiaManT_Audio_Config.xml";
        promptLibrary.associateAudioFiles(mdFilePath, reloadFlag);

        //handle AnnouncementProperties
        mgr.log(LOG_PREFIX + appName + ":> Handling AnnouncementProperties...");
        // From here on, runtime commands see the table built during parsing, and
        // registerAnnouncementProperty stops accepting entries because the pending map is null.
        this.dynamicProperties = pendingDynamicProperties;
        this.pendingDynamicProperties = null;
        // Boolean.parseBoolean returns false for a missing (null) property, so TTS counts as off
        // unless nlg.ttsEnabled is "true" in any letter case.
        final boolean ttsEnabled = Boolean.parseBoolean(getApplicationProperty("nlg.ttsEnabled"));
        for (Map.Entry<String, DynamicProperty> entry : this.dynamicProperties.entrySet()) {
            DynamicProperty property = entry.getValue();
            if (!(property instanceof AnnouncementProperty))
                continue;
            AnnouncementProperty announcementProperty = (AnnouncementProperty) property;
            // Each announcement is resolved in this order: audio associated with its prompt index,
            // then the default file name, then TTS if enabled. With none of these, the
            // announcement is disabled. Example: no associated file, no default file and
            // nlg.ttsEnabled=false give enabled=false.
            final AudioElement audioElement = promptLibrary.getAudio(announcementProperty.getPromptIndex(), false);
            if (audioElement.isFile()) {
                announcementProperty.setFilename(audioElement.getRelativeFilePath());
                mgr.logInfo(LOG_PREFIX + appName + ":> AnnouncementProperty: " + announcementProperty.getName() + " has the audioFile: " + announcementProperty.getFilename());
            } else {
                mgr.log(LOG_PREFIX + appName + ":> AnnouncementProperty: " + announcementProperty.getName() + " has no custom associated audio. Checking the default filename...");
                announcementProperty.setDefaultFileName();
                if (promptLibrary.checkAnnouncementPropertyAudio(announcementProperty)) {
                    mgr.logInfo(LOG_PREFIX + appName + ":> AnnouncementProperty: " + announcementProperty.getName() + " has a default audioFile. Status: " + announcementProperty.isEnabled());
                } else {
                    if (!ttsEnabled) {
                        mgr.log(LOG_PREFIX + appName + ":> AnnouncementProperty: " + announcementProperty.getName() + " has no audio. Disabling it.");
                        announcementProperty.setEnabled(false);
                    } else {
                        mgr.log(LOG_PREFIX + appName + ":> AnnouncementProperty: " + announcementProperty.getName() + " has no audio, it will use TTS.");
                    }
                }
            }
        }
        if (newAnnouncementCount>0) //saves the dynamic file ONLY if a new announcement was found.
            saveDynamicProperties();

        if(logAudioIndexes)
            mgr.log(LOG_PREFIX + appName + ":> " + promptLibrary.printAudioIndexes());

        // If simulation mode is on at this point, it is added to the startup warnings.
        if(simulations.isSimulationsModeOn())
            addStartupWarning( new AppStartUpWarning(AppStartUpWarning.WarningType.SIMULATIONS_ACTIVE, "Simulations are active."));
        this.promptLibrary = promptLibrary;
        // configParsed stays true from here on, so later inits use the caller's reloadFlag.
        this.configParsed = true;
        this.appConfigParser = appConfigParser;

        // app init is completed.
        this.initialized=true;
        mgr.logInfo(LOG_PREFIX + appName + ":> Application initialized: " + appName + " [version: " + this.version +"] [configUuid: " + appConfigUuid + "] [publish time: " + DiaManTUtils.printDateTime(publishTime) + "] [dynamicProperties_lastUpdate: " + DiaManTUtils.printDateTime(dynamicPropLastUpdate) + "] [runTimeAudio_lastUpdate: " + DiaManTUtils.printDateTime(runTimeAudioLastUpdate) + "] [total warnings: " + startupWarnings.size() + "]");
        // The warning count and list are logged on every successful init, even when the list is
        // empty.
        mgr.logWarning(LOG_PREFIX + appName + ":> Application " + appName  + " started with " + startupWarnings.size() + " warnings: \n\t" +  StringUtils.join(startupWarnings, "\n\t") );
    }

    /*package private*/ synchronized void checkConfiguration() throws ApplicationException {
        // Checks a configuration without changing this application. Parsing, the OM_CTI check, the
        // logging and scoring configuration and the custom module all run against a throwaway
        // Application with the same identity. NLU engines, field realizers and audio association
        // are not run here, so a config that passes can still fail in init at those steps.
        DialogManager mgr = DialogManager.getInstance();
        mgr.logInfo(LOG_PREFIX + appName + ":> Checking the new configuration to parse for application: " + appName);

        // The parsers below receive this throwaway instance rather than this, so whatever they set
        // goes to it.
        Application checkApplication = new Application(appName, genConfigFile, appConfigUuid, publishTime);
        PromptLibrary promptLibrary = new PromptLibrary(checkApplication);

        // checkApplication never runs init, so its pendingDynamicProperties stays null and any
        // registerAnnouncementProperty call on it returns at once; the dynamic properties argument
        // passed here is null too.
        AppConfigParser appConfigParser = new AppConfigParser(genConfigFile, checkApplication, null);
        appConfigParser.parseFile(promptLibrary, false);

        if(checkApplication.getAttachedDataModule() == AttachedDataModule.OM_CTI && !checkApplication.isOmCtiEnabled()){
            String msg = "omCTI module is declared but omCTI options are not valid! Checking Configuration parsing failed";
            mgr.logError(LOG_PREFIX + appName + ":> " + msg + " for app: " + appName);
            throw new ApplicationException( msg + " for app: " + appName);
        }

        try {
            // Only the construction matters; if it throws, the check fails.
            new AppLogConfigParser(checkApplication); // App logging levels.
        } catch (Exception e) {
            String msg = "Checking Logging Configuration Parsing failed due to: " + ExceptionUtils.getStackTrace(e);
            mgr.logError(LOG_PREFIX + appName + ":> " + msg);
            throw new ApplicationException("Checking Logging Configuration Parsing failed due to: " + ExceptionUtils.getMessage(e));
        }

        try {
            // Parsed against the check instance and then discarded.
            ScoringConfigParser scoringConfigParser = new ScoringConfigParser(checkApplication);
            scoringConfigParser.parseElement(scoringConfigParser.getRootElement());

            RealizerList realizerList = appConfigParser.getRealizerList();
            if (realizerList == null) { // no realizers list
                mgr.log(LOG_PREFIX + appName + ":> No Realizers declared!");
                realizerList = new RealizerList("");
            }
            checkCustomModule(appConfigParser, realizerList);
        } catch (Exception e) {
            mgr.logError(LOG_PREFIX + appName + ":> Exception while checking configuration: " + ExceptionUtils.getStackTrace(e));
            throw new ApplicationException("Exception while checking configuration for app: " + appName + ": " + ExceptionUtils.getMessage(e));
        }

        mgr.logInfo(LOG_PREFIX + appName + ":> Configuration parsing check completed for application: " + appName);
    }

    /**
     * The new parser replaces the field only after parseElement returns. A failed scoring reload
     * therefore keeps the previous parameters for getScoringParams.
     */
    private void loadScoringConfiguration() throws ApplicationException {
        // scoring parser
        ScoringConfigParser scoringConfigParser = new ScoringConfigParser(this);
        scoringConfigParser.parseElement(scoringConfigParser.getRootElement());

        this.scoringConfigParser = scoringConfigParser;
    }

    /**
     * Reads dialogLogOptions and scoringLogOptions right after building AppLogConfigParser, so any
     * exception there, including a null option, is wrapped in ApplicationException with the root
     * cause message. Daily-folder recycling is registered only when logDailyFolders is on,
     * logDaysToKeep is positive and a servlet manager exists. With logDaysToKeep 0, nothing is
     * registered.
     */
    private void loadLoggingConfiguration() throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();

        try {
            AppLogConfigParser appLogConfigParser = new AppLogConfigParser(this);
            mgr.logInfo(LOG_PREFIX + appName + ":> AppLogging levels set to: \n Dialogs - console: " + dialogLogOptions.getConfigConsoleLogLevel() + ", Dialogs - filelogs: " + dialogLogOptions.getFileLogLevel() + "\n Scoring - console: " + scoringLogOptions.getConfigConsoleLogLevel() + ", Scoring - filelogs: " + scoringLogOptions.getFileLogLevel());

            final int logDaysToKeep = appLogConfigParser.getLogDaysToKeep();
            if (logDailyFolders && logDaysToKeep > 0 && servletManager != null) {
                servletManager.registerToLogRecycler(appName, logDaysToKeep, this.dialogLogOptions.getFileLogPath(), this.scoringLogOptions.getFileLogPath(), this);
            }
        } catch (Exception e) {
            mgr.logError(LOG_PREFIX + appName + ":> Logging Configuration Parsing failed: " + ExceptionUtils.getStackTrace(e));
            throw new ApplicationException("Logging Configuration Parsing failed for app: " + ExceptionUtils.getRootCauseMessage(e));
        }
    }

    /**
     * Loads the engines, then checks that the NLU manager returns an application for each
     * configured name; any missing name throws. It then builds a Reporting object in the home
     * folder over the loaded applications and stores it. Every path that does not throw returns
     * true.
     */
    private boolean verifyNluApplications() throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();

        mgr.logInfo(LOG_PREFIX + appName + ":> Initializing NLU applications");
        loadNluEngines();
        for(NLUConfiguration nluConfiguration : this.nluConfigurations) {
            NLUApplication nluApplication = NLUManager.getNluManager(mgr.getLogger().getLogger()).getNluApplication(nluConfiguration.getNluAppName(appName));
            if(nluApplication == null) {
                throw new ApplicationException("Cannot obtain NLU application. Application won't start.");
            }
        }
		Reporting reporting = new Reporting(mgr.getLogger(), homeFolder);
		reporting.updateReport(new ArrayList<>(nluApplications.values()));
		this.reporting = reporting;
        return true;
    }

    /**
     * nluConfigurations must be set through setNLUConfigurations before init reaches this point,
     * or this throws. For each configuration, any application already registered under the derived
     * name is deleted first, so the registration that follows replaces it. The engine is generated
     * from the configuration's source file, and the new application is added to both the map and
     * the NLU manager.
     */
    private void loadNluEngines() throws ApplicationException{
        DialogManager mgr = DialogManager.getInstance();
        // The map is replaced before the loop. If one configuration fails, the applications added
        // before it stay registered with the NLU manager, and the exception ends init.
        nluApplications = new HashMap<NLUConfiguration, NLUApplication>();
        if(nluConfigurations == null) {
            throw new ApplicationException("Application Configuration error: NLU configuration is missing!");
        }

        for(NLUConfiguration nluConfiguration : this.nluConfigurations) {
            try {
                //Delete with all elements of that application.
				NLUManager.getNluManager(mgr.getLogger().getLogger()).deleteNLUApplication(nluConfiguration.getNluAppName(appName), mgr.getLogger().getLogger());

				//Create a new Application for each model of the application.
                NLUApplication.NLUApplicationBuilder nluBuilder = new NLUApplication.NLUApplicationBuilder().name(nluConfiguration.getNluAppName(appName)).simultaneusAnalyzers(nluConfiguration.getSimultaneousAnalayzersMap());

				//Sets Global NLU app for this application.
                Map engineMap = NLUEngineGenerator.loadNLUEngineMap(nluConfiguration.getSrcFile());
                nluBuilder.nluEngine(NLUEngineGenerator.generateNluEngine(appName, nluBuilder, engineMap));

                NLUApplication nluApplication = NLUApplication.newInstance(nluBuilder, mgr.getLogger().getLogger());
                this.nluApplications.put(nluConfiguration, nluApplication);
                NLUManager.getNluManager(mgr.getLogger().getLogger()).addNLUApplication(nluApplication);

            }catch (Exception e) {
                // The wrapped message contains the full stack trace text, not only the cause
                // message.
                throw new ApplicationException(LOG_PREFIX + "Exception while loading NLUEngine!" + DiaManTUtils.getStackTrace(e));
            }
        }
    }


    /**
     * Gives each field a realizer by name. A field with no realizer name gets the system raw
     * realizer, which loadCustomModule registers on every path that returns normally. A name
     * missing from realizerMap throws and ends init.
     */
    private void setupFieldRealizers (FieldsContainer fieldList) throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();
        for (Map.Entry<String, Field> entry :fieldList.getAllFields().entrySet()) {
            Field field = entry.getValue();
            String realizerName = field.getRealizerName();
            if (StringUtils.isEmpty(realizerName)) {
                realizerName = RealizerType.SYSTEM_RAW_REALIZER.getValue();
            }
            mgr.log(LOG_PREFIX + appName + ":> Setting realizers: "  + realizerName + " to field: " + field.getName());
            field.setFieldRealizer(getRealizer(realizerName));
        }
    }


    /**
     * Uses the same empty-name fallback as setupFieldRealizers. The caller receives getCopy() of
     * the registered realizer, not the map entry itself.
     */
    private FieldRealizer getRealizer(String realizerName) throws ApplicationException {
        if (StringUtils.isEmpty(realizerName)) {
            realizerName = RealizerType.SYSTEM_RAW_REALIZER.getValue();
        }
        FieldRealizer appRealizer = realizerMap.get(realizerName);
        if (appRealizer == null) {
            DialogManager.getInstance().logError(LOG_PREFIX + appName + ":> Realizer requested with name: '" + realizerName + "' but no such realizer was found in apps realizerMap! Returning null");
            throw new ApplicationException("Realizer requested with name: '" + realizerName + "' but no such realizer was found in apps realizerMap!");
        }
        return appRealizer.getCopy();
    }

    /**
     * Copies source to dest through file channels, truncating dest first. Try-with-resources
     * closes both streams and channels even if the transfer throws.
     */
    private void copyFile(File source, File dest) throws IOException {
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(dest);
             FileChannel inChannel = inStream.getChannel();
             FileChannel outChannel = outStream.getChannel();) {

            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
    }

    /**
     * Initiate the custom module jar and classes.
     * @param realizerList list of the realizers
     * @param promptLibrary library the realizers register their prompts to
     * @param customModuleParams custom module parameters (name, jarFile, configFile)
     * @param realizerMap map that receives the loaded realizers by name
     */
    private void loadCustomModule(RealizerList realizerList, PromptLibrary promptLibrary, Map<String, String> customModuleParams, Map<String, FieldRealizer> realizerMap) throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();

        // Declared outside the try so both catch blocks can close the loader when loading fails.
        // Realizer classes in the loop below are also loaded through it, and on success it is not
        // stored in a field.
        URLClassLoader child = null;
        try {
            if (customModuleParams != null && !StringUtils.isEmpty(customModuleParams.get("name"))) {
                mgr.log(LOG_PREFIX + appName + ":> Loading Custom Module: " + customModuleParams.get("name"));
                File sourceFile, destFile;
                // With jar copying on, the class loader opens a copy written next to the source
                // jar under a fixed temporary name. Every module loaded from the same folder
                // therefore writes the same temporary file.
                if (mgr.getConfigurationManager().doCopyJarFiles()) { // create a temporary copy only when needed
                    mgr.log(LOG_PREFIX + appName + ":> Copying jar file before loading...");
                    sourceFile = new File (customModuleParams.get("jarFile"));
                    destFile = new File (sourceFile.getParent(), "DiaManT.tmp.jar");
                    copyFile(sourceFile, destFile);
                    mgr.logInfo(LOG_PREFIX + appName + ":> File Copied: " + destFile.getName() + " :: canRead: " + destFile.canRead() + " canWrite: " + destFile.canWrite() + " PATH: " + destFile.getAbsolutePath());
                } else {
                    sourceFile = new File (customModuleParams.get("jarFile"));
                    destFile = sourceFile;
                }
                URL dataPoolerURL = destFile.toURI().toURL(); // can declare more than 1 jar here
                mgr.log(LOG_PREFIX + appName + ":> DP jar url: " + dataPoolerURL);
                URL[] urls = new URL[]{dataPoolerURL};
                // The thread's context class loader is the parent, so classes found there, such as
                // DataPooler, are resolved through it, and the jar supplies the rest.
                ClassLoader parent = Thread.currentThread().getContextClassLoader();
                child = new URLClassLoader(urls, parent);
                Class dp = child.loadClass(customModuleParams.get("name"));

                mgr.log(LOG_PREFIX + appName + ":> Custom Module class loaded!");
                // Class.newInstance needs an accessible no-argument constructor. If the class is
                // not a DataPooler, the cast throws ClassCastException, which the catch below
                // wraps.
                dataPooler = (DataPooler) dp.newInstance();

                if (dataPooler == null) {
                    mgr.logError(LOG_PREFIX + appName + ":> Custom Module is NULL!");
                    child.close();
                    throw new ApplicationException("Custom Module is NULL");
                }
                mgr.logInfo(LOG_PREFIX + appName + ":> Custom Module Class loaded: " + customModuleParams.get("name"));
            } else if (realizerList.hasCustomRealizers()) { // no custom data pooler found. Custom realizers won't work.
                // Declaring custom realizers without a module is an error: the default adaptor is
                // installed and then init fails.
                mgr.logInfo(LOG_PREFIX + appName + ":> No Custom Module is declared! But Custom realizers are. Please declare a custom Custom Module and include the custom realizers classes in it!");
                dataPooler = new DefaultCustomModuleAdaptor();
                throw new ApplicationException("No Custom Module is declared! But Custom realizers are. Please declare a custom Custom Module and include the custom realizers classes in it!");
            } else { //no  custom data pooler found. Use an empty data pooler in its place.
                // With no module and no custom realizers, the default adaptor is used and the
                // system raw realizer is registered at once.
                mgr.logInfo(LOG_PREFIX + appName + ":> No Custom Module is declared. Using empty Custom Module...");
                dataPooler = new DefaultCustomModuleAdaptor();
                realizerMap.put(RealizerType.SYSTEM_RAW_REALIZER.getValue(), new RawRealizer());
            }

            // Each declared realizer is built according to its type, registers its prompts and is
            // stored under its configured name. A later entry with the same name replaces an
            // earlier one in the map.
            for (Map.Entry<String, RealizerProperties> map : realizerList.getRealizerProperties().entrySet()) {
                RealizerProperties properties = map.getValue();
                FieldRealizer fieldRealizer = null;
                switch (properties.getType()) {
                    // If no module class loader exists, the realizer is logged as not loaded and
                    // stays unregistered. A field that names it then fails later in getRealizer.
                    case CUSTOM_REALIZER: //custom realizers are inside the custom module jar.
                        mgr.log(LOG_PREFIX + appName + ":> Loading custom realizer class: " + properties.getClassName());
                        if(child != null) {
                            Class realizer = child.loadClass(properties.getClassName());
                            fieldRealizer = (FieldRealizer) realizer.newInstance();
                            mgr.logInfo(LOG_PREFIX + appName + ":> Custom realizer class loaded: " + properties.getClassName());
                        } else {
                            mgr.logError(LOG_PREFIX + appName + ":> Could NOT load Custom realizer class: " + properties.getClassName());
                        }
                        break;
                    // For a text realizer, className holds the path of its XML configuration file.
                    // A file that fails to parse gives a RawRealizer instead of failing init.
                    case TEXT_REALIZER:
                        mgr.log(LOG_PREFIX + appName + ":>  Loading text realizer configuration: " + properties.getClassName());
                        final TextRealizerConfig config = loadTextRealizerConfig(properties.getClassName());
                        if(config == null) {
                            mgr.logError(LOG_PREFIX + appName + ":>  " + properties.getName() + " realizer failed to load. Using rawRealizer instead...");
                            fieldRealizer = new RawRealizer();
                        } else {
                            fieldRealizer = new TextRealizer(promptLibrary, properties.getName(), config, properties.isAutoGrammarsEnabled(), properties.hasPreposistion(), properties.doSupportMultipleValues());
                        }
                        mgr.logInfo(LOG_PREFIX + appName + ":> Text realizer loaded: " + properties.getName() + (properties.hasPreposistion() ? " [TTS enabled when values are missing]" : "" ));
                        break;
                    // The cast assumes the parser produced TTSRealizerProperties for this type;
                    // any other subtype throws ClassCastException, which the catch below wraps.
                    case TTS_REALIZER:
                        final TTSRealizerProperties ttsProperties = (TTSRealizerProperties) properties;
                        mgr.log(LOG_PREFIX + appName + ":> Platform TTSRealizer class loaded: " + ttsProperties);
                        fieldRealizer = new TTSRealizer(ttsProperties.getXmlLang(), ttsProperties.getRate(), ttsProperties.getVolume(), ttsProperties.getIntas(), ttsProperties.isInterjectSpaceON());
                        break;
                    // An unknown type falls back to a RawRealizer and adds a startup warning.
                    default:
                        mgr.logError(LOG_PREFIX + appName + ":> Realizer type not recognized: " + properties.getType() + " Using rawRealizer...");
                        addStartupWarning( new AppStartUpWarning(AppStartUpWarning.WarningType.SYSTEM_ERROR, "Realizer type not recognized: " + properties.getType() + " Using rawRealizer instead.") ) ;
                        fieldRealizer = new RawRealizer();
                        break;
                }

                if (fieldRealizer != null) {
                    mgr.log(LOG_PREFIX + appName + ":> FieldRealizer: '" + properties.getName() + "': Registering prompts to PromptLibrary...");
                    fieldRealizer.registerPrompts(promptLibrary, properties.getName());
                    mgr.log(LOG_PREFIX + appName + ":> FieldRealizer: '" + properties.getName() + "': Setting Application object...");
                    realizerMap.put(properties.getName(), fieldRealizer);
                }
            }

            // Added after the loop, this entry replaces any declared realizer that used the system
            // raw realizer name. When this method returns normally, that name maps to a plain
            // RawRealizer.
            realizerMap.put(RealizerType.SYSTEM_RAW_REALIZER.getValue(), new RawRealizer());
            // Only a declared module is started, with its configFile. A false result from
            // CustomModuleHandler.start fails init.
            if (customModuleParams != null && StringUtils.isNotEmpty(customModuleParams.get("name")) && !CustomModuleHandler.start(dataPooler, customModuleParams.get("configFile"), this)) {
                mgr.logError(LOG_PREFIX + appName + ":> Custom Module failed to get prepared!");
                throw new ApplicationException ("Custom Module failed to get prepared");
            }
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to
            // close the loader and become an ApplicationException.
            mgr.logError(LOG_PREFIX + appName + ":> Exception while loading class " + ExceptionUtils.getStackTrace(e));
            closeLoader(child);
            throw new ApplicationException(ExceptionUtils.getMessage(e));
        } catch (Exception e) {
            mgr.logError(LOG_PREFIX + appName + ":> Exception while loading Custom Module: " + ExceptionUtils.getStackTrace(e));
            closeLoader(child);
            throw new ApplicationException(ExceptionUtils.getMessage(e));
        }
    }

    /**
     * Does nothing for null. A failure to close is only logged, so the loading error stays the one
     * that is thrown.
     */
    private void closeLoader(URLClassLoader loader) {
        if (loader == null)
            return;
        try {
            loader.close();
        } catch (IOException e) {
            DialogManager.getInstance().logError(LOG_PREFIX + appName + ":> Exception while closing Custom Module class loader: " + e);
        }
    }

    /**
     * Returns null on any parse error, after logging it and, when a servlet manager exists, adding
     * a startup warning message. The callers decide what null means: checkCustomModule fails the
     * check, while loadCustomModule falls back to a raw realizer.
     */
    private TextRealizerConfig loadTextRealizerConfig(String fileName) {
        try {
            return new TextRealizerParser(DialogManager.getInstance().getLogger()).fromXML(Paths.get(fileName));
        } catch (Exception e) {
            DialogManager.getInstance().logError(LOG_PREFIX+ appName + ":> Exception whle parsing TextRealizer Configuration: " + DiaManTUtils.getStackTrace(e));
            if(servletManager != null)
                servletManager.appendWarningMessageOnAppStart("Exception whle parsing TextRealizer Configuration: " + e);
            return null;
        }
    }

    /**
     * Delegates to init, which ignores the call while the application is initialized.
     */
    void reloadConfiguration(boolean reloadFlag) throws ApplicationException {
        DialogManager.getInstance().logInfo(LOG_PREFIX + appName + ":> Reloading Configuration...");
        init(reloadFlag);
    }

    /**
     * Reads only the logging levels again. It is not synchronized, and it calls
     * registerToLogRecycler again under the same conditions as init.
     */
    void reloadLoggingConfiguration() throws ApplicationException {
        DialogManager.getInstance().logInfo(LOG_PREFIX + appName + ":> Reloading Logging Configuration...");
        loadLoggingConfiguration();
    }

    /**
     * Unlike the other reloads, a failure is logged and returned as false instead of thrown, and
     * the previous scoring parser stays in use.
     */
    boolean reloadScoringConfiguration() {
        DialogManager mgr = DialogManager.getInstance();
        mgr.logInfo(LOG_PREFIX + appName + ":> Reloading Scoring Configuration...");
        try {
            loadScoringConfiguration();
            return true;
        } catch (Exception e) {
            mgr.logError("AppConfigParser:> Exception while reloading Scoring Config: " + DiaManTUtils.getStackTrace(e));
        }
        return false;
    }

    /**
     * Releases what init built: it unregisters from the log recycler, shuts down the custom module
     * (only logging its errors), optionally deletes the three per-application files, then resets
     * the defaults and clears initialized. A failed delete throws before resetToDefaults, which
     * leaves initialized true while the custom module has already been dropped.
     */
    public void shutdown(boolean deleteDynamicFiles) throws ApplicationException {
        if(!initialized)
            return;

        DialogManager mgr = DialogManager.getInstance();
        mgr.log(LOG_PREFIX + appName + ":> Shutting down application...");

        // un-registration for logging recycle
        if(logDailyFolders && servletManager != null) {
            servletManager.unRegisterFromLogRecycler(appName);
        }

        // custom module shutdown
        if(dataPooler != null) {
            try {
                CustomModuleHandler.shutdown(dataPooler);
            } catch (Exception e) {
                mgr.logError(LOG_PREFIX + appName + ":> Exception while closing Custom Module: " + ExceptionUtils.getStackTrace(e));
            }
        }
        // Cleared even when the module's shutdown failed. After this, getCustomModule creates a
        // default adaptor.
        dataPooler = null;

        if(deleteDynamicFiles){
            mgr.logInfo(LOG_PREFIX + appName + ":> Deleting any application dynamic properties...");
            deleteDynamicPropertyFile(dynamicPropertiesFile);
            deleteDynamicPropertyFile(dynamicAudioFile);
            deleteDynamicPropertyFile(simulationsFile);
        }

        resetToDefaults();
        initialized = false;
    }

    /**
     * Returns the parser's list as it comes, without getCopy(), and needs a successful init.
     */
    public List<Inference> getInferenceList() {
        return appConfigParser.getInferenceList();
    }

    /**
     * A null or missing file is not an error; only a failed delete of an existing file throws.
     */
    private void deleteDynamicPropertyFile(File dynamicFile) throws ApplicationException {
        if(dynamicFile !=null && dynamicFile.exists()){
            String fileName = dynamicFile.getName();
            DialogManager mgr = DialogManager.getInstance();
            try {
                FileUtils.forceDelete(dynamicFile);
                mgr.log(LOG_PREFIX + appName + ":> dynamic property file deleted: " + fileName);
            } catch (IOException e) {
                mgr.logError(LOG_PREFIX + appName + ":> Failed to delete dynamic property file: '" + fileName + "': " + e  + "\n" + ExceptionUtils.getStackTrace(e));
                throw new ApplicationException("Failed to delete dynamic property file: '" + fileName + "'");
            }
        }
    }

    /**
     * If no module is loaded (before init or after shutdown), a default adaptor is created and
     * stored. Callers receive getCopy() of the module.
     */
    public DataPooler getCustomModule() {
        if (dataPooler == null) {
            DialogManager.getInstance().logInfo(LOG_PREFIX + appName + ":> No Custom Module found. Using empty Custom Module...");
            dataPooler = new DefaultCustomModuleAdaptor();
        }
        return dataPooler.getCopy();
    }

    /**
     * The getters below follow one pattern. Lists the parser may not have return null or a new
     * empty object, and each list that is present is returned through getCopy() rather than as the
     * parser's own object.
     */
    public FieldsContainer getFieldList() {
        return (appConfigParser.getFieldList() == null) ? null : appConfigParser.getFieldList().getCopy();
    }

    /**
     * Unlike the copy getters, this returns the parser's list as given, without getCopy(); a null
     * list becomes a new empty one.
     */
    public List<String[]> getNBestValidationList(){
        if(appConfigParser.getNBestValidationList() != null)
            return appConfigParser.getNBestValidationList();
        else
            return new ArrayList<>();
    }

    public AmbiguitiesList getAmbiguitiesList() {
        return (appConfigParser.getAmbiguitiesList() == null) ? new AmbiguitiesList() : appConfigParser.getAmbiguitiesList().getCopy();
    }

    /**
     * There is no null check here. The action, announcement, confirmation, suggestion and
     * disambiguation lists must be present after parsing, or these getters throw
     * NullPointerException.
     */
    public ActionList getActionList() {
        return appConfigParser.getActionList().getCopy();
    }

    public ActionList getAnnouncements() {
        return appConfigParser.getAnnouncementList().getCopy();
    }

    public ActionList getConfirmationActions() {
        return appConfigParser.getConfirmationActions().getCopy();
    }

    public ActionList getSuggestionActions() {
        return appConfigParser.getSuggestionActions().getCopy();
    }

    public ActionList getDisambiguationActions() {
        return appConfigParser.getDisambiguationActions().getCopy();
    }

    public ReactionList getReactionList() {
        return (appConfigParser.getReactionList() == null) ? new ReactionList() : appConfigParser.getReactionList().getCopy();
    }


    /**
     * The target list, tracker list and grammar manager are null when absent, so callers must
     * check. The tracker copy also receives this application.
     */
    public TargetList getTargetList() {
        return (appConfigParser.getTargetList() == null) ? null : appConfigParser.getTargetList().getCopy();
    }

    public TrackerList getTrackerList() {
        return (appConfigParser.getTrackerList() == null) ? null : appConfigParser.getTrackerList().getCopy(this);
    }

    public GrammarManager getGrammarManager() {
        return (appConfigParser.getGrammarManager() == null) ? null : appConfigParser.getGrammarManager().getCopy();
    }

    /**
     * Returned as the parser gives it; getTransferModuleById reads this list.
     */
    public List<TransferModule> getTransferModuleList() {
        return appConfigParser.getTransferModuleList();
    }

    /**
     * Serves two runtime commands, setDynamicProperty and setAudioRT, from servlet parameters
     * whose values are String arrays; only the first element is used. Each command is answered
     * with a JSON body. Any other request goes to the custom module's handleIO with the same
     * writer, and its result is returned; on that path this method neither writes to nor closes
     * the writer.
     */
    public boolean handleIO(Map<?,?> parameters, HttpServletResponse response) throws IOException {
        DialogManager mgr = DialogManager.getInstance();
        PrintWriter out = response.getWriter();
        String reply = "";

        // For setDynamicProperty, enabled is true only for "true" in any letter case, a missing
        // value is passed on as null, and a missing user becomes "[unknown]".
        if (parameters.get("setDynamicProperty") != null) {
            response.setContentType("text/json");

            final String propName = ((String[])parameters.get("setDynamicProperty"))[0];
            boolean enabled = false;
            if(parameters.get("enabled") != null )
                enabled = "true".equalsIgnoreCase(((String[])parameters.get("enabled"))[0]);

            String value = null;
            if(parameters.get("value") != null )
                value = ((String[])parameters.get("value"))[0];

            String user  = "[unknown]";
            if(parameters.get("user") != null )
                user = ((String[])parameters.get("user"))[0];

            // A missing updateTime becomes 0, which never raises dynamicPropLastUpdate because the
            // mark starts at 0 and the comparison is strict. A non-numeric value such as "abc"
            // falls back to the current time.
            String updateTimeStr  = "0";
            if(parameters.get("updateTime") != null )
                updateTimeStr = ((String[])parameters.get("updateTime"))[0];

            long updateTime;
            try{
                updateTime = Long.parseLong(updateTimeStr);
            } catch (NumberFormatException e){
                updateTime = System.currentTimeMillis();
            }

            // The reply body is the Jackson serialization of the Reply, with null fields left out.
            reply = objectMapper.writeValueAsString(setDynamicPropertyValue(propName, value, user, updateTime, enabled));
            mgr.log(LOG_PREFIX + appName + ":> setDynamicProperty command parsed. Answering: \n" + reply);

        } else if (parameters.get("setAudioRT") != null) {
            // For setAudioRT, the setAudioRT, user and autext parameters are required. If one is
            // missing, the array access throws NullPointerException, and the catch below turns it
            // into an error message in the reply. locale defaults to empty.
            response.setContentType("text/json");
            String errorMsg = "";
            try{
                final String audioFile = ((String[])parameters.get("setAudioRT"))[0];
                final String user = ((String[])parameters.get("user"))[0];
                final String text = ((String[])parameters.get("autext"))[0];
                final String updateTimeStr = (parameters.get("updateTime") != null)  ? ((String[])parameters.get("updateTime"))[0] : "0";
                final String locale = (parameters.get("locale") != null) ? ((String[])parameters.get("locale"))[0] : "";
                long updateTime;
                try{
                   updateTime = Long.parseLong(updateTimeStr);
                } catch (NumberFormatException e){
                   updateTime = System.currentTimeMillis();
                }


                // A rejected audio file produces an error message, but the runtime audio mark
                // below is still raised to updateTime.
                if(!promptLibrary.addNewPrompt(locale, text, audioFile, user, updateTime))
                    errorMsg = "Failed to validate audio file: " + audioFile;

                if(runTimeAudioLastUpdate < updateTime){
                    runTimeAudioLastUpdate = updateTime;
                    mgr.logInfo(LOG_PREFIX + "RunTimeAudioLastUpdate set to: " + DiaManTUtils.printDateTime(runTimeAudioLastUpdate));
                }

            } catch (Exception e){
                mgr.logWarning(LOG_PREFIX + appName + ":> exception while parsing parameters for set audio on runtime command: " + e);
                errorMsg = "Failed to parse correct parameters for set audio on runtime command.";
            }

            // errorMsg is empty on success, and the AudioReply is built from it either way.
            AudioReply audioReply = new AudioReply(errorMsg);
            reply = objectMapper.writeValueAsString(audioReply);
            mgr.log(LOG_PREFIX + appName + ":> setAudioRT command parsed. Answering: \n" + reply);

        } else
            return dataPooler.handleIO(parameters, out);

        // Fall back to an error reply if nothing was produced
        if (StringUtils.isEmpty(reply)) {
            reply = "ERROR_04_No known parameter posted";
        }
        out.write(reply);
        out.close();

        return true;
    }

    /**
     * An unknown name returns an empty string and logs an error, rather than returning null.
     */
    public String getDynamicProperty(String name){
        if(dynamicProperties.containsKey(name))
            return dynamicProperties.get(name).getValue();

        DialogManager.getInstance().logError(LOG_PREFIX + appName + ":> getDynamicProperty value requested, for unknown property name: '" + name + "'. Responding with empty string.");
        return "";
    }

    /**
     * Picks a transfer module by id, with two fallbacks. A null or empty list gives a new default
     * module, and an empty id or an id that is not found gives the first module. Example: modules
     * with ids A and B and a request for C give A.
     */
    public TransferModule getTransferModuleById (String transferModuleId, DialogLogger logger) {
        TransferModule transferModule;
        List<TransferModule> transferModules = getTransferModuleList();
        if (CollectionUtils.isEmpty(transferModules)) { //if list is not available it can be empty
            logger.logWarning("TransferModule:>Transfer Module list in null or empty. Continue with the default transferModule");
            transferModule = new TransferModule("", "NETMERGE","", "",
                    false, true, null, "", "", false, "",TransferModule.OmIVRTransferType.Transfer);
        } else if (StringUtils.isEmpty(transferModuleId)) { //if id is not declared or is empty, take the first transferModule
            logger.logWarning("TransferModule:> Transfer Module ID is not declared. Continue with the default transferModule.");
            transferModule = transferModules.get(0);
        } else { //regular search for the transferModule with the particular ID
            logger.logInfo("TransferModule:> Requested Transfer Module id is: " + transferModuleId);
            // Ids are compared with equals, so case matters; with duplicate ids, the first in list
            // order wins.
            transferModule = transferModules.stream().filter(e -> e.getId().equals(transferModuleId)).findFirst().orElse(null);
            if (transferModule == null) {
                logger.logWarning("Application:> TransferModule:> Did not find a Transfer Module with the given ID. Continue with the default transferModule.");
                transferModule = transferModules.get(0);
            }
        }
        logger.log(LOG_PREFIX + "Selected transferModule is: " + transferModule.getName());
        return transferModule;
    }


    /**
     * Maps the dialog event to a reason string and returns the first configured operator transfer
     * with that reason. With no configured list or no match, a newly built default
     * TransferToOperator is returned. Example: DIALOG_SETUP_ERROR searches for "SetupError", while
     * any event outside the four cases searches for the empty reason.
     */
    public TransferToOperator getTransferToOperatorByReason(DialogEvent dialogEvent) {
        List<TransferToOperator> transferToOperators = appConfigParser.getTransferToOperatorList();
        if(CollectionUtils.isEmpty(transferToOperators))
            return new TransferToOperator("", "#F_Extension", "CriticalError", "");

        String reason = "";
        switch(dialogEvent){
            case DIALOG_MAX_ERRORS_EVENT:
                reason = "Errors";
                break;
            case DIALOG_CRITICAL_ERROR_EVENT:
                reason = "CriticalError";
                break;
            case DIALOG_SETUP_ERROR:
                reason = "SetupError";
                break;
            case DIALOG_AGENT_TRANSFER_EVENT:
                reason = "UserRequest";
                break;
        }

        final String finalReason = reason;
        return transferToOperators.stream().filter(e -> e.getReason().equals(finalReason)).findFirst().orElse( new TransferToOperator("", "#F_Extension", "CriticalError", ""));
    }

    /**
     * Loads the Custom Module and check for the exsistance of all the classes.
     * @param appConfigParser to use for getting the custom module params
     * @param realizerList list of the realizers
     */
    private void checkCustomModule(AppConfigParser appConfigParser, RealizerList realizerList) throws ApplicationException {
        DialogManager mgr = DialogManager.getInstance();

        // Follows loadCustomModule but keeps nothing. The module and each custom realizer class
        // are instantiated once to show they load, text realizer configurations are parsed, and
        // try-with-resources closes the class loader.
        try {
            Map<String, String> customModuleParams = appConfigParser.getCustomModuleParams();
            if (customModuleParams != null && !StringUtils.isEmpty(customModuleParams.get("name"))) {
                mgr.log(LOG_PREFIX + appName + ":> Checking Custom Module: " + customModuleParams.get("name"));
                File sourceFile, destFile;
                if (mgr.getConfigurationManager().doCopyJarFiles()) {
                    mgr.log(LOG_PREFIX + appName + ":> Copying jar file before loading...");
                    sourceFile = new File (customModuleParams.get("jarFile"));
                    destFile = new File (sourceFile.getParent(), "DiaManT.tmp.jar");
                    copyFile(sourceFile, destFile);
                    mgr.logInfo(LOG_PREFIX + appName + ":> File Copied: " + destFile.getName() + " :: canRead: " + destFile.canRead() + " canWrite: " + destFile.canWrite() + " PATH: " + destFile.getAbsolutePath());
                } else {
                    sourceFile = new File (customModuleParams.get("jarFile"));
                    destFile = sourceFile;
                }
                URL dataPoolerURL = destFile.toURI().toURL(); // can declare more than 1 jar here
                mgr.log(LOG_PREFIX + appName + ":> DP jar url: " + dataPoolerURL);
                URL[] urls = new URL[]{dataPoolerURL};
                ClassLoader parent = Thread.currentThread().getContextClassLoader();
                try(URLClassLoader child = new URLClassLoader(urls, parent)) {
                    Class dp = child.loadClass(customModuleParams.get("name"));

                    mgr.log(LOG_PREFIX + appName + ":> Custom Module class loaded!");
                    DataPooler dataPooler = (DataPooler) dp.newInstance();

                    if (dataPooler == null) {
                        mgr.logError(LOG_PREFIX + appName + ":> Custom Module is NULL!");
                        throw new ApplicationException("Custom Module is NULL!");
                    }
                    mgr.logInfo(LOG_PREFIX + appName + ":> Custom Module Class loaded: " + customModuleParams.get("name"));
                    // check the classes of the realizers if exist in custom module!
                    for (Map.Entry<String, RealizerProperties> map : realizerList.getRealizerProperties().entrySet()) {
                        RealizerProperties properties = map.getValue();
                        // Unlike in init, a text realizer configuration that fails to parse fails
                        // the check instead of falling back to a raw realizer. TTS entries are not
                        // checked, and unknown types are only logged.
                        switch (properties.getType()) {
                            case CUSTOM_REALIZER: //custom realizers are inside the custom module jar.
                                mgr.log(LOG_PREFIX + appName + ":> Checking custom realizer class: " + properties.getClassName());
                                Class realizer = child.loadClass(properties.getClassName());
                                realizer.newInstance();
                                break;
                            case TEXT_REALIZER:
                                final TextRealizerConfig config = loadTextRealizerConfig(properties.getClassName());
                                if(config == null) {
                                    mgr.logError(LOG_PREFIX + appName + ":>  " + properties.getName() + " realizer failed to load its configuration.");
                                    throw new ApplicationException(properties.getName() + " realizer failed to load its configuration.");
                                }
                                break;
                            case TTS_REALIZER:
                                break;
                            default:
                                mgr.logError(LOG_PREFIX + appName + ":> Realizer type not recognized: " + properties.getType() + " Will use rawRealizer instead...");
                                break;
                        }
                    }
                }
            } else if (realizerList.hasCustomRealizers()) { // no custom data pooler found. Custom realizers won't work.
                // The same rule as in init applies: custom realizers without a declared module
                // fail the check.
                mgr.logInfo(LOG_PREFIX + appName + ":> No Custom Module is declared! But Custom realizers are. Please declare a Custom Module and include the custom realizers classes in it!");
                throw new ApplicationException("No Custom Module is declared! But Custom realizers are. Please declare a Custom Module and include the custom realizers classes in it!");
            } else { //no  custom data pooler found. Use an empty data pooler in its place.
                mgr.logInfo(LOG_PREFIX + appName + ":> No Custom Module is declared. Will use an empty Custom Module...");
            }
        } catch (Exception e) {
            // Any failure, including an ApplicationException thrown above, is logged and wrapped
            // again with this method's message prefix.
            mgr.logError(LOG_PREFIX + appName + ":> Exception while loading custom data: " + DiaManTUtils.getStackTrace(e));
            throw new ApplicationException("Exception while loading custom data: " + ExceptionUtils.getMessage(e));
        }
    }

    /**
     * Profiles are stored under profileSet when it is set, and otherwise under the application id,
     * so applications with the same profileSet share profiles.
     */
    public void loadProfile(String id, FieldsContainer fieldList, DialogLogger logger) {
        final String profileID = (profileSet != null) ? profileSet : appName;
        profilesManager.loadProfile(profileID, id, fieldList, logger);
    }

    /**
     * Uses the same profile id rule as loadProfile, so loadProfile finds a saved profile again.
     */
    public void saveProfile(String id, FieldsContainer fieldList, DialogLogger logger) {
        final String profileID = (profileSet != null) ? profileSet : appName;
        profilesManager.saveProfile(profileID, id, fieldList, logger);
    }


    /**
     * Rewrites the whole file from the current table as one JSON object per line in UTF-8. Nothing
     * happens when the table is empty and no file exists. An existing file is rewritten even when
     * the table is empty, which leaves it empty, so removals are stored too. Errors are only
     * logged and not passed to callers.
     */
    private void saveDynamicProperties() {
        synchronized (lock) {
            if (dynamicProperties.isEmpty() && !dynamicPropertiesFile.exists())
                return;

            try {
                // FileOutputStream truncates the file first, so a failure partway through leaves
                // only the lines written so far.
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dynamicPropertiesFile), "UTF-8"))) {
                    for (Map.Entry<String, DynamicProperty> entry : dynamicProperties.entrySet()) {
                        final DynamicProperty p = entry.getValue();
                        writer.write(objectMapper.writeValueAsString(p));
                        writer.newLine();
                    }
                    DialogManager.getInstance().log(LOG_PREFIX + "Total " + dynamicProperties.size() + " dynamic properties saved to props file.");
                }
            } catch (Exception e) {
                DialogManager.getInstance().logError(LOG_PREFIX + appName + ":> Exception while saving dynamic properties file: " + e.getMessage());
            }
        }
    }

    /**
     * Reads one JSON object per line and keeps those that parse to a valid property; a later line
     * with the same name replaces an earlier one. dynamicPropLastUpdate rises to the newest update
     * time read. An exception stops reading, adds a startup warning and returns what was read
     * before it, and a missing file gives an empty table.
     */
    private Map<String, DynamicProperty> loadDynamicProperties() {
        synchronized (lock) {
            Map<String, DynamicProperty> properties = new HashMap<>();
            DialogManager mgr = DialogManager.getInstance();
            if (dynamicPropertiesFile.exists()) {
                try {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dynamicPropertiesFile), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Each line must hold one complete JSON object. A line that parses but
                            // is not valid is skipped without a log entry.
                            DynamicProperty p = objectMapper.readValue(line, DynamicProperty.class);
                            if (p!=null && p.isValid()) {
                                properties.put(p.getName(), p);
                                if(dynamicPropLastUpdate < p.getUpdateTime()){
                                    this.dynamicPropLastUpdate = p.getUpdateTime();
                                    mgr.log(LOG_PREFIX + "dynamicPropLastUpdate set to: " + DiaManTUtils.printDateTime(dynamicPropLastUpdate));
                                }
                                mgr.log(LOG_PREFIX + "Parsed dynamic property from file: " + p);
                            }
                        }
                        mgr.logInfo(LOG_PREFIX + "Total " + properties.size() + " dynamic properties initialized from property file.");
                    }
                } catch (Exception e) {
                    mgr.logError(LOG_PREFIX + appName + ":> Exception while reading dynamic properties file: " + e.getMessage());
                    addStartupWarning( new AppStartUpWarning(AppStartUpWarning.WarningType.SYSTEM_ERROR, "Exception while reading dynamic properties file: " + e.getMessage()) ) ;
                }
            } else {
                mgr.log(LOG_PREFIX + "No dynamic properties file found for this app. If dynamic properties are used a new default file will get created.");
            }
            return properties;
        }
    }

    /**
     * called during the configuration parsing
     *
     * @param propName name of the announcement property
     * @param idx prompt index of the announcement
     * @param locale locale of the announcement
     */
    public void registerAnnouncementProperty (final String propName,final int idx,final Locale locale) {
        // Ignored unless init is between loading the file and moving the table into
        // dynamicProperties. A name already in the file keeps its stored state and only takes the
        // new prompt index; the cast assumes that entry is an AnnouncementProperty. A new name
        // gets an AnnouncementProperty created with publishTime, and it counts toward the save at
        // the end of init.
        if(pendingDynamicProperties == null)
            return;
        if(pendingDynamicProperties.containsKey(propName)){
            final AnnouncementProperty p = (AnnouncementProperty) pendingDynamicProperties.get(propName);
            p.setPromptIndex(idx);
            DialogManager.getInstance().log(LOG_PREFIX + "AnnouncementProperty: " + p + " updated with prompt index: M-" + idx);
        } else{
            pendingDynamicProperties.put(propName, new AnnouncementProperty(locale, propName, idx, publishTime));
            newAnnouncementCount++;
            DialogManager.getInstance().logInfo(LOG_PREFIX + "New AnnouncementProperty for locale: " + locale.getValue() + " with id: '" + propName + "' added to dynamic properties table");
        }
    }

    /*package private*/ DynamicProperties getDynamicPropertiesReply(){
        // Builds the answer to a dynamic properties query under lock. A null table is an error and
        // an empty one is a success with a description. Otherwise the reply holds the audio path
        // plus each property whose update time is later than dynamicPropLastUpdate or that is
        // flagged fresh. Because load and set raise that mark to the newest time they see, the
        // time test lets a property through only if its time is later than any of those.
        synchronized (lock){
            DynamicProperties dynPropertiesReply = new DynamicProperties();
            if(dynamicProperties == null){
                dynPropertiesReply.setErrorDescription("No dynamic properties found in the application.");
                return dynPropertiesReply;
            }

            dynPropertiesReply.setSuccessResult();

            if(dynamicProperties.isEmpty()) { // dynamic properties table is empty.
                dynPropertiesReply.setDescription("Dynamic properties table is empty.");
                return dynPropertiesReply;
            }

            dynPropertiesReply.setAudioPath(promptLibrary.getRelativeAudioPath());

            List<DynamicProperty> propertiesList = new ArrayList<>(); // contains all dyn properties that are fresh or have been updated.

            for (Map.Entry<String, DynamicProperty> entry : dynamicProperties.entrySet()) {
                DynamicProperty dynamicProperty = entry.getValue();
                // add only properties updated after the latest update time, or fresh ones
                if((dynamicProperty.getUpdateTime()>dynamicPropLastUpdate) ||  dynamicProperty.isFresh()) {
                    propertiesList.add(entry.getValue());
                }
            }

            dynPropertiesReply.setDynamicPropertiesList(propertiesList);
            DialogManager.getInstance().log(LOG_PREFIX + appName + ":> Replied to getDynamicProperties with " +  propertiesList.size() + " new properties: " + propertiesList ) ;

            return dynPropertiesReply;
        }
    };

    /**
     * Applies one setDynamicProperty command under lock. Announcement properties take enabled,
     * value, user and time together. Enabling one whose audio cannot be found sets an error
     * description and turns it off again, but the table is still saved. Other properties take only
     * value, user and time, and a rejected value returns the error before the mark is raised or
     * anything is saved.
     */
    private Reply setDynamicPropertyValue(String propName, String value, String user, long updateTime, boolean enabled){
        synchronized (lock) {
            Reply reply = new Reply();
            if (dynamicProperties == null) {
                reply.setErrorDescription("No dynamic property found in the application.");
                return reply;
            }

            if (!dynamicProperties.containsKey(propName)) {
                reply.setErrorDescription("No dynamic property found with name: " + propName + ".");
                return reply;
            }

            DynamicProperty property = dynamicProperties.get(propName);
            if (property instanceof AnnouncementProperty) {
                AnnouncementProperty announcementProperty = (AnnouncementProperty) property;
                announcementProperty.setValues(enabled, value, user, updateTime); //sets values. (including time change)
                if (enabled) {
                    if (!promptLibrary.checkAnnouncementPropertyAudio(announcementProperty)) {
                        reply.setErrorDescription("Failed to enable AnnouncementProperty, because audio file is missing.");
                        announcementProperty.setEnabled(false);
                    }
                }
            } else {
                try {
                    property.setValue(value, user, updateTime); //sets property. (including time change)
                } catch (Exception e){
                    reply.setErrorDescription("Error on setting value. " + e.getMessage());
                    return reply;
                }
            }

            DialogManager.getInstance().logInfo(LOG_PREFIX + "AnnouncementProperty updated: " + property);

            // Update the dynamic properties last update time
            if (this.dynamicPropLastUpdate < updateTime) {
                this.dynamicPropLastUpdate = updateTime;
                DialogManager.getInstance().logInfo(LOG_PREFIX + "dynamicPropLastUpdate set to: " + DiaManTUtils.printDateTime(this.dynamicPropLastUpdate));
            }

            // The file is rewritten on every path that reaches here, including an announcement
            // whose enabling was refused above.
            saveDynamicProperties();
            reply.setSuccessResult();
            return reply;
        }
    }


    /**
     * Masks the whole string if any sensitive field name appears anywhere in it, by plain
     * substring match: with "pin" registered, "spinner" is masked too. The per-field mask values
     * are not used here, and null is returned as null.
     */
    public String getValueForLogging(String value){
        if(value == null) return null;
        for(String fieldName : sensitiveFields.keySet()){
            if(value.contains(fieldName))
                return "*** sensitive content protected ***";
        }
        return value;
    }

    /**
     * Uses the same substring rule as getValueForLogging, but reports the match and logs it
     * instead of masking.
     */
    public boolean checkValueForSensitiveData(String value, GenericLogger logger){
        if(value == null) return false;

        for(String fieldName : sensitiveFields.keySet()){
            if(value.contains(fieldName)){
                logger.logInfo("app:> SensitiveData found on checked value. Utt and suppressedSlots will not get logged...");
                return true;
            }
        }
        return false;
    }

    /**
     * Null until the first successful init. shutdown does not clear it, so after a failed re-init
     * it still returns the previous library.
     */
    public PromptLibrary getReadyPromptLibrary() {
        return promptLibrary;
    }

    /**
     * Needs a successful init or scoring reload; callers receive getCopy() of the parameters.
     */
    public ScoringParameters getScoringParams() {
        return this.scoringConfigParser.getScoringParameters().getCopy();
    }

    public String getId() {
        return this.appName;
    }

    public String getGenConfigFile() {
        return genConfigFile;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public String toString() {
        return this.appName;
    }

    public LogOptions getDialogLogOptions() {
        return dialogLogOptions;
    }

    public void setDialogLogOptions(LogOptions dialogLogOptions) {
        this.dialogLogOptions = dialogLogOptions;
    }

    public LogOptions getScoringLogOptions() {
        return scoringLogOptions;
    }

    public void setScoringLogOptions(LogOptions scoringLogOptions) {
        this.scoringLogOptions = scoringLogOptions;
    }

    public TelephonyProvider getTelephonyProvider() {
        return telephonyProvider.getCopy();
    }

    public void setTelephonyProvider(TelephonyProvider telephonyProvider) {
        this.telephonyProvider = telephonyProvider;
    }

    /**
     * Appends to paramsToFields, which resetToDefaults empties, so entries from an earlier
     * configuration are gone after shutdown.
     */
    public void addParamToField(String[] paramToFieldFormat) {
        this.paramsToFields.add(paramToFieldFormat);
    }

    /**
     * Returns the live list, so changes made by callers affect the application.
     */
    public List<String[]> getParamsToFields() {
        if (paramsToFields == null) {
            paramsToFields = new ArrayList<>();
        }
        return paramsToFields;
    }

    /**
     * Matches recognitionModule against two module names, ignoring case. resetToDefaults sets
     * recognitionModule to empty, so the answer is false until a name is set.
     */
    public boolean isDeepASR() {
        return (this.recognitionModule.equalsIgnoreCase(DEEP_ASR_NAME) || this.recognitionModule.equalsIgnoreCase("omASR"));
    }

    public void setRecognitionModule(String recognitionModule) {
        this.recognitionModule = recognitionModule;
    }

    public String getRecognitionModulePort() {
        return recognitionModulePort;
    }

    public void setRecognitionModulePort(String recognitionModulePort) {
        this.recognitionModulePort = recognitionModulePort;
    }

    public String getRecognitionModuleHost() {
        return recognitionModuleHost;
    }

    public void setRecognitionModuleHost(String recognitionModuleHost) {
        this.recognitionModuleHost = recognitionModuleHost;
    }

    public boolean asrSupportsGramParams() {
        return asrSupportsGramParams;
    }

    public void setAsrSupportGramParams(boolean asrSupportGramParams) {
        this.asrSupportsGramParams = asrSupportGramParams;
    }

    /**
     * Null when no biometrics are set; otherwise getCopy() of them.
     */
    public Biometrics getBiometric() {
        return (biometric == null) ?  null : biometric.getCopy();
    }

    public void setBiometric(Biometrics biometric) {
        this.biometric = biometric;
    }

    public boolean isVXMLLoggerEnabled() {
        return vxmlLoggerEnabled;
    }

    public void setVXMLLogger(boolean vxmlLoggerEnabled) {
        this.vxmlLoggerEnabled = vxmlLoggerEnabled;
    }

    /**
     * Returns the configured slot name, or empty when none is set.
     */
    public String getProfileUserIdSlot() {
        return this.profileUserId != null ? this.profileUserId : "";
    }

    /**
     * Resolves the profile user id from the dialog's own fields. It returns empty when no slot is
     * configured or the field is missing (the missing field is logged as an error), and otherwise
     * the field's instance value.
     */
    public String getProfileUserIdSlot(DialogLogger logger, FieldsContainer fieldList) {
        if (StringUtils.isEmpty(this.profileUserId))
            return "";

        Field profileUserIdField = fieldList.getField(this.profileUserId);
        if (profileUserIdField == null) {
            logger.logError("There is not a field '" + profileUserId + "' that corresponds to user's profile id.");
            return "";
        }
        return profileUserIdField.getFieldInstanceValue();
    }

    /**
     * Relies on profilesManager, which init assigns only when profiling stays enabled.
     */
    public void clearProfile(FieldsContainer fieldList, DialogLogger logger) {
        profilesManager.clearProfileFields(fieldList, logger);
    }

    /**
     * Adding a field name again replaces its earlier mask.
     */
    public void addSensitiveField(String field, String maskString) {
        this.sensitiveFields.put(field, maskString);
    }

    public boolean hasSensitiveField() {
        return !this.sensitiveFields.isEmpty();
    }


    /**
     * Looks up the exact name, unlike the substring match in getValueForLogging.
     */
    public boolean fieldIsSensitive(String fieldName) {
        return this.sensitiveFields.containsKey(fieldName);
    }

    public String getFieldLogMask(String fieldName) {
        return this.sensitiveFields.get(fieldName);
    }

    /**
     * Returns the map's live key view, not a snapshot.
     */
    public Set<String> getSensitiveLogFields() {
        return this.sensitiveFields.keySet();
    }


    public void setAppStateTokensPrefix(String appStateTokensPrefix) {
        this.appStateTokensPrefix = appStateTokensPrefix;
    }

    public String getAppStateTokensPrefix() {
        return appStateTokensPrefix;
    }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getHomeFolder() {
        return homeFolder;
    }

    /**
     * Must be set before init reaches the reporting and audio steps, which build paths from it.
     */
    public void setHomeFolder(String homeFolder) {
        this.homeFolder = homeFolder;
    }

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public boolean hasHupAfterTransfer() {
        return hupAfterTransfer;
    }

    public void setHupAfterTransfer(boolean hupAfterTransfer) {
        this.hupAfterTransfer = hupAfterTransfer;
    }

    public boolean hasLogAllParametersSent() {
        return logAllParametersSent;
    }

    public void setLogAllParametersSent(boolean logAllParametersSent) {
        this.logAllParametersSent = logAllParametersSent;
    }

    public boolean hasReadAttachedDataFirst() {
        return readAttachedDataFirst;
    }

    public void setReadAttachedDataFirst(boolean readAttachedDataFirst) {
        this.readAttachedDataFirst = readAttachedDataFirst;
    }

    public String getVxmlLocale() {
        return vxmlLocale;
    }

    public void setVxmlLocale(String vxmlLocale) {
        this.vxmlLocale = vxmlLocale;
    }

    public boolean hasSerializeResults() {
        return serializeResults;
    }

    public void setSerializeResults(boolean serializeResults) {
        this.serializeResults = serializeResults;
    }

    public String getNlsmlVariable() {
        return nlsmlVariable;
    }

    public void setNlsmlVariable(String nlsmlVariable) {
        this.nlsmlVariable = nlsmlVariable;
    }

    public boolean isLogDailyFolders() {
        return logDailyFolders;
    }

    public void setLogDailyFolders(boolean logDailyFolders) {
        this.logDailyFolders = logDailyFolders;
    }

    public boolean hasLogAudioIndexes() {
        return logAudioIndexes;
    }

    public void setLogAudioIndexes(boolean logAudioIndexes) {
        this.logAudioIndexes = logAudioIndexes;
    }

    public boolean hasVxmlToWebBrowser() {
        return vxmlToWebBrowser;
    }

    public void setVxmlToWebBrowser(boolean vxmlToWebBrowser) {
        this.vxmlToWebBrowser = vxmlToWebBrowser;
    }

    public boolean isReadNlsml() {
        return readNlsml;
    }

    public void setReadNlsml(boolean nlsmlReader) {
        this.readNlsml = nlsmlReader;
    }

    public boolean hasLogVXMLPages() {
        return logVXMLPages;
    }

    public void setLogVXMLPages(boolean logVXMLPages) {
        this.logVXMLPages = logVXMLPages;
    }

    public String getLogVXMLPageExt() {
        return logVXMLPageExt;
    }

    public void setLogVXMLPageExt(String logVXMLPageExt) {
        this.logVXMLPageExt = logVXMLPageExt;
    }

    public String getConfirmationSlot() {
        return confirmationSlot;
    }

    public String getPositiveConfirmationValue() {
        return positiveConfirmationValue;
    }

    public void setPositiveConfirmationValue(String positiveValue) {
        this.positiveConfirmationValue = positiveValue;
    }

    public void setConfirmationSlot(String confirmationSlot) {
        this.confirmationSlot = confirmationSlot;
    }

    public String getNegativeConfirmationValue() {
        return negativeConfirmationValue;
    }

    public void setNegativeConfirmationValue(String negativeValue) {
        this.negativeConfirmationValue = negativeValue;
    }

    public AttachedDataModule getAttachedDataModule() {
        return attachedDataModule;
    }

    /**
     * Setting OM_CTI requires enabled OmCtiOptions, or init fails.
     */
    public void setAttachedDataModule(AttachedDataModule attachedDataModule) {
        this.attachedDataModule = attachedDataModule;
    }

    public String getStartTypeField() {
        return startTypeField;
    }

    public void setStartTypeField(String startTypeField) {
        this.startTypeField = startTypeField;
    }

    public boolean useDiaMantSessionID() {
        return this.useDiaMantSessionID;
    }

    public void setUseDiamantSessionID(boolean useDiaMantSessionID) {
        this.useDiaMantSessionID = useDiaMantSessionID;
    }


    /**
     * init can turn profiling back off when the profiles manager is unavailable.
     */
    public void setUserProfiling(boolean userProfiling) {
        this.userProfiling = userProfiling;
    }

    public boolean hasUserProfiling() {
        return userProfiling;
    }

    public String getProfileSet() {
        return profileSet;
    }

    public void setProfileSet(String profileSet) {
        this.profileSet = profileSet;
    }

    public String getProfileUserID() {
        return profileUserId;
    }

    public void setProfileUserID(String profileUserId) {
        this.profileUserId = profileUserId;
    }

    public boolean isAttachedDataEnabled() {
        return attachedDataEnabled;
    }

    public void setAttachedDataEnabled(boolean attachedDataEnabled) {
        this.attachedDataEnabled = attachedDataEnabled;
    }

    public boolean useAttachedDataParser() {
        return useAttachedDataParser;
    }

    public void setUseAttachedDataParser(boolean useAttachedDataParser) {
        this.useAttachedDataParser = useAttachedDataParser;
    }

    public boolean useAttachedDataSimulation() {
        return useAttachedDataSimulation;
    }

    public void setUseAttachedDataSimulation(boolean useAttachedDataSimulation) {
        this.useAttachedDataSimulation = useAttachedDataSimulation;
    }

    /**
     * A null field gives a new empty list that is not stored, so adding to it changes nothing
     * here; a list that has been set is returned live.
     */
    public List<ADParam> getAttachedDataParams() {
        if (attachedDataParams == null) {
            return new ArrayList<>();
        }
        return attachedDataParams;
    }

    public void setAttachedDataParams(List<ADParam> attachedDataParams) {
        this.attachedDataParams = attachedDataParams;
    }

    public int getConnIdType() {
        return this.connIdType;
    }

    public void setConnIdType(int connIdType) {
        this.connIdType = connIdType;
    }

    public RecognitionResultType getRecResultsType() {
        return recResultsType;
    }

    public void setRecResultsType(RecognitionResultType recResultsType) {
        this.recResultsType = recResultsType;
    }

    public String getSerializeConfSlot() {
        return serializeConfSlot;
    }

    public void setSerializeConfSlot(String serializeConfSlot) {
        this.serializeConfSlot = serializeConfSlot;
    }

    public boolean transferOnCriticalErrorEnabled() {
        return transferOnCriticalError;
    }

    public void setTransferOnCriticalError(boolean transferOnCriticalError) {
        this.transferOnCriticalError = transferOnCriticalError;
    }

    public void setCustomeIVRVariables(CustomIVRVariables customIVRVariables) {
        this.customIVRVariables = customIVRVariables;
    }

    public CustomIVRVariables getCustomIVRVariables() {
        return this.customIVRVariables;
    }

    public void setMobilePrefixes(String[] mobilePrefixes) {
        this.mobilePrefixes = mobilePrefixes;
    }

    public String[] getMobilePrefixes() {
        return this.mobilePrefixes;
    }

    public String[] getUnknownANIFormats() {
        return unknownANIFormats;
    }

    public void setUnknownANIFormats(String[] unknownANIFormats) {
        this.unknownANIFormats = unknownANIFormats;
    }

    /**
     * Returns getCopy() of the simulations; the mode of this instance is changed through
     * setSimulationStatus.
     */
    public Simulations getSimulations() {
        return this.simulations.getCopy();
    }

    public SetupFailureAction getSetupFailureAction() {
        return setupFailureAction;
    }

    public void setSetupFailureAction(SetupFailureAction setupFailureAction) {
        this.setupFailureAction = setupFailureAction;
    }

    public boolean hasLogAttachedData() {
        return logAttachedData;
    }

    public void setLogAttachedData(boolean logAttachedData) {
        this.logAttachedData = logAttachedData;
    }

    /**
     * Lists the configurations that actually loaded, taken from the keys of nluApplications in no
     * fixed order, rather than the configured list. It needs init to have reached the NLU step.
     */
    public List<NLUConfiguration> getNLUConfigurations() {
        return new ArrayList<>(this.nluApplications.keySet());
    }

    public void setNLUConfigurations(List<NLUConfiguration> nluConfigurations) {
        this.nluConfigurations = nluConfigurations;
    }

    /**
     * Looks up by configuration key and returns null for a configuration that did not load.
     */
    public NLUApplication getNluApplication(NLUConfiguration nluConfiguration) {
        return this.nluApplications.get(nluConfiguration);
    }




    /**
     * Returns null for an unknown name. If a property that is not an announcement has this name,
     * the cast throws ClassCastException.
     */
    public AnnouncementProperty getAnnouncementProperty(String property){
        return (AnnouncementProperty) this.dynamicProperties.get(property);
    }


    public void setAttachedDataOnFarHup (String attachedDataOnFarHup){
        this.attachedDataOnFarHup = attachedDataOnFarHup;
    }

    public String getAttachedDataOnFarHup () {
        return this.attachedDataOnFarHup;
    }

    public void setAttachedDataOnTransfer (String attachedDataOnTransfer){
        this.attachedDataOnTransfer = attachedDataOnTransfer;
    }

    public String getAttachedDataOnTransfer () {
        return this.attachedDataOnTransfer;
    }

    public void setCriticalErrorHandlingType (String criticalErrorHandlingType){
        this.criticalErrorHandlingType = criticalErrorHandlingType;
    }

    public String getCriticalErrorHandlingType () {
        return this.criticalErrorHandlingType;
    }

    public void setConnectionIdOptions(ConnectionIdOptions connectionIdOptions){
        this.connectionIdOptions = connectionIdOptions;
    }

    public ConnectionIdOptions getConnectionIdOptions(){
        return connectionIdOptions;
    }

    public void setOmCtiOptions(OmCtiOptions omCtiOptions){
        this.omCtiOptions = omCtiOptions;
    }

    /**
     * OM_CTI counts as enabled only when the options are present and enabled.
     */
    public boolean isOmCtiEnabled(){
        return (omCtiOptions != null && omCtiOptions.isEnabled());
    }

    /**
     * Creates a new service on each call from the configured WSDL URL and timeout. It returns null
     * when OM_CTI is disabled, and also when the URL is malformed, in which case it logs an error.
     */
    public OmCtiService getOmCtiService( GenericLogger logger ){
        if(!isOmCtiEnabled())
            return null;

        try {
            return new OmCtiService(omCtiOptions.getWsdlUrl(), omCtiOptions.getTimeout());
        } catch (MalformedURLException e) {
            logger.logError(LOG_PREFIX + appName + ":> Cannot initialize omCTI service because the declared wsdl url is invalid: " + e);
        }
        return null;
    }

    public void setSendAttachedDataAtNearHup(boolean sendAttachedDataAtNearHup){
        this.sendAttachedDataAtNearHup = sendAttachedDataAtNearHup;
    }

    public boolean hasSendAttachedDataAtNearHup(){
        return this.sendAttachedDataAtNearHup;

    }

    public void setSendAttachedDataAtFarHup(boolean sendAttachedDataAtFarHup){
        this.sendAttachedDataAtFarHup = sendAttachedDataAtFarHup;
    }

    public boolean hasSendAttachedDataAtFarHup(){
        return this.sendAttachedDataAtFarHup;
    }

    public ExitModule getExitModule() {
        return exitModule;
    }

    public void setExitModule(ExitModule exitModule) {
        this.exitModule = exitModule;
    }

    public List<NLUApplication> getNLUApplications(){
        return new ArrayList<>(nluApplications.values());
    }

    public int getPredictionCountMinimumThreshold() {
        return predictionCountMinimumThreshold;
    }

    public void setPredictionCountMinimumThreshold(int predictionCountMinimumThreshold) {
        this.predictionCountMinimumThreshold = predictionCountMinimumThreshold;
    }

    public float getConfidenceLowThreshold() {
        return confidenceLowThreshold;
    }

    public void setConfidenceLowThreshold(float confidenceLowThreshold) {
        this.confidenceLowThreshold = confidenceLowThreshold;
    }

    public int getPredictionCountMediumThreshold() {
        return predictionCountMediumThreshold;
    }

    public void setPredictionCountMediumThreshold(int predictionCountMediumThreshold) {
        this.predictionCountMediumThreshold = predictionCountMediumThreshold;
    }

    public int getPredictionCountHighThreshold() {
        return predictionCountHighThreshold;
    }

    public void setPredictionCountHighThreshold(int predictionCountHigh) {
        this.predictionCountHighThreshold= predictionCountHigh;
    }

    public boolean useVXMLOnly() {
        return useVXMLOnly;
    }

    public void setUseVXMLOnly(boolean active) {
        useVXMLOnly =  active;
    }

    public String getDialogServletUrl(){
        return dialogServletUrl;
    }

    public void setDialogServletUrl(String dialogServletUrl){
        this.dialogServletUrl = dialogServletUrl;
    }

    public String getDialogRootUrl() {
        return dialogRootUrl;
    }

    public String getASRInfoToken() {
        return asrInfoToken;
    }

    public void setASRInfoToken(String asrInfoToken) {
        this.asrInfoToken = asrInfoToken;
    }


    public void setDialogRootUrl(String dialogRootUrl){
        this.dialogRootUrl = dialogRootUrl;
    }

    public String getDialogLogServletUrl() {
        return dialogLogServletUrl;
    }

    public void setDialogLogServletUrl(String dialogLogServletUrl){
        this.dialogLogServletUrl = dialogLogServletUrl;
    }

    public Platform getPlatform() {
        return platform;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setApplicationProperties(ApplicationProperties properties) {
        this.applicationProperties = properties;
    }

    /**
     * Reads from applicationProperties, which resetToDefaults sets to a new object and
     * setApplicationProperties replaces. init reads dm.locale and nlg.ttsEnabled through this
     * method.
     */
    public String getApplicationProperty(String property) {
        return applicationProperties.getProperty(property);
    }

    public Map<String, String> getProperties() {
        return applicationProperties.getProperties();
    }

    public Map<String, String> getPropertiesCopy() {
        return applicationProperties.getPropertiesCopy();
    }

    public Map<String, String> getAsrProperties() {
        return applicationProperties.getAsrProperties();
    }

    /*package-private*/ Reporting getReporting() {
		// Null until init reaches verifyNluApplications.
		return this.reporting;
    }

    public File getDynamicAudioFile(){
        return this.dynamicAudioFile;
    }

    public String getAppConfigUuid() {
        return appConfigUuid;
    }

    public String getAppName() {
        return appName;
    }

    /*package private*/ long getDynamicPropLastUpdate() {
        return dynamicPropLastUpdate;
    }

    /*package private*/ long getRunTimeAudioLastUpdate() {
        return runTimeAudioLastUpdate;
    }

    /**
     * Keeps the later of the stored and given times and ignores an older one: with 500 stored, 300
     * leaves 500.
     */
    public void updateRunTimeAudioTime(long newAudioTime){
        if(this.runTimeAudioLastUpdate < newAudioTime)
            this.runTimeAudioLastUpdate = newAudioTime;
    }

    public long getPublishTime() {
        return publishTime;
    }

    /*package private*/ Set<String> getAudioLocales() {
        // Returns an empty set before the first successful init.
        if(promptLibrary == null)
            return Collections.emptySet();
        return promptLibrary.getLocales();
    }

    /**
     * Warnings added here stay until resetToDefaults runs.
     */
    public void addStartupWarning(AppStartUpWarning startUpWarning) {
        startupWarnings.add(startUpWarning);
    }

    /*package private*/ List<AppStartUpWarning> getStartupWarnings() {
        // Returns the live list, not a copy.
        return this.startupWarnings;
    }

    /*package private*/ void removeRuntimeEntry(String entryType, String id, String locale){
        // Deletes a runtime entry by type. "dynamic_property" removes it from the table under lock
        // and rewrites the file; an unknown id is only logged. Any other type is treated as
        // runtime audio and removed from the prompt library for the given locale.
        DialogManager mgr = DialogManager.getInstance();

        if(entryType.equals("dynamic_property")){
            synchronized (lock) {
                if(dynamicProperties.containsKey(id)){
                    dynamicProperties.remove(id);
                    saveDynamicProperties();
                    mgr.logInfo(LOG_PREFIX + appName + ":> dynamic property '" + id + "' deleted.");
                } else {
                    mgr.log(LOG_PREFIX + appName + ":> dynamic propery '" + id + "' not found. Delete command ignored.");
                }
            }
        } else {
            mgr.logInfo(LOG_PREFIX + appName + ":> deleting dynamic audio '" + id + "' from prompt library...");
            promptLibrary.removeRuntimePrompt(locale, id);
        }
    }

    /**
     * Sets the simulations mode.
     *
     * @param isOn if simulation mode is active.
     */
    public void setSimulationStatus(boolean isOn) throws ApplicationApiException {
        // Activation receives the per-application simulations file and the dialog manager's
        // logger.
        if (isOn)
            simulations.activate(simulationsFile, DialogManager.getInstance().getLogger());
        else
            simulations.deactivate();
    }


    /**
     * Overwrites the per-application simulations file with the stream's content. It does not call
     * setSimulationStatus itself.
     */
    public void saveSimulationFile(InputStream file) throws ApplicationApiException {
        DialogManager mgr = DialogManager.getInstance();

        try {
            mgr.logInfo(LOG_PREFIX + appName + ":> Saving sims props to: " + simulationsFile.getAbsolutePath());
            FileUtils.copyToFile(file, this.simulationsFile);
        } catch (IOException e) {
            mgr.logError(LOG_PREFIX + appName + ":> Failed to save simulations properties for app name: " + appName + "\n" + e);
            mgr.logError(LOG_PREFIX + appName + ":> " + ExceptionUtils.getStackTrace(e));
            throw new ApplicationApiException("Failed to save simulations properties on file");
        }
    }

    public void setVxmlSessionParametersMap(Map<String, String> vxmlSessionParametersMap) {
        this.vxmlSessionParametersMap = vxmlSessionParametersMap;
    }

    public Map<String, String> getVxmlSessionParametersMap() {
        return vxmlSessionParametersMap;
    }

    /**
     * True only when the map is set and not empty. resetToDefaults leaves it empty, so the default
     * is false.
     */
    public boolean hasVxmlSessionParamsToRead() {
        return (vxmlSessionParametersMap != null) && ! vxmlSessionParametersMap.isEmpty();
    }


    /**
     * The possible reactions returned by getSetupFailureAction; resetToDefaults selects NO_ACTION.
     */
    public enum SetupFailureAction {
        NO_ACTION,
        ALERT_ONLY,
        DECLARE_ACTION
    }

}
