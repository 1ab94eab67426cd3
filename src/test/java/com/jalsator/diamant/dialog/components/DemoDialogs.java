/*
 * Builds demo dialogs for the component tests. demo starts the example home, initializes the
 * singleton DialogManager only when it has no controller yet, and returns the demo application.
 * newDialog builds a chat dialog on it with a random UUID id and registers it nowhere. element
 * parses an XML string as UTF-8 and returns its root element.
 */
package com.jalsator.diamant.dialog.components;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.managers.DialogManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;

/**
 * Test fixture: a dialog of the demo application of the example home (fields "department" and
 * "day"), built directly as behind the licence check, and small config elements parsed from text.
 */
public final class DemoDialogs {

    /**
     * Only static helpers; no instances.
     */
    private DemoDialogs() {
    }

    public static Application demo() throws Exception {
        DemoHome.start();
        DialogManager dm = DialogManager.getInstance();
        if (dm.getDialogController() == null) {
            dm.initialize();
        }
        return dm.getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
    }

    public static Dialog newDialog() throws Exception {
        StartDialogRequest request = new StartDialogRequest();
        request.setApplicationId("demo");
        request.setSource("chat");
        return new Dialog(UUID.randomUUID().toString(), demo(), request);
    }

    /**
     * A default factory is not namespace aware, which is enough for the small config elements the
     * tests parse.
     */
    public static Node element(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }
}
