package com.jalsator.diamant.dialog;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.custommodule.DataPooler;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.platformfields.TranscriptionField;
import com.jalsator.diamant.dialog.dialogstate.DialogState;
import com.jalsator.diamant.dialog.promptlibrary.PromptID;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Dialog related utils methods
 */
public class DialogUtils {

  private static final String COLON = ":";
  private static final String NEWLINE = "\n";

  private DialogUtils() {}

  /**
   * Returns false for an empty or null list. "all" needs every instance value to equal value; any
   * other mode, unknown ones included, falls back to "any". A null mode throws
   * NullPointerException from the String switch.
   */
  private static boolean matchesFieldValues(List<FieldInstance> fieldInstanceList, String value, String matchingMode) {
    if(CollectionUtils.isEmpty(fieldInstanceList)) return false;
    switch (matchingMode) {
      case "all":
        return fieldInstanceList.stream().map(FieldInstance::getValue).allMatch(value::equals);
      default:
      case "any":
        return fieldInstanceList.stream().map(FieldInstance::getValue).anyMatch(value::equals);
    }
  }

  /**
   * Expects a reference starting with "#F_", whose first three characters are dropped unchecked:
   * "#F_city" looks up field "city". An unknown field gives an empty list rather than null.
   */
  private static List<String> getFieldValues(String value, FieldsContainer fc) {
    String fieldName = value.substring("#F_".length());
    Field compareField = fc.getField(fieldName);
    return compareField != null ? compareField.getFieldInstances().stream()
        .map(FieldInstance::getValue)
        .collect(Collectors.toList()) : new ArrayList<>();
  }

  /**
   * Check whether a given value equals to the value of the field instances
   *
   * @param fieldInstanceList list of field instances to be checked
   * @param value vlalue against which the field instance list should be checked
   * @param matchingMode mode to be used for comparison of the values
   * @param fc FieldsContainer
   * @return true if the values match or false otherwise
   */
  public static boolean isFieldInstanceValueApplicable(List<FieldInstance> fieldInstanceList, String value,
      String matchingMode, FieldsContainer fc) {
    // A list that is null or empty never matches, even when the reference resolves to nothing.
    if (CollectionUtils.isEmpty(fieldInstanceList)) return false; //shortcut for empty list
    // need to check allowed values
    List<String> compareValues = new ArrayList<>();
    // value is reference
    if (value.startsWith("#F_")) {
      // A reference field with several values matches if any one of them matches under the mode.
      // With reference values [A, B], mode "all" and instances [B, B], the result is true via B.
      // An unknown reference field adds nothing, so the result is false.
      compareValues.addAll(getFieldValues(value, fc));
    } else {
      compareValues.add(value); // add constant value
    }
    return compareValues.stream().anyMatch(v -> matchesFieldValues(fieldInstanceList, v, matchingMode));
  }

  /**
   * Get the data which should be transmitted to the platform
   *
   * @param dialog Dialog
   * @param platformData Data received from the platform
   * @return the data that should be transmitted to the platform
   */
  public static String getAttachedData(Dialog dialog, String platformData) {
    String transferData = "";
    Application app = dialog.getApp();
    FieldsContainer fieldsContainer = dialog.getFieldList();
    DataPooler customModule = dialog.getCustomModule();
    DialogLogger dLogger = dialog.getLogger();

    // The property picks how platform and custom-module data are combined. Logging happens before
    // cooking, so the log shows raw prompt IDs and [MSG:...] markers.
    ApplicationProperty.AttachedDataSource src = ApplicationProperty.AttachedDataSource
        .getAttachedDataSource(app.getApplicationProperty("dm.attachedDataSource"));
    switch (src) {
      case PLATFORM:
        // Empty or null platform data leaves the result as "", never null.
        if (StringUtils.isNotEmpty(platformData)) {
          transferData = platformData;
        }

        break;
      case CUSTOM:
        transferData = customModule.getTransferData(fieldsContainer);
        break;
      case MERGE:
        // Parts are joined with ';' only when the platform part is present and doesn't already end
        // in one. "a=1" plus custom "b=2" gives "a=1;b=2". With no platform data, only the custom
        // data is used.
        if (StringUtils.isNotEmpty(platformData)) {
          transferData = platformData;
          /* separate data in case we have multiple parts in the 'platformData' */
          if (!transferData.endsWith(";")) {
            transferData += ";";
          }
        } // else no attached data from platform

        transferData += StringUtils.defaultString(customModule.getTransferData(fieldsContainer));
        break;
      // Any other source behaves like PLATFORM.
      default:
        // PLATFORM
        if (StringUtils.isNotEmpty(platformData)) {
          transferData = platformData;
        }
    }

    if (app.hasLogAttachedData()) {
      dLogger.log("TransferData: " + transferData);
    }

    transferData = cookStringData(dialog, transferData);

    return transferData;
  }

  /**
   * Process a string containning prompt IDs (#...#) and prompt overrides [MSG:...]
   *
   * @param d Calling dialog
   * @param fieldString the string to be processed
   * @return the processed string
   */
  public static String cookStringData(Dialog d, String fieldString) {
    String cookedStr = fieldString;
    PromptLibrary promptLibrary = d.getPromptLibrary();

    // Prompt binding only runs when a '#' is present; null or empty input is returned unchanged.
    if (StringUtils.isNotEmpty(cookedStr) && cookedStr.contains("#")) {

      /* Protect escaped hashes (\#) */
      boolean hashChanged = false;
      // Escaped hashes are swapped for a marker so they are not read as prompt ID delimiters
      // (#...#). Restoring turns the marker into a bare '#', so the backslash is dropped. Any
      // marker text already in the input also becomes '#' when an escaped hash was present.
      if (cookedStr.contains("\\#")) {
        cookedStr = cookedStr.replace("\\#", "-KAGELKIA-");
        hashChanged = true;
      }

      List<String> fieldNames = promptLibrary.findFields(new PromptID(cookedStr));

      // Arguments are positional: the i-th realized value belongs to the i-th field name returned
      // by findFields.
      PromptID[] argsTmp = new PromptID[fieldNames.size()];
      int i = 0;
      for (String fieldName : fieldNames) {
        argsTmp[i] = d.getFieldList().getFieldRealizedValue(fieldName);
        i++;
      }

      PromptID promptID = new PromptID(cookedStr);
      cookedStr = promptLibrary.bindPrompt(promptID, argsTmp, d.getLogger()).getString();

      if (hashChanged) {
        cookedStr = cookedStr.replace("-KAGELKIA-", "#");
      }

      if (d.getApp().hasLogAttachedData()) {
        d.getLogger().log("Cooked data: " + cookedStr);
      }
    } // end if(cooked string contains '#')

    // Runs after binding, so [MSG:...] markers produced by bound field values are expanded too.
    if (StringUtils.isNotEmpty(cookedStr) && cookedStr.contains("[MSG:")) {
      cookedStr = promptLibrary.replaceAnnouncementPropertiesStr(cookedStr, d.getLogger());
    }

    return cookedStr;
  }

  /**
   * Find the appropriate {@link PromptLevel} based on the state
   *
   * @param dlgState the dialog state
   * @return the appropriate {@link PromptLevel}
   */
  public static PromptLevel findPromptType(DialogState dlgState) {
    PromptLevel pt;

    // MINIMUM has no prompt level of its own and uses NORMAL, as does any unlisted level.
    switch (dlgState.getEscalationLevel()) {
      case NORMAL:
        pt = PromptLevel.NORMAL;
        break;
      case MINIMUM:
        pt = PromptLevel.NORMAL;
        break;
      case ERROR:
        pt = PromptLevel.ERROR;
        break;
      case UNRECOVERED:
        pt = PromptLevel.UNRECOVERED;
        break;
      default:
        pt = PromptLevel.NORMAL;
        break;
    }

    return pt;
  }

  /**
   * Logs the parameters sent to a page
   *
   * @param d Dialog where the parameters will be used
   * @param app Application to which the Dialog belongs to
   * @param params The parameters (name-value pairs) to log
   */
  static void logParameters(Dialog d, Application app, Map<String, String> params) {
    Set<String> keys = params.keySet();
    boolean empty = true;

    DialogState dState = d.getDialogState();
    PromptAction pa = dState.getLastAction();

    StringBuilder dumpedParams = new StringBuilder("Parameters sent to the page:");

    // Names are logged as-is. Null or empty values are logged as " No Value", and only non-empty
    // values are masked and bracket-escaped.
    for (String s : keys) {
      empty = false;
      dumpedParams.append("\n").append("\t").append("name: ").append(s).append(" value: ");
      String value = params.get(s);
      if (StringUtils.isEmpty(value)) {
        dumpedParams.append(" No Value");
      } else {
        /* Check for sensitive values */
        if (app.hasSensitiveField()) {
          // The application's sensitive-value mapping is applied first. The key rule below then
          // replaces the whole value for keys containing "result" or "utt" (e.g. "utterance").
          // This happens only when the last action has a suppression level above zero.
          value = app.getValueForLogging(value);
        }

        if ((pa != null && pa.getLogSuppressionLevel() > 0)
            && (s.contains("result") || s.contains("utt"))) {
          value = "*** sensitive content protected ***";
        }

        dumpedParams.append(escapeXML(value));
      }
    }

    // A map with no entries logs "none" right after the header.
    if (empty) {
      dumpedParams.append("none");
    }
    d.getLogger().log(dumpedParams.toString());
  }

  /**
   * Angle brackets become square brackets rather than XML entities, so "<b>" becomes "[b]". A null
   * argument throws NullPointerException.
   */
  public static String escapeXML(String s) {
    return s.replace('<', '[').replace('>', ']');
  }

  /**
   * Returns the fields and their status (Ignoring Undefined ones) in a string
   */
  static String getFieldsStatus(final FieldsContainer fc) {
    String fieldsStatus = "";
    /* Escaping undefined fields */
    fieldsStatus += "Fields status (Ignoring Fields with Status Undefined):" + NEWLINE + "\t";
    // Fields with UNDEFINED status and transcription fields are left out. The rest are sorted by
    // lower-cased name and joined with newline plus tab. An empty result leaves only the header
    // and a tab.
    fieldsStatus += fc.getAllFields().entrySet().stream()
        .map(Map.Entry::getValue)
        .filter(not(e -> FieldStatus.UNDEFINED == e.getStatus()))
        .filter(not(e -> (e instanceof TranscriptionField))) // skip Trx fields
        .sorted(Comparator.comparing(s -> s.getName().toLowerCase())) // case insensitive
        .map(Field::printField)
        .collect(Collectors.joining(NEWLINE + "\t"));
    return fieldsStatus;
  }

  /**
   * Prints all the error counters
   *
   * @param dLogger Logger to use
   * @param fieldsContainer Field container where the error counters are stored
   */
  public static void logErrorCounters(DialogLogger dLogger, FieldsContainer fieldsContainer) {
    // Logging is skipped silently when either argument is null.
    if ((dLogger == null) || (fieldsContainer == null)) {
      return;
    }

    StringBuilder sb = new StringBuilder();
    Field f = fieldsContainer.getNoInputsField();
    // One "name:value" line per counter, in this fixed order.
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getContinuousNoInputsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getNoMatchesField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getContinuousNoMatchesField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getLowConfRejectionsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getContinuousLowConfRejectionsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getContinuousErrorsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getErrorsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getSameStateEventsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);
    f = fieldsContainer.getContinuousSameStateEventsField();
    sb.append(f.getName()).append(COLON).append(f.getFieldInstanceValue()).append(NEWLINE);

    dLogger.log("DialogState:>---" + NEWLINE + "Field counters:" + NEWLINE + sb.toString() + "---");
  }

  /**
   * Same "#F_" precondition as getFieldValues. A missing field, or one with no instances, gives ""
   * rather than null.
   */
  public static String getFirstDynamicFieldInstance(String fieldReference, FieldsContainer fc) {
    List<String> fReferenceValues = getFieldValues(fieldReference, fc);
    return CollectionUtils.isEmpty(fReferenceValues) ? StringUtils.EMPTY : fReferenceValues.get(0);
  }

  /**
   * Hash a supplied string using SHA-512 and the salt supplied by the security service.
   *
   * @param dLogger The dialog specific logger {@link DialogLogger}
   * @param callId The value to hash
   * @return A SHA-512 string or null in case of failure
   */
  public static String hash(DialogLogger dLogger, String callId) {
    try {
      // The salt is appended after the value and the pair is encoded as UTF-8 before hashing. Any
      // failure is logged by its root-cause message and turns into a null return, which callers
      // must handle.
      String salt = DialogManager.getInstance().getSecurityService().getSalt();
      return DigestUtils.sha512Hex((callId + salt).getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      dLogger.logError(
          "Error while hashing value: " + ExceptionUtils.getRootCauseMessage(e));
    }
    return null;
  }

  /**
   * Removes prompt markers and escapes quotes in a prompt.
   * @param prompt value that might need modification
   * @return prompt with escapes on quotes
   */
  public static String normalizePrompt(String prompt) {
    String response = "";
    // A null prompt gives "".
    if (prompt != null) {
      // "[1P], " is removed before "[1P]" so the following comma and space go too: "[1P], Hi"
      // becomes "Hi". Quotes gain a backslash: it's becomes it\'s.
      response = prompt.replaceAll("\\[1P], ", "") // remove users speak signal
          .replaceAll("\\[1P]", "") // remove users speak signal
          .replaceAll("\\[MP]", "")
          .replaceAll("'", "\\\\'")// escape single quote
          .replaceAll("\"", "\\\\\"") // escape double quotes
          .replaceAll("\\[SP]", "")
          .replaceAll("\\[EP]", "");
    }
    return response;
  }

  /**
   * Returns the negation of the given predicate
   * @param t the predicate to negate
   * @param <T> the type
   * @return the negate {@link Predicate} from the specified predicate
   */
  public static <T> Predicate<T> not(Predicate<T> t) {
    return t.negate();
  }

}
