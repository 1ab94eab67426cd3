package com.jalsator.diamant.logging;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.dialog.components.fields.platformfields.DBConnectionErrorField;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.exceptions.LoggingServiceException;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.drt.DRTManager;
import com.jalsator.diamant.managers.server.ServletManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Model Handler is responsible for handling database objects logging state. It creates separated threads with
 * database data which are written asynchronously in a configured database server. Threads are created in order
 * to avoid responsiveness issues due to database latency.
 *
 */
public class LoggingHandler {

    private static final String logPrefix = "DatabaseModelsHandler:> ";
    private static final String priorityPrefix = "[priority: ";
    private DialogLogger logger;

    private List<QueryThread> threadList;
    private DRTManager drtManager;
    private Application app;

    /** A locker needed for access on threadlist */
    private final Object threadListLock = new Object();
    /** A locker needed for access on query creation */
    private final Object queryLock = new Object();
    private ServletManager servletManager;
    private DialogController dialogController;
    private Dialog dialog;

    /**
     * Constructor for LoggingHandler
     *
     * @param drtManager needed for writing parsed dialogs to archives
     * @param app the Application object
     * @param dialog the Dialog object
     */
    public LoggingHandler(DRTManager drtManager, Application app, Dialog dialog) {
        this.app = app;
        this.drtManager = drtManager;
        this.dialog = dialog;

        threadList = new ArrayList<QueryThread>();
        logger = this.dialog.getLogger();

        // servletManager stays null unless DialogManager has created the SERVLET manager. That is
        // why it is checked before a System Warning is declared.
        servletManager = DialogManager.getInstance().getServletManager();
        dialogController = DialogManager.getInstance().getDialogController();
    }

    /**
     * Closes threads that are left in queue
     */
    public void close() {

        // Drains the queue from the head, waiting up to one minute for each live thread. A thread
        // still running after its minute is dropped from the list anyway, so closing takes at most
        // about one minute per live thread.
        while (!threadList.isEmpty()) {

            Thread saveThread = threadList.get(0); // Check the first thread in list
            if(saveThread.isAlive()) {

                logger.log(logPrefix + "Waiting for " + threadList.size() + " thread(s) to finish, to close statements for 1m...");

                try {
                    saveThread.join(60000); // don't wait more than 1 minute for thread to finish
                } catch (Exception e) {
                    DialogManager.getInstance().getLogger().logError(logPrefix + "Exception while closing: " + e);
                }
                synchronized (threadListLock) {
                    threadList.remove(0);
                }

            } else {
                synchronized (threadListLock) {
                    threadList.remove(0);
                }
            }
        }
    }

    /**
     * Starts the process to write a DialogResponse on database server as an independent QueryThread
     *
     * @param response the DialogResponse object
     */
    public void logDialogStep(DialogResponse response) {

        // A null response never reaches the queue, so QueryThread can use its response without
        // checks.
        if(response == null) {
            logger.logWarning(logPrefix + "Step is null. Skip logging.");
            return;
        }

        // Pruning, priority assignment, add and start all happen under one lock. This way a new
        // thread's priority matches the list length at the moment it is queued.
        synchronized (threadListLock) {

            // Drop finished threads from the head of the queue and warn if an older one is still running
            while (!threadList.isEmpty()) {

                Thread saveThread = threadList.get(0); // Check the first thread in list
                if(saveThread.isAlive()) {

                    int queueWarnSize = drtManager.getQueueWarnSize();

                    // A warn size of 0 disables System Warning events and writes a log warning
                    // instead. For example, with warn size 3 an event is declared once 3 or more
                    // threads are queued; with 2 queued only a log warning is written.
                    if (queueWarnSize == 0) {
                        // Generation of System Warning is disabled. Generate a warning in logs.
                        logger.logWarning(logPrefix + "Previous save thread is not finished yet! Total save threads in queue: " + threadList.size() + " (System Warning event generation is disabled.)");
                    } else if (threadList.size() >= queueWarnSize) {
                        // Generate a System Warning event for this issue of a long queue
                        logger.logWarning(logPrefix + "Previous save thread is not finished yet! Generating a System Warning event. Total save threads in queue: " + threadList.size());

                        if (servletManager != null) {
                            // The description is a list of key=value pairs separated by
                            // semicolons, e.g. errorType=dbLatency;did=D1;threadsInQueue=4.
                            StringBuilder description = new StringBuilder("errorType=dbLatency;did=");
                            description.append(response.getDialogId())
                                    .append(";threadsInQueue=")
                                    .append(threadList.size());
                            servletManager.declareSystemWarning(app.getAppName(), "Step save latency detected", description.toString());
                        }

                    } else {
                        logger.logWarning(logPrefix + "Previous save thread is not finished yet! Total save threads in queue: " + threadList.size() + " (System Warning logName generation threads size: " + queueWarnSize + ")");
                    }

                    // Pruning stops at the first live thread. Finished threads behind it stay
                    // listed until everything ahead of them is removed, so list order always
                    // matches start order.
                    break;

                } else {

                    threadList.remove(0); // Remove from list only if thread is not alive
                }
            }

            // Priority is the queue length after pruning, e.g. 2 when two earlier threads are
            // still listed. run() compares it with the thread ahead to decide whether to wait.
            QueryThread queryThread = new QueryThread(response, dialog.isCloseDialog(), threadList.size());
            threadList.add(queryThread);
            // The thread is started while the lock is held, so its run() cannot read the list
            // before this thread has been added.
            queryThread.start();
        }
    }

    /**
     * A Thread for saving dialogs and steps into database. This thread is created when we have a dialog start,
     * a dialog close or a dialog step completion. Threads are created in order to avoid slowing down
     * our dialog apps because database save is not performed in time.
     */
    class QueryThread extends Thread {

        private DialogResponse response;
        private boolean closeDialog;
        private int priority;

        /**
         * Constructor of QueryThread class
         *
         * @param response the DialogResponse to write into db
         * @param closeDialog boolean flag that indicates that Dialog must be closed
         * @param priority priority of this Thread. Will be later used to decide if this thread has to wait for a previous Thread, in order to finish first.
         */
        QueryThread(DialogResponse response, boolean closeDialog, int priority) {

            // Runs on the caller's thread, inside the lock held by logDialogStep.
            logger.log(logPrefix + priorityPrefix + priority + "] Query Thread for step: " + response.getStep() + " created.");
            this.response = response;
            this.closeDialog = closeDialog;
            this.priority = priority;
        }

        /**
         * Run method for QueryThread class
         */
        @Override
        public void run() {

            QueryThread previousThread = null;
            synchronized (threadListLock) {
                // tries to read the previous thread in the list. If there is one, assigns it to 'previousThread' variable
                int index = threadList.indexOf(this);
                if (index > 0) {
                    // This thread is added before it starts, so the entry just before its own
                    // position is the thread queued ahead of it. At the head there is none.
                    previousThread = threadList.get(index - 1);
                }
            }

            if (previousThread != null && previousThread.isAlive()) {

                // Waits only when the earlier thread has a smaller number. After head pruning the
                // numbers can repeat, e.g. 1 then 1, and in that case this thread proceeds without
                // waiting.
                if(previousThread.priority < priority) {

                    logger.logWarning(logPrefix + priorityPrefix + priority + "] Previous save thread has (higher) priority " + previousThread.priority + " and is not finished yet! Going to wait for it.");

                    try {
                        // The wait has no timeout, so a stalled earlier write holds this one back
                        // for as long as it runs.
                        previousThread.join(); // Wait for previous thread to finish before proceeding with logging
                        logger.logInfo(logPrefix + priorityPrefix + priority + "] Previous save thread finished! Continuing...");
                    } catch (Exception e) {
                        DialogManager.getInstance().logError("DRT:> Exception while waiting: " + e);
                    }

                } else {
                    // if this thread has lower priority, it should not wait to finish first its previous thread
                    logger.logWarning(logPrefix + priorityPrefix + priority + "] Previous save thread has (lower) priority " + previousThread.priority + " and is not finished yet! Not going to wait!");
                }
            }

            /*
             * If Dialog is not logged yet, create dialog and ask for dialog archive updates
             */
            if (!dialog.isDialogLogged()) {

                // The start is pushed to the DRT archive even if onDialogStart failed; that
                // failure is recorded only in the DB error field.
                logDialogStart(response);
                drtManager.pushDialogStart(dialog);
            }

            if (!response.isLogged()) {
                // Step is not yet logged. Log the step.
                int step = logStep(response);
                // logStep always returns the step number, so the DRT push happens even when the
                // database write failed.
                if ( step > -1 ) {
                    // Add the step to DRT archive. Use dialogId and appId to locate the DRT item.
                    drtManager.pushDialogStep(dialog, step, app.getId());
                }
            }

            // Check DBConnectionErrorField for database error messages. Dialog end is not logged if there is a current error message.
            DBConnectionErrorField dbConnectionErrorField = dialog.getFieldList().getDBConnectionErrorField();

            // Any earlier start or step failure leaves the DB error field defined. That suppresses
            // both the close record and the DRT end entry; a failed close suppresses the DRT end
            // entry too.
            if(closeDialog && dbConnectionErrorField.isUndefined()) {
                // Dialog is finishing. Declare its close
                logDialogClose(response);
                if (dbConnectionErrorField.isUndefined()) {
                    drtManager.pushDialogEnd(dialog);
                }
            }

            logger.log(logPrefix + priorityPrefix + priority + "] queryThread for step: " + response.getStep() + " finished.");
        }

        private void logDialogStart(DialogResponse response) {
            LoggingAndProfileService loggingAndProfileService = DialogManager.getInstance().getLoggingAndProfileService();
            try {
                // The flag is set before the call, so a failed start is not retried by later
                // threads.
                dialog.setDialogLogged(true);
                loggingAndProfileService.onDialogStart(response, logger);
            } catch (LoggingServiceException e) {
                DBConnectionErrorField dbConnectionErrorField = dialog.getFieldList().getDBConnectionErrorField();
                dbConnectionErrorField.updateDBConnectionErrorField(e.getError(), logger);
            }
        }

        /**
         * Method for logging a dialog step into database. Accepts a DialogResponse object and returns the dialog step.
         * It is synchronized, in order to prevent multiple Threads logging steps at the same time.
         *
         * @param response the DialogResponse to write into db
         * @return the dialog step
         */
        private int logStep(DialogResponse response) {
            // queryLock serialises the step writes of all threads of this handler, including those
            // that did not wait for their predecessor.
            synchronized(queryLock) {

                logger.log(logPrefix + "Starting log process for step " + response.getStep());

                LoggingAndProfileService loggingAndProfileService = DialogManager.getInstance().getLoggingAndProfileService();
                try {
                    loggingAndProfileService.onStepCompleted(response, logger);
                } catch (LoggingServiceException e) {
                    DBConnectionErrorField dbConnectionErrorField = dialog.getFieldList().getDBConnectionErrorField();
                    dbConnectionErrorField.updateDBConnectionErrorField(e.getError(), logger);
                }

                logger.logInfo(logPrefix + "Logging for step " + response.getStep() + " completed.");

                return response.getStep();
            }
        }

        private void logDialogClose(DialogResponse response) {
            // threadListLock is held during the close call, so logDialogStep and the list lookup
            // in other threads' run() block until the close is written.
            synchronized (threadListLock) {
                LoggingAndProfileService loggingAndProfileService = DialogManager.getInstance().getLoggingAndProfileService();
                try {
                    loggingAndProfileService.onDialogClose(response, logger);
                } catch (LoggingServiceException e) {
                    // Like start and step, a close failure is recorded in the DB error field.
                    logger.logWarning("Could not log dialog end: " + e);
                    DBConnectionErrorField dbConnectionErrorField = dialog.getFieldList().getDBConnectionErrorField();
                    dbConnectionErrorField.updateDBConnectionErrorField(e.getError(), logger);
                }
            }
        }
    }

    /**
     * @return the logger
     */
    public DialogLogger getLogger() {
        return logger;
    }

    /**
     * @return the threadList
     */
    public List<QueryThread> getThreadList() {
        // Returns the live list. It is changed under getThreadListLock(), so iterate over it only
        // while holding that lock.
        return threadList;
    }

    /**
     * @return the drtManager
     */
    public DRTManager getDrtManager() {
        return drtManager;
    }

    /**
     * @return the app
     */
    public Application getApp() {
        return app;
    }

    /**
     * @return the threadListLock
     */
    public Object getThreadListLock() {
        return threadListLock;
    }

    /**
     * @return the queryLock
     */
    public Object getQueryLock() {
        return queryLock;
    }

    /**
     * @return the servletManager
     */
    public ServletManager getServletManager() {
        return servletManager;
    }

    /**
     * @return the dialogController
     */
    public DialogController getDialogController() {
        return dialogController;
    }

    /**
     * @return the dialog
     */
    public Dialog getDialog() {
        return dialog;
    }
}
