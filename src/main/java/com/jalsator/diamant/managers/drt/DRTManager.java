package com.jalsator.diamant.managers.drt;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.logging.LoggingHandler;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.managers.Manager;
import com.jalsator.diamant.managers.ManagerReload;
import com.jalsator.diamant.managers.ManagerType;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;

/**
 * The DRTManager creates DRT logging handlers and posts live dialog events to a DRT viewer.
 */
public class DRTManager extends Manager implements ManagerReload {

    /**
     * This default is replaced by the platform configuration in refreshConfiguration.
     */
    private String drtLink = "/OmDRTViewer/";
    private boolean liveViewActive;
    private String drtViewerUrl;
    private HashSet<String> dialogIds;
    /**
     * This stays at 1 when no database options are configured.
     */
    private int queueWarnSize = 1;

    /**
     * Constructor of DRTManager.
     */
    public DRTManager() {

        liveViewActive = false;
        dialogIds = new HashSet<>();
        // The manager registers itself with DialogManager under ManagerType.DRT as soon as it is
        // built.
        DialogManager.getInstance().attachManager(ManagerType.DRT, this);

    }

    /**
     * This method returns a {@link LoggingHandler} for the requested {@link com.jalsator.diamant.dialog.Dialog}.
     *
     * @param application An {@link Application} agent.
     * @param dialog      The {@link com.jalsator.diamant.dialog.Dialog} requesting a DRT.
     * @param enable      Enable the DRT or not?
     * @return A new {@link LoggingHandler} or a <b>NULL</b> reference if the DRT is not enabled or there is no application.
     */
    public LoggingHandler getDRT(final Application application, final Dialog dialog, boolean enable) {

        // The result is null when the DRT is disabled or no application is given. Callers must
        // handle null.
        if (!enable) {
            return null;
        }

        if (application != null) {
            return new LoggingHandler(this, application, dialog);
        }

        return null;
    }

    @Override
    public void initialize() {

        refreshConfiguration();
        DialogManager.getInstance().logInfo("DRTManager initialized");

    }

    @Override
    public boolean reloadPlatformConfig() {
        refreshConfiguration();
        return true;
    }

    private void refreshConfiguration() {
        DialogManager dialogManager = DialogManager.getInstance();

        drtLink = dialogManager.getConfigurationManager().getPlatformConfigurationParser().getDrtUrl();
        queueWarnSize = dialogManager.getDatabaseOptions() != null ? dialogManager.getDatabaseOptions().getQueueWarnSize() : 1;
    }

    @Override
    public void close() {
        DialogManager.getInstance().logGreen("DRTManager:> Closed!");
    }

    public void setDRTViewerUrl(String drtViewerUrl) {
        // Posting is enabled from here on. postCommand appends the query to this URL, so it must
        // form a valid URL when a string starting with "?d=" is added.
        liveViewActive = true;
        this.drtViewerUrl = drtViewerUrl;
        // clear dialogs
        dialogIds = new HashSet<>();
        DialogManager.getInstance().logInfo("DrtManager:> Live DRTView activated.");
    }

    public void deactivateDRTLiveView() {
        liveViewActive = false;
        // While inactive, every push method returns early, so the null set is not reached through
        // these methods.
        dialogIds = null;
        DialogManager.getInstance().logInfo("DrtManager:> Live DRTView deactivated.");
    }

    /**
     * This method posts dialogStart events for all running dialogs to DRTviewer
     *
     * @param activeDialogs all active dialogs (running)
     */
    public void pushActiveDialogs(Map<String, Dialog> activeDialogs) {
        if (!liveViewActive) {
            return;
        }

        DialogManager.getInstance().logInfo("DrtManager:> Posting dialogs starts to DRTViewer for: " + activeDialogs.size() + " dialogs");

        for (Map.Entry<String, Dialog> dialogEntry : activeDialogs.entrySet()) {
            pushDialogStart(dialogEntry.getValue());
        }
    }

    public void pushDialogStart(Dialog dialog) {
        if (!liveViewActive) {
            return;
        }

        String params = "?d=dialogStarted&did=" + dialog.getDialogId();
        try {
            // The flag is set only after a successful post. If the post fails, the dialog's steps
            // and end are never sent.
            postCommand(params);

            //the dialog start event has been sent, so later steps and the end of this dialog are pushed too
            dialog.setRegisteredToDrt(true);
        } catch (IOException ex) {
            // Post failures are only logged, so dialog handling goes on without the viewer.
            DialogManager.getInstance().logError("DrtManager:> Exception while posting to DRT: " + ex);
        }
    }

    public void pushDialogStep(Dialog dialog, int stepId, String appName) {

        if (!liveViewActive) {
            return;
        }

        //inform drt-viewer only for dialogs that already have been notified by dialog start
        if (dialog.isRegisteredToDrt()) {

            // For example, step 3 of app "demo" gives "?d=dialogStep&did=<id>&step=3&app=demo".
            try {
                String params = "?d=dialogStep&did=" + dialog.getDialogId() + "&step=" + stepId + "&app=" + URLEncoder.encode(appName, "UTF-8");
                postCommand(params);
            } catch (IOException ex) {
                DialogManager.getInstance().logError("DrtManager:> Exception while posting to DRT: " + ex);
            }
        }
    }

    public void pushDialogEnd(Dialog dialog) {

        if (!liveViewActive) {
            return;
        }

        //inform drt-viewer only for dialogs that already have been notified by dialog start
        if (dialog.isRegisteredToDrt()) {

            String params = "?d=dialogEnded&did=" + dialog.getDialogId();
            try {
                postCommand(params);
            } catch (IOException ex) {
                DialogManager.getInstance().logError("DrtManager:> Exception while posting to DRT: " + ex);
            }
        }
    }

    private void postCommand(String params) throws IOException {
        String postCommand = drtViewerUrl + params;

        URL url = new URL(postCommand);
        URLConnection conn = url.openConnection();
        // The connect timeout is 1000 ms, so an unreachable viewer delays the caller by about a
        // second per post.
        conn.setConnectTimeout(1000);
        //opening the input stream sends the request; a failure throws an exception
        conn.getInputStream().close();
        DialogManager.getInstance().log("DrtManager:> Command '" + params + "' posted.");
    }

    public void registerDRTViewerForLiveDialogSteps(Dialog dialog) {
        // This sets the flag without sending a dialogStarted event, yet steps and the end of the
        // dialog are still pushed.
        dialog.setRegisteredToDrt(true);
    }

    public String getDRTLink() {
        return drtLink;
    }

    public int getQueueWarnSize() {
        return queueWarnSize;
    }

}
