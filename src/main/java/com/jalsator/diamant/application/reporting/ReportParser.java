/*
 * Converts Report objects to and from XML files with JAXB, using one marshaller and one
 * unmarshaller created once from a context bound to Report. Writing failures reach the caller as
 * ApplicationException, while reading failures are only logged and yield an empty report.
 */
package com.jalsator.diamant.application.reporting;

import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.loggers.GenericLogger;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.nio.file.Path;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class ReportParser {
	private Unmarshaller unmarshaller;
	private Marshaller marshaller;
	private GenericLogger logger;
	
	public ReportParser(GenericLogger logger) {
		JAXBContext jaxbContext = null;
		try {
			jaxbContext = JAXBContext.newInstance(Report.class);
			marshaller = jaxbContext.createMarshaller();
			// Formatted output writes the XML with line breaks and indentation.
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			
			unmarshaller = jaxbContext.createUnmarshaller();	
			
			this.logger = logger;
		} catch (JAXBException e) {
			logger.logError("ReportParser:>" + " Error while initializing report parser: " + DiaManTUtils.getStackTrace(e));
		}
		
	}
	
	public void toXml(Report report, Path fileToWrite) throws ApplicationException {
		try {
			marshaller.marshal(report, fileToWrite.toFile());
		} catch (JAXBException e) {
			throw new ApplicationException("Error while marshalling report xml: " + ExceptionUtils.getMessage(e));
		}
	}
	
	/**
	 * Starts from an empty Report so that an unreadable or invalid file gives the caller empty
	 * intent and extension lists instead of an exception.
	 */
	public Report fromXML(Path fileToParse) {
		Report report = new Report();
		try {
			report = (Report) unmarshaller.unmarshal(fileToParse.toFile());
		} catch (JAXBException e) {
			logger.logError("ReportParser:>" + " Error while parsing Report file: " + DiaManTUtils.getStackTrace(e));
		}
		return report;
	}
}
