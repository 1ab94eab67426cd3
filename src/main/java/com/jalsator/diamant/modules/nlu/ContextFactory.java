/*
 * Turns the current dialog state into the DialogContext the NLU engine receives. buildContext is
 * the only entry point. It collects entities from the field container, one or two system actions
 * from the last prompt and announcement, session and target data, and the intent's name and
 * status. It also resolves the n-best mode and maximum n-best count. Both use one lookup chain:
 * the current workflow's properties, then the last prompt action's properties, then the
 * application property, and the first non-empty value wins. The class holds no state and cannot be
 * instantiated.
 */
package com.jalsator.diamant.modules.nlu;

import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.fields.Field;
import com.jalsator.diamant.dialog.components.fields.FieldInstance;
import com.jalsator.diamant.dialog.components.fields.FieldStatus;
import com.jalsator.diamant.dialog.components.fields.FieldType;
import com.jalsator.diamant.dialog.components.fields.FieldsContainer;
import com.jalsator.diamant.dialog.components.fields.entities.MonetaryEntity;
import com.jalsator.diamant.dialog.components.fields.entities.TemporalEntity;
import com.jalsator.diamant.dialog.components.fields.platformfields.IntentField;
import com.jalsator.nluengine.nlu.components.modes.Modes;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.ContextField;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.ContextIntent;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.DialogContext;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.Session;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.SystemAction;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.Target;
import com.jalsator.nluengine.workflow.entities.Entity;
import com.jalsator.nluengine.workflow.entities.EntityInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

class ContextFactory {

    private ContextFactory() {
    }

    /**
     * The last prompt action must be non-null here, because buildEntities calls it without a
     * check. The other helpers and the dtmfSlot expression accept null.
     */
    static DialogContext buildContext(Dialog dialog, String currentWorkFlowName, boolean sensitiveData, boolean isDTMF, NLUConfiguration nluConfig, NLUApplication nluApplication) {
        PromptAction lastPromptAction = dialog.getDialogState().getLastAction();
        Map<String, Entity> entities = buildEntities(dialog.getFieldList(), lastPromptAction, dialog.getApp(), dialog.getFieldList().getIntent(), nluApplication);
        List<SystemAction> systemActions = buildSystemActions(dialog, lastPromptAction);
        Session session = buildSession(dialog);
        Target target = buildTarget(dialog);
        ContextIntent contextIntent = buildIntent(dialog.getFieldList().getIntent());

        return DialogContext.builder()
                .systemActions(systemActions)
                .isDTMF(isDTMF)
                .dtmfSlot(dialog.getDialogState().getLastAction() != null ? dialog.getDialogState().getLastAction().getDtmfEntity() : null)
                .sensitiveData(sensitiveData)
                .nbest(ContextFactory.resolveNBestMode(dialog, currentWorkFlowName, lastPromptAction, nluConfig))
                .maxNBest(ContextFactory.resolveMaxNBest(dialog, currentWorkFlowName, lastPromptAction, nluConfig))
                .target(target)
                .session(session)
                .entities(entities)
                .contextIntent(contextIntent)
                .build();
    }

    /**
     * The last prompt action and the intent's state decide which fields become entities. putAll
     * runs in order, so a second map overwrites a same-named field from the first.
     */
    private static Map<String, Entity> buildEntities(FieldsContainer fieldList, PromptAction lastPromptAction, Application app, IntentField intentField, NLUApplication nluApplication) {
        Map<String, Entity> entities = new HashMap<>();
        Map<String, Field> fields = new HashMap<>();
        // The last prompt asked for the intent and it is still ambiguous or undefined. Every field
        // with a defined status is sent, plus fields related to the intent.
        if(lastPromptAction.isRequestIntentAction() && (intentField.isAmbiguous() || intentField.isUndefined())) {
            fields.putAll(fieldList.getAllFieldsWithStatusNotUndefined());
            fields.putAll(fieldList.getIntentRelatedFieldsWithStatusNotUndefined(nluApplication));
        } else if(lastPromptAction.isRequestIntentAction() && Boolean.parseBoolean(app.getApplicationProperty("nlu.ignoreOldEntities")) && intentField.isFulfilled()) {
            fields.putAll(fieldList.getDialogFieldsWithNotUndefinedStatus());
            fields.putAll(fieldList.getIntentRelatedFieldsWithValueFresh(nluApplication));
        }
        else {
            fields.putAll(fieldList.getDialogFieldsWithNotUndefinedStatus());
            // Collectors.toMap throws IllegalStateException if two selection fields share a name.
            fields.putAll(intentField.getSelectionFields().stream().collect(Collectors.toMap(Field::getName, Function.identity())));
        }
        // Each chosen field becomes one Entity keyed by its map name. Its instances are copied
        // one-to-one, in order, with value, confidence, covered text and features.
        for (Map.Entry<String, Field> entry : fields.entrySet()) {
            List<EntityInstance> entityInstances = new ArrayList<>();
            for (FieldInstance fieldInstance : entry.getValue().getFieldInstances()) {
                entityInstances.add(new EntityInstance.EntityInstanceBuilder()
                        .bothValues(fieldInstance.getValue())
                        .confidence(fieldInstance.getConfidence())
                        .coveredText(fieldInstance.getCoveredText())
                        .entityFeatures(fieldInstance.getEntityFeatures())
                        .build());
            }
            Entity entity = Entity.builder()
                    .name(entry.getKey())
                    .entityInstances(entityInstances)
                    .isSensitive(entry.getValue().isSensitive())
                    .build();
            entities.put(entry.getKey(), entity);
        }
        return entities;
    }

    /**
     * A null intent field gives an empty name and UNDEFINED status. A rejected intent reports the
     * first dropped instance's value, because its current instances no longer hold the rejected
     * value. Otherwise it reports the first current instance. An empty list gives an empty name in
     * both cases.
     */
    private static ContextIntent buildIntent(IntentField intentField) {
        String name = "";
        String status = FieldStatus.UNDEFINED.getExternalValue();
        if (intentField != null) {
            if (intentField.getStatus() == FieldStatus.REJECTED) {
                name = CollectionUtils.isNotEmpty(intentField.getDroppedFieldInstances()) ? intentField.getDroppedFieldInstances().get(0).getValue() : "";
            }
            else {
                name = CollectionUtils.isNotEmpty(intentField.getFieldInstances()) ? intentField.getFieldInstances().get(0).getValue() : "";
            }
            status = intentField.getStatus().getExternalValue();
        }
        return new ContextIntent.ContextIntentBuilder().name(name).status(status).build();
    }

    private static Target buildTarget(Dialog dialog) {
        // Status is the enum constant's name, not an external value as in buildIntent.
        return new Target.TargetBuilder().name(dialog.getTarget().getName()).status(dialog.getTarget().getTargetStatus().name()).build();

    }

    /**
     * Returns one entry when there is no prompt action, and that entry is empty. Otherwise it
     * returns the prompt action first, followed by the last announcement action if one exists.
     * Both entries carry the dialog's current escalation level.
     */
    private static List<SystemAction> buildSystemActions(Dialog dialog, PromptAction lastPromptAction) {
        List<SystemAction> systemActions = new ArrayList<>();
        FieldsContainer fieldList = dialog.getFieldList();
        if (lastPromptAction == null) {
            systemActions.add(new SystemAction.SystemActionBuilder().build());
        } else {
            systemActions.add(new SystemAction.SystemActionBuilder()
                .name(lastPromptAction.getName())
                .type(lastPromptAction.getActionType().getType())
                .subType(lastPromptAction.getActionSubtype())
                .level(dialog.getDialogState().getEscalationLevel().getValue())
                .fieldsToElicit(buildFieldsToElicit(lastPromptAction, dialog.getFieldList()))
                .fieldsToConfirm(buildFieldsToConfirm(lastPromptAction, fieldList))
                .tag(buildTag(lastPromptAction, dialog.getFieldList()))
                .build() );

            PromptAction lastAnnouncementAction = dialog.getDialogState().getLastAnnouncementAction();
            if ( lastAnnouncementAction != null) {
                systemActions.add(new SystemAction.SystemActionBuilder()
                    .name(lastAnnouncementAction.getName())
                    .type(lastAnnouncementAction.getActionType().getType())
                    .subType(lastAnnouncementAction.getActionSubtype())
                    .level(dialog.getDialogState().getEscalationLevel().getValue())
                    .fieldsToElicit(buildFieldsToElicit(lastAnnouncementAction, dialog.getFieldList()))
                    .fieldsToConfirm(buildFieldsToConfirm(lastAnnouncementAction, fieldList))
                    .tag(buildTag(lastAnnouncementAction, dialog.getFieldList()))
                    .build());
            }
        }
        return systemActions;
    }

    /**
     * Field names are split on commas and trimmed, and names the container does not know are
     * dropped. A kind tag is added only when every resolved field shares one kind.
     */
    private static String buildTag(PromptAction promptAction, FieldsContainer fieldList) {
        Set<String> tag = new HashSet<>();
        List<Field> elicitedFields = Arrays.stream(StringUtils.split(promptAction.getFieldsToElicit(), ","))
                .map(String::trim)
                .map(fieldList::getField)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // allMatch is true on an empty stream. If no elicited field resolves, this branch is taken
        // and adds nothing, so "monetary" and "location" can never be chosen for an empty list.
        if (elicitedFields.stream().allMatch(TemporalEntity.class::isInstance)) {
            elicitedFields.stream()
                    .map(TemporalEntity.class::cast)
                    .forEach(field -> tag.add(field.getUnitType().getTag()));
        } else if (elicitedFields.stream().allMatch(MonetaryEntity.class::isInstance)) {
            tag.add("monetary");
        } else if (elicitedFields.stream().map(Field::getFieldType).allMatch(FieldType.LOCATION_ENTITY::equals)) {
            tag.add("location");
        }

        // The action's own comma-separated tags are merged in. For example, a monetary field with
        // action tag "a, b" gives the set {monetary, a, b}, joined in HashSet order, which is not
        // fixed.
        tag.addAll(Arrays.stream(StringUtils.split(promptAction.getActionTag(), ",")).map(String::trim).collect(Collectors.toSet()));
        return tag.stream().collect(Collectors.joining(","));
    }

    private static Session buildSession(Dialog dialog) {
        return new Session.SessionBuilder()
                .appName(dialog.getApp().getAppName())
                .dnis(dialog.getFieldList().getDnisField().getFieldInstanceValue())
                .line(dialog.getDeviceType().getValue())
                .channel(dialog.getChannel().getValue())
                .build();
    }

    /**
     * Unlike buildTag, this splits on the characters comma and space together, and adjacent
     * separators merge. So "a, b" and "a,b" both give ["a", "b"]. Unknown names are dropped, and
     * each remaining field becomes a name and type pair.
     */
    private static List<ContextField> buildFieldsToElicit(PromptAction promptAction, FieldsContainer fieldList) {
        if (promptAction == null) {
            return new ArrayList<>();
        }
        return Arrays.stream(StringUtils.split(promptAction.getFieldsToElicit(), ", "))
                .collect(Collectors.toList())
                .stream()
                .map(fieldList::getField)
                .filter(Objects::nonNull)
                .map(field -> ContextField.builder()
                        .name(field.getName())
                        .type(field.getFieldType().getValue())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Works from the action's implicitly confirmed field names rather than the elicit string.
     * Names the container does not know are skipped.
     */
    private static List<ContextField> buildFieldsToConfirm(PromptAction promptAction, FieldsContainer fieldList) {
        if (promptAction == null) {
            return new ArrayList<>();
        }
        return promptAction
                .getImplicitlyConfirmedFields()
                .stream()
                .map(fieldList::getField)
                .filter(Objects::nonNull)
                .map(field -> ContextField.builder()
                        .name(field.getName())
                        .type(field.getFieldType().getValue())
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * The first non-empty value wins. When NLUConfiguration knows no such workflow it returns an
     * empty map, so get yields null and the lookup falls through to the next level.
     */
    private static Modes resolveNBestMode(Dialog dialog, String currentWorkFlowName, PromptAction lastPromptAction, NLUConfiguration nluConfig) {
        String nbestProcessing = "";
        if (nluConfig != null) {
            nbestProcessing = nluConfig.getWorkflowProperties(currentWorkFlowName).get("nlu.nbestProcessing");
        }

        if (StringUtils.isEmpty(nbestProcessing) && lastPromptAction != null) {
            nbestProcessing = lastPromptAction.getActionProperties().get("nlu.nbestProcessing");
        }

        if (StringUtils.isEmpty(nbestProcessing)) {
            nbestProcessing = dialog.getApp().getApplicationProperty("nlu.nbestProcessing");
        }

        dialog.getLogger().logInfo("SemanticInterpreter:> NBest Proseccing is set to " + nbestProcessing);
        // Any processing type not matched by a case, as well as UNTIL_VALID itself, gives
        // Modes.UNTIL_VALID.
        switch (ApplicationProperty.NBestProcessingType.getNBestProcessingType(nbestProcessing)) {
            case FIRST_NBEST:
                return Modes.FIRST_NBEST;
            case FULL:
                return Modes.FULL;
            case UNTIL_VALID:
                return Modes.UNTIL_VALID;
            default:
                return Modes.UNTIL_VALID;
        }
    }

    /**
     * Uses the same three-level lookup as resolveNBestMode, with the key nlu.maxnbest.
     */
    private static int resolveMaxNBest(Dialog dialog, String currentWorkFlowName, PromptAction lastPromptAction, NLUConfiguration nluConfig) {
        String maxnbestValue = "";
        if (nluConfig != null) {
            maxnbestValue = nluConfig.getWorkflowProperties(currentWorkFlowName).get("nlu.maxnbest");
        }

        if (StringUtils.isEmpty(maxnbestValue) && lastPromptAction != null) {
            maxnbestValue = lastPromptAction.getActionProperties().get("nlu.maxnbest");
        }

        if (StringUtils.isEmpty(maxnbestValue)) {
            maxnbestValue = dialog.getApp().getApplicationProperty("nlu.maxnbest");
        }

        int maxnbest = 0;
        try {
            // Integer.parseInt also throws NumberFormatException on null, so a key missing at all
            // three levels lands in the catch. For example, "3" gives 3, while "abc" or no value
            // gives 5. Negative numbers such as "-1" parse and are passed on unchanged.
            maxnbest = Integer.parseInt(maxnbestValue);
        } catch (NumberFormatException e) {
            dialog.getLogger().logWarning("SemanticInterpreter:> 'nlu.maxnbest' property is not a numeric value. Default maxnbest is 5");
            maxnbest = 5;
        }
        dialog.getLogger().logInfo("SemanticInterpreter:> Max NBest is set to " + maxnbest);

        return maxnbest;
    }

}
