/*
 * Asks a speech server to verify one speaker and keeps the answer, doing all the work inside the
 * constructor. The constructor opens a TCP socket to the given host and port, sends one command
 * line, reads one reply line and hands it to the JSON parser. The parser stores the verification
 * result and the score for the two getters. If connecting, writing, reading or parsing fails, the
 * getters return whatever was set before the failure, which may be the defaults "undefined" and
 * "-1".
 */
package com.jalsator.diamant.dialog.knowledgebase.speakerverification;

import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.utils.DiaManTUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import org.json.JSONObject;

public class BioTester {

	private DialogLogger logger = null;
	/**
	 * Returned unchanged by getBioResult when no usable reply arrives.
	 */
	private String bioResult = "undefined";
	/**
	 * Kept as text because the reply's double score is converted to a String.
	 */
	private String product = "-1";

	public BioTester(String deepAsrSrv, int deepAsrPort, String dialogId, String speakerId, DialogLogger logger) {
				
		this.logger = logger;
		logger.logInfo("BioTester:> performing BioTest on deepASR at "+deepAsrSrv+":"+deepAsrPort+" for dialog:"+dialogId+" and speakerId: "+speakerId);	
		// Try-with-resources closes the reader, the writer and the socket even when writing or
		// reading fails.
		try (
			Socket mrsSock = new Socket(deepAsrSrv, deepAsrPort);
			
			BufferedWriter mrsWriter = new BufferedWriter(new OutputStreamWriter(mrsSock.getOutputStream()));
			BufferedReader mrsReader = new BufferedReader(new InputStreamReader(mrsSock.getInputStream()));

		) {
			logger.log("BioTester:> Socket to MRS server is opened.");
			// With dialogId "d1" and speakerId "s7", the command is "SPKVF_d1#s7".
			String command = "SPKVF_" + dialogId + "#" + speakerId;

			String reply = null;
			// A reply is only read after the command was written and flushed.
			if (writeCommand(mrsWriter, command)) {
				reply = readReply(mrsReader);

			}
			// The reply is null if the write failed, the read failed, or the server closed the
			// stream before sending a line.
			if (reply != null) {
				logger.logInfo("BioTester:> got reply:\n" + reply);
				parseReply(reply);
			}		
			
		}
		catch (IOException exc) {
			logger.logError("BioTester:> Failed to post command, exception is: "+exc);
		}	
		
		logger.log("BioTester:> closed.");
	}
	
	/**
	 * The newline ends the command line, and flush pushes the buffered text onto the socket before
	 * readReply blocks waiting for an answer.
	 */
	protected boolean writeCommand(BufferedWriter bw, String data) {
		try {
			bw.write(data);
			bw.newLine();
			bw.flush();
			return true;
		} catch (IOException e) {
			logger.logError("exception on socket writing: " + DiaManTUtils.getStackTrace(e));
		}
		return false;
	}

	protected String readReply(BufferedReader br) {
		try {
			return br.readLine();
		} catch (IOException e) {
			logger.logError("exception on socket reading: " + DiaManTUtils.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Only "result" and "details.product" are stored; the other detail values are only logged.
	 */
	private void parseReply(String msg) {
		try {
			JSONObject obj = new JSONObject(msg);
			if (obj.has("speakerVerification")) {
				JSONObject speakerIdObj = obj.getJSONObject("speakerVerification");
				String result = speakerIdObj.getString("result");
				logger.logInfo("BioTester:> speakerVerification.result: " + result);
				// Set before the details are read, so a later parse error keeps this result and
				// leaves product at its previous value.
				bioResult = result;

				if (speakerIdObj.has("details")) {
					JSONObject detailsObj = speakerIdObj.getJSONObject("details");
					if (detailsObj.has("gender")) {
						String gender = detailsObj.getString("gender");
						logger.logInfo("BioTester:> speakerVerification.details.gender: " + gender);
					}
					if (detailsObj.has("framesSpoken")) {
						int framesSpoken = detailsObj.getInt("framesSpoken");
						logger.logInfo("BioTester:> speakerVerification.details.framesSpoken: " + framesSpoken);
					}
					if (detailsObj.has("product")) {
						double thisProduct = detailsObj.getDouble("product");
						// A score of 0.87 is stored as "0.87".
						product = thisProduct + "";
						logger.logInfo("BioTester:> speakerVerification.details.product: " + thisProduct);
					}
					if (detailsObj.has("framesSpot")) {
						int framesSpot = detailsObj.getInt("framesSpot");
						logger.logInfo("BioTester:> speakerVerification.details.framesSpot: " + framesSpot);
					}
					if (detailsObj.has("thresholds")) {
						String thresholds = detailsObj.getString("thresholds");
						logger.logInfo("BioTester:> speakerVerification.details.thresholds: " + thresholds);
					}
				}
				
			}else {
				logger.logError("BioTester:> no speakerVerification object gound in reply!");
			}

		} catch (Exception e) {
			// A missing "result" key or a wrongly typed value also ends up here, so no exception
			// leaves the constructor.
			logger.logInfo("BioTester:> exception while parsing json reply:" + DiaManTUtils.getStackTrace(e));
		}

	}
	
	
	/**
	 * @return the bioResult
	 */
	public String getBioResult() {
		return bioResult;
	}

	/**
	 * @return the product
	 */
	public String getProduct() {
		return product;
	}


}
