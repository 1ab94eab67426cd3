/*
 * Static helpers used by other classes: extracting a zip byte array into a folder, converting
 * between time or size strings and numbers, formatting and parsing timestamps with an optional
 * fixed zone, computing an Easter date and resolving path variables against home folders. Several
 * methods log or read configuration through the DialogManager singleton, so it must be available
 * before they are called. None of the methods keep state between calls.
 */
package com.jalsator.diamant.utils;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class DiaManTUtils {

	private static final String LOG_PREFIX = "DiaManTUtils:> ";
	private DiaManTUtils() {
		// To prevent instantiation
    }

    /**
     * Only the last level of the target folder is created here, and any IOException during
     * extraction is logged and swallowed, so the caller sees no exception for an unreadable
     * archive.
     */
    public static void unzip(byte[] zip, String path) throws Exception {
        try {
            File directory = new File(path);
            if (!directory.exists())
                directory.mkdir();

            // Try-with-resources closes the zip stream after the loop, also when an exception
            // leaves it early.
            try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String fileName = ze.getName();

                if (isIgnoredEntry(fileName)) continue;

                // The entry name is joined to the raw path; the canonical comparison below
                // resolves any ".." segments before checking that the result stays inside the
                // target folder.
                File newFile = new File(path + File.separator + fileName);

                // skip entries that would be extracted outside the target directory
                if (!newFile.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) continue;

                DialogManager.getInstance().logInfo("file unzip: " + newFile.getAbsoluteFile());
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                    continue;
                }
                // The commons-io copyToFile call reads up to the end of the current entry and
                // leaves the zip stream open, so the loop can move on to the next entry.
                FileUtils.copyToFile(zis, newFile);
            }
            zis.closeEntry();
            }
        } catch (IOException ex) {
        	DialogManager.getInstance().logError(ExceptionUtils.getStackTrace(ex));
        }
    }

    /**
     * Substring matching, so these marker files and anything beneath such a folder are skipped at
     * any depth.
     */
    private static boolean isIgnoredEntry(String fileName) {
        return fileName.contains(".DS_Store") || fileName.contains("__MACOSX");
    }



    /**
     * Parses a time String, as found on diamant properties like timeout
     * e.g. 100 or 100ms
     *
     * @param timeString the timeString
     * @return long time in milliseconds
     */
	public static long parseTimeStringToMilliSeconds(String timeString) {
        if (timeString == null) {
            return 0;
        } else {
            try {
                // "ms" must be tested before "s", since "100ms" also ends with "s". Examples:
                // "90s" gives 90000, "2h" gives 7200000 and "100" gives 100.
                if (timeString.endsWith("ms")) {
                    timeString = timeString.substring(0, timeString.length() - 2);
                    return Long.parseLong(timeString);
                } else if (timeString.endsWith("s")) {
                    timeString = timeString.substring(0, timeString.length() - 1);
                    return Long.parseLong(timeString) * 1000;
                } else if (timeString.endsWith("m")) {
                    timeString = timeString.substring(0, timeString.length() - 1);
                    return Long.parseLong(timeString) * 1000 * 60;
                } else if (timeString.endsWith("h")) {
                    timeString = timeString.substring(0, timeString.length() - 1);
                    return Long.parseLong(timeString) * 1000 * 60 * 60;
                } else if (timeString.endsWith("d")) {
                    timeString = timeString.substring(0, timeString.length() - 1);
                    return Long.parseLong(timeString) * 1000 * 60 * 60 * 24;
                } else {
                    return Long.parseLong(timeString);
                }
            } catch (Exception e) {//in case the input is wrong..
            	// The logged value already has its unit suffix stripped; control then falls
            	// through to return 0, the same result as for a null input.
            	DialogManager.getInstance().getLogger().logError(LOG_PREFIX + "Error while casting: '" + timeString + "' to milliSeconds: " + getStackTrace(e));
            }
        }
        return 0;
    }
	
	 /**
	  * Builds a coarse text from hours, minutes and whole seconds, dropping the milliseconds:
	  * 3725000 gives 1 h (remainder 125000), then 2 m (remainder 5000), then 5 s, so "1 h. 2 m. 5
	  * s. ". Inputs of 1000 or less give an empty string.
	  */
	 public static String parseTimeLongToString(long timeInMillis) {
		 String time = "";
		 if (timeInMillis > 3600000) {
			 int hours = (int)(java.lang.Math.floor( ((double) timeInMillis) / ((double) 3600000)));
			 time += hours  + " h. ";
			 // The long literal keeps hours * 3600000 from overflowing int, which would happen
			 // from 597 hours upward.
			 timeInMillis -= hours * 3600000L;
		 }
	     
		 if (timeInMillis > 60000) {
			 int minutes = (int)(java.lang.Math.floor( ((double) timeInMillis) / ((double) 60000)));
			 time += minutes + " m. ";
			 timeInMillis -= minutes * 60000;
		 }
	     
		 if (timeInMillis > 1000) {
			 int seconds = (int)(java.lang.Math.floor( ((double) timeInMillis) / ((double) 1000)));
			 time += seconds + " s. ";
		 }
		 return time;
	 }

    /**
     * Each char becomes unpadded uppercase hex, so "Ab" gives "4162"; a null input gives null.
     */
    public static String toHex(String arg) {
        if (arg == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (char c : arg.toCharArray()) {
            builder.append(Integer.toHexString(c).toUpperCase());
        }
        return builder.toString();
    }

    /**
     * Like parseTimeLongToString but without hours and keeping the leftover milliseconds: 125500
     * gives "2 m. 5 s. 500 ms".
     */
    public static String toTime(long timeInMillis) {
		String time = "";

        if (timeInMillis > 60000) {
            int minutes = (int) java.lang.Math.floor(((double) timeInMillis) / 60000.0);
            time += minutes + " m. ";
            timeInMillis -= minutes * 60000L;
        }

        if (timeInMillis > 1000) {
            int seconds = (int) java.lang.Math.floor(((double) timeInMillis) / 1000.0);
            time += seconds + " s. ";
            timeInMillis -= seconds * 1000;
        }

        if (timeInMillis > 0) {
            time += timeInMillis + " ms";
        }

        return time;
    }

    /**
     * Integer division truncates, so 1572864 bytes (1.5 MB) gives 1.
     */
    public static int toMB(long bytes) {
        return (int) (bytes / (1024 * 1024));
    }

    /**
     * Returns kilobytes; a null or empty text defaults to 1048576, which is 1 GB. The two-letter
     * suffixes are tested before "B" because "2KB" also ends with "B"; "2MB" gives 2048, "2048B"
     * gives 2, and any other text goes to Long.parseLong, which throws NumberFormatException on
     * non-digits.
     */
    public static long toKB(String sizeText) {
        if (StringUtils.isEmpty(sizeText)) {
            return 1024 * 1024;
        } else if (sizeText.endsWith("GB")) {
            return (Long.parseLong(sizeText.substring(0, sizeText.length() - 2)) * 1024 * 1024);
        } else if (sizeText.endsWith("MB")) {
            return (Long.parseLong(sizeText.substring(0, sizeText.length() - 2)) * 1024);
        } else if (sizeText.endsWith("KB")) {
            return ((Long.parseLong(sizeText.substring(0, sizeText.length() - 2))));
        } else if (sizeText.endsWith("B")) {
            return ((Long.parseLong(sizeText.substring(0, sizeText.length() - 1))) / 1024);
        }
        return Long.parseLong(sizeText);
    }

    public static String printDateTime(long time) {
        // A new formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared; the two-digit year pattern is the one parse reads back.
        DateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        if (DialogManager.getInstance().getConfigurationManager().useTimezone()) {
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
        }
        return formatter.format(new Date(time));
    }

    /**
     * Inverse of printDateTime, with the same pattern and zone choice; text not matching the
     * pattern raises ParseException.
     */
    public static long parse(String datetime) throws ParseException {
        DateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
        if (DialogManager.getInstance().getConfigurationManager().useTimezone()) {
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
        }
        return formatter.parse(datetime).getTime();
    }

    /**
     * Same zone rule as printDateTime, but only the time of day is printed.
     */
    public static String printTime(long time) {
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        if (DialogManager.getInstance().getConfigurationManager().useTimezone()) {
            formatter.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
        }
        return formatter.format(new Date(time));
    }

    /**
     * Gets the stacktrace of an exception as a string
     *
     * @param e Exception to use
     * @return Stacktrace as String
     */
    public static String getStackTrace(final Exception e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Calculates the date of Easter Sunday for the given Gregorian year.
     * The code is an implementation of the Gauss Easter algorithm
     * @param year: The year for which the date of Easter Sunday is calculated
     * @param logger: logger
     * @return A GregorianCalendar object containing the date of Easter Sunday for {@code year}
     */
    public static GregorianCalendar getEaster(
            GenericLogger logger,
            int year)
    {
        // Traced for 2024: P=20, Q=13, M=25, N=38, then A=1+(66%31)=5 and B=3+2-1=4.
        int P = year / 100;
        int Q = (10 + P - 16 - (int) Math.floor((P - 16) / 4));
        int M = (19 * (year % 19) + 15) % 30;
        int N = M - (int) ((year + Math.floor(year / 4) + M) % 7) + Q;
        int A = 1 + (N + 27 + (int) Math.floor((N + 6) / 40)) % 31;
        int B = (int) (3 + Math.floor((N + 26) / 30) - 1);
        // GregorianCalendar months are zero-based, so B=4 from the trace means May and 2024 yields
        // 5 May; B=2 would mean March.
        GregorianCalendar easterDate = new GregorianCalendar(year, B, A);

        String easterDateStr = new SimpleDateFormat("yyyy-MM-dd").format(easterDate.getTime());
        logger.log(LOG_PREFIX + "Easter for year: " + year + " is: " + easterDateStr);
        return easterDate;
    }
    
	/**
	 * A null path gives null. Paths starting with a slash or backslash, paths with a colon as
	 * second character, and paths of two characters or fewer are returned unchanged.
	 */
	public static String replaceVariablesAtFilePath(Application app, String path) {
		String newPath = path;
		if (path == null) return null;
		
		if (path.startsWith("$DIAMANT_HOME")) {
			// Drops the variable and the one character after it, so "$APP_HOME/conf/a.properties"
			// gives "conf/a.properties". A path with nothing after the variable gives the folder
			// itself.
			String relative = path.substring(Math.min("$DIAMANT_HOME".length() + 1, path.length()));
			newPath = DialogManager.getInstance().getConfigurationManager().getDiamantHomeFolder() + File.separator + relative;
		}
		
		else if (path.startsWith("$APP_HOME")) {
			String relative = path.substring(Math.min("$APP_HOME".length() + 1, path.length()));
			// For example "$APP_HOME/sims.properties" becomes the application home folder, a
			// separator and "sims.properties".
			newPath = app.getHomeFolder() + File.separator + relative;
		}
		
		// path is relative - thus assume it is relative to the application home folder
		else if (path.length() > 2 && !path.startsWith("/") && !path.startsWith("\\") && path.charAt(1) != ':') {
			// For example "conf/sims.properties" gets the application home folder and a separator
			// in front.
			newPath = app.getHomeFolder() + File.separator + path;
		}
		
		return newPath;
	}
}
