package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.dialog.Channel;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.DialogController;
import com.jalsator.diamant.dialog.output.printers.Printer;
import com.jalsator.diamant.license.LicenseException;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.asr.parser.deepasr.DeepAsrUrlParam;
import com.jalsator.diamant.modules.ivr.other.GenericIVRController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Every step of a VoiceXML browser or a text client. The dialog is found by the "dialogId"
 * parameter or by the HTTP session; a request without one starts a new dialog of the application
 * named by "app", after its licence has been acquired. A text client sends "utt" with each request
 * and is answered with JSON; a VoiceXML browser is answered with a page for the application's
 * platform. Where an ASR server posts the recognition itself ("omrtsp"), that post runs the step and
 * the browser's "nextPage" submit that follows is answered with the page of that step.
 */
public class DialogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String APP = "app";
	private static final String DIALOG_ID = "dialogId";
	private static final String UTTERANCE = "utt";
	private static final String SESSION_DIALOG_ID = "diamant.dialogId";
	private static final String NEXT_PAGE = "nextPage";
	private static final String CLOSED_PAGE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\">\n\t<form>\n\t\t<block>\n\t\t\t<exit/>\n\t\t</block>\n\t</form>\n</vxml>\n";

	/**
	 * The last page of each dialog an ASR server's post closed (a transfer or exit page), until the
	 * browser's nextPage submit or hang-up comes.
	 */
	private final Map<String, String> closedPages = new ConcurrentHashMap<>();

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		handle(request, response);
	}

	private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
		request.setCharacterEncoding("UTF-8");
		// The controller logs each dialog it adds or refuses.
		DialogController controller = DialogManager.getInstance().getDialogController();

		// An event arrives as a bare key ("DialogServlet?userHangUp"), so a missing value is kept as "".
		Map<String, String> params = new HashMap<>();
		for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
			String[] values = entry.getValue();
			params.put(entry.getKey(), values.length > 0 ? values[0] : "");
		}

		HttpSession session = request.getSession();
		String dialogId = params.get(DIALOG_ID);
		if (StringUtils.isEmpty(dialogId)) {
			dialogId = (String) session.getAttribute(SESSION_DIALOG_ID);
		}
		Dialog dialog = dialogId != null ? controller.getActiveDialogs().get(dialogId) : null;
		boolean nextPage = params.containsKey(NEXT_PAGE);

		// A hang-up, exit or nextPage can still come after the dialog ended (a transfer or exit page
		// closes it when printed); it starts no new dialog.
		if (dialog == null && (GenericIVRController.resultIsAClosingEvent(params) || nextPage)) {
			String closedPage = dialogId != null ? closedPages.remove(dialogId) : null;
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			response.getWriter().write(closedPage != null && nextPage ? closedPage : CLOSED_PAGE);
			return;
		}

		if (dialog == null) {
			String appId = params.get(APP);
			// The dialog id is that of the console: the first 32 characters of a random UUID.
			dialogId = UUID.randomUUID().toString().substring(0, 32);
			boolean text = params.containsKey(UTTERANCE);
			try {
				dialog = controller.createDialog(dialogId, appId, text ? Channel.CHAT : Channel.IVR, text ? Printer.JSON : Printer.VXML);
			} catch (LicenseException e) {
				answerError(response, HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getMessage());
				return;
			}
			if (dialog == null) {
				answerError(response, HttpServletResponse.SC_NOT_FOUND, "No running application '" + appId + "'.");
				return;
			}
			session.setAttribute(SESSION_DIALOG_ID, dialogId);
		}

		if (!nextPage) {
			dialog.handleServletRequest(params);
		}
		if (dialog.isClosed()) {
			session.removeAttribute(SESSION_DIALOG_ID);
			if (params.containsKey(DeepAsrUrlParam.ASR_TYPE)) {
				closedPages.put(dialogId, dialog.getPrintedOutput());
			}
		}
		response.setContentType(dialog.getDialogPrinter().getContentType());
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(dialog.getPrintedOutput());
	}

	private static void answerError(HttpServletResponse response, int status, String message) throws IOException {
		response.setStatus(status);
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(message);
	}
}
