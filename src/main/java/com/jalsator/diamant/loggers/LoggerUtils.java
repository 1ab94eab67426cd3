/*
 * Offers a static helper that writes a single log file into a zip stream at "<path>.gz", then
 * deletes the source, reporting failures through a GenericLogger instead of throwing.
 */
package com.jalsator.diamant.loggers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LoggerUtils {
	private LoggerUtils() {
	}

	/**
	 * Zips the given file into "&lt;filePath&gt;.gz" and deletes the original.
	 *
	 * @return false if an I/O error occurred
	 */
	public static boolean compressLogFile(GenericLogger logger, String filePath) {
		byte[] buffer = new byte[1024];

		boolean result = true;
		
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(filePath + ".gz"))) {
			// The entry name is the part after the last separator, so "/logs/server_1.html" gives
			// "server_1.html"; with no separator, lastIndexOf returns -1 and the whole path is
			// used.
			ZipEntry ze = new ZipEntry(filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.length()));
			try (FileInputStream in = new FileInputStream(filePath)) {
				
				zos.putNextEntry(ze);
				
				int len;
				while ((len = in.read(buffer)) > 0) {
					zos.write(buffer, 0, len);
				}
			}
			
			// The inner try has already closed the input, and finishing here completes the archive
			// before the source is deleted.
			zos.finish();
			
			// Files.delete throws if the file is missing, hence the existence check.
			if (Paths.get(filePath).toFile().exists()) {
				Files.delete(Paths.get(filePath));
			}
			
		} catch (IOException e) {
			// Any I/O failure, deletion included, yields false, and the source file may remain.
			result = false;
			logger.logError("Error compressing log file: " + ExceptionUtils.getStackTrace(e));
		}

		return result;
	}

}
