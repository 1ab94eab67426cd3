/*
 * Static helpers, never instantiated, that format timestamps, write proxy replies and pick the
 * printer for a dialog's output. createPrinter sends VXML to a platform-specific VXML printer,
 * JSON to a JSON printer unless the application requires VXML, and OMIVR to an OmIvr printer. VXML
 * printers get the application, its transfer modules and the field names from
 * getPrinterFieldNames.
 */
package com.jalsator.diamant.dialog;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.Platform;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.output.printers.DialogPrinter;
import com.jalsator.diamant.dialog.output.printers.Printer;
import com.jalsator.diamant.dialog.output.printers.ivrs.AvayaVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.CiscoVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.ConvergysVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.GenericVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.GvpVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.IbmVXMLPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.OmIvrPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.VoxeoVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.ivrs.VxiVxmlPrinter;
import com.jalsator.diamant.dialog.output.printers.json.JsonPrinter;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletResponse;

/**
 * This class is responsible for creating the dialog printers in a consistent and uniform way.
 */
public class DialogFactory
{

	private DialogFactory()
	{}

	/**
	 * Gives the date, an underscore, then hour, minute, second and millisecond separated by
	 * hyphens. A new SimpleDateFormat on each call means no instance is shared across threads,
	 * since that class is not thread-safe.
	 */
	public static String printDateTime(long timestamp)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS");
		// With the configured timezone flag the output is Europe/Athens time; otherwise the JVM
		// default time zone applies.
		if (DialogManager.getInstance().getConfigurationManager().useTimezone())
		{
			sdf.setTimeZone(TimeZone.getTimeZone("Europe/Athens"));
		}
		Date date = new Date();
		date.setTime(timestamp);
		return sdf.format(date);
	}

	/**
	 * Writes the message plus a line separator to the reply. Any exception, including one from
	 * getWriter, is logged with its stack trace and not rethrown, so callers never learn that the
	 * write failed.
	 */
	static void printProxyResponse(Dialog dialog, HttpServletResponse proxyReply, String message)
	{
		DialogLogger logger = dialog.getLogger();
		try
		{
			proxyReply.getWriter().println(message);
			logger.logInfo("Proxy response printed: " + " " + message);
		} catch (Exception e)
		{
			logger.logError("Exception while printing proxy response: " + "\n" + DiaManTUtils.getStackTrace(e));
		}
	}

	private static List<String> getPrinterFieldNames(Dialog dialog)
	{
		DialogEvent event = dialog.getEvent();
		FieldsContainer fieldList = dialog.getFieldList();
		List<String> printerList = new ArrayList<String>();
		Application app = dialog.getApp();
		// A configuration error yields an empty list, so printers get no field names at all.
		if (event == DialogEvent.DIALOG_CONFIGURATION_ERROR) return printerList;
		printerList = fieldList.getFieldNames();
		// The confirmation slot and the two AUX names follow the field names, e.g. fields [a, b]
		// give [a, b, slot, AUX_rule, AUX_command].
		printerList.add(app.getConfirmationSlot());
		printerList.add("AUX_rule");
		printerList.add("AUX_command");
		return printerList;
	}

	static DialogPrinter createPrinter(Printer type, Dialog dialog)
	{
		DialogPrinter printerInstance = null;
		switch (type)
		{
		case VXML:
			printerInstance = createVxmlPrinter(dialog);
			break;
        case JSON:
            printerInstance = createJsonOrVxmlPrinter(dialog);
            break;
		case OMIVR:
			printerInstance = createOmIvrPrinter(dialog);
			break;
		// Any other Printer value leaves printerInstance null, and the caller gets that null back.
		default:
			break;
		}
		return printerInstance;
	}

	private static DialogPrinter createVxmlPrinter(Dialog dialog)
	{
		DialogPrinter vxmlPrinter;
		Application app = dialog.getApp();
		DialogLogger logger = dialog.getLogger();

		// Logged on every VXML printer build, whatever the platform.
		logger.logInfo("Dialog's omRtspActive flag turned on.");
		Platform platform = app.getPlatform();
		// Platforms are compared by identity. A null or unlisted platform falls through to the GVP
		// printer, and each branch builds a fresh field name list.
		if (platform == Platform.GENERIC)
		{
			vxmlPrinter =
					new GenericVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog),
							false);
		} else if (platform == Platform.AVAYA)
		{
			vxmlPrinter = new AvayaVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else if (platform == Platform.VOXEO)
		{
			vxmlPrinter = new VoxeoVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else if (platform == Platform.CISCO)
		{
			vxmlPrinter = new CiscoVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else if (platform == Platform.VXI)
		{
			vxmlPrinter = new VxiVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else if (platform == Platform.CONVERGYS) {
			vxmlPrinter = new ConvergysVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else if (platform == Platform.IBM)
		{
			vxmlPrinter = new IbmVXMLPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		} else
		{
			vxmlPrinter = new GvpVxmlPrinter(dialog, app, app.getTransferModuleList(), getPrinterFieldNames(dialog));
		}

		return vxmlPrinter;
	}

	private static DialogPrinter createJsonOrVxmlPrinter(Dialog dialog)
	{
		Application app = dialog.getApp();
		DialogPrinter printer;

		// A JSON request still gets a VXML printer when the application is VXML-only or sends VXML
		// to a web browser.
		if (app.useVXMLOnly() || app.hasVxmlToWebBrowser()) {
			printer = createVxmlPrinter(dialog);
		} else {
			printer = new JsonPrinter(dialog);
		}
		return printer;
	}

	private static DialogPrinter createOmIvrPrinter(Dialog dialog) {
		return new OmIvrPrinter(dialog);
	}
}
