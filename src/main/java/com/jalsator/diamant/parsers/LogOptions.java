/*
 * Holds logging settings, filled one by one through setters, and turns them into logback values.
 * The three level strings become Level objects through one shared parser, sizeLimit becomes a
 * FileSize in kilobytes, and fixPaths rewrites the file log path. fixPaths reads fileLogPath, so
 * the path must be set before it is called. getConfigConsoleLogLevel and getConfigRootLevel return
 * the raw strings, unlike the Level getters.
 */
package com.jalsator.diamant.parsers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.core.util.FileSize;

import com.jalsator.diamant.managers.DialogManager;

import java.io.File;

public class LogOptions {

    /**
     * Platform path separator from File.separator, used both to join the home folder and to check
     * for the trailing separator.
     */
    private final String pathSep = File.separator;
    private boolean useFileLogs;
    private String fileLogLevel;
    private String fileLogPath;
    private String fileLogFilename;
    private boolean fileLogAppend;
    private boolean useConsoleLogs;
    private String consoleLogLevel;
    private String rootLogLevel;

    /**
     * Defaults before any setter runs: count 1, sizeLimit 0, compression and logging on, dialog
     * off.
     */
    private int count = 1;
    private int sizeLimit;
    private boolean logFileCompression = true;
    private boolean on = true;
    private boolean dialog;

    /**
     * Fix the path - resolve a leading $DIAMANT_HOME and add trailing separator if necessary.
     */
    public void fixPaths() {
        // A leading $DIAMANT_HOME token is replaced by the configured home folder, and exactly one
        // character after the token is dropped. For "$DIAMANT_HOME/logs" the substring starts at
        // index 14, giving "logs", so the path becomes home + separator + "logs" before the
        // trailing separator is added. Math.min keeps a bare "$DIAMANT_HOME" (length 13) from
        // reading past the end, which leaves "" and gives home + separator.
        if (fileLogPath.startsWith("$DIAMANT_HOME")) {
            final String subPath = fileLogPath.substring(Math.min("$DIAMANT_HOME".length() + 1, fileLogPath.length()));
            this.fileLogPath = DialogManager.getInstance().getConfigurationManager().getDiamantHomeFolder() + pathSep + subPath;
        }
        // Ensures the trailing separator, so a file name can be appended straight to the path.
        if (!fileLogPath.endsWith(pathSep)) {
            this.fileLogPath = fileLogPath + pathSep;
        }
    }

    /**
     * Getter for rootLogLevel.
     *
     * @return the {@link Level} representation of {@code rootLogLevel}.
     */
    public Level getRootLogLevel() {
        return parseLevel(0);
    }

    /**
     * Getter for fileLogLevel.
     *
     * @return the {@link Level} representation of {@code fileLogLevel}.
     */
    public Level getFileLogLevel() {
        return parseLevel(1);
    }

    /**
     * Getter for consoleLogLevel.
     *
     * @return the {@link Level} representation of {@code consoleLogLevel}.
     */
    public Level getConsoleLogLevel() {
        return parseLevel(2);
    }

    /**
     * Method to parse the value of the log level attributes.
     *
     * @param levelValue the value to be parsed (0 for rootLogLevel, 1 for fileLogLevel and 2 for consoleLogLevel).
     * @return a {@link Level} representation of the value.
     */
    private Level parseLevel(final int levelValue) {
        // The index picks which stored string to parse: 0 root, 1 file, 2 console; any other index
        // leaves level null.
        String level = null;
        switch (levelValue) {
            case 0:
                level = rootLogLevel;
                break;
            case 1:
                level = fileLogLevel;
                break;
            case 2:
                level = consoleLogLevel;
                break;
            default:
                // Do nothing.
                break;
        }

        // Matching is exact and case-sensitive; both "WARN" and "WARNING" map to WARN, while
        // lowercase names, unknown names and null all return null, so callers must handle a null
        // level.
        if ("TRACE".equals(level)) {
            return Level.TRACE;
        } else if ("DEBUG".equals(level)) {
            return Level.DEBUG;
        } else if ("INFO".equals(level)) {
            return Level.INFO;
        } else if ("WARN".equals(level) || "WARNING".equals(level)) {
            return Level.WARN;
        } else if ("ERROR".equals(level)) {
            return Level.ERROR;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Lists the options in their raw form; rootLogLevel and dialog are not included.
        final StringBuilder optionsParsed = new StringBuilder();
        optionsParsed.append("Options Parsed:")
                .append("\n\t enabled = ").append(on)
                .append("\n\t useFileLogs = ").append(useFileLogs)
                .append("\n\t fileLog_level = ").append(fileLogLevel)
                .append("\n\t fileLog_path = ").append(fileLogPath)
                .append("\n\t fileLog_filename = ").append(fileLogFilename)
                .append("\n\t fileLog_sizeLimit = ").append(sizeLimit)
                .append("\n\t fileLog_count = ").append(count)
                .append("\n\t fileLog_append = ").append(fileLogAppend)
                .append("\n\t useConsoleLogs = ").append(useConsoleLogs)
                .append("\n\t consoleLog_level = ").append(consoleLogLevel)
                .append("\n\t log_file_compression = ").append(logFileCompression);

        return optionsParsed.toString();
    }

    public boolean hasLogFileCompression() {
        return logFileCompression;
    }

    public void setLogFileCompression(boolean b) {
        this.logFileCompression = b;
    }

    public void setFileLogLevel(String level) {
        this.fileLogLevel = level;
    }

    public void setFileLogPath(String path) {
        this.fileLogPath = path;
    }

    public String getFileLogPath() {
        return fileLogPath;
    }

    public void setUseFileLogs(boolean b) {
        this.useFileLogs = b;
    }

    public boolean useFileLogs() {
        return useFileLogs;
    }

    public String getFileLogFilename() {
        return fileLogFilename;
    }

    public void setFileLogFilename(String filename) {
        this.fileLogFilename = filename;
    }

    public String getPathSep() {
        return pathSep;
    }

    public boolean hasFileLogAppend() {
        return fileLogAppend;
    }

    public void setFileLogAppend(boolean b) {
        this.fileLogAppend = b;
    }

    public boolean useConsoleLogs() {
        return useConsoleLogs;
    }

    public void setUseConsoleLogs(boolean b) {
        this.useConsoleLogs = b;
    }

    public void setConsoleLogLevel(String level) {
        this.consoleLogLevel = level;
    }

    public String getConfigConsoleLogLevel() {
        return consoleLogLevel;
    }

    public void setRootLevel(String level) {
        this.rootLogLevel = level;
    }

    public String getConfigRootLevel() {
        return rootLogLevel;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public boolean isOn() {
        return on;
    }

    public void setIsOn(boolean isOn) {
        this.on = isOn;
    }

    public FileSize getLogbackFileSize() {
        // The limit is in kilobytes: sizeLimit 1024 becomes "1024KB", which logback reads as 1024
        // × 1024 = 1,048,576 bytes, and the default 0 gives "0KB".
        return FileSize.valueOf(Integer.toString(sizeLimit) + "KB");
    }

    public boolean isDialog() {
        return dialog;
    }

    public void setIsDialog(boolean isDialog) {
        this.dialog = isDialog;
    }
}
