/*
 * Checks whether the value of a configured input field belongs to a known speaker and, if so, runs
 * a voice verification for that speaker. Construction parses an XML file with JAXB into a map from
 * speaker id to identifier list. validateSpeaker finds a speaker id by exact identifier match and
 * passes it to BioTester with the configured host and port. It then writes the result into a
 * return field, adds it as an entity to the first n-best result, and appends it to that result's
 * JSON annotation string. setDialog must be called before validateSpeaker, because its first step
 * reads the dialog id; it also logs through the logger set with setLogger.
 */
package com.jalsator.diamant.dialog.knowledgebase.speakerverification;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.modules.ResultHandler;
import com.jalsator.diamant.modules.nlu.InterpretationSlot;
import com.jalsator.diamant.modules.nlu.SemanticResultDM;
import com.jalsator.diamant.parsers.speaker.Speaker;
import com.jalsator.diamant.parsers.speaker.SpeakerIDListParser;
import com.jalsator.diamant.utils.DiaManTUtils;
import com.jalsator.diamant.utils.SensitiveDataMasker;

import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.collections.CollectionUtils;

public class Biometrics {

	
	private final String slotName;
	private final String returnSlotName;
	
	private final String speakersFile;
	
	private final String host;
	private final int port;
	
	//store those from the config file
	private Map<String, List<String>> speakerIdentifiers = new HashMap<>();
	
	private DialogLogger logger;
	
	private Dialog dialog;
	
	/**
	 * Builds the copy through the private constructor, so the speakers file is not read again and
	 * each identifier list is new. The logger and dialog are not carried over and must be set on
	 * the copy.
	 */
	public Biometrics getCopy() {
		Map<String, List<String>> identifiersCopy = new HashMap<>();
		 for (Map.Entry<String, List<String>> entry : speakerIdentifiers.entrySet()) {
			 List<String> identifiers = entry.getValue().stream()
				      .map(String::new)
				      .collect(Collectors.toList());
			 
			 identifiersCopy.put(entry.getKey(), identifiers);
		 }
		 
		 return new Biometrics(this.slotName, this.speakersFile, this.returnSlotName, this.host, this.port, identifiersCopy);
	}
	
	public Biometrics(GenericLogger parentLogger, String slotName, String speakersFile, String returnSlotName, String host, String port) throws ApplicationException {
		this.slotName = slotName;
		this.returnSlotName = returnSlotName;
		this.speakersFile = speakersFile;
		this.host = host;
		// A non-numeric port makes Integer.parseInt throw an unchecked NumberFormatException, not
		// ApplicationException.
		this.port = Integer.parseInt(port);
		
		loadSpeakers(parentLogger);
		
	}

	private Biometrics(String slotName, String speakersFile, String returnSlotName, String host, int port, Map<String, List<String>> speakerIdentifiers) {
		this.slotName = slotName;
		this.returnSlotName = returnSlotName;
		this.speakersFile = speakersFile;
		this.host = host;
		this.port = port;
		this.speakerIdentifiers = speakerIdentifiers;
	}

	/**
	 * Any read or parse error is logged and rethrown as ApplicationException, so a Biometrics
	 * object is never built from a file that could not be read.
	 */
	private void loadSpeakers(GenericLogger parentLogger) throws ApplicationException {
		
		try (FileReader speakersReader = new FileReader(this.speakersFile)) {
			
			JAXBContext jaxbContext = JAXBContext.newInstance(SpeakerIDListParser.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
			SpeakerIDListParser speakersList = (SpeakerIDListParser) jaxbUnmarshaller.unmarshal(speakersReader);
			
			List<Speaker> list = speakersList.getSpeakerList();
			for (Speaker each : list) {
				// If two entries share a speaker id, the later entry's identifier list replaces
				// the earlier one.
				this.speakerIdentifiers.put(each.getSpeakerId(), each.getIdentifierList());
			}
			
			
		}
		catch (JAXBException | IOException exc) {
			parentLogger.logError("Biometric:> Exception parsing configuration: "+DiaManTUtils.getStackTrace(exc));
			throw new ApplicationException("Cannot parse bio speakers configuration!");
		}
			
	}
	
	public void validateSpeaker(FieldsContainer fields) {

		// get identifier
		String dialogId = dialog.getDialogId();
		
		Field identifierField = fields.getField(slotName);
		// These defaults are written to the return slot when the input field is missing or no
		// speaker matches.
		String speakerId = "noIvector";
		String product = "-1";
		if (identifierField != null) {
			String identifierValue = identifierField.getFieldInstanceValue();
						
			// remove spaces!
			identifierValue = identifierValue.replaceAll(" ", "");
			
			String maskedIdentifier = identifierField.maskInstanceValue(identifierValue, SensitiveDataMasker.FILE_LOG);
			
			logger.log("Biometric:> Found identifier entityName: "+ identifierField.getName()+ " in field list, with value: "+maskedIdentifier);
			
			// check against the list
			final String identifierValue2 = identifierValue;
			// Returns the first speaker whose list contains the exact value. HashMap order is
			// unspecified, so if two speakers list the same identifier, either one can be picked.
			String speaker = speakerIdentifiers
					.entrySet()
					.stream()
					.filter(e -> e.getValue().contains(identifierValue2))
					.map(Map.Entry::getKey)
					.findFirst()
					.orElse(null);
			
			if (speaker != null) {
				
				logger.log("Biometric:> Matched speaker from identifier, with id: "+speaker);
				
				// perform bio test
				BioTester bioTester = new BioTester(this.host, this.port, dialogId, speaker, logger);
					
				// This can be "undefined" if the BioTester call failed.
				speakerId = bioTester.getBioResult();
				product = bioTester.getProduct();
			}
		}
		else {
			logger.logError("Biometric:> Configuration Error: entityName: "+slotName+ " is not a valid Field.");
		}
		
		//put corresponding speaker in return field
		Field returnSlot = fields.getField(this.returnSlotName);
		if (returnSlot != null) {
			returnSlot.updateInstanceValue(speakerId);
			
			ResultHandler resultHandler = dialog.getResultHandler();
			SemanticResultDM semanticResult = null;
			// Only the top n-best entry is updated.
			if ((resultHandler != null) && (CollectionUtils.isNotEmpty(resultHandler.getNBestResults()))) {
				semanticResult = (SemanticResultDM) resultHandler.getNBestResults().get(0);
			}
			
			if (semanticResult != null) {
				//update result JSON for the dm result
				semanticResult.addResultEntity(new InterpretationSlot(this.returnSlotName, speakerId, null, 0, 0), 1);
				
				// update annotations so that the new slot is displayed in logs
				String oldJsonAnnotations = semanticResult.getJsonAnnotation();
				String newJsonAnnotations = "";
				// With no previous annotations, a one-element array is built with bounds "0-1".
				if ((oldJsonAnnotations == null) || ("[]".equals(oldJsonAnnotations))) {
					newJsonAnnotations = "[{\"slot\":\""+returnSlotName+"\",\"slotValue\":\""+speakerId+"\",\"confidence\":\""+product+"\",\"bounds\":\"0-1\"}]";
				}
				else {
					// Drops the last character, expected to be the closing "]", so a new object
					// can be appended, turning "[{a}]" into "[{a}, {new}]".
					String oldTrimmedJsonAnnotations = oldJsonAnnotations.substring(0, oldJsonAnnotations.length() - 1);
					int uttLength = 1;
					if (semanticResult.getUtterance() != null)
						uttLength = semanticResult.getUtterance().length();
					newJsonAnnotations = oldTrimmedJsonAnnotations + ", {\"slot\":\""+returnSlotName+"\",\"slotValue\":\""+speakerId+"\",\"confidence\":\""+product+"\",\"bounds\":\"0-"+uttLength+"\"}]";
				}
				semanticResult.setJsonAnnotation(newJsonAnnotations);
			}
			
			// Logs the value read back from the field after the update.
			logger.log("Biometric:> Biometric returnSlot changed to: "+returnSlot.getFieldInstanceValue());
		}
		else {
			logger.logError("Biometric:> Configuration Error: returnSlot: "+returnSlotName+ " is not a valid Field.");
		}
			
	}

	/**
	 * @return the logger
	 */
	public DialogLogger getLogger() {
		return logger;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(DialogLogger logger) {
		this.logger = logger;
	}
	
	@Override
	public String toString() {	
		return "Slot: "+this.slotName+", Return Slot: "+this.returnSlotName+", Speakers' File: "+this.speakersFile;
	}
	
	public Dialog getDialog() {
		return dialog;
	}

	/**
	 * Must be set before validateSpeaker, which reads the dialog id and the result handler from
	 * it.
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
}
