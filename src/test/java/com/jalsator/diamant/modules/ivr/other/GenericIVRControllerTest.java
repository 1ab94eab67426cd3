/*
 * Feeds GenericIVRController.parseParameters the recognition parameters that a VoiceXML page posts
 * back, in both the application.lastresult$ key form and the NLSML form. Each result becomes an
 * entry in the SemanticInterpretationDM's n-best list, in the posted order. The form that is read
 * follows the application's recognition-results type, which the NLSML test switches on the shared
 * demo application and then restores.
 */
package com.jalsator.diamant.modules.ivr.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.api.requests.StartDialogRequest;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.ApplicationManager;
import com.jalsator.diamant.application.appdata.RecognitionResultType;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.nlu.SemanticInterpretationDM;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recognition results a VoiceXML page posts back, read by the controller into the n-best list of
 * the step, on the demo application of the example home.
 */
class GenericIVRControllerTest {

	private static Application demo;
	private static GenericIVRController controller;

	@BeforeAll
	static void startServer() throws Exception {
		DemoHome.start();
		DialogManager dm = DialogManager.getInstance();
		if (dm.getDialogController() == null) {
			dm.initialize();
		}
		demo = dm.getApplicationManager().getApplication("demo", ApplicationManager.AppCmdRequestSource.DIALOG_REQUEST);
		Dialog dialog = new Dialog(UUID.randomUUID().toString(), demo, new StartDialogRequest());
		// A single controller, built on the demo application and its scoring parameters, serves
		// both tests.
		controller = new GenericIVRController(demo, null, dialog.getLogger(), demo.getScoringParams());
	}

	/**
	 * Checks an entry's utterance and confidence to within 0.001, along with the value and
	 * confidence of the first instance of its department slot.
	 */
	private static void assertResult(SemanticResultDM result, String utterance, float confidence, String slotValue, float slotConfidence) {
		assertEquals(utterance, result.getUtterance());
		assertEquals(confidence, result.getConfidence(), 0.001f);
		DiamantEntity department = result.getEntityByName("department");
		assertEquals(slotValue, department.getFirstInstanceValue());
		assertEquals(slotConfidence, department.getDiamantEntityInstances().get(0).getConfidence(), 0.001f);
	}

	@Test
	void lastResultKeysGiveTheNBestList() {
		Map<String, String> params = new LinkedHashMap<>();
		params.put("application.lastresult$.length", "2");
		params.put("application.lastresult$[0].utterance", "billing please");
		params.put("application.lastresult$[0].confidence", "0.4");
		params.put("application.lastresult$[0].interpretation.department", "billing");
		// A slot confidence comes from the key with "CNF" appended to the slot name, here 40.
		params.put("application.lastresult$[0].interpretation.departmentCNF", "40");
		params.put("application.lastresult$[1].utterance", "building");
		params.put("application.lastresult$[1].confidence", "0.9");
		params.put("application.lastresult$[1].interpretation.department", "sales");

		SemanticInterpretationDM results = controller.parseParameters(params, false);

		assertEquals(2, results.getSemanticResults().size());
		assertResult(results.getSemanticResults().get(0), "billing please", 0.4f, "billing", 40);
		// Entry 1 has no departmentCNF key, so its slot confidence comes out as -1.
		assertResult(results.getSemanticResults().get(1), "building", 0.9f, "sales", -1);
		// A higher confidence at a later index does not take over the best result.
		assertEquals(0, results.getHighestConfIndex());
	}

	@Test
	void nlsmlResultsGiveTheNBestList() {
		RecognitionResultType before = demo.getRecResultsType();
		// The results type lives on the demo application shared by the whole JVM, so it is set
		// here and restored in finally.
		demo.setRecResultsType(RecognitionResultType.PARSE_NLSML);
		try {
			Map<String, String> params = new LinkedHashMap<>();
			params.put("resultsNLSML", "<result>"
					+ "<interpretation confidence=\"0.8\"><input mode=\"speech\">support</input>"
					+ "<instance><department confidence=\"80\">support</department></instance></interpretation>"
					+ "<interpretation confidence=\"0.2\"><input mode=\"speech\">sports</input>"
					+ "<instance><department confidence=\"20\">sales</department></instance></interpretation>"
					+ "</result>");
			// Once NLSML is read, the lastresult keys are not read any more.
			params.put("application.lastresult$[0].utterance", "ignored");

			SemanticInterpretationDM results = controller.parseParameters(params, false);

			assertEquals(2, results.getSemanticResults().size());
			// The slot confidence is read from the confidence attribute on the slot element, here
			// 80 for support.
			assertResult(results.getSemanticResults().get(0), "support", 0.8f, "support", 80);
			assertResult(results.getSemanticResults().get(1), "sports", 0.2f, "sales", 20);
		} finally {
			demo.setRecResultsType(before);
		}
	}
}
