package com.jalsator.diamant.dialog;

import com.jalsator.diamant.api.requests.SendMessageRequest;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.output.printers.DialogResponse;
import com.jalsator.diamant.dialog.output.printers.Printer;
import com.jalsator.diamant.license.LicenseException;
import com.jalsator.diamant.license.LicenseServer;
import com.jalsator.diamant.managers.DialogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.asteriskjava.fastagi.AgiChannel;
import org.asteriskjava.fastagi.AgiRequest;

/**
 * Holds the active dialogs by id. It creates them, after a licence has been acquired for each, runs
 * their steps for the dialogs API, and keeps the counters that the status check reads and resets:
 * dialogs, peak, expired dialogs, DRT encryption times and the NLU statistics per workflow.
 */
public class DialogController {

    private static final String LOG_PREFIX = "DialogController:> ";
    private static final String SUM_NLU_STATS_NAME = "all";
    private static final String DEFAULT_WORKFLOW_NAME = "default";

    private final Map<String, Dialog> activeDialogs = new ConcurrentHashMap<>();
    /**
     * Guards the counters below, which are read and reset together by the status check.
     */
    private final Object counterLock = new Object();
    private long dialogsCnt;
    private long dialogsPeak;
    private int expiredDialogs;
    private long drtEncCnt;
    private long drtEncMax;
    private long drtEncMean;
    private long drtEncTotal;

    private final NluStats sumNluStats = new NluStats(SUM_NLU_STATS_NAME);
    /**
     * NLU statistics per workflow id, sorted by id.
     */
    private final Map<String, NluStats> nluStats = new TreeMap<>();

    /**
     * Creates a dialog for the dialogs API. A licence is acquired first; without it no dialog is
     * created.
     *
     * @param dialogId the id of the new dialog
     * @param startDialogRequest the request naming the application, the source and the user
     * @return the new dialog, or null when the application is unknown
     * @throws LicenseException when no licence is granted for the dialog
     */
    public Dialog createDialog(String dialogId, StartDialogRequest startDialogRequest) throws LicenseException {
        return newDialog(dialogId, startDialogRequest.getApplicationId(), app -> new Dialog(dialogId, app, startDialogRequest));
    }

    /**
     * Creates the dialog of an Asterisk call. A licence is acquired first; without it no dialog is
     * created.
     *
     * @return the new dialog, or null when the application is unknown
     * @throws LicenseException when no licence is granted for the dialog
     */
    public Dialog createOmIVRDialog(AgiRequest agiRequest, AgiChannel agiChannel, String dialogId, String appName,
                                    String ani, String dnis) throws LicenseException {
        return newDialog(dialogId, appName, app -> new Dialog(dialogId, app, agiRequest, agiChannel, ani, dnis));
    }

    /**
     * Creates the dialog of a VoiceXML browser or a text client of the dialog servlet, printed by
     * the printer of the given type. A licence is acquired first; without it no dialog is created.
     *
     * @return the new dialog, or null when the application is unknown
     * @throws LicenseException when no licence is granted for the dialog
     */
    public Dialog createDialog(String dialogId, String appId, Channel channel, Printer printerType) throws LicenseException {
        return newDialog(dialogId, appId, app -> new Dialog(dialogId, app, channel, printerType, null, null));
    }

    /**
     * Looks up the running application, acquires the licence, then registers the dialog built for
     * it; without the application no licence is asked for and no dialog is built.
     */
    private Dialog newDialog(String dialogId, String appId, Function<Application, Dialog> constructor) throws LicenseException {
        Application app = getApplication(appId);
        if (app == null) {
            return null;
        }
        acquireLicense(dialogId);
        Dialog dialog = constructor.apply(app);
        addDialog(dialog);
        return dialog;
    }

    /**
     * Runs the first step of a dialog of the dialogs API.
     *
     * @return the response of the step, or null when the dialog is null or already closed
     */
    public DialogResponse handleDialog(Dialog dialog, StartDialogRequest startDialogRequest) {
        if (dialog == null) {
            return null;
        }
        return dialog.handleStartRequest(startDialogRequest);
    }

    /**
     * Runs one step of a dialog of the dialogs API with the utterance of the request.
     *
     * @return the response of the step, or null when the dialog is null or already closed
     */
    public DialogResponse handleDialog(Dialog dialog, SendMessageRequest sendMessageRequest) {
        if (dialog == null) {
            return null;
        }
        return dialog.handleMessageRequest(sendMessageRequest);
    }

    /**
     * Registers a dialog as active and counts it.
     */
    private void addDialog(Dialog dialog) {
        activeDialogs.put(dialog.getDialogId(), dialog);
        synchronized (counterLock) {
            dialogsCnt++;
            dialogsPeak = Math.max(dialogsPeak, activeDialogs.size());
        }
        DialogManager.getInstance().log(LOG_PREFIX + "Dialog '" + dialog.getDialogId() + "' of app '" + dialog.getApp().getId() + "' added. Active dialogs: " + activeDialogs.size());
    }

    /**
     * Removes a dialog from the active ones. A closing dialog calls it.
     */
    public void removeDialog(String dialogId) {
        if (activeDialogs.remove(dialogId) != null) {
            DialogManager.getInstance().log(LOG_PREFIX + "Dialog '" + dialogId + "' removed. Active dialogs: " + activeDialogs.size());
        }
    }

    private void acquireLicense(String dialogId) throws LicenseException {
        try {
            LicenseServer.acquire(getLicenseServer(), dialogId);
        } catch (LicenseException e) {
            DialogManager.getInstance().logError(LOG_PREFIX + "Dialog '" + dialogId + "' refused: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Null when the server config has no licence server, or before the configuration is read.
     */
    private LicenseServer getLicenseServer() {
        DialogManager dm = DialogManager.getInstance();
        return dm.getConfigurationManager() != null ? dm.getConfigurationManager().getPlatformConfigurationParser().getLicenseServer() : null;
    }

    private Application getApplication(String appId) {
        ApplicationManager applicationManager = DialogManager.getInstance().getApplicationManager();
        Application app = applicationManager.getApplication(appId, ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
        if (app == null || !app.isInitialized()) {
            DialogManager.getInstance().logError(LOG_PREFIX + "No running application '" + appId + "'. Dialog not created.");
            return null;
        }
        return app;
    }

    /**
     * Adds the time of one DRT step encryption to the counters of the period.
     */
    public void setDRTEncryptionProcessTime(long processTime) {
        synchronized (counterLock) {
            drtEncCnt++;
            drtEncTotal += processTime;
            drtEncMax = Math.max(drtEncMax, processTime);
            drtEncMean = drtEncTotal / drtEncCnt;
        }
    }

    /**
     * Adds one NLU run to the statistics of its workflow and to the sum.
     */
    public void addNluStatistic(String workFlowId, long processingTime, int simultaneousAnalyzers, int numOfNBest) {
        String name = StringUtils.isEmpty(workFlowId) ? DEFAULT_WORKFLOW_NAME : workFlowId;
        NluStats stats;
        synchronized (nluStats) {
            stats = nluStats.computeIfAbsent(name, NluStats::new);
            stats.addStats(processingTime, simultaneousAnalyzers, numOfNBest);
            sumNluStats.addStats(processingTime, simultaneousAnalyzers, numOfNBest);
        }
    }

    /**
     * The NLU runs of the period: index 0 is the short text for the status log line, index 1 the
     * key/value text for the health manager (the sum, then each workflow). All NLU statistics are
     * reset.
     */
    public String[] getEventsAndReset() {
        StringBuilder keyValues = new StringBuilder();
        String logText;
        synchronized (nluStats) {
            logText = sumNluStats.getShortStats();
            keyValues.append(sumNluStats.getKeyValues());
            for (NluStats stats : nluStats.values()) {
                keyValues.append(stats.getKeyValues());
                stats.reset();
            }
            sumNluStats.reset();
        }
        return new String[]{logText, keyValues.toString()};
    }

    public NluStats getSumNluStats() {
        return sumNluStats;
    }

    /**
     * One HTML row per workflow with NLU runs in the period.
     */
    public List<String> getNluStatRows() {
        List<String> rows = new ArrayList<>();
        synchronized (nluStats) {
            for (NluStats stats : nluStats.values()) {
                rows.add(stats.toHTML());
            }
        }
        return rows;
    }

    public Map<String, Dialog> getActiveDialogs() {
        return activeDialogs;
    }

    public long getDialogsCnt() {
        synchronized (counterLock) {
            return dialogsCnt;
        }
    }

    public long getDialogsPeak() {
        synchronized (counterLock) {
            return dialogsPeak;
        }
    }

    public long getDrtEncCnt() {
        synchronized (counterLock) {
            return drtEncCnt;
        }
    }

    public long getDrtEncMax() {
        synchronized (counterLock) {
            return drtEncMax;
        }
    }

    public long getDrtEncMean() {
        synchronized (counterLock) {
            return drtEncMean;
        }
    }

    public void setDialogsCnt(int dialogsCnt) {
        synchronized (counterLock) {
            this.dialogsCnt = dialogsCnt;
        }
    }

    /**
     * A reset starts the new period's peak from the dialogs still open.
     */
    public void setDialogsPeak(int dialogsPeak) {
        synchronized (counterLock) {
            this.dialogsPeak = Math.max(dialogsPeak, activeDialogs.size());
        }
    }

    public void setExpiredDialogs(int expiredDialogs) {
        synchronized (counterLock) {
            this.expiredDialogs = expiredDialogs;
        }
    }

    public void setDrtEncCnt(long drtEncCnt) {
        synchronized (counterLock) {
            this.drtEncCnt = drtEncCnt;
        }
    }

    public void setDrtEncMax(long drtEncMax) {
        synchronized (counterLock) {
            this.drtEncMax = drtEncMax;
        }
    }

    public void setDrtEncMean(long drtEncMean) {
        synchronized (counterLock) {
            this.drtEncMean = drtEncMean;
        }
    }

    public void setDrtEncTotal(long drtEncTotal) {
        synchronized (counterLock) {
            this.drtEncTotal = drtEncTotal;
        }
    }
}
