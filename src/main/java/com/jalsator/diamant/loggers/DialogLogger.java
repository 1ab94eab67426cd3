/*
 * Sets up the HTML log file for one dialog under the configured log path and compresses that file
 * on close when the options ask for it. In verbose mode the file goes into year, month, day and
 * hour folders taken from the dialog timestamp, and initLogging creates those folders. Otherwise
 * the file is a flat dirname_customName.html. When the options are off, the constructor only
 * disables the logger and leaves the file name unset.
 */
package com.jalsator.diamant.loggers;

import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DialogLogger extends GenericLogger {

    private DateFormat timestampFormat;

    /**
     * Marks the LogOptions object that is passed in as a dialog's options, which changes that
     * shared object.
     */
    public DialogLogger(String dirname, long dialogTimestamp, LogOptions op, boolean verbose, String customName) {

        super(op, dirname, customName);

        if (!op.isOn()) {
            enabled = false;
            return;
        }

        this.verbose = verbose;
        this.options = op;
        this.options.setIsDialog(true);

        this.timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");

        if (DialogManager.getInstance().getConfigurationManager().useTimezone())
            timestampFormat.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));

        if (verbose)
            fileName = buildDailyPath(dirname, customName, dialogTimestamp, op);
        else
            fileName = buildFileName(dirname, customName);

        // No separator is inserted here, so getFileLogPath() must end with its own separator.
        logFilePath = op.getFileLogPath() + fileName;
    }

    @Override
    public void initLogging() {
        super.initLogging();
        createLogFolders(logFilePath);
    }

    /**
     * For example, dirname "d1" and customName "c" give "d1_c.html".
     */
    private String buildFileName(String dirname, String customName) {

        StringBuilder s = new StringBuilder();

        s.append(dirname);
        s.append("_");
        s.append(customName);
        s.append(".html");
        return s.toString();
    }

    /**
     * dialogTimestamp is read as epoch milliseconds. The result is year, month, day and hour
     * folders, joined by the configured separator, followed by dirname_customName.html.
     */
    private String buildDailyPath(String dirname, String customName, long timestampMillis, LogOptions op) {

        // The timestamp pattern fixes the offsets: characters 0-4 hold the year, 5-7 the month,
        // 8-10 the day and 11-13 the hour.
        String dateFolders = formatDateFolder(timestampMillis);

        String sep = op.getPathSep();

        StringBuilder pathBuilder = new StringBuilder();

        pathBuilder.append(dateFolders.substring(0, 4)); //YEAR

        pathBuilder.append(sep);

        pathBuilder.append(dateFolders.substring(5, 7)); //MONTH

        pathBuilder.append(sep);

        pathBuilder.append(dateFolders.substring(8, 10)); //DAY

        pathBuilder.append(sep);

        pathBuilder.append(dateFolders.substring(11, 13)); // HOUR

        pathBuilder.append(sep);

        pathBuilder.append(dirname);
        pathBuilder.append("_");
        pathBuilder.append(customName);
        pathBuilder.append(".html");

        return pathBuilder.toString();
    }

    /**
     * Relies on timestampFormat, which the constructor sets only when logging is on.
     */
    private String formatDateFolder(long timestampMillis) {
        Date date = new Date();
        date.setTime(timestampMillis);
        return timestampFormat.format(date);
    }

    /**
     * Only verbose mode places the file in date folders, so only then are parent directories made;
     * folders that already exist are left as they are.
     */
    private void createLogFolders(String filePath) {

        if (!verbose) return;

        logInfo("DiaManT.GenericLogger:> Making path for: " + filePath);

        File logDirs = new File(filePath).getParentFile();

        if (logDirs.exists()) return;

        if (logDirs.mkdirs())
            logInfo("DiaManT.GenericLogger:> Daily log folders created succesfully");
        else
            logError("DiaManT.GenericLogger:> failed to create folders!");
    }

    @Override
    public void closeLogger() {

        // Compression is skipped when a .gz of this file already exists; if it fails, the plain
        // file is kept and a warning is logged before super.closeLogger() runs.
        boolean compressionEnabled = needsCompression();

        if (compressionEnabled)
            if (!LoggerUtils.compressLogFile(this, logFilePath))
                logWarning("Log file: " + fileName + " has NOT been compressed. Log file saved as normal file");

        super.closeLogger();
    }

    private boolean needsCompression() {
        File gzCheckFile = new File(logFilePath + ".gz");
        return options.hasLogFileCompression() && !gzCheckFile.exists();
    }
}
