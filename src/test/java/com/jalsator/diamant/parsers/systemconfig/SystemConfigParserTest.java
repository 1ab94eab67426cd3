/*
 * Checks how the demo application's options are read: by a full Application.init, and by
 * SystemConfigParser directly. In the direct tests, a small ApplicationOptions element built by
 * element() is parsed on top of an application that was never initialised. These tests show that
 * the application's options override the system file's, that left-out properties take defaults,
 * and that stored dynamic properties are merged in. They also show that an unknown locale is
 * refused.
 */
package com.jalsator.diamant.parsers.systemconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.DiaManT;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.dprops.DynamicProperty;
import com.jalsator.diamant.application.appdata.dprops.NumericProperty;
import com.jalsator.diamant.application.appdata.dprops.StringProperty;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.DialogEvent;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class SystemConfigParserTest {

	private static File appHome;

	@BeforeAll
	static void startConfiguration() throws Exception {
		// The demo application folder inside the example home.
		appHome = new File(DemoHome.start(), "apps/demo");
	}

	@Test
	void theDemoApplicationStartsWithItsSystemOptions() throws Exception {
		Application app = new Application("demo", new File(appHome, DiaManT.APP_CONFIG_FILE).getPath(), "uuid", 0);

		// init reads the whole configuration of the demo application, including its NLU
		// configuration and transfer targets.
		app.init(false);

		assertTrue(app.isInitialized());
		assertEquals("en-US", app.getApplicationProperty("dm.locale"));
		assertEquals("3", app.getApplicationProperty("dm.maxNoMatches"));
		assertEquals("demo_en-US", app.getNLUConfigurations().get(0).getNluAppName(app.getId()));
		// The agent-transfer reason resolves to the transfer with id "agent".
		assertEquals("agent", app.getTransferToOperatorByReason(DialogEvent.DIALOG_AGENT_TRANSFER_EVENT).getId());
	}

	@Test
	void theApplicationOptionsWinOverTheSystemFile() throws Exception {
		Application app = applicationAtHome();
		SystemConfigParser parser = new SystemConfigParser(app, new PromptLibrary(app), false, null);

		parser.parseFile();
		// Parsed after parseFile, so these options override the system file for the same
		// application.
		parser.parseElement(element("<ApplicationOptions><Properties><Property name=\"dm.locale\" value=\"fr-FR\"/></Properties>"
				+ "<TransferToOperatorList><TransferToOperator target=\"2000\" reason=\"Errors\"/></TransferToOperatorList></ApplicationOptions>"));

		assertEquals("fr-FR", app.getApplicationProperty("dm.locale"));
		// Left alone by the application's options, dm.attachedDataSource stays "merge".
		assertEquals("merge", app.getApplicationProperty("dm.attachedDataSource"));
		// The application's transfer list replaces the other one: exactly one entry is left, the
		// one with target 2000.
		assertEquals(1, parser.getTransferToOperatorList().size());
		assertEquals("2000", parser.getTransferToOperatorList().get(0).getTarget());
	}

	@Test
	void declaredDynamicPropertiesKeepStoredValuesThatStillFit() throws Exception {
		Application app = applicationAtHome();
		Map<String, DynamicProperty> stored = new HashMap<String, DynamicProperty>();
		// Stored values as they would come from earlier runs. The parser updates this map in
		// place.
		stored.put("maxTries", new NumericProperty(DynamicProperty.DynamicPropertyType.INT, "maxTries", new BigDecimal("4"), null, null, 0));
		stored.put("greeting", new StringProperty("greeting", "Hello", 0, 0, 0));
		SystemConfigParser parser = new SystemConfigParser(app, new PromptLibrary(app), false, stored);

		parser.parseElement(element("<ApplicationOptions><DynamicProperties>"
				+ "<DynamicProperty name=\"maxTries\" type=\"INT\" default=\"3\" min=\"1\" max=\"3\"/>"
				+ "<DynamicProperty name=\"greeting\" type=\"STRING\" default=\"Hi\"/>"
				+ "<DynamicProperty name=\"open\" type=\"BOOLEAN\" default=\"true\"/></DynamicProperties></ApplicationOptions>"));

		// The stored 4 is above the declared max of 3, so it is not kept, and the value becomes
		// "3".
		assertEquals("3", stored.get("maxTries").getValue());
		// The stored "Hello" is kept, overriding the default "Hi".
		assertEquals("Hello", stored.get("greeting").getValue());
		// "open" had no stored value, so it is added to the map with its default.
		assertEquals("true", stored.get("open").getValue());
	}

	@Test
	void leftOutSourceAndNBestPropertiesTakeTheirDefaults() throws Exception {
		Application app = applicationAtHome();
		SystemConfigParser parser = new SystemConfigParser(app, new PromptLibrary(app), false, null);

		parser.parseElement(element("<ApplicationOptions><Properties><Property name=\"dm.locale\" value=\"en-US\"/></Properties></ApplicationOptions>"));

		assertEquals("merge", app.getApplicationProperty("dm.attachedDataSource"));
		// When left out, both n-best processing properties default to "untilValid".
		assertEquals("untilValid", app.getApplicationProperty("nlu.nbestProcessing"));
		assertEquals("untilValid", app.getApplicationProperty("dm.nbestProcessing"));
	}

	@Test
	void anUnknownLocaleIsRefused() throws Exception {
		Application app = applicationAtHome();
		SystemConfigParser parser = new SystemConfigParser(app, new PromptLibrary(app), false, null);
		Node options = element("<ApplicationOptions><Properties><Property name=\"dm.locale\" value=\"xx-XX\"/></Properties></ApplicationOptions>");

		// The locale is checked while the element is parsed.
		assertThrows(ApplicationException.class, () -> parser.parseElement(options));
	}

	private static Application applicationAtHome() {
		// Not initialised. The home folder is set so that the parser can resolve the application's
		// files.
		Application app = new Application("demo", new File(appHome, DiaManT.APP_CONFIG_FILE).getPath(), "uuid", 0);
		app.setHomeFolder(appHome.getPath());
		return app;
	}

	/**
	 * Parses the text with a default DocumentBuilderFactory and returns the root element, which
	 * the parser takes as a Node.
	 */
	private static Node element(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
