package com.jalsator.diamant.managers;

import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.exceptions.LoggingServiceException;
import com.jalsator.diamant.hubot.HubotController;
import com.jalsator.diamant.hubot.HubotFactory;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.logging.DatabaseOptions;
import com.jalsator.diamant.logging.LoggingAndProfileService;
import com.jalsator.diamant.logging.impl.DefaultLoggingAndProfileServiceImpl;
import com.jalsator.diamant.managers.asr.AsrManager;
import com.jalsator.diamant.managers.configuration.ConfigurationManager;
import com.jalsator.diamant.managers.drt.DRTManager;
import com.jalsator.diamant.managers.healthmanager.HealthManager;
import com.jalsator.diamant.managers.profiles.ProfilesManager;
import com.jalsator.diamant.managers.server.ServletManager;
import com.jalsator.diamant.modules.ivr.omivr.OmIVRParams;
import com.jalsator.diamant.modules.ivr.omivr.OmIVRServer;
import com.jalsator.diamant.security.SecurityService;
import com.jalsator.diamant.security.SecuritySettings;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.kms.KeyManagementServiceException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DialogManager extends Manager {

    /**
     * Private constructor; the single instance comes from getInstance().
     */
    private DialogManager(){ }

    // Pattern for finding the diamant version in specs
    private Pattern versionPattern = Pattern.compile("(\\d\\.\\d\\.\\d)(-SNAPSHOT)?");

    // Map with all managers
    private EnumMap<ManagerType, Manager> managers = new EnumMap<ManagerType, Manager>(ManagerType.class);

    // Interfaces to managers
    private ConfigurationManager configurationManager;
    private DRTManager drtManager;
    private ProfilesManager profilesManager;
    private HealthManager healthManager;
    private ApplicationManager applicationManager;
    private DialogController dialogController;
    private AsrManager asrManager;
    private ServletManager servletManager;

    // Security service, used for vault decryption
    private SecurityService securityService;

    // OmIVR server
    private OmIVRServer omIVRServer;

    // The logger used in many classes
    private GenericLogger logger;

    // DiaManT version and build string
    private String version;
    private String build;

    // Variable to keep the state about Hubot registration here
    private boolean registeredToHubot = false;

    // Dialogs API token
    private String dialogsApiToken;

    private LoggingAndProfileService loggingAndProfileService;

    private static DialogManager instance = null;
    /**
     * The instance is created lazily under the class lock, so concurrent first calls share one
     * instance.
     */
    public synchronized static DialogManager getInstance() {
        if(instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * Initializes the DialogManager class, gathering all required information for the others
     * @throws InitializationException if any error occurs during initialization
     */
    @Override
    public void initialize() throws InitializationException {

        // Order matters here. configurationManager is set by this call and read by every later
        // step. initSecurity must also run before the logging provider loads, because the database
        // password is decrypted with securityService.
        createCoreManagers();

        dialogController = new DialogController();

        // Read version identification string from properties file
        readVersion();

        OmIVRParams omIVRParams = configurationManager.getPlatformConfigurationParser().getOmIVRParams();
        if (omIVRParams != null && omIVRParams.isEnabled()){
            // OmIVRServer is not a manager
            log("Starting OmIVRServer..");
            omIVRServer = new OmIVRServer();
        }

        dialogsApiToken = readDialogsApiToken();

        initSecurity();

        loadLoggingAndProfileService();
    }

    private void loadLoggingAndProfileService() throws InitializationException {
        logger.log("Loading logging and profile providers");
        try {
            DatabaseOptions databaseOptions = configurationManager.getPlatformConfigurationParser().getDatabaseOptions();
            // With the database disabled, the default service is used and still initialised, and
            // no provider jar is read.
            if (!databaseOptions.isEnabled()) {
                logError("Database service is disabled. Using default service.");
                loggingAndProfileService = new DefaultLoggingAndProfileServiceImpl();
                loggingAndProfileService.init(databaseOptions, configurationManager.getPlatformConfigurationParser().getProfileOptions());
                return;
            }
            // The password is decrypted first so the provider's init receives it in plain form.
            decryptDatabasePassword(databaseOptions);

            // Load the external service implementation from its jar
            URL jarUrl = new File(configurationManager.getDatabaseImplJar()).toURI().toURL();
            URL[] providerClasses = new URL[]{jarUrl};

            // The parent is the context class loader, so the provider class sees the same
            // LoggingAndProfileService type and the cast below succeeds.
            URLClassLoader classLoader = new URLClassLoader(providerClasses, Thread.currentThread().getContextClassLoader());
            Class<?> clazz = classLoader.loadClass(configurationManager.getDatabaseImplClass());
            loggingAndProfileService = (LoggingAndProfileService) clazz.newInstance();
            if (loggingAndProfileService == null) {
                logError("External Logging And Profile Service cannot be loaded.");
                throw new InitializationException("External Logging And Profile Service cannot be loaded!");
            }

            loggingAndProfileService.init(databaseOptions, configurationManager.getPlatformConfigurationParser().getProfileOptions());
        } catch (Exception e) {
            logError("External Logging And Profile Service cannot be loaded.");
            throw new InitializationException("External Logging And Profile Service cannot be loaded!");
        }
    }

    private void decryptDatabasePassword(DatabaseOptions databaseOptions) throws InitializationException {
        String dbPassword = databaseOptions.getPassword();
        // Only passwords starting with "vault" are decrypted; any other password is used as given.
        // A vault password while Vault is disabled stops startup.
        if (dbPassword.startsWith("vault")) {
            if (!configurationManager.getPlatformConfigurationParser().getSecuritySettings().isVaultEnabled()) {
                throw new InitializationException("Database password is encrypted by Vault but Vault is not enabled");
            }
            try {
                String decryptedPassword = securityService.decrypt(dbPassword);
                databaseOptions.setPassword(decryptedPassword);
            } catch (KeyManagementServiceException e) {
                throw new InitializationException("Unable to decrypt database password.");
            }
        }
    }

    private String readDialogsApiToken() {
        String token = "";

        // If the platform configuration declares no token, the token is empty whatever the
        // environment holds.
        if (hasNotDialogsApiToken()) {
            return token;
        }

        try {
            String dialogsApiToken = System.getProperty("DIALOGS_API_TOKEN");
            if (dialogsApiToken != null) {
                token = dialogsApiToken;
            }

            // The environment variable is read last, so it wins over a system property of the same
            // name.
            dialogsApiToken = System.getenv("DIALOGS_API_TOKEN");
            if (dialogsApiToken != null) {
                token = dialogsApiToken;
            }
        } catch (Exception e) {
            DialogManager.getInstance().logError("Error reading DIALOGS_API_TOKEN variable: " + ExceptionUtils.getStackTrace(e));
        }

        return token;
    }

    private void initSecurity() throws InitializationException {
        SecuritySettings securitySettings = configurationManager.getPlatformConfigurationParser().getSecuritySettings();
        // The service is created even without settings, so getSecurityService() is not null after
        // initialize, but in that case it is left uninitialised.
        securityService = new SecurityService();
        if (securitySettings == null) {
            logger.logWarning("DialogManager:> Did not find any security settings");
            return;
        }

        securityService.init(securitySettings);
    }

    /**
     * Creates and initializes the core managers on startup.
     * @throws InitializationException if any error occurs during initialization
     */
    private void createCoreManagers() throws InitializationException {
        // CONFIGURATION comes first because the profile check below reads configurationManager.
        // SERVLET and ASR are not created here, so their getters return null until createManager
        // is called for them.
        createManager(ManagerType.CONFIGURATION);
        createManager(ManagerType.APPLICATION);
        createManager(ManagerType.DRT);
        createManager(ManagerType.HEALTH);

        if (configurationManager.isProfileEnabled()) {
            createManager(ManagerType.PROFILES);
        }
    }

    /**
     * Creates a Manager of the given type and immediately initializes it
     * @param managerType the type of the manager to be created
     * @throws InitializationException if any error occurs during initialization
     */
    public void createManager(ManagerType managerType) throws InitializationException {
        // The duplicate check looks only at managers registered through attachManager. This method
        // never adds to that map, so calling it twice for a type replaces the field with a new,
        // re-initialised manager.
        Manager manager = managers.get(managerType);
        if (manager != null) {
            // Such a manager is already attached, no need to create it again
            logger.logWarning("DialogManager:> " + managerType + " manager has already been attached. Skipping re-initializing same manager.");
            return;
        }

        switch (managerType) {
            case APPLICATION :
                applicationManager = new ApplicationManager();
                applicationManager.initialize();
                break;
            case CONFIGURATION :
                configurationManager = new ConfigurationManager();
                configurationManager.initialize();
                break;
            case DRT:
                drtManager = new DRTManager();
                drtManager.initialize();
                break;
            case HEALTH:
                healthManager = new HealthManager();
                healthManager.initialize();
                break;
            case PROFILES:
                profilesManager = new ProfilesManager();
                profilesManager.initialize();
                break;
            case SERVLET:
                servletManager = new ServletManager();
                servletManager.initialize();
                break;
            case ASR:
                asrManager = new AsrManager();
                asrManager.initialize();
                break;
            default:
                break;
        }
    }

    /**
     * Adds a Manager to the managers collection
     * @param type the type of the manager to be attached
     * @param manager the Manager object. Normally, it would be one of the subclasses of Manager
     */
    public void attachManager(ManagerType type, Manager manager) {
        managers.put(type, manager);
    }

    @Override
    public synchronized void close() {
        // Shutdown runs in this order: report, OmIVR server, logging provider, attached managers,
        // and the logger last, so every earlier step can still log.
        HubotController.INSTANCE.sendReport(HubotFactory.createCloseReport());

        if (omIVRServer != null) {

            omIVRServer.shutdown();
        }

        if (loggingAndProfileService != null) {
            try {
                loggingAndProfileService.onDiamantClose();
            } catch (LoggingServiceException e) {
                logger.logError("Unable to close provider: " + ExceptionUtils.getRootCauseMessage(e));
            }
        }

        // An EnumMap iterates in ManagerType declaration order, so attached managers close in that
        // order.
        for (Map.Entry<ManagerType, Manager> entry : managers.entrySet()) {
            Manager currentManager = entry.getValue();
            currentManager.close();
        }

        logger.log("DialogManager:> All managers closed.");
        logger.closeLogger();
    }

    /**
     * Reads current version identification string from specs.properties. Falls back to 0.0.0 if it
     * cannot be read.
     */
    private void readVersion() {
        version = "0.0.0";
        build = "0.0.0";

        Properties props = new Properties();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

        // A missing resource makes load throw, and the catch then keeps the 0.0.0 defaults.
        try (InputStream is = classLoader.getResourceAsStream("specs.properties")) {

            props.load(is);
            String diamantVersion = props.getProperty("version", "");

            Matcher matcher = versionPattern.matcher(diamantVersion);
            if(matcher.find()) {
                version = matcher.group(1);
                // For example, "3.2.1-SNAPSHOT" gives version 3.2.1 and build 3.2.1-SNAPSHOT,
                // while "3.2.1" gives 3.2.1 for both.
                build =  matcher.group(2) != null ? matcher.group(1) + matcher.group(2) : matcher.group(1);
            }
        } catch(Exception ex) {
            logError("DialogManager:> Exception while reading version: " + DiaManTUtils.getStackTrace(ex));
        }
    }

    /**
     * Checks if the passed in host contains any of the aliases that have been declared in DiaManT server
     * @param host the Host with the alias
     * @return the Host after substituting the aliases, or the unmodified input, if no alias exists
     */
    public String checkForHostAliases(String host) {

        // Null or empty input is returned unchanged.
        if (StringUtils.isEmpty(host)) {
            return host;
        }

        Map<String, String> aliases = configurationManager.getPlatformConfigurationParser().getAliases();
        if (MapUtils.isEmpty(aliases)) {
            return host;
        }

        String modifiedHost = host;
        Set<Map.Entry<String, String>> entrySet = aliases.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            // Keys are matched against the original host but replaced in the running result, in
            // map iteration order. For example, an alias $db mapped to dbhost turns "$db:5432"
            // into "dbhost:5432".
            if (host.contains(entry.getKey())) {
                modifiedHost = modifiedHost.replace(entry.getKey(), entry.getValue());
            }
        }

        return modifiedHost;
    }

    /**
     * Checks if the passed in alias has been declared in DiaManT server
     * @param alias the alias to be checked for
     * @return the value of the alias, or the unmodified input, if the input was a non-alias
     * @throws ApplicationException if the input was an alias, but was not found in the collected aliases of DiaManT server
     */
    public String checkForAlias(String alias) throws ApplicationException {

        if (StringUtils.isEmpty(alias)) {
            return alias;
        }

        // Only values starting with "$" count as aliases, and they must match a declared key
        // exactly; for example, "$db" with no entry throws.
        if (alias.startsWith("$")) {
            Map<String, String> aliases = configurationManager.getPlatformConfigurationParser().getAliases();

            if (aliases == null || !aliases.containsKey(alias)) {
                throw new ApplicationException("Alias '" + alias + "' is not declared in DiaManT server.");
            }

            return aliases.get(alias); // return the found value of the alias

        } else { // Input is not an alias, just return it

            return alias;
        }
    }

    /**
     * Reloads DiaManT platform configuration and logs whether it succeeded.
     */
    public void reloadPlatformConfig() {
        logger.logInfo("Reloading platform configuration.");

        if (configurationManager.reloadPlatformConfig()) {
            logger.logInfo("Platform configuration reloaded.");
        } else {
            logger.logError("Platform configuration FAILED to load!");
        }
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /**
     * Fetches the directory in Diamant home folder, that holds all applications. It's called <code>apps/</code>.
     * @return the path of the application directory
     */
    public String getAppsHomeFolder() {
        return configurationManager.getDiamantHomeFolder() + File.separator + "apps";
    }

    /**
     * @return the DRTManager
     */
    public DRTManager getDRTManager() {
        return drtManager;
    }

    /**
     * @return true if DRTManager is initialized, false otherwise
     */
    public boolean hasDRTManager(){
        return drtManager != null;
    }

    /**
     * @return the ProfilesManager
     */
    public ProfilesManager getProfilesManager() {
        return profilesManager;
    }

    /**
     * @return the HealthManager
     */
    public HealthManager getHealthManager() {
        return healthManager;
    }

    /**
     * @return true if HealthManager is initialized, false otherwise
     */
    public boolean hasHealthManager(){
        return healthManager != null;
    }

    /**
     * @return the ApplicationManager
     */
    public ApplicationManager getApplicationManager() {
        return applicationManager;
    }

    /**
     * @return the DialogController object
     */
    public DialogController getDialogController() {
        return dialogController;
    }

    /**
     * @return the AsrManager object
     */
    public AsrManager getAsrManager() {
        return asrManager;
    }

    /**
     * @return the DialogManager's logger object
     */
    public GenericLogger getLogger() {
        return logger;
    }

    /**
     * Prints the passed message to the specified logger.
     * @param message The message to log.
     */
    public void log(String message) {
        logger.log(message);
    }

    /**
     * Prints the passed message to the specified logger catagorized as logInfo message.
     * @param message The message to log.
     */
    public void logInfo(String message) {
        logger.logInfo(message);
    }

    /**
     * Prints the passed message to the specified logger catagorized as Warning.
     * @param message The message to log
     */
    public void logWarning(String message) {
        logger.logWarning(message);
    }

    /**
     * Output green messages to specified logger.
     * @param message The message to log
     */
    public void logGreen(String message) {
        logger.logGreen(message);
    }

    /**
     * Prints the passed message to the specified logger catagorized as error message.
     * @param message The message to log
     */
    public void logError(String message) {
        logger.logError(message);
    }

    /**
     * Sets the logger of DialogManager to the input obj
     * @param obj the logger object to be set
     */
    public void setLogger(GenericLogger obj){
        logger = obj;
    }

    /**
     * @return the ServletManager
     */
    public ServletManager getServletManager() {
        return servletManager;
    }

    /**
     * @return the version
     */
    public String getVersion() { return version; }

    /**
     * @return the build
     */
    public String getBuild() {
        return build;
    }

    /**
     * @return true if this diaman instance is registered to Hubot
     */
    public boolean isRegisteredToHubot() {
        return registeredToHubot;
    }

    /**
     * @param registeredToHubot Whether this diaman instance is registered to Hubot or not
     */
    public void setIsRegisteredToHubot(boolean registeredToHubot) {
        this.registeredToHubot = registeredToHubot;
    }

    /**
     * @return the managers collection for iterating over and closing all of them
     */
    public Map<ManagerType, Manager> getManagers() { return managers; }

    public String getDialogsApiToken() {
        return dialogsApiToken;
    }

    /**
     * @return true if the platform configuration declares no dialogs api token
     */
    public boolean hasNotDialogsApiToken() {
        return !configurationManager.getPlatformConfigurationParser().hasDialogsApiToken();
    }

    public SecurityService getSecurityService() {
        return securityService;
    }

    public LoggingAndProfileService getLoggingAndProfileService() {
        return loggingAndProfileService;
    }

    public DatabaseOptions getDatabaseOptions() {
        return configurationManager.getDatabaseOptions();
    }
}
