/*
 * Converts IVR recognizer output into a SemanticInterpretationDM, either from NLSML XML through
 * parseNLSML or from JSON through parseSerializedResults, which picks one of three JSON layouts
 * from the platform's serialize type. Every per-result write (utterance, confidence, slot, word
 * confidences) goes through getOrCreateResult, which creates one SemanticResultDM per n-best index
 * on first use and diverts indexes at or beyond the configured maximum to a detached result.
 * setConfidenceText also keeps the interpretation's highest-confidence value and index current.
 * The resultsCreated flags and inputIsDtmf are instance state that persists between calls, and
 * resultIsDTMF reads back the mode left by the latest parse.
 */
package com.jalsator.diamant.modules.ivr.other;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.PayloadRequestReader;
import com.jalsator.diamant.modules.nlu.InterpretationSlot;
import com.jalsator.diamant.modules.nlu.SemanticInterpretationDM;
import com.jalsator.diamant.modules.nlu.SemanticInterpreter;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;
import com.jalsator.diamant.modules.nlu.scoring.ScoringParameters;
import com.jalsator.diamant.modules.nlu.scoring.WordConfs;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Parser for IVR input information in NLSML (XML) and serialized JSON format.
 *
 */
public class IVRRequestPayloadReader extends PayloadRequestReader {

	// Keeps track of interpretation results - useful for checking whether the result has been created or not
	private boolean[] resultsCreated;

	/**
	 * Set from the input mode during parsing: in NLSML from the mode attribute of the latest input
	 * element, in JSON from the first result's inputmode only. Anything other than exactly "dtmf",
	 * including a missing NLSML mode attribute, leaves it false.
	 */
	private boolean inputIsDtmf = false;
	
	/** The maximum number of interpretations. */
	private int maxInterpretations;

	/**
	 * Codes compared with the platform's serialize type in parseSerializedResults. Any other value
	 * selects the type A layout, which is parsed inline in that method.
	 */
	private static final int SERIALIZE_TYPE_B = 2;
	private static final int SERIALIZE_TYPE_C = 3;

	/**
	 * Instantiates a new IVR request payload reader.
	 *
	 * @param application
	 *            the application
	 */
	IVRRequestPayloadReader(Application application, DialogLogger logger, ScoringParameters scoringParameters) {
		super(application, logger, scoringParameters);

		// The n-best limit comes from the dm.maxnbest property. Integer.parseInt throws
		// NumberFormatException when the property is absent or not an integer, so the reader
		// cannot be built without it.
		this.maxInterpretations = Integer.parseInt(application.getApplicationProperty("dm.maxnbest"));
		// One flag per allowed result index, used by getOrCreateResult to add a SemanticResultDM
		// at an index only the first time. A limit of 0 gives an empty array, and every write then
		// goes to a detached result.
		this.resultsCreated = new boolean[this.maxInterpretations];
	}

	/**
	 * Parsed the input in NLSML format and creates a corresponding {@link SemanticInterpretationDM} object
	 *
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param input
	 *            the XML input string
	 * @return the {@link SemanticInterpretationDM} object
	 */
	SemanticInterpretationDM parseNLSML(SemanticInterpretationDM semanticInterpretationDM, String input) {

		// XML stuff
		Document doc = null;
		// A new factory and parser are built on every call, so no parser state carries over from
		// one input to the next.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		NodeList childNodes = null;
		// This setting only takes effect when the parser validates against a DTD, which is not
		// enabled here. Whitespace text nodes between elements therefore stay in the tree, which
		// is why the loops below skip nodes that are not ELEMENT_NODE.
		dbf.setIgnoringElementContentWhitespace(true);
		DocumentBuilder parser;

		try {
			// external entities and DTDs are not resolved
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser = dbf.newDocumentBuilder();
			doc = parser.parse(new InputSource(new StringReader(input)));
		} catch (Exception e) {
			// Malformed XML, or a parser that rejects one of the features above, ends the call
			// with null. Later failures instead return the passed-in object as filled so far.
			logger.logError("IVRRequestPayloadReader:> parseNLSML: Exception while making xml doc: " + e);
			return null;
		}

		// Starting parsing XML document
		try {
			// Only direct children of the root element are scanned for interpretation elements,
			// and the root element's own name is not checked.
			childNodes = doc.getDocumentElement().getChildNodes();
			// The counter is shared by all interpretation elements, so instances are numbered
			// consecutively over the whole document: two interpretations with two instances each
			// fill indexes 0 to 3.
			int resultsCounter = 0;
			for (int i = 0; i < childNodes.getLength(); i++) {
				// gets the interpretation list
				if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE
						&& childNodes.item(i).getNodeName().equals("interpretation")) {
					// Both values are reset for each interpretation. Without a confidence
					// attribute conf stays empty, so setConfidenceText throws
					// NumberFormatException on the first instance, and the outer catch returns the
					// partly filled object.
					String conf = "";
					String utterance = "";

					// gets the utterance confidence
					if (childNodes.item(i).getAttributes().getNamedItem("confidence") != null) {
						conf = childNodes.item(i).getAttributes().getNamedItem("confidence").getNodeValue();
					}

					logger.log("IVRRequestPayloadReader:> NLSML: interpretation tag with conf: " + conf);

					NodeList interpretationList = childNodes.item(i).getChildNodes();
					for (int j = 0; j < interpretationList.getLength(); j++) {
						if (interpretationList.item(j).getNodeType() == Node.ELEMENT_NODE) {

							// gets the utterance string
							// TODO check for more than one input tags and use them accordingly
							if ("input".equals(interpretationList.item(j).getNodeName())) {
								String inputMode = "";
								if (interpretationList.item(j).getAttributes().getNamedItem("mode") != null) {
									inputMode = interpretationList.item(j).getAttributes().getNamedItem("mode")
											.getNodeValue();
								}
								// The input element must come before the instance elements of the
								// same interpretation, because each instance copies whatever
								// utterance holds when it is reached. An input with no text child
								// gives a null utterance.
								utterance = getNodeText(interpretationList.item(j));

								String traceText = utterance;
								if (this.suppressLogging)
									traceText = "*** sensitive content protected ***";

								logger.logInfo(
										"IVRRequestPayloadReader:> NLSML: input [mode=" + inputMode + "]: " + traceText);

								// Sets to true/false in case of dtmf/voice input
								this.inputIsDtmf = inputMode.equals("dtmf");

							} else if ("instance".equals(interpretationList.item(j).getNodeName())) {

								// Example with maxInterpretations 2: the third instance raises the
								// counter to 3, it is set back to 2, and the break leaves this
								// interpretation's children. The next interpretation's first
								// instance hits the same check, so instance elements never write
								// past index 1.
								resultsCounter++;
								if (resultsCounter > this.maxInterpretations) {
									logger.logInfo(
											"IVRRequestPayloadReader:> maxInterpretations reached. ignoring rest of the results...");
									resultsCounter--;
									break;
								}
								logger.log("IVRRequestPayloadReader:> NLSML: instance tag: " + resultsCounter);

								// The counter was incremented before use, hence minus one. This
								// call creates the result at the index if needed, then the
								// interpretation's utterance and confidence are copied into it
								// before any slot is added.
								setUtterance2(semanticInterpretationDM, resultsCounter - 1, utterance);

								setConfidenceText(semanticInterpretationDM, resultsCounter - 1, conf);

								NodeList interpretationNodeList = interpretationList.item(j).getChildNodes();

								// Iterates over the semantic results of each utterance
								for (int k = 0; k < interpretationNodeList.getLength(); ++k) {
									// SWI_literal, SWI_grammarName, SWI_meaning, SWI_rawScore,
									// SWI_confidence and SWI_utteranceSNR are only logged, and
									// none of their text is stored in the result.
									Node currentNode = interpretationNodeList.item(k);
									if (currentNode.getNodeType() != Node.ELEMENT_NODE)
										continue;
									// Semantic slots' values
									if ("SWI_literal".equals(currentNode.getNodeName())) {
										String literal = getNodeText(currentNode);
										String literalTrace = literal;
										if (this.suppressLogging)
											literalTrace = "*** sensitive content protected ***";

										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_literal text = " + literalTrace);
									} else if ("SWI_grammarName".equals(currentNode.getNodeName())) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_grammarName text = " + getNodeText(currentNode));
									} else if ("SWI_meaning".equals(currentNode.getNodeName())) {
										String meaning = getNodeText(currentNode);
										String meaningTrace = meaning;
										if (this.suppressLogging)
											meaningTrace = "*** sensitive content protected ***";

										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_meaning text = " + meaningTrace);
									}
									else if ("SWI_wordTimings".equals(currentNode.getNodeName())) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_wordTimings...");
										// A new WordConfs is filled and passed to setWordConfs.
										// When an instance holds both SWI_wordTimings and
										// SWI_literalTimings, setWordConfs is called once for
										// each, and the later element in document order is set
										// last.
										WordConfs currentWordConfs = new WordConfs();
										parseWordTimings(resultsCounter, currentWordConfs, currentNode,
												suppressLogging);
										getOrCreateResult(semanticInterpretationDM, resultsCounter - 1)
												.setWordConfs(currentWordConfs);
										String confText = currentWordConfs.toString();
										if (this.suppressLogging)
											confText = "*** sensitive content protected ***";

										logger.logInfo("IVRRequestPayloadReader:> Parsed WordConfs for instance: "
												+ resultsCounter + ":: " + confText);
									} else if ("SWI_literalTimings".equals(currentNode.getNodeName())) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_literalTimings...");
										WordConfs currentWordConfs = new WordConfs();
										parseLiteralTimings(resultsCounter, currentWordConfs, currentNode,
												suppressLogging);
										getOrCreateResult(semanticInterpretationDM, resultsCounter - 1)
												.setWordConfs(currentWordConfs);
										String confText = currentWordConfs.toString();
										if (this.suppressLogging)
											confText = "*** sensitive content protected ***";

										logger.log("IVRRequestPayloadReader:> Parsed WordConfs for instance: "
												+ resultsCounter + ":: " + confText);
									} else if ("SWI_rawScore".equals(currentNode.getNodeName())) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_rawScore text = " + getNodeText(currentNode));
									} else if ((currentNode.getNodeName().equals("SWI_confidence"))) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_confidence text = " + getNodeText(currentNode));
									} else if ("SWI_utteranceSNR".equals(currentNode.getNodeName())) {
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": SWI_utteranceSNR text = " + getNodeText(currentNode));
									} else if ((currentNode.getAttributes().getNamedItem("confidence")) != null) {
										String name = currentNode.getNodeName();

										String confidence = currentNode.getAttributes().getNamedItem("confidence")
												.getNodeValue();
										String value = getNodeText(currentNode);
										String valueTrace = value;
										// Sensitive fields are logged through the application's
										// per-field mask, and other fields are fully hidden when
										// logging is suppressed. The unmasked value is still the
										// one stored in the slot.
										if (this.suppressLogging && application.fieldIsSensitive(name))
											valueTrace = SensitiveDataMasker.mask(application.getFieldLogMask(name), value, 0, application);
										else if (this.suppressLogging)
											valueTrace = "*** sensitive content protected ***";

										
										logger.log("IVRRequestPayloadReader:> NLSML: instance: " + resultsCounter
												+ ": node: " + name + ", conf: " + confidence + ", value: "
												+ valueTrace);

										addSlot(semanticInterpretationDM, resultsCounter - 1,
												new InterpretationSlot(name, value, null, 0, 0,
														Integer.parseInt(confidence)),
												SemanticResultDM.UPDATE_VALUE_CONFIDENCE);
									} else {
										// Elements that have neither a confidence attribute nor
										// one of the SWI_ names above are logged and skipped.
										logger.log("IVRRequestPayloadReader:> NLSML: instance: unhandled node = "
												+ currentNode.getNodeName());
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// A runtime failure anywhere in the walk is logged, and the method still returns the
			// object with whatever results were written before it.
			logger.logError(
					"IVRRequestPayloadReader:> parseNLSML: Exception while parsing nlsml: " + DiaManTUtils.getStackTrace(e));
		}

		// The same object that was passed in, updated in place.
		return semanticInterpretationDM;
	}

	/**
	 * Handles SWI_literalTimings: each element child of an alignment element is one word. The word
	 * comes from the element's text, and start, end and confidence come from attributes, with
	 * missing ones left as empty strings. Words are added to WordConfs in document order; end is
	 * only logged, and per-word logging stops when suppressLogs is true.
	 */
	private void parseLiteralTimings(int resultsCounter, WordConfs currentWordConfs, Node myNode, boolean suppressLogs) {
		String word, start, confidence, end;
		NodeList wordTimingsNodeList = myNode.getChildNodes();
		for (int j = 0; j < wordTimingsNodeList.getLength(); ++j) {
			Node currentWordTimingsNode = wordTimingsNodeList.item(j);
			if (currentWordTimingsNode.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("alignment".equals(currentWordTimingsNode.getNodeName())) {
				NodeList alignmentNodeList = currentWordTimingsNode.getChildNodes();
				for (int k = 0; k < alignmentNodeList.getLength(); ++k) {
					Node currentAlignmentNode = alignmentNodeList.item(k);
					if (currentAlignmentNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					// Reset per word so a missing attribute yields an empty string instead of the
					// previous word's value.
					end = "";
					start = "";
					confidence = "";
					word = "";

					if ((currentAlignmentNode.getAttributes()).getNamedItem("start") != null) {
						start = currentAlignmentNode.getAttributes().getNamedItem("start").getNodeValue();
					}

					if ((currentAlignmentNode.getAttributes()).getNamedItem("end") != null) {
						end = currentAlignmentNode.getAttributes().getNamedItem("end").getNodeValue();
					}

					if ((currentAlignmentNode.getAttributes()).getNamedItem("confidence") != null) {
						confidence = currentAlignmentNode.getAttributes().getNamedItem("confidence").getNodeValue();
					}

					// A word element with no text child gives null, which is passed to
					// WordConfs.add unchanged.
					word = getNodeText(currentAlignmentNode);

					if (!suppressLogs) {
						logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter + ": Word :: [start:"
								+ start + "] [end:" + end + "] confidence: " + confidence + " - word: '" + word + "'");
					}

					currentWordConfs.add(word, confidence, start);

				}
			} else {
				logger.log("IVRRequestPayloadReader:> NLSML: instance: SWI_literalTimings: unhandled node = "
						+ currentWordTimingsNode.getNodeName());
			}
		}
	}

	/**
	 * Parse word timings.
	 *
	 * @param resultsCounter
	 *            the results counter
	 * @param currentWordConfs
	 *            the current word confs
	 * @param myNode
	 *            the my node
	 */
	private void parseWordTimings(int resultsCounter, WordConfs currentWordConfs, Node myNode, boolean suppressLogs) {
		// Handles SWI_wordTimings: the alignment children type, version, unit_msecs and
		// num_segments are compared with expected values and only logged. The segments child holds
		// one seg* element per segment. Only segments whose type child reads word are added, with
		// literal, confidence and start taken from child element text; the rest are logged as
		// silence.
		String word, start, confidence, end;
		NodeList wordTimingsNodeList = myNode.getChildNodes();
		for (int j = 0; j < wordTimingsNodeList.getLength(); ++j) {
			Node nd = wordTimingsNodeList.item(j);
			if (nd.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			if ("alignment".equals(nd.getNodeName())) {
				NodeList alignmentNodeList = nd.getChildNodes();
				for (int k = 0; k < alignmentNodeList.getLength(); ++k) {
					Node currentWordTimingsNode = alignmentNodeList.item(k);
					if (currentWordTimingsNode.getNodeType() != Node.ELEMENT_NODE) {
						continue;
					}
					if ("type".equals(currentWordTimingsNode.getNodeName())) {
						String type = getNodeText(currentWordTimingsNode);
						if (!"word".equals(type)) {
							logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
									+ ": WordTimings 'word' type not found! type is: " + type);
						}
					} else if ("version".equals(currentWordTimingsNode.getNodeName())) {
						String version = getNodeText(currentWordTimingsNode);
						// A mismatch only produces a warning. A different version or unit is still
						// parsed with the same element names.
						if (!"1.0.0".equals(version)) {
							logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
									+ ": WordTimings 'version' is not correct! version is: " + version);
						}
					} else if ("unit_msecs".equals(currentWordTimingsNode.getNodeName())) {
						String unit_msecs = getNodeText(currentWordTimingsNode);
						if (!"1".equals(unit_msecs)) {
							logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
									+ ": WordTimings 'unit_msecs' is not correct! unit_msecs is: " + unit_msecs);
						}
					} else if ("num_segments".equals(currentWordTimingsNode.getNodeName())) {
						String num_segments = getNodeText(currentWordTimingsNode);
						int segments_num = 0;
						// A non-numeric num_segments is caught here and only warned about.
						try {
							segments_num = Integer.parseInt(num_segments);
							logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
									+ ": WordTimings: 'num_segments' is: " + segments_num);

						} catch (Exception e) {
							logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
									+ ": WordTimings: cannot parse 'num_segments': " + num_segments);
						}
					} else if ("segments".equals(currentWordTimingsNode.getNodeName())) {
						NodeList segmentsNodeList = currentWordTimingsNode.getChildNodes();
						for (int l = 0; l < segmentsNodeList.getLength(); ++l) {
							Node segmentNode = segmentsNodeList.item(l);
							if (segmentNode.getNodeType() != Node.ELEMENT_NODE) {
								continue;
							}
							// Reset per segment, so a segment with no type child counts as silence
							// and is not added.
							boolean wordFound = false;
							// Any name starting with seg is accepted, such as seg0 or seg12. Other
							// names get a warning and are skipped.
							if (segmentNode.getNodeName().startsWith("seg")) {
								// Cleared per segment so a segment that lacks one of these
								// elements does not inherit the previous segment's value.
								end = start = confidence = word = "";

								NodeList segmentNodeList = segmentNode.getChildNodes();
								for (int m = 0; m < segmentNodeList.getLength(); ++m) {
									Node currentSegmentNode = segmentNodeList.item(m);
									if (currentSegmentNode.getNodeType() != Node.ELEMENT_NODE) {
										continue;
									}
									if ("type".equals(currentSegmentNode.getNodeName())) {
										String type = getNodeText(currentSegmentNode);
										wordFound = "word".equals(type);
									} else if ("start".equals(currentSegmentNode.getNodeName())) {
										start = getNodeText(currentSegmentNode);
									} else if ("end".equals(currentSegmentNode.getNodeName())) {
										end = getNodeText(currentSegmentNode);
									} else if ("confidence".equals(currentSegmentNode.getNodeName())) {
										confidence = getNodeText(currentSegmentNode);
									} else if ("literal".equals(currentSegmentNode.getNodeName())) {
										word = getNodeText(currentSegmentNode);
									} else {
										logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: "
												+ resultsCounter + ": WordTimings.alignment.segments.'"
												+ segmentNode.getNodeName() + "' contains unhandled node: "
												+ currentSegmentNode.getNodeName());
									}
								}

								if (wordFound) {
									if (!suppressLogs)
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": WordTimings: '" + segmentNode.getNodeName()
												+ "' is word: [start:" + start + "] [end:" + end + "] confidence: "
												+ confidence + " - word: '" + word + "'");
									currentWordConfs.add(word, confidence, start);
								} else {
									if (!suppressLogs)
										logger.log("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
												+ ": WordTimings: '" + segmentNode.getNodeName()
												+ "' is silence. [start:" + start + "] [end:" + end + "]");
								}

							} else {
								logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
										+ ": WordTimings.alignment.segments contains unhandled node: "
										+ segmentNode.getNodeName());
							}
						}
					} else {
						logger.logWarning("IVRRequestPayloadReader:> NLSLM: instance: " + resultsCounter
								+ ": WordTimings.alignment contains unhandled node: "
								+ currentWordTimingsNode.getNodeName());
					}
				}
			} else {
				logger.log("IVRRequestPayloadReader:> NLSML: instance: SWI_wordTimings: unhandled node = "
						+ nd.getNodeName());
			}
		}
	}

	/**
	 * Parses the serialized semantic results and updates a {@link SemanticInterpretationDM} object accordingly.
	 * It currently supports ASR and SWI syntax results.
	 *
	 * @param semanticInterpreter
	 *            the {@link SemanticInterpreter} thread
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param input
	 *            the JSON input string
	 * @return false if the input could not be parsed, true otherwise
	 */
	boolean parseSerializedResults(SemanticInterpreter semanticInterpreter,
			SemanticInterpretationDM semanticInterpretationDM, String input) {

		// The dispatch runs on every call. Codes 2 and 3 return the dedicated parser's result
		// directly, and every other code continues into the type A parsing below.
		if (application.getPlatform().getSerializeType() == SERIALIZE_TYPE_B) {
			return parseSerializedResultsTypeB(semanticInterpreter, semanticInterpretationDM, input);
		} else if (application.getPlatform().getSerializeType() == SERIALIZE_TYPE_C) {
			return parseSerializedResultsTypeC(semanticInterpreter, semanticInterpretationDM, input);
		}

		// When the application names a serialize confidence slot, that slot's value can later
		// replace the confidence set from a result's confidence field.
		boolean setConfidenceFlag = false;
		if (application.getSerializeConfSlot() != null) {
			setConfidenceFlag = true;
			logger.log("IVRRequestPayloadReader:> Parsing serialized results...[type A] [setConfidence: "
					+ application.getSerializeConfSlot() + "]");
		} else {
			logger.log("IVRRequestPayloadReader:> Parsing serialized results...[type A]");
		}

		try {
			JSONArray jsonArray;
			try {
				// assumes a JSON with array of results
				jsonArray = new JSONArray(input);
			} catch (JSONException ex) {
				// otherwise assumes a JSON with one JSON object without arrays
				logger.log(
						"IVRRequestPayloadReader:> JSON cannot get parsed as an array of results. Trying to parse it as a single result...");
				// A single object is wrapped in a one-element array so the loop handles both
				// shapes. Input that is neither makes the JSONObject constructor throw
				// JSONException, and the bottom catch returns false.
				jsonArray = new JSONArray();
				jsonArray.put(new JSONObject(input));
			}

			String traceText = jsonArray.toString();
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.log("IVRRequestPayloadReader:> JSON: \n" + traceText);
			logger.logInfo("IVRRequestPayloadReader:> JSON parsed: " + jsonArray.length() + " results.");
			// Counts result entries written, not array elements. One array element can produce
			// several entries (one per interpretation) or none (no interpretation object and an
			// empty utterance).
			int resultsCounter = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				// mandatory fields in results
				String conf = obj.getString("confidence");
				// A missing confidence, utterance or inputmode throws JSONException and makes the
				// whole call return false, even when earlier results were already written into
				// semanticInterpretationDM.
				String utterance = obj.getString("utterance");
				String inputMode = obj.getString("inputmode");

				// Sets to true/false in case of dtmf/voice input
				if (i == 0) {
					logger.log("IVRRequestPayloadReader:> InputMode: " + inputMode);
					this.inputIsDtmf = inputMode.equals("dtmf");
				}

				// optional field interpretation
				JSONObject interpretationObj = obj.optJSONObject("interpretation");
				if (interpretationObj != null) {
					// Without a usable length key the interpretation counts as one entry. With
					// length 3, the loop below writes three consecutive indexes that share this
					// result's confidence and utterance.
					int interpretationsCount = 1;
					try {
						interpretationsCount = interpretationObj.getInt("length");
					} catch (Exception e) {
						logger.log("IVRRequestPayloadReader:> interpretation obj has no length attribute");
					}

					String messageTrace = utterance;
					if (this.suppressLogging)
						messageTrace = "*** sensitive content protected ***";

					logger.logInfo("IVRRequestPayloadReader:> result: " + (i + 1) + " :: confidence: " + conf
							+ ", utt: '" + messageTrace + "', interpretations: " + interpretationsCount + ", inputmode: "
							+ inputMode);
					for (int t = 0; t < interpretationsCount; t++) {
						// Confidence and utterance are written per interpretation entry, so each
						// alternative reading of one utterance gets its own index. A non-numeric
						// confidence throws NumberFormatException here, and the call returns
						// false.
						setConfidenceText(semanticInterpretationDM, resultsCounter, conf);
						addUtterance(semanticInterpretationDM, resultsCounter, utterance, false);
						JSONObject localObj;
						try {
							// Alternatives are looked up under the keys "0", "1" and so on. When
							// such a key is absent the interpretation object itself is used, so a
							// length of 2 without those keys adds the same slots at two indexes.
							localObj = interpretationObj.getJSONObject(Integer.toString(t));
						} catch (Exception e) {
							logger.log("IVRRequestPayloadReader:> interpetationObj is not an array");
							localObj = interpretationObj;
						}

						// Keys are visited in the JSONObject's iteration order, which is unordered
						// and need not match the order in the input text.
						for (Iterator iterator = localObj.keys(); iterator.hasNext();) {
							String key = (String) iterator.next();
							if (key.equals("alignment")) {
								JSONObject alignmentObj = localObj.getJSONObject("alignment");
								// Get the alignment Word parsing
								logger.log(
										"IVRRequestPayloadReader:> Found alignment object. Parsing checking for WordConfs...");
								// isNull is true both for a missing segments key and for a JSON
								// null, and in either case no WordConfs are set for this entry.
								if (alignmentObj.isNull("segments")) {
									logger.log("IVRRequestPayloadReader:> NO segment object found in alignment.");
								} else {
									logger.log("IVRRequestPayloadReader:> segment object found in alignment...");
									JSONObject segmentObj = alignmentObj.getJSONObject("segments");
									// Once segments is present these four strings are required. A
									// missing one throws JSONException outside the inner try, so
									// the whole call returns false.
									String alignmentType = alignmentObj.getString("type");
									String alignmentUnitmsecs = alignmentObj.getString("unit_msecs");
									String alignmentNumSegments = alignmentObj.getString("num_segments");
									String alignmentVersion = alignmentObj.getString("version");
									WordConfs currentWordConfs = new WordConfs();

									if (!"word".equals(alignmentType)) {
										logger.logWarning("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
												+ ": type: 'word' not found! type is: " + alignmentType);
									}
									if (!"1.0.0".equals(alignmentVersion)) {
										logger.logWarning("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
												+ ": version: '1.0.0' not found! version is: " + alignmentVersion);
									}
									if (!"1".equals(alignmentUnitmsecs)) {
										logger.logWarning("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
												+ ": unit_msecs: '1' not found! unit_msecs is: " + alignmentUnitmsecs);
									}

									int segments_num = 0;
									try {
										segments_num = Integer.parseInt(alignmentNumSegments);
										logger.log("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
												+ ": 'num_segments' is: " + segments_num);
									} catch (Exception e) {
										logger.logWarning("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
												+ ": cannot parse 'num_segments': " + segments_num);
									}

									// Each segment must be an object with start, end and type.
									// Only type word adds literal, confidence and start to
									// WordConfs, and any other type counts as silence. Segments
									// are visited in the JSONObject's order, not their order in
									// the text.
									for (Iterator segIterator = segmentObj.keys(); segIterator.hasNext();) {
										JSONObject segmentKeyLoop = segmentObj
												.getJSONObject((String) segIterator.next());
										String currentStart = segmentKeyLoop.getString("start");
										String currentEnd = segmentKeyLoop.getString("end");
										String currentType = segmentKeyLoop.getString("type");

										if (currentType.equals("word")) {
											String currentConfidence = segmentKeyLoop.getString("confidence");
											String currentLiteral = segmentKeyLoop.getString("literal");
											if (!this.suppressLogging)
												logger.log("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
														+ ": parsed word: [start:" + currentStart + "] [end:"
														+ currentEnd + "] confidence: " + currentConfidence
														+ " - word: '" + currentLiteral + "'");
											currentWordConfs.add(currentLiteral, currentConfidence, currentStart);
										} else {
											if (!suppressLogging) {
												logger.log("IVRRequestPayloadReader:> result: " + (resultsCounter + 1)
														+ ": parsed silence segment: [start:" + currentStart + "] [end:"
														+ currentEnd + "]");
											}

										}
									}

									// Attached to the entry at the current counter, which is the
									// same index this interpretation's slots go to.
									getOrCreateResult(semanticInterpretationDM, resultsCounter)
											.setWordConfs(currentWordConfs);
									String confText = currentWordConfs.toString();
									if (this.suppressLogging)
										confText = "*** sensitive content protected ***";

									logger.logInfo("IVRRequestPayloadReader:> Parsed WordConfs for result: "
											+ (resultsCounter + 1) + ":: " + confText);
								}
							}

							// slot with conf score
							if (!key.startsWith("SWI_")) {
								// Semantic slots' values
								String slotName = key;

								// Every key not starting with SWI_ is tried as a slot, including
								// alignment and length. Those have no object with a value string,
								// so getJSONObject or getString throws JSONException and the catch
								// below only logs it.
								try {
									if (!localObj.isNull(slotName)) {
										JSONObject slotValueObj = localObj.getJSONObject(slotName);
										String slotValue = slotValueObj.getString("value");
										// A value on the configuration's ignore list skips this
										// key before its confidence is read, so no slot is added
										// for it.
										if (DialogManager.getInstance().getConfigurationManager().getFieldValuesToIgnore().contains(slotValue)) {
											continue;
										}
										String slotConf = slotValueObj.getString("confidence");

										// Semantic slots containing AUX_command value
										if ((resultsCounter == 0) && ("AUX_command".equals(slotName))) {
											// Only entry index 0 is checked for an AUX_command.
											// The interpreter evaluates the value, and its result
											// type is copied into the resultType field.
											DiamantEntityInstance auxCommandInstance = new DiamantEntityInstance.DiamantEntityInstanceBuilder().value(slotValue).build();
											List<DiamantEntityInstance> auxCommandNodes = new ArrayList<DiamantEntityInstance>();
											auxCommandNodes.add(auxCommandInstance);
											semanticInterpreter.checkAUXCommandValue(auxCommandNodes);
											resultType = semanticInterpreter.getResultType();
										}

										// A slot confidence that is not an integer (for example
										// "0.85") throws NumberFormatException. The outer catch
										// handles it, so the method returns false.
										addSlot(semanticInterpretationDM, resultsCounter,
												new InterpretationSlot(slotName, slotValue, null, 0, 0,
														Integer.parseInt(slotConf)),
												SemanticResultDM.UPDATE_VALUE_CONFIDENCE);
									}
								} catch (JSONException e) {
									logger.log("JSONException: " + e);
								}
							} else if ("SWI_utteranceSNR".equals(key)) {
								try {
									if (!localObj.isNull(key)) {
										// the SNR value is not used
									}
								} catch (Exception e) {
									logger.log("Exception while parsing SNR: " + e);
								}
							} else if (setConfidenceFlag && key.equals(application.getSerializeConfSlot())) {
								// This is an else-if after the non-SWI_ branch, so only a
								// configured confidence slot whose name starts with SWI_ (other
								// than SWI_utteranceSNR) can reach it. Its value string then
								// replaces the entry's confidence and can move the
								// highest-confidence index.
								try {
									if (!localObj.isNull(key)) {
										JSONObject confObj = localObj.getJSONObject(key);
										String dmConf = confObj.getString("value");
										logger.log("set conf from '" + application.getSerializeConfSlot() + "': "
												+ dmConf);
										setConfidenceText(semanticInterpretationDM, resultsCounter, dmConf);
									}
								} catch (Exception e) {
									logger.log("Exception while parsing SNR: " + e);
								}
							}
						}
						// One index per interpretation entry, advanced even when no slot was
						// added.
						resultsCounter++;
					}
				} else {
					logger.log("Interpretation is not a JSON object!");
					// Without an interpretation object, an entry is created only for a non-empty
					// utterance. Otherwise the result takes no index and leaves nothing behind.
					if (StringUtils.isNotEmpty(utterance)) {
						setConfidenceText(semanticInterpretationDM, resultsCounter, conf);
						addUtterance(semanticInterpretationDM, resultsCounter, utterance, false);
						resultsCounter++;
					}
				}
				// Checked with > only after a whole JSON result. With maxInterpretations 2 and a
				// result of length 3, indexes 0 to 2 are written, index 2 goes to a detached
				// result, and the counter value 3 ends the loop with true.
				if (resultsCounter > this.maxInterpretations) {
					logger.logInfo(
							"IVRRequestPayloadReader:> maxInterpretations reached. ignoring rest of the results...");
					return true;
				}
			}
			return true;

		} catch (JSONException | NumberFormatException e) {

			// Anything written into semanticInterpretationDM before the failure stays there; only
			// the return value reports it.
			String traceText = input;
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.logWarning("IVRRequestPayloadReader:> JSONException while parsing result: " + traceText);
			logger.logError("IVRRequestPayloadReader:> JSONException is: " + DiaManTUtils.getStackTrace(e));

			return false;
		}
	}

	/**
	 * Parses the serialized semantic results and updates a {@link SemanticInterpretationDM} object accordingly.
	 * It currently supports ASR and SWI syntax results.
	 *
	 * @param semanticInterpreter
	 *            the {@link SemanticInterpreter} thread
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param input
	 *            the JSON input string
	 * @return false if the input could not be parsed, true otherwise
	 */
	private boolean parseSerializedResultsTypeB(SemanticInterpreter semanticInterpreter,
			SemanticInterpretationDM semanticInterpretationDM, String input) {

		// Type B layout: the interpretation object maps slot names straight to value strings, and
		// an optional result-level object with the same name can give a per-slot confidence.
		// Confidences are fractions, scaled to whole percentages, and each JSON result uses at
		// most one index.
		logger.log("IVRRequestPayloadReader:> Parsing serialized results [type B] ...");

		try {
			JSONArray jsonArray;
			try {
				// assumes a JSON with array of results
				jsonArray = new JSONArray(input);

			} catch (JSONException ex) {
				// otherwise assumes a JSON with one JSON object without arrays
				logger.logWarning(
						"IVRRequestPayloadReader:> JSON cannot get parsed as an array of results. trying to parse ti as a single result...");
				jsonArray = new JSONArray();
				jsonArray.put(new JSONObject(input));
			}

			String traceText = jsonArray.toString();
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.log("IVRRequestPayloadReader:> JSON: \n" + traceText);
			logger.logInfo("IVRRequestPayloadReader:> JSON parsed: " + jsonArray.length() + " results.");
			// Unlike type A, confidence and utterance are written at the counter before the
			// interpretation check. A result that does not advance the counter is therefore
			// overwritten at the same index by the next one.
			int resultsCounter = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				// mandatory fields in results
				String conf = obj.getString("confidence");
				String utterance = obj.getString("utterance");
				String inputMode = obj.getString("inputmode");

				// Sets to true/false in case of dtmf/voice input
				if (i == 0) {
					this.inputIsDtmf = inputMode.equals("dtmf");
				}

				logger.logInfo("IVRRequestPayloadReader:> result " + (i + 1) + " has " + obj.length() + " objects");

				// logs the names of the result's objects
				for (Iterator iterator = obj.keys(); iterator.hasNext();) {
					String key = (String) iterator.next();
					logger.log("IVRRequestPayloadReader:> result " + (i + 1) + " object name: " + key);
				}

				String messageTrace = utterance;
				if (this.suppressLogging)
					messageTrace = "*** sensitive content protected ***";

				logger.logInfo("IVRRequestPayloadReader:> result: " + (i + 1) + " :: confidence: " + conf + ", utt: '"
						+ messageTrace + "', inputmode: " + inputMode);

				// A non-numeric result confidence throws NumberFormatException here. This method
				// only catches JSONException, so the exception propagates to the caller of
				// parseSerializedResults.
				setConfidenceText(semanticInterpretationDM, resultsCounter, conf);
				addUtterance(semanticInterpretationDM, resultsCounter, utterance, false);
				// optional field interpretation
				JSONObject interpretationObj = obj.optJSONObject("interpretation");
				if (interpretationObj != null) {
					// Keys starting with SWI_ are not turned into slots; SWI_utteranceSNR is
					// logged and the others are skipped.
					for (Iterator iterator = interpretationObj.keys(); iterator.hasNext();) {
						String key = (String) iterator.next();
						// slot with conf score
						if (!key.startsWith("SWI_")) {
							String objName = key;

							try {
								String objValue = interpretationObj.getString(key);
								// A value on the configuration's ignore list skips the key, so no
								// slot is added for it.
								if (DialogManager.getInstance().getConfigurationManager().getFieldValuesToIgnore().contains(objValue)) {
									continue;
								}
								String objConf = conf;
								// If the result has a key with the slot's name, that value must be
								// an object. Its confidence string then replaces the result
								// confidence for this slot only; a non-object value makes
								// getJSONObject throw, and the catch skips the slot.
								if (obj.has(key)) {
									JSONObject docObj = obj.getJSONObject(key);
									if (docObj.has("confidence")) {
										objConf = docObj.getString("confidence");
									}
								}

								// The fraction is truncated to a whole percentage: "0.857" gives
								// 85.7, cast to 85, stored as "85.0" and parsed back below to 85.
								// An unparseable confidence becomes 0 instead of failing.
								float floatConf = 0;
								try {
									floatConf = (int) (Float.parseFloat(objConf) * 100);

								} catch (NumberFormatException e) {
									floatConf = 0;
								}

								objConf = Float.toString(floatConf);

								if ((resultsCounter == 0) && ("AUX_command".equals(objName))) {
									DiamantEntityInstance auxCommandInstance = new DiamantEntityInstance.DiamantEntityInstanceBuilder().value(objValue).build();
									List<DiamantEntityInstance> auxCommandNodes = new ArrayList<DiamantEntityInstance>();
									auxCommandNodes.add(auxCommandInstance);
									semanticInterpreter.checkAUXCommandValue(auxCommandNodes);
									resultType = semanticInterpreter.getResultType();
								}

								// The slot gets the truncated percentage, whereas type A passes
								// the input's integer unchanged.
								addSlot(semanticInterpretationDM, resultsCounter,
										new InterpretationSlot(objName, objValue, null, 0, 0,
												(int) Float.parseFloat(objConf)),
										SemanticResultDM.UPDATE_VALUE_CONFIDENCE);
							} catch (JSONException e) {
								logger.logWarning("JSONException: " + DiaManTUtils.getStackTrace(e));
							}
						} else if ("SWI_utteranceSNR".equals(key)) {
							try {
								String objValue = interpretationObj.getString(key);
								logger.log("SNR level: " + objValue);
							} catch (Exception e) {
								logger.log("Exception while parsing SNR_A: " + DiaManTUtils.getStackTrace(e));
							}
						}
					}

					// One index per result that has an interpretation object, whether or not any
					// slot was added.
					resultsCounter++;
				} else {
					logger.log("Interpretation is not a JSON object!");
					// An empty utterance leaves the counter unchanged, so the confidence and
					// utterance just written at this index are overwritten by the next result.
					if (StringUtils.isNotEmpty(utterance)) {
						resultsCounter++;
					}
				}

				// Checked after each result. With a limit of 2, the third indexed result writes to
				// a detached result, the counter reaches 3, and the method returns true.
				if (resultsCounter > this.maxInterpretations) {
					logger.logInfo(
							"IVRRequestPayloadReader:> maxInterpretations reached. ignoring rest results...");
					return true;
				}
			}
			return true;

		} catch (JSONException e) {
			String traceText = input;
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.logWarning("IVRRequestPayloadReader:> JSONException while parsing result: " + traceText);
			logger.logError("IVRRequestPayloadReader:> JSONException is: " + DiaManTUtils.getStackTrace(e));

			return false;
		}
	}

	/**
	 * Parses the serialized semantic results and updates a {@link SemanticInterpretationDM} object accordingly.
	 * It currently supports ASR and SWI syntax results.
	 *
	 * @param semanticInterpreter
	 *            the {@link SemanticInterpreter} thread
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param input
	 *            the JSON input string
	 * @return false if the input could not be parsed, true otherwise
	 */
	private boolean parseSerializedResultsTypeC(SemanticInterpreter semanticInterpreter,
			SemanticInterpretationDM semanticInterpretationDM, String input) {

		// Type C layout: each interpretation entry is an object that holds the slot value under
		// the key "$" and an optional confidence. Entries that are not objects are skipped, and so
		// are keys starting with SWI_ or $.
		logger.log("IVRRequestPayloadReader:> Parsing serialized results [type C] ...");

		try {
			JSONArray jsonArray;
			try {
				// assumes a JSON with array of results
				jsonArray = new JSONArray(input);

			} catch (JSONException ex) {
				// otherwise assumes a JSON with one JSON object without arrays
				logger.logWarning(
						"IVRRequestPayloadReader:> JSON cannot get parsed as an array of results. trying to parse ti as a single result...");
				jsonArray = new JSONArray();
				jsonArray.put(new JSONObject(input));
			}

			String traceText = jsonArray.toString();
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.log("IVRRequestPayloadReader:> JSON: \n" + traceText);
			logger.logInfo("IVRRequestPayloadReader:> JSON parsed: " + jsonArray.length() + " results.");
			int resultsCounter = 0;
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);

				// mandatory fields in results
				String conf = obj.getString("confidence");
				String utterance = obj.getString("utterance");
				String inputMode = obj.getString("inputmode");

				// Sets to true/false in case of dtmf/voice input
				if (i == 0) {
					this.inputIsDtmf = "dtmf".equals(inputMode);
				}

				logger.logInfo("IVRRequestPayloadReader:> result " + (i + 1) + " has " + obj.length() + " objects");

				String messageTrace = utterance;
				if (this.suppressLogging)
					messageTrace = "*** sensitive content protected ***";

				logger.logInfo("IVRRequestPayloadReader:> result: " + (i + 1) + " :: confidence: " + conf + ", utt: '"
						+ messageTrace + "', inputmode: " + inputMode);

				setConfidenceText(semanticInterpretationDM, resultsCounter, conf);
				addUtterance(semanticInterpretationDM, resultsCounter, utterance, false);
				// optional field interpretation
				JSONObject interpretationObj = obj.optJSONObject("interpretation");
				if (interpretationObj != null) {
					for (Iterator iterator = interpretationObj.keys(); iterator.hasNext();) {
						String key = (String) iterator.next();
						// optJSONObject returns null for values that are not objects, so string or
						// number entries are skipped without error.
						JSONObject subObj = interpretationObj.optJSONObject(key);
						if (subObj == null) {
							continue;
						}
						// slot with conf score
						if (!key.startsWith("SWI_") && !key.startsWith("$")) {
							String objName = key;

							try {
								// A slot object without "$" keeps the text undefined as its value,
								// and it is stored unless that text is on the ignore list.
								String objValue = "undefined";
								String objConf = conf;
								if (subObj.has("$")) {
									objValue = subObj.getString("$");
								}

								if (subObj.has("confidence")) {
									objConf = subObj.getString("confidence");
								}

								if (DialogManager.getInstance().getConfigurationManager().getFieldValuesToIgnore().contains(objValue)) {
									continue;
								}

								// Same scaling as type B, so "0.5" becomes 50, and an unparseable
								// confidence becomes 0.
								float floatConf = 0;
								try {
									floatConf = (int) (Float.parseFloat(objConf) * 100);

								} catch (NumberFormatException e) {
									floatConf = 0;
								}

								objConf = Float.toString(floatConf);

								// Semantic slots containing AUX_command value
								if ((resultsCounter == 0) && ("AUX_command".equals(objName))) {
									DiamantEntityInstance auxCommandInstance = new DiamantEntityInstance.DiamantEntityInstanceBuilder().value(objValue).build();
									List<DiamantEntityInstance> auxCommandNodes = new ArrayList<DiamantEntityInstance>();
									auxCommandNodes.add(auxCommandInstance);
									semanticInterpreter.checkAUXCommandValue(auxCommandNodes);
									resultType = semanticInterpreter.getResultType();
								}

								addSlot(semanticInterpretationDM, resultsCounter,
										new InterpretationSlot(objName, objValue, null, 0, 0,
												(int) Float.parseFloat(objConf)),
										SemanticResultDM.UPDATE_VALUE_CONFIDENCE);
							} catch (JSONException e) {
								logger.logWarning("JSONException: " + DiaManTUtils.getStackTrace(e));
							}
						} else if (key.equals("SWI_utteranceSNR")) {
							// Reached only when SWI_utteranceSNR holds an object, because
							// non-object values were skipped above.
							try {
								String objValue = interpretationObj.getString(key);
								logger.log("SNR level: " + objValue);
							} catch (Exception e) {
								logger.log("Exception while parsing SNR_A: " + DiaManTUtils.getStackTrace(e));
							}
						}
					}

					resultsCounter++;
				} else {
					logger.log("Interpretation is not a JSON object!");
					// As in type B, an empty utterance with no interpretation lets the next result
					// overwrite this index.
					if (StringUtils.isNotEmpty(utterance)) {
						resultsCounter++;
					}
				}

				if (resultsCounter > this.maxInterpretations) {
					logger.logInfo(
							"IVRRequestPayloadReader:> maxInterpretations reached. ignoring rest results...");
					return true;
				}
			}
			return true;

		} catch (JSONException e) {

			// Results written before the JSONException stay in semanticInterpretationDM. A
			// NumberFormatException from setConfidenceText is not caught here and reaches the
			// caller.
			String traceText = input;
			if (this.suppressLogging)
				traceText = "*** sensitive content protected ***";

			logger.logWarning("IVRRequestPayloadReader:> JSONException while parsing result: " + traceText);
			logger.logError("IVRRequestPayloadReader:> JSONException is: " + DiaManTUtils.getStackTrace(e));

			return false;
		}
	}

	/**
	 * Sets the utterance of the result at the given index.
	 *
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param index
	 *            the index
	 * @param utterance
	 *            the utterance
	 */
	private void setUtterance2(SemanticInterpretationDM semanticInterpretationDM, int index, String utterance) {
		// Creates the result at this index on first use. Beyond the limit the utterance goes to a
		// detached result and is dropped.
		SemanticResultDM result = getOrCreateResult(semanticInterpretationDM, index);

		result.setUtterance(utterance);
	}

	/**
	 * Adds an interpretation slot to a {@link SemanticInterpretationDM}.
	 *
	 * @param semanticInterpretationDM
	 *            the {@link SemanticInterpretationDM} to update
	 * @param index
	 *            the index
	 * @param slot
	 *            the interpretation slot
	 * @param resultType
	 *            the result type
	 */
	void addSlot(SemanticInterpretationDM semanticInterpretationDM, int index, InterpretationSlot slot, int resultType) {
		// Uses the same lazy creation as the other setters and passes the update mode in
		// resultType through to addResultEntity. Every call in this class passes
		// UPDATE_VALUE_CONFIDENCE.
		SemanticResultDM result = getOrCreateResult(semanticInterpretationDM, index);

		String slotValue = slot.getValue();

		slot.setValue(slotValue);
		result.addResultEntity(slot, resultType);
	}

	/**
	 * Sets the confidence text.
	 *
	 * @param semanticInterpretationDM
	 *            the semantic interpretation
	 * @param index
	 *            the index
	 * @param confidenceText
	 *            the confidence text
	 */
	void setConfidenceText(SemanticInterpretationDM semanticInterpretationDM, int index, String confidenceText) {
		// Float.parseFloat accepts strings such as "0.73" or "73". An empty string throws
		// NumberFormatException and null throws NullPointerException, and both propagate to the
		// caller.
		float confidence = Float.parseFloat(confidenceText);
		setConfidenceValue(semanticInterpretationDM, index, confidence);
	}

	/**
	 * Sets the confidence value.
	 *
	 * @param semanticInterpretationDM
	 *            the semantic interpretation
	 * @param index
	 *            the index
	 * @param confidenceValue
	 *            the confidence value
	 */
	private void setConfidenceValue(SemanticInterpretationDM semanticInterpretationDM, int index,
			float confidenceValue) {
		SemanticResultDM result = getOrCreateResult(semanticInterpretationDM, index);

		result.setConfidence(confidenceValue);

		// The best entry moves only to an index at or before the current best, with a value at
		// least as high. Example: best is 0.6 at index 1. Index 0 with 0.7 becomes best, and index
		// 0 with 0.6 also takes it because ties go to the lower index. Index 2 with 0.9 is not
		// recorded.
		if (confidenceValue >= semanticInterpretationDM.getHighestConfidence()
				&& index <= semanticInterpretationDM.getHighestConfIndex()) {
			semanticInterpretationDM.setHighestConfidence(confidenceValue);
			semanticInterpretationDM.setHighestConfIndex(index);
		}
	}

	/**
	 * Gets the or creates interpretation result at the given index.
	 *
	 * @param semanticInterpretationDM
	 *            the semantic interpretation
	 * @param index
	 *            the index
	 * @return the semantic result
	 */
	private SemanticResultDM getOrCreateResult(SemanticInterpretationDM semanticInterpretationDM, int index) {
		// An index at or beyond the limit gets a new result that is never added to the
		// interpretation, so callers can write to it without checks but the data is dropped. A
		// negative index fails on the flag array.
		if (index >= this.maxInterpretations) {
			logger.logError("Interpretation " + (index + 1) + " found, but app.MAX_INTERPRETATIONS is: "
					+ this.maxInterpretations + "!. Ignored...");
			return new SemanticResultDM(logger, scoringParameters, suppressLogging, application, logMask);
		}

		// The flags belong to this reader and nothing here clears them. An index marked on an
		// earlier call is read back with get instead of being added, even when a different
		// semanticInterpretationDM is passed in.
		if (!this.resultsCreated[index]) {
			semanticInterpretationDM.addSemanticResult(index, new SemanticResultDM(logger, scoringParameters, suppressLogging, application, logMask));
			this.resultsCreated[index] = true;
		}
		return semanticInterpretationDM.getSemanticResults().get(index);
	}

	/**
	 * Add utterance to a semantic interpretation item.
	 *
	 * @param semanticInterpretationDM
	 *            the semantic interpretation
	 * @param index
	 *            the index
	 * @param utterance
	 *            the utterance
	 */
	void addUtterance(SemanticInterpretationDM semanticInterpretationDM, int index, String utterance, boolean addTokens) {
		setUtterance2(semanticInterpretationDM, index, utterance);
	}

	/**
	 * Retrieves the string content of a {@link Node}
	 *
	 * @param node
	 *            the {@link Node}
	 * @return the string content of the {@link Node} or null
	 */
	private String getNodeText(Node node) {
		// Returns the trimmed value of the first direct text child only: for <a> x <b/>y</a> it
		// gives "x". An element with no text child, such as one holding only CDATA or only child
		// elements with nothing between them, gives null; a whitespace-only first text child gives
		// an empty string.
		if (node != null && node.hasChildNodes()) {
			for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.TEXT_NODE) {
					return child.getNodeValue().trim();
				}
			}
		}
		return null;
	}

	/**
	 * Reports the mode from the latest parse on this reader, and stays false until some parse sets
	 * it.
	 */
	public boolean resultIsDTMF() {
		return inputIsDtmf;
	}
}
