package com.jalsator.diamant.managers.server;

import com.jalsator.diamant.dialog.output.printers.ivrs.GvpVxmlPrinter;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The "connect" endpoint of the GVP transfer pages to a line: they submit ani, sessionid and number
 * (and type CONSULTATION for the consultation module) once the dialog has ended. The answer is a
 * VoiceXML page that transfers the call to number, a consultation transfer for type CONSULTATION and
 * a bridge transfer otherwise. Nothing goes back to the DialogServlet.
 */
public class ConnectServlet extends HttpServlet {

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
		String type = "CONSULTATION".equals(request.getParameter("type")) ? "consultation" : "bridge";
		StringBuilder page = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		page.append("<vxml version=\"2.1\" xmlns=\"http://www.w3.org/2001/vxml\">\n<form id=\"connect\">\n");
		for (String name : new String[] {"ani", "sessionid", "number"}) {
			String value = GvpVxmlPrinter.toScriptStringContent(Objects.toString(request.getParameter(name), ""));
			page.append("\t<var name=\"").append(name).append("\" expr=\"'").append(value).append("'\" /> \n");
		}
		page.append("\n<transfer name=\"dmtcall\" destexpr=\"number\" type=\"").append(type).append("\">\n");
		page.append("\t<filled>\n\t\t<exit/>\n\t</filled>\n\t</transfer>\n</form>\n</vxml>\n");
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.getWriter().write(page.toString());
	}
}
