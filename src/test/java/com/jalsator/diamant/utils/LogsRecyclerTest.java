/*
 * Checks that a started server's log recycler deletes dated day folders older than the days to
 * keep, in both the dialogs and the scoring log trees, while newer folders and folders without a
 * date survive. The demo application's logging config is edited in a copied home before the server
 * starts. The application is then fetched, and the recycler task is read from the servlet manager
 * by reflection and run.
 */
package com.jalsator.diamant.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.RunningServer;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.managers.server.ServletManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.TimerTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log recycling of a started server: the demo application keeps its logs in daily folders for two
 * days and registers them when it starts; the task the server scheduled for its daily time is run
 * here at once.
 */
class LogsRecyclerTest {

	@TempDir
	File tmp;

	private static File dayFolder(File logs, LocalDate day) {
		// Month and day are padded to two digits, so month 3, day 7 gives year/03/07, which is the
		// layout the recycler must recognise.
		return new File(logs, String.format("%d/%02d/%02d", day.getYear(), day.getMonthValue(), day.getDayOfMonth()));
	}

	/**
	 * Creates the whole path and puts one log file in it, so each checked folder holds content.
	 */
	private static File withLog(File folder) throws Exception {
		folder.mkdirs();
		Files.writeString(new File(folder, "demo_x.html").toPath(), "log");
		return folder;
	}

	@Test
	void foldersOlderThanTheDaysToKeepAreDeleted() throws Exception {
		File home = RunningServer.copyHome(new File(tmp, "home"));
		Path appLogging = new File(home, "apps/demo/DiaManT_Logging_Config.xml").toPath();
		Files.writeString(appLogging, Files.readString(appLogging).replace("</LoggingConfiguration>",
				"<Property name=\"UseDailyFolders\" value=\"true\" logDaysToKeep=\"2\"/></LoggingConfiguration>"));
		RunningServer server = RunningServer.start(home, "<InactiveSessionTimeout timeout=\"10m\" checkInterval=\"1m\"/>"
				+ "<LogRecycleService enabled=\"true\" timeToRun=\"03:00\"/>", "", 10240);
		try {
			server.dm().getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
			File dialogs = new File(home, "logs/dialogs");
			File scoring = new File(home, "logs/scoring");
			LocalDate today = LocalDate.now();
			File todays = withLog(dayFolder(dialogs, today));
			File kept = withLog(dayFolder(dialogs, today.minusDays(2)));
			// With logDaysToKeep set to 2, today minus 2 must stay and today minus 3 must go.
			File old = withLog(dayFolder(dialogs, today.minusDays(3)));
			File lastYear = withLog(dayFolder(dialogs, today.minusYears(1)));
			// Ten days old in the scoring tree, so recycling is checked beyond the dialogs folder.
			File oldScoring = withLog(dayFolder(scoring, today.minusDays(10)));
			// A path that does not read as year/month/day must not be deleted.
			File notDated = withLog(new File(dialogs, "archive/1"));

			// The field is private; running its TimerTask directly avoids waiting for the run
			// scheduled at 03:00.
			Field recycler = ServletManager.class.getDeclaredField("logsRecycler");
			recycler.setAccessible(true);
			((TimerTask) recycler.get(server.dm().getServletManager())).run();

			assertTrue(todays.exists());
			assertTrue(kept.exists());
			assertFalse(old.exists());
			assertFalse(lastYear.exists());
			assertFalse(oldScoring.exists());
			assertTrue(notDated.exists());
		} finally {
			// Stopped in finally so that a failed assertion still shuts the server down.
			server.stop();
		}
	}
}
