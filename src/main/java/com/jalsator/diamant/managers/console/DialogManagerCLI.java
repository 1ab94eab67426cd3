/*
 * A console front end that starts the dialog engine for one application named on the command line,
 * then runs dialogs one after another until the user chooses to exit. main calls startApplication
 * once, which sets the application field that each later runDialog uses to build its start
 * request. Each dialog sends a start request, prints every prompt to standard error, and sends
 * each typed line as a message until the response ends the dialog or input runs out. runDialog and
 * the menu in main share one Scanner on standard input.
 */
package com.jalsator.diamant.managers.console;

import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.api.model.User;
import com.jalsator.diamant.api.requests.SendMessageRequest;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.exceptions.InitializationException;
import com.jalsator.diamant.license.LicenseException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class DialogManagerCLI {

    @Option(name = "-app_name", required = true, usage = "Application's name.")
    private String appName = null;
    private Application application;
    // Created up front, so the menu can read from it even when no dialog has started (licence refused).
    private Scanner scanner = new Scanner(System.in);

    /**
     * Initializes the application and runs console dialogs until the user enters 0.
     *
     * @param args command line arguments
     */
    public static void main(final String[] args) {

        // Any exception during startup is logged and the process exits with status 1.
        DialogManagerCLI halCli = new DialogManagerCLI();
        // startApplication wraps every startup failure, including bad arguments, in
        // InitializationException, so this catch covers them all.
        try {
            halCli.startApplication(args);
        } catch (Exception e) {
            DialogManager.getInstance().logError(DiaManTUtils.getStackTrace(e));
            System.exit(1);
        }
        // Starting at 1 makes the loop run at least one dialog.
        int newDialog = 1;
        while (newDialog == 1) {
            halCli.runDialog();
            // This is the single scanner that runDialog also reads from. It reads the menu
            // choice from the same standard input.
            Scanner sc = halCli.getScanner();
            System.out.print("Press any button for new Dialog or 0 for Exit:");

            try {
                // Only a parsed value of 1 starts another dialog: "0" or "5" ends the loop, while
                // "x" or an empty line throws NumberFormatException and maps to 1.
                newDialog = Integer.parseInt(sc.nextLine());
            } catch (NumberFormatException ignored) {
                newDialog = 1;
            } catch (NoSuchElementException endOfInput) {
                // End of standard input ends the loop, so it does not keep starting dialogs with
                // no input to read.
                newDialog = 0;
            }
        }
        System.exit(0);

    }

    /**
     * Parses the command line arguments into the annotated options.
     *
     * @param argv command line arguments
     * @throws CmdLineException if the arguments cannot be parsed
     */
    private void readCliOptions(final String[] argv) throws CmdLineException {
        DialogManager.getInstance().log("Reading CLI Options.");
        // The parser fills the @Option fields of this instance; leaving out the required -app_name
        // throws CmdLineException.
        CmdLineParser parser = new CmdLineParser(this); //Parse the command line options
        parser.parseArgument(argv);

        DialogManager.getInstance().log("CLI Options has been read successfully.");
    }

    /**
     * Application init from command line arguments.
     *
     * @param args command line arguments
     */
    private void startApplication(final String[] args) throws InitializationException {
        try {
            DialogManager halEngine = DialogManager.getInstance();
            halEngine.initialize();
            readCliOptions(args);
            // readCliOptions has to run before this line, or appName is still null; for example,
            // home folder "/apps" and app "demo" give "/apps/demo/" followed by the config file
            // name.
            String configPath = halEngine.getAppsHomeFolder() + File.separator + appName + File.separator + DiaManT.APP_CONFIG_FILE;
            halEngine.log("Initializing Application with config file at: " + configPath);
            ApplicationManager applicationManager = halEngine.getApplicationManager();
            // The application is registered with a random id and the current time only when
            // absent, so an existing registration is reused as it is.
            if (!applicationManager.hasApplication(appName)) {
                String randId = UUID.randomUUID().toString();
                applicationManager.setApplication(appName, configPath, randId, System.currentTimeMillis());
            }

            application = applicationManager.getApplication(appName, ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
            halEngine.log("App initialized.");

        } catch (Exception e) {
            throw new InitializationException("Diamant has not been initialized.", e);
        }
    }

    private void runDialog() {

        // A UUID string is 36 characters (8-4-4-4-12 with hyphens), so the first 32 keep the
        // hyphens and drop the last four hex digits.
        String dialogId = UUID.randomUUID().toString().substring(0, 32);
        StartDialogRequest startDialogRequest = buildStartRequest(application);
        Dialog dialog;
        try {
            dialog = DialogManager.getInstance().getDialogController().createDialog(dialogId, startDialogRequest);
        } catch (LicenseException e) {
            System.err.println(ExceptionUtils.getStackTrace(e));
            return;
        }

        DialogResponse response = DialogManager.getInstance().getDialogController().handleDialog(dialog, startDialogRequest);
        if (response != null) {
            System.err.println(response.getPrompt());
        }
        boolean continueDialog = shouldContinueDialog(response);
        // hasNextLine blocks until a line arrives and returns false at end of input, which ends
        // the dialog.
        while (continueDialog && scanner.hasNextLine()) {
            String input = scanner.nextLine();

            SendMessageRequest sendMessageRequest = new SendMessageRequest();
            sendMessageRequest.setUtterance(input);
            response = DialogManager.getInstance().getDialogController().handleDialog(dialog, sendMessageRequest);
            // The decision is taken before printing, so the last prompt, such as a goodbye, is
            // still shown.
            continueDialog = shouldContinueDialog(response);

            if (response != null) {
                System.err.println(response.getPrompt());
            }

        }

        dialog.getLogger().logInfo("Dialog Ended");

    }

    /**
     * A null response stops the dialog, a missing action or action type continues it, TRANSFER or
     * EXIT stop it, and any other type continues it.
     */
    private static boolean shouldContinueDialog(DialogResponse response) {
        if (response == null) {
            return false;
        }
        if (response.getAction() == null || response.getAction().getType() == null) {
            return true;
        }
        if (response.getAction().getType() == null) {
            return true;
        }
        switch (response.getAction().getType()) {
            case TRANSFER:
            case EXIT:
                return false;

        }
        return true;
    }

    /**
     * Every dialog starts from the "chat" source with the same fixed user from createTestUser.
     */
    private static StartDialogRequest buildStartRequest(Application application) {
        StartDialogRequest startDialogRequest = new StartDialogRequest();
        User user = createTestUser();
        startDialogRequest.setApplicationId(application.getId());
        startDialogRequest.setSource("chat");
        startDialogRequest.setUser(user);
        return startDialogRequest;
    }

    private static User createTestUser() {
        User user = new User();
        user.setUserId("000");
        user.setUsername("a-chick-a-boom");
        user.setEmail("corto@mail.example");
        user.setFirstName("Corto");
        user.setLastName("Maltese");
        user.setFullName("Corto Maltese");
        user.setPhoneNumber("1312");
        return user;
    }

    private Scanner getScanner() {
        return this.scanner;
    }

}
