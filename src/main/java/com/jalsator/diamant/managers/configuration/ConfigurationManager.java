/*
 * Finds the DiaManT home folder, loads the server and logging configuration files into in-memory
 * streams, and parses them into the parsers the rest of the platform queries. initialize runs
 * these steps in a fixed order: home folder, streams, logging, then platform configuration,
 * because parsePlatformConfig logs through the logger that initLogging installs. The files come
 * from a plain folder under home when it exists, and otherwise from an encrypted archive. Reloads
 * reread the files and swap in new parsers only after parsing succeeds. reloadPlatformConfig then
 * drives the reload of every other reloadable manager.
 */
package com.jalsator.diamant.managers.configuration;

import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.logging.DatabaseOptions;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerReload;
import com.jalsator.diamant.managers.ManagerType;
import com.jalsator.diamant.managers.asr.ASRManagerConfig;
import com.jalsator.diamant.parsers.LogOptions;
import com.jalsator.diamant.parsers.platformconfig.PlatformConfigParser;
import com.jalsator.diamant.parsers.platformloggingconfig.PlatformLogConfigParser;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.nluengine.security.Decryptor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * The configuration manager is responsible for locating and loading DiaManT's
 * configuration files.
 */

public class ConfigurationManager extends Manager implements ManagerReload {

    /**
     * Folder under the home directory for dynamic properties, created by initialize if absent.
     */
    private static final String PROPS_FOLDER_NAME = "dprops";
    private static final String DMT_ARCHIVE_FILE = "diamant.dmt";
    private static final String CONFIG_FOLDER_NAME = "diamant";
    private static final String HOME_ENV_VARIABLE = "DIAMANT_HOME";
    private static final String SERVER_CONFIG_FILE = "DiaManT_Server_Config.xml";
    private static final String LOGGING_CONFIG_FILE = "DiaManT_Logging_Config.xml";

    private PlatformLogConfigParser logConfigParser;
    /**
     * Replaced as a whole on each successful reload rather than updated in place.
     */
    private PlatformConfigParser platformConfigParser;

    private LogOptions serverLogOptions;
    private LogOptions vxmlLogOptions;

    /**
     * The defaults of 600000 ms (10 minutes) and 60000 ms (1 minute) hold only until the platform
     * configuration is parsed.
     */
    private long inactiveSessionTimeout = 10 * 60 * 1000;
    private long inactiveSessionCheckInterval = 1 * 60 * 1000;

    private String diamantHome;
    /**
     * The whole file contents are held in memory so they can be parsed again on reload.
     */
    private ByteArrayInputStream serverConfigStream;
    private ByteArrayInputStream loggingConfigStream;

    /**
     * Constructs the <code>ConfigurationManager</code> instance.
     */
    public ConfigurationManager() {
        // Registers under ManagerType.CONFIGURATION, which puts this instance in the manager map
        // that reloadPlatformConfig iterates while skipping itself.
        DialogManager.getInstance().attachManager(ManagerType.CONFIGURATION, this);
        // Empty until locateHomeFolder sets it.
        diamantHome = "";
    }

    @Override
    public void initialize() throws InitializationException {
        this.locateAndLoadConfig();
        this.initLogging();
        this.parsePlatformConfig();

        DialogManager dm = DialogManager.getInstance();
        dm.log("Logging initialized.");
        dm.log("Use timezone set to: " + this.useTimezone());
        // The props folder path is built from diamantHome, so this check must follow
        // locateAndLoadConfig.
        if (!this.getPropsFolder().exists()) {
            dm.log("making dyn props folder...");
            this.getPropsFolder().mkdirs();
        }

        dm.logInfo("ConfigurationManager initialized");
    }

    /**
     * Checks system or environment variables for the DIAMANT_HOME variable to locate
     * the folder containing the configuration files.
     *
     * @throws InitializationException
     */
    private void locateAndLoadConfig() throws InitializationException {
        // Order matters: loadConfigStreams builds its paths from the diamantHome that
        // locateHomeFolder sets.
        this.locateHomeFolder();
        this.loadConfigStreams();
    }

    private void locateHomeFolder() throws InitializationException {
        // Each candidate that exists overrides the previous one, so the order of precedence is
        // environment variable, JVM system property, Unix default, then Windows default. When both
        // variables point at existing folders, the environment variable wins.
        File home = null;

        //check for win default path
        File winFile = new File("C:\\Omilia\\DiaManT");
        if (winFile.exists()) {
            System.out.println("The default windows DiaManT home folder exists.");
            home = winFile;
        }

        //check for nix default path
        File nixFile = new File("/production/DiaManT");
        if (nixFile.exists()) {
            System.out.println("The default unix DiaManT home folder exists.");
            home = nixFile;
        }

        // JVM system property
        if (System.getProperty(HOME_ENV_VARIABLE) != null) {
            String diaManthome = System.getProperty(HOME_ENV_VARIABLE);

            System.out.println("Found System property: " + HOME_ENV_VARIABLE
                    + " set to: " + diaManthome);

            // A path that is set but does not exist is ignored, leaving the earlier candidate in
            // place.
            File file = new File(diaManthome);
            if (file.exists()) {
                System.out.println("DiaManT home folder exists, set from System property");
                home = file;
            }
        }

        // environment variable
        if (System.getenv(HOME_ENV_VARIABLE) != null) {
            String diaManthome = System.getenv(HOME_ENV_VARIABLE);

            System.out.println("Found Environment variable: " + HOME_ENV_VARIABLE
                    + " set to: " + diaManthome);

            File file = new File(diaManthome);
            if (file.exists()) {
                System.out.println("DiaManT home folder exists, set from Environment variable");
                home = file;
            }
        }

        // Fails only when no candidate folder exists.
        if (home == null) {
            System.err.println(HOME_ENV_VARIABLE + " property not found, on system, jvm, or webapp!");
            throw new InitializationException("Initialization failure: " + HOME_ENV_VARIABLE + " property not found!");
        }

        this.diamantHome = home.getPath();

        if (!home.exists()) {
            throw new InitializationException("Initialization failure: DiaManT home directory '"
                    + this.diamantHome + "' is not valid!");
        }
    }

    private void loadConfigStreams() throws InitializationException {
        // The plain folder takes priority; the archive is tried only when that folder is absent.
        File diamantFolder = Paths.get(this.diamantHome, CONFIG_FOLDER_NAME).toFile();
        if (diamantFolder.exists()) {
            this.loadConfigFromFolder();
        } else {
            this.loadConfigFromArchive();
        }

        // On reload, streams kept from an earlier load satisfy these checks even if the fresh read
        // failed.
        if (this.serverConfigStream == null) {
            throw new InitializationException("Error while initializing DiaManT. "
                    + "Could not find Server " + SERVER_CONFIG_FILE + " file. ");
        }

        if (this.loggingConfigStream == null) {
            throw new InitializationException("Error while initializing DiaManT. "
                    + "Could not find Server " + LOGGING_CONFIG_FILE + " file. ");
        }
    }

    /**
     * Both files are read fully into memory. Reloads read them again. An IO failure throws unless
     * both streams are already set from an earlier load, which are then kept.
     */
    private void loadConfigFromFolder() throws InitializationException {
        // Both files are opened before either stream is assigned, so if one cannot be opened,
        // neither stream is replaced.
        final String filePrefix = this.diamantHome + File.separator + CONFIG_FOLDER_NAME;

        try (InputStream serverConfig = FileUtils.openInputStream(new File(filePrefix, SERVER_CONFIG_FILE));
             InputStream logConfig = FileUtils.openInputStream(new File(filePrefix, LOGGING_CONFIG_FILE))) {
            this.serverConfigStream = toByteArrayStream(serverConfig);
            this.loggingConfigStream = toByteArrayStream(logConfig);
        } catch (IOException ex) {
            // ignore. Files are already loaded.
            if (this.serverConfigStream == null || this.loggingConfigStream == null) {
                throw new InitializationException(ex.getMessage());
            }
        }
    }

    private void loadConfigFromArchive() throws InitializationException {
        // Decryptor turns the archive into a byte stream that is read as a zip. Only entries whose
        // full name exactly matches a file name are taken, and a later duplicate entry replaces an
        // earlier one.
        try (ZipInputStream zipInputStream = new ZipInputStream(Decryptor.getEncryptedByteStream(new File(this.diamantHome, DMT_ARCHIVE_FILE)))) {
            for (ZipEntry zipEntry = zipInputStream.getNextEntry(); zipEntry != null; zipEntry = zipInputStream.getNextEntry()) {
                // Each matched entry is read at once, because the zip stream moves past it on the
                // next getNextEntry.
                if (SERVER_CONFIG_FILE.equals(zipEntry.getName())) {
                    this.serverConfigStream = toByteArrayStream(zipInputStream);
                } else if (LOGGING_CONFIG_FILE.equals(zipEntry.getName())) {
                    this.loggingConfigStream = toByteArrayStream(zipInputStream);
                }
                // closeEntry skips any unread rest of the entry, so getNextEntry starts at the
                // next header.
                zipInputStream.closeEntry();
            }
        } catch (Exception ex) {
            // ignore. Files are already loaded.
            if (this.serverConfigStream == null || this.loggingConfigStream == null) {
                throw new InitializationException(ex.getMessage());
            }
        }
    }

    private static ByteArrayInputStream toByteArrayStream(InputStream inputStream) throws IOException {
        // Reads the stream to its end into a byte array; on a zip stream that end is the end of
        // the current entry. The resulting stream can be reset back to its start, which
        // reloadPlatformConfig relies on.
        return new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
    }

    private void initLogging() {
        try {
            // A failure anywhere in this block is printed and swallowed. initialize then goes on
            // without a new logger, and the fields not yet reached stay unchanged.
            this.logConfigParser = new PlatformLogConfigParser(this.loggingConfigStream);

            this.serverLogOptions = this.logConfigParser.getServletLogOptions();
            // Printed to standard output because the logger does not exist yet at this point.
            System.out.println("ServletManager Log Options: " + this.serverLogOptions.toString());

            this.vxmlLogOptions = this.logConfigParser.getVXMLLogOptions();
            System.out.println("VXML Log Options: " + this.vxmlLogOptions.toString());

            GenericLogger logger = new GenericLogger(this.serverLogOptions, "DiaManTServer");
            logger.initLogging();
            // Installing the logger here is what lets later steps, such as parsePlatformConfig,
            // log through DialogManager.
            DialogManager.getInstance().setLogger(logger);
        } catch (Exception ex) {
            System.err.println("EXCEPTION WHILE PARSING LOG CONFIGURATION FILE: " + DiaManTUtils.getStackTrace(ex));
        }
    }

    private void parsePlatformConfig() throws InitializationException {
        this.platformConfigParser = new PlatformConfigParser(this.serverConfigStream, false);
        this.platformConfigParser.parseFile();

        DialogManager manager = DialogManager.getInstance();
        // This log call relies on the logger installed by initLogging.
        manager.logInfo("Platform configuration loaded.");

        // The session timings are copied out, so they stay fixed until the next successful parse.
        this.inactiveSessionCheckInterval = this.platformConfigParser.getInactiveSessionCheckInterval();
        this.inactiveSessionTimeout = this.platformConfigParser.getInactiveSessionTimeout();
    }

    public void reloadPlatformLoggingConfig() {
        final DialogManager manager = DialogManager.getInstance();
        try {
            // Rereads both files, so this also refreshes the server configuration stream that
            // reloadPlatformConfig uses.
            this.loadConfigStreams();
            PlatformLogConfigParser parser = new PlatformLogConfigParser(this.loggingConfigStream);

            this.serverLogOptions = parser.getServletLogOptions();
            this.vxmlLogOptions = parser.getVXMLLogOptions();

            // Only the server logger's level changes at runtime; the VXML options are stored and
            // reported.
            DialogManager.getInstance().getLogger().setLevel(this.serverLogOptions);

            DialogManager.getInstance().logGreen("Logging levels set to: \n" +
                    " Server - console: " + this.serverLogOptions.getConfigConsoleLogLevel() + ", Servlet - file logs: "
                    + this.serverLogOptions.getFileLogLevel() + "\n VXML - console: " +
                    this.vxmlLogOptions.getConfigConsoleLogLevel()
                    + ", VXML - file logs: " + this.vxmlLogOptions.getFileLogLevel());

            // The health manager receives the same parser and is told that a configuration reload
            // happened.
            if (manager.hasHealthManager()) {
                manager.getHealthManager().reloadPlatformLoggingConfig(parser);
                manager.getHealthManager().declareDiaManTConfigReload();
            }

            //finally keep new config
            this.logConfigParser = parser;
        } catch (Exception ex) {
            // do not retain new config
            manager.logError("EXCEPTION WHILE PARSING LOG CONFIGURATION FILE: "
                    + ExceptionUtils.getMessage(ex));
        }
    }

    /**
     * The files are read again (or, if that fails, the in-memory copy is rewound) and parsed; the
     * current parser and cached session times are replaced only if the new parse succeeds. Then
     * every other registered ManagerReload is reloaded in map order. The loop returns false as
     * soon as one reloadPlatformConfig fails, and true when all succeed.
     */
    @Override
    public boolean reloadPlatformConfig() {
        PlatformConfigParser serverConfigParser;
        try {
            this.loadConfigStreams();
            // Without this rewind, a stream kept from an earlier load would already be at its end.
            this.serverConfigStream.reset();
            // OmIVRServer is parsed too: the OmIVR server and printer read its settings on every call.
            serverConfigParser = new PlatformConfigParser(this.serverConfigStream, false);
            serverConfigParser.parseFile();
        } catch (InitializationException ex) {
            // Only an InitializationException is turned into false here.
            DialogManager.getInstance().logError("Failed to reload platform config " + ExceptionUtils.getStackTrace(ex));
            return false;
        }

        // Assigned before the loop, so managers that read configuration during their reload, such
        // as AsrManager through getASRManagerConfig, see the new parser.
        this.platformConfigParser = serverConfigParser;
        this.inactiveSessionCheckInterval = serverConfigParser.getInactiveSessionCheckInterval();
        this.inactiveSessionTimeout = serverConfigParser.getInactiveSessionTimeout();
        for (Map.Entry entry : DialogManager.getInstance().getManagers().entrySet()) {
            // Skipping this instance keeps the loop from reloading itself, which would re-enter
            // this method without end.
            if (entry.getValue() instanceof ManagerReload && entry.getValue() != this) {
                ManagerReload mg = (ManagerReload) entry.getValue();
                // A false result ends the loop, so managers later in map order are not reloaded.
                if (!mg.reloadPlatformConfig()) {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void close() {
        DialogManager.getInstance().logGreen("ConfigurationManager:> Closed!");
    }

    public List<String> getFieldValuesToIgnore() {
        return this.platformConfigParser.getFieldValuesToIgnore();
    }

    /**
     * A new File is built on each call from the current home folder.
     */
    public File getPropsFolder() {
        return new File(this.diamantHome, PROPS_FOLDER_NAME);
    }

    /**
     * Gets the logging configuration options for DiaManT server.
     *
     * @return Returns the log configuration options for DiaManT server
     */
    public LogOptions getServerLogOptions() {
        return this.serverLogOptions;
    }

    /**
     * Gets the logging configuration options for vxml pages.
     *
     * @return Returns the log configuration options for vxml pages
     */
    public LogOptions getVXMLLogOptions() {
        return this.vxmlLogOptions;
    }

    /**
     * Gets the parser for the platform logging configuration file.
     *
     * @return Returns the <code>PlatformLogConfigParser</code> instance
     */
    public PlatformLogConfigParser getPlatformLogConfigParser() {
        return this.logConfigParser;
    }

    /**
     * Gets the parser for the platform configuration file.
     *
     * @return Returns the <code>PlatformConfigParser</code> instance
     */
    public PlatformConfigParser getPlatformConfigurationParser() {
        return this.platformConfigParser;
    }

    /**
     * Gets the duration, in ms, that an inactive session is kept alive.
     *
     * @return Returns the duration, in ms, that a session is kept alive
     */
    public long getInactiveSessionTimeout() {
        return this.inactiveSessionTimeout;
    }

    /**
     * Gets the amount of time, in ms, between consecutive checks of the sessions.
     *
     * @return Returns the amount of time, in ms, between consecutive checks of the sessions
     */
    public long getInactiveSessionCheckInterval() {
        return this.inactiveSessionCheckInterval;
    }

    /**
     * This accessor and those below it read from whichever parser is current, so after a
     * successful reload they return the new values. They need initialize to have parsed the file
     * first, since the parser field starts null.
     */
    public boolean doCopyJarFiles() {
        return this.platformConfigParser.doCopyJarFiles();
    }

    public ASRManagerConfig getASRManagerConfig() {
        return this.platformConfigParser.getASRManagerConfig();
    }

    public boolean isProfileEnabled() {
        return this.platformConfigParser.getProfileOptions().isProfilingActive();
    }

    /**
     * Reads from the logging parser, which only initLogging and a successful
     * reloadPlatformLoggingConfig replace.
     */
    public boolean useTimezone() {
        return this.logConfigParser.useTimezone();
    }

    public boolean doCheckCommas() {
        return this.platformConfigParser.doCheckCommas();
    }

    public String getDiamantHomeFolder() {
        return diamantHome;
    }

    public String getDatabaseImplJar() {
        // For example, home /opt/dm and the jar name db.jar give /opt/dm/lib/db.jar on Unix.
        return this.diamantHome + File.separator + "lib" + File.separator
                + this.getDatabaseOptions().getImplementationJar();
    }

    public String getDatabaseImplClass() {
        return this.getDatabaseOptions().getImplementationClass();
    }

    public DatabaseOptions getDatabaseOptions() {
        return this.platformConfigParser.getDatabaseOptions();
    }
}
