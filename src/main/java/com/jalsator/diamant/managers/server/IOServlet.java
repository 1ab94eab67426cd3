package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.managers.DialogManager;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "io" endpoint: hands the request parameters to Application.handleIO of the application named
 * by "app" (dynamic properties, runtime audio, the custom module).
 */
public class IOServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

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
		response.setCharacterEncoding("UTF-8");
		String appId = request.getParameter("app");
		Application app = DialogManager.getInstance().getApplicationManager().getApplication(appId, ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
		if (app == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "No application found for app: " + appId);
			return;
		}
		// False: no known parameter and the custom module did not take the request.
		if (!app.handleIO(request.getParameterMap(), response)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
}
