/*
 * Checks that a Biometrics instance refuses a speaker-list file whose root element is not the one
 * its parser expects. It writes the XML into a JUnit temporary folder and passes that file's path
 * to the constructor, which parses the file at once.
 */
package com.jalsator.diamant.parsers.speaker;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.knowledgebase.speakerverification.Biometrics;
import com.jalsator.diamant.managers.DialogManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeakerIDListParserTest {

	@TempDir
	Path folder;

	@Test
	void aFileWithAnotherRootIsRefused() throws Exception {
		DemoHome.start();
		File file = write("<speakerList><speaker speakerId=\"s1\"/></speakerList>");

		// The parse happens inside the constructor, so the ApplicationException is thrown there.
		assertThrows(ApplicationException.class,
				() -> new Biometrics(DialogManager.getInstance().getLogger(), "pin", file.getPath(), "speaker", "localhost", "5000"));
	}

	/**
	 * Writes the XML as speakers.xml in the temporary folder, which JUnit deletes after the test.
	 */
	private File write(String xml) throws Exception {
		return Files.writeString(folder.resolve("speakers.xml"), xml).toFile();
	}
}
