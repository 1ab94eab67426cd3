package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "log" endpoint of the VoiceXML pages: {@code log?msg=<type>DID_<dialogId>_DID_<text>}, with
 * type INFO_, ERROR_, WARNING_ or another marker. The line goes to the log of that dialog while it
 * is active, otherwise to the VXML log. Errors are also declared to the health manager as VXML
 * errors.
 */
public class LogServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final String DID_START = "DID_";
	private static final String DID_END = "_DID_";
	private static final String INFO = "INFO_";
	private static final String ERROR = "ERROR_";
	private static final String WARNING = "WARNING_";
	// The page reads the answer with <data>, which needs an XML document.
	private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<log>OK</log>\n";

	private GenericLogger vxmlLogger;

	@Override
	public void init() {
		LogOptions options = DialogManager.getInstance().getConfigurationManager().getVXMLLogOptions();
		// A logger with its options off never creates its logback logger, so it must not be called.
		if (options != null && options.isOn()) {
			vxmlLogger = new GenericLogger(options, "VXML");
			vxmlLogger.initLogging();
		}
	}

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
		String msg = request.getParameter("msg");
		if (msg != null) {
			writeLine(msg);
		}
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(REPLY);
	}

	private void writeLine(String msg) {
		String type = "";
		String dialogId = "";
		String text = msg;
		int start = msg.indexOf(DID_START);
		int end = start < 0 ? -1 : msg.indexOf(DID_END, start + DID_START.length());
		if (end >= 0) {
			type = msg.substring(0, start);
			dialogId = msg.substring(start + DID_START.length(), end);
			text = msg.substring(end + DID_END.length());
		}

		Dialog dialog = DialogManager.getInstance().getDialogController().getActiveDialogs().get(dialogId);
		String line;
		GenericLogger logger;
		if (dialog != null) {
			logger = dialog.getLogger();
			line = "VXML:> ";
		} else {
			logger = vxmlLogger;
			line = "[" + dialogId + "] ";
		}
		// The three levels are told by the logger; any other marker stays in the line.
		if (!INFO.equals(type) && !ERROR.equals(type) && !WARNING.equals(type)) {
			line += type;
		}
		line += text;

		if (logger != null) {
			if (ERROR.equals(type)) {
				logger.logError(line);
			} else if (WARNING.equals(type)) {
				logger.logWarning(line);
			} else {
				logger.logInfo(line);
			}
		}
		if (ERROR.equals(type)) {
			String appId = dialog != null ? dialog.getApp().getId() : "";
			DialogManager.getInstance().getServletManager().declareSystemError(appId, "VXML error: " + text, false, "dialogId=" + dialogId);
		}
	}
}
