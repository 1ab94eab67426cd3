package com.jalsator.diamant.parsers.appconfig.fieldlist;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.AppStartUpWarning;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.entities.MonetaryEntity;
import com.jalsator.diamant.dialog.components.fields.entities.TemporalEntity;
import com.jalsator.diamant.dialog.components.fields.enums.entities.AutoUpdate;
import com.jalsator.diamant.dialog.components.fields.platformfields.AniField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousLowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousNoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ContinuousSameStateEventsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CriticalErrorField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CurrentHourField;
import com.jalsator.diamant.dialog.components.fields.platformfields.CurrentTimeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DBConnectionErrorField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DialogAct;
import com.jalsator.diamant.dialog.components.fields.platformfields.DialogIDField;
import com.jalsator.diamant.dialog.components.fields.platformfields.DnisField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ErrorsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.ExtensionField;
import com.jalsator.diamant.dialog.components.fields.platformfields.InputModeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LineTypeField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LocaleField;
import com.jalsator.diamant.dialog.components.fields.platformfields.LowConfRejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.MaxDurationReachedField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoInputsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.NoMatchesField;
import com.jalsator.diamant.dialog.components.fields.platformfields.PolarityField;
import com.jalsator.diamant.dialog.components.fields.platformfields.RejectionsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SameStateEventsField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SessionChannelField;
import com.jalsator.diamant.dialog.components.fields.platformfields.SpeechActField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TermCharField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TimestampField;
import com.jalsator.diamant.dialog.components.fields.platformfields.TranscriptionField;
import com.jalsator.diamant.dialog.components.fields.platformfields.monetaryfields.MonetaryAmountField;
import com.jalsator.diamant.dialog.components.fields.platformfields.temporalfields.TimeRelativeToNowField;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserEmail;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserFirstName;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserId;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserLastName;
import com.jalsator.diamant.dialog.components.fields.platformfields.user.UserPhoneNumber;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.GenericParser;
import com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers.EntityParser;
import com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers.MonetaryEntityInfo;
import com.jalsator.diamant.parsers.appconfig.fieldlist.entityparsers.TemporalEntityInfo;

import java.text.SimpleDateFormat;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * FieldListParser manages the creation of Fields in the case of declared in the AppCOnfig.xml device.
 * The fields are declared inside the FieldList XML node, and once created the array of fields can be retrieved by calling FieldListParser.getFieldList()
 */
public class FieldListParser extends GenericParser {
	
	private FieldsContainer fields;	//< the resulting array of fields
	
	public FieldListParser(Application application) {
		super(application);
		// One container lives for the parser's lifetime. Each parseElement call adds to it, and
		// the unconditional platform fields are added again on each call.
		fields = new FieldsContainer();
	}

	/**
	 * Starts the parsing of the provided XML node. It should get a "FieldList" node so then we parse all the "Field" children.
	 * At the end we make sure that certain platform required fields are present, creating them as in default values if the XML didn't!...
	 * It throws an Application exception in the case of some wrong with the XML data.
	 */
	@Override
	public void parseElement(Node XMLnode) throws ApplicationException {
		// Parsing writes through the DialogManager singleton, so it must be available before the
		// application config is loaded.
		DialogManager.getInstance().log("AppConfigParser:> Parsing FieldList...");
		NodeList fieldNodes = XMLnode.getChildNodes();
		// getChildNodes also returns whitespace text and comment nodes. This check rejects only a
		// completely empty FieldList; one holding no "Field" elements still passes.
		if(fieldNodes.getLength() == 0)	throw new ApplicationException("No field found in the FieldList");
		//recorrem cada node fill
		for(int i=0; i < fieldNodes.getLength(); i++) {
			// Only element nodes named exactly "Field" are handled, and any other child is skipped
			// silently.
			if("Field".equals(fieldNodes.item(i).getNodeName()))	parseField(fieldNodes.item(i));
		}
		//definim els p-camps obligatoris:
		addDefaultFields();
	}
	
	
	/**
	 * This method adds the required platform fields if they were not provided by the XML
	 */
	private void addDefaultFields() {
		// The fallback defaults match what the XML parsers produce for missing attributes: a null
		// initial value and an empty realizer.
		if(fields.getIntent() == null)			fields.add(new IntentField(application, null, ""));
		if(fields.getExtensionField() == null)	fields.add(new ExtensionField(application));
		if(fields.getTimestampField() == null)	fields.add(new TimestampField(application)); //timestamp
		if(fields.getLocale() == null)			   fields.add(new LocaleField(application)); //locale
		if(fields.getUserEmail() == null)	fields.add(new UserEmail(application, "", ""));
		if(fields.getUserId() == null)	fields.add(new UserId(application, "", ""));
		if(fields.getUserFirstName() == null)	fields.add(new UserFirstName(application, "", ""));
		if(fields.getUserLastName() == null)	fields.add(new UserLastName(application, "", ""));
		if(fields.getUserPhoneNumber() == null)	fields.add(new UserPhoneNumber(application, "", ""));
		if(fields.getDnisField() == null)		fields.add(new DnisField(application, null, "")); //dnis
		if(fields.getAniField() == null)		   fields.add(new AniField(application, null, ""));
		//definim els continuousNoInput:
		fields.add(new ContinuousNoInputsField(application));
		fields.add(new NoInputsField(application));
		fields.add(new DialogIDField(application));
		fields.add(new ContinuousNoMatchesField(application));
		fields.add(new ContinuousRejectionsField(application));
		fields.add(new RejectionsField(application));
		fields.add(new NoMatchesField(application));
		fields.add(new ContinuousLowConfRejectionsField(application));
		fields.add(new ContinuousSameStateEventsField(application));
		fields.add(new ContinuousErrorsField(application));
		fields.add(new SameStateEventsField(application));
		fields.add(new PolarityField(application));
		fields.add(new LowConfRejectionsField(application));
		fields.add(new ErrorsField(application));
		fields.add(new SessionChannelField(application));
		fields.add(new TranscriptionField(application));
		fields.add(new LineTypeField(application));
		fields.add(new InputModeField(application));
		fields.add(new DBConnectionErrorField(application));
		fields.add(new CriticalErrorField(application));
		fields.add(new MaxDurationReachedField(application));
		fields.add(new CurrentTimeField(application));
		fields.add(new CurrentHourField(application));
		fields.add(new SpeechActField(application));
		fields.add(new DialogAct(application));
        fields.add(new TimeRelativeToNowField(application));
        fields.add(new MonetaryAmountField(application));
        fields.add(new TermCharField(application));
	}
	
	
	/**
	 * Checks the field that is defined in the param node and manages to add/initialize the correspondant field.
	 */
	private void parseField(Node XMLnode) throws ApplicationException { 
		String nodeName;
		//obtenim el nom:
		nodeName =  XMLnode.getAttributes().getNamedItem("name") != null ? XMLnode.getAttributes().getNamedItem("name").getNodeValue(): null;
		if(nodeName == null)			throw new ApplicationException("Field with no name found!");
		
		// Names are matched exactly and case-sensitively. Note "User.Email" with a capital E next
		// to "User.firstName". A name matching no case falls through to parseGenericField.
		switch(nodeName) {
			case "Intent":			parseIntentField(XMLnode); break;
			case "Extension":		parseExtensionField(XMLnode); break;
			case "Locale":			parseLocaleField(XMLnode); break;
			case "Timestamp":		parseTimestampField(XMLnode); break;
			case "Dnis":			parseDnisField(XMLnode); break;
			case "Ani":				parseAniField(XMLnode); break;
			// These five names share one branch, and parseUserField picks the concrete class by
			// the same names.
			case "User.id":
			case "User.Email":
			case "User.firstName":
			case "User.phoneNumber":
			case "User.lastName":
									parseUserField(XMLnode, nodeName); break;
			default:				parseGenericField(XMLnode, nodeName);break;
		}
		// This runs for every named field, including auxiliary ones that parseGenericField does
		// not add to the container.
		applyInitFromParam(XMLnode, nodeName);
	}
	
	
	/**
	 * Parses a "generic" kind of field. It could be an entity, a date etc, but not a p-field.
	 */
	private void parseGenericField(Node XMLnode, String nodeName)throws ApplicationException {
		FieldType fType;
		boolean noTracking;
		String realizer;
		String initialValue;
		boolean profile;
		String profileExpireTime;
		String sensitiveField;
		// Only the exact string "true" makes a field auxiliary. A missing attribute becomes "" and
		// the field is created.
		String isAuxiliar;  //note: Field parser will ignore auxiliar fields
		String realizeType;
		Field currField;
		//- first of all, check the type:
		fType = XMLnode.getAttributes().getNamedItem("type") != null ?
				FieldType.getFieldTypeFromDeclaration(XMLnode.getAttributes().getNamedItem("type").getNodeValue()) : FieldType.ENTITY;
		
		//- save tracking
		noTracking = XMLnode.getAttributes().getNamedItem("noTracking") != null && "true".equals(XMLnode.getAttributes().getNamedItem("noTracking").getNodeValue()) ? true : false;
		
		//- inicialitzem realizer:
		realizer = XMLnode.getAttributes().getNamedItem("realizer") != null ? XMLnode.getAttributes().getNamedItem("realizer").getNodeValue() : "";
		
		//initialValue attribute
		initialValue  = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		//restoreFromProfile attribute:
		profile =  XMLnode.getAttributes().getNamedItem("restoreFromProfile") != null 
				&& "true".equalsIgnoreCase(XMLnode.getAttributes().getNamedItem("restoreFromProfile").getNodeValue()) ? true : false;
		
		//profileExpireTime argument:
		profileExpireTime = XMLnode.getAttributes().getNamedItem("profileExpireTime") != null ? XMLnode.getAttributes().getNamedItem("profileExpireTime").getNodeValue() : null;
		
		//isAuxiliar argument:
		isAuxiliar = XMLnode.getAttributes().getNamedItem("isAuxiliar") != null ? XMLnode.getAttributes().getNamedItem("isAuxiliar").getNodeValue() : "";
		
		//realizeType argument:
		realizeType = XMLnode.getAttributes().getNamedItem("realizeType") != null ? XMLnode.getAttributes().getNamedItem("realizeType").getNodeValue() : "NONE";
		
		//es substitueixen possibles aliases de l'initial value
		DialogManager instance = DialogManager.getInstance();
		
		 // Alias substitution is applied only to a value that is present. A missing initialValue
		 // stays null.
		 if(initialValue != null)		initialValue = instance.checkForAlias(initialValue);
		 // The saveToProfile codes are 0 = never, 1 = always ("true", "yes" or "always"), and 2 =
		 // "whenValid". A missing attribute or any other value, including a different letter case,
		 // gives 0.
		 int saveToProfile = 0;
		 
		 if(XMLnode.getAttributes().getNamedItem("saveToProfile") != null) {
			 switch(XMLnode.getAttributes().getNamedItem("saveToProfile").getNodeValue()) {
			 	case "true": 
			 	case "yes": 
			 	case "always":		saveToProfile = 1; break;
			 	case "whenValid":	saveToProfile = 2; break;
			 	default:			saveToProfile = 0;
			 }
		 }
		 //- now we search for the initToStartType, to determine if the current field is set to be used on start up:
		 if(XMLnode.getAttributes().getNamedItem("initToStartType") != null
				&& "true".equalsIgnoreCase(XMLnode.getAttributes().getNamedItem("initToStartType").getNodeValue())) {
			 //multiple startup fields: the last one wins
			 if(application.getStartTypeField().length() > 0) {
				 // When several fields set initToStartType, the last one parsed wins. The earlier
				 // choice is reported as a log warning and a startup warning.
				 instance.logWarning("AppConfigParser:> Duplicated STARTTYPE_FIELD found!!! ignoring previous..");
				 //we generate a startup warning:
				 application.addStartupWarning(new AppStartUpWarning(AppStartUpWarning.WarningType.APP_CONFIG, "Double STARTTYPE_FIELD found on fields! Ignoring previous..."));
			 }
			 // The start type field is set before the isAuxiliar check, so an auxiliary field can
			 // become the start type field even though it is never added.
			 application.setStartTypeField(nodeName);
			 instance.log("AppConfigParser:> app STARTTYPE_FIELD set to: "+nodeName);
		 }
		 
		 //search for the sensitive field and its mask:
		 sensitiveField = "None";
		 if(XMLnode.getAttributes().getNamedItem("suppressLogging") != null) {
			 sensitiveField = XMLnode.getAttributes().getNamedItem("suppressLogging").getNodeValue();
			 if(sensitiveField != null) sensitiveField = instance.checkForAlias(sensitiveField); //si es un alias-handlebar s'ha de substituir...
			 if(!"None".equals(sensitiveField))  {
				 // A field is registered as sensitive only when the mask, after alias
				 // substitution, differs from "None". This also happens before the isAuxiliar
				 // check.
				 application.addSensitiveField(nodeName, sensitiveField); //we add the field on the list of sensitive fields
				 instance.log("AppConfigParser:> Field '"+nodeName+"' has the suppressLogging option active, with mask: "+sensitiveField);
			 }
		 }
		// Auxiliary fields skip creation only. The alias substitution, start type and sensitive
		// field registration above have already been applied to them.
		if(!"true".equals(isAuxiliar)) {
			//switch according the field type:
			switch(fType) {
				case TEMPORAL_ENTITY:
					// EntityParser reads the temporal-specific attributes from the same node.
					// autoUpdate is read separately and passed alongside them.
					TemporalEntityInfo tempInfo = EntityParser.parseTemporalEntity(XMLnode, nodeName);
					currField = new TemporalEntity(nodeName, realizer, noTracking, initialValue, saveToProfile, profile, profileExpireTime, sensitiveField, application, realizeType,
							AutoUpdate.getEnum(getAttributeValue(XMLnode, "autoUpdate")), tempInfo.getAutoResolution(),
							tempInfo.getUnitType(), tempInfo.getResolutionDirection(), tempInfo.isShiftInvalidDate(), FieldType.TEMPORAL_ENTITY); break;
				case MONETARY_ENTITY:
					MonetaryEntityInfo monetInfo = EntityParser.parseMonetaryEntity(XMLnode, nodeName);
					currField = new MonetaryEntity(nodeName, realizer, noTracking, initialValue, saveToProfile, profile, profileExpireTime, sensitiveField, application, realizeType,
							AutoUpdate.getEnum(getAttributeValue(XMLnode, "autoUpdate")), monetInfo.getCurrency(), FieldType.MONETARY_ENTITY); break;
				default:
					currField = new Field(nodeName, realizer, noTracking, initialValue, saveToProfile, profile, profileExpireTime, sensitiveField, application, realizeType, fType);
			}
			//now we add the created field to the fieldsContainer
			fields.add(currField);
		}
	}
	
	/**
	 * This method parses an user field..
	 */
	private void parseUserField(Node XMLnode, String nodeName)throws ApplicationException {
		Field field;
		String initVal;
		String realizer;
		
		initVal = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null)				initVal = DialogManager.getInstance().checkForAlias(initVal);
		realizer = XMLnode.getAttributes().getNamedItem("realizer") != null ? XMLnode.getAttributes().getNamedItem("realizer").getNodeValue() : "";
		switch(nodeName) {
			case "User.id":				field = new UserId(application, initVal, realizer); break;
			case "User.Email":			field = new UserEmail(application, initVal, realizer); break;
			case "User.firstName":		field = new UserFirstName(application, initVal, realizer); break;
			case "User.phoneNumber":	field = new UserPhoneNumber(application, initVal, realizer); break;
			case "User.lastName":		field = new UserLastName(application, initVal, realizer); break;
			// This is reached only for a name outside the five handled above. parseField routes
			// only those five names here.
			default:					throw new ApplicationException("Unknown user field name '"+nodeName+"'");
		}
		fields.add(field); //adds the field to the list of fields
	}
	
	/**
	 * Parses the intent field
	 */
	private void parseIntentField(Node XMLnode)throws ApplicationException {
		String initVal;
		String realizer;
		
		initVal = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null) initVal = DialogManager.getInstance().checkForAlias(initVal);
		realizer = XMLnode.getAttributes().getNamedItem("realizer") != null ? XMLnode.getAttributes().getNamedItem("realizer").getNodeValue() : "";
		IntentField intentF = new IntentField(application, initVal, realizer);
		
		//now add the intent field with the given attributes:
		fields.add(intentF);
	}
	
	/**
	 * Parses the metadata field extension
	 */
	private void parseExtensionField(Node XMLnode)throws ApplicationException {
		// Extension and Locale take only an initial value; any "realizer" attribute on them is not
		// read.
		String initVal;
		
		//initialValue attribute
		initVal  = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null) initVal = DialogManager.getInstance().checkForAlias(initVal);
		ExtensionField extF = new ExtensionField(application, initVal);
		//now add the extensionField:
		fields.add(extF);
	}
	
	/**
	 * Parses the metadata field dnis
	 */
	private void parseDnisField(Node XMLnode)throws ApplicationException {
		String initVal;
		String realizer;
		
		//initialValue attribute
		initVal  = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null) initVal = DialogManager.getInstance().checkForAlias(initVal);
		realizer = XMLnode.getAttributes().getNamedItem("realizer") != null ? XMLnode.getAttributes().getNamedItem("realizer").getNodeValue() : "";
		DnisField dnisF = new DnisField(application, initVal, realizer); //dnis
		//now add the dnis field:
		fields.add(dnisF);
	}
	
	/**
	 * Parses the metadata field ani
	 */
	private void parseAniField(Node XMLnode)throws ApplicationException {
		String initVal;
		String realizer;
		
		//initialValue attribute
		initVal  = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null) initVal = DialogManager.getInstance().checkForAlias(initVal);
		realizer = XMLnode.getAttributes().getNamedItem("realizer") != null ? XMLnode.getAttributes().getNamedItem("realizer").getNodeValue() : "";
		AniField aniF = new AniField(application, initVal, realizer); //ani
		//now add the ani field:
		fields.add(aniF);
	}
	
	/**
	 * Parses the metadata field locale
	 */
	private void parseLocaleField(Node XMLnode)throws ApplicationException {
		String initVal;
		
		//initialValue attribute
		initVal  = XMLnode.getAttributes().getNamedItem("initialValue") != null ? XMLnode.getAttributes().getNamedItem("initialValue").getNodeValue() : null;
		if(initVal != null) initVal = DialogManager.getInstance().checkForAlias(initVal);
		LocaleField localeF = new LocaleField(application, initVal); //locale
		//now add the locale field:
		fields.add(localeF);
	}
	
	/**
	 * parses the param field named timestamp
	 */
	private void parseTimestampField(Node XMLnode) throws ApplicationException {
		String format;
		
		//default pattern
		format =  "yyyy-MM-dd HH:mm:ss.SSS";
		//search for a format argument to parse :
		if(XMLnode.getAttributes().getNamedItem("storeTimeStamp") != null) {
			// When a "storeTimeStamp" attribute is present, the pattern is read from it.
			format = XMLnode.getAttributes().getNamedItem("storeTimeStamp").getNodeValue();
            try {
            	// The SimpleDateFormat instance is built only so an invalid pattern throws
            	// IllegalArgumentException now, at config load, instead of when a timestamp is
            	// first formatted.
            	new SimpleDateFormat(format);
            } catch(IllegalArgumentException e) {
            		DialogManager.getInstance().logError("AppConfigParser:> Cannot parse storeTimeStamp argument '"+format+"' to date format!");
            		throw new ApplicationException("Invalid format used in the storeTimeStamp argument!");
            }
		}
		//crida al constructor de param field
		TimestampField timeStamp_f =  new TimestampField(application, format); //creates the timestampField
		//now add the timestamp:
		fields.add(timeStamp_f);
	}

	/**
	 * Adds a new field param to the application list of fields to initialize...
	 */
	private void applyInitFromParam(Node XMLnode, String nodeName) {
		// A null node means there are no attributes to read, so nothing is registered.
		if(XMLnode == null)  return;
		DialogManager instance = DialogManager.getInstance();
		
		if(XMLnode.getAttributes().getNamedItem("initFromParam") != null) {
			String paramName = XMLnode.getAttributes().getNamedItem("initFromParam").getNodeValue();
			// The value "false", in any letter case, turns the option off. Any other value,
			// including an empty one, is registered as a parameter name.
			if("false".equalsIgnoreCase(paramName)) return;
			// For example, initFromParam="callerId" on field "Ani" registers {"callerId", "Ani"}:
			// index 0 is the parameter and index 1 is the field.
			String[] newParamField = {paramName, nodeName}; //this is an array where first position is the param var name, and the second is field name where we should set the init value
			application.addParamToField(newParamField);
			instance.log("AppConfigParser:> field '"+nodeName+"' will get an initial value from param: "+paramName);
		}
	}
	
	/**
	 * getFieldList is used to get the resulting field list
	 * @return the FieldsContainer that contains the Fields parsed from the FieldList
	 */
	public FieldsContainer getFieldList() {
		// This returns the same container that parseElement fills, not a copy. Call it after
		// parsing so the default fields are included.
		return fields;
	}
}
