/*
 * Turns one user turn into semantic results and then scores them. The first interpret runs the NLU
 * engine for the active grammar's workflow. The second builds results from a channel context
 * instead. Both mark whether any entity was found, turn auxiliary command values into a result
 * type, and append date and monetary entities produced by the dialog's engines. scoreResults then,
 * depending on a property, skips leading empty n-best sets. It rejects low confidence, lets custom
 * n-best handlers replace entity values, and drops low-scoring instances, throwing ResultError
 * when nothing is left.
 */
package com.jalsator.diamant.modules.nlu;

import com.jalsator.diamant.api.requests.ChannelContext;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperty;
import com.jalsator.diamant.dialog.Dialog;
import com.jalsator.diamant.dialog.components.grammars.rules.NLUGrammar;
import com.jalsator.diamant.dialog.exceptions.ResultError;
import com.jalsator.diamant.dialog.knowledgebase.KnowledgeBase;
import com.jalsator.diamant.loggers.DialogLogger;
import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.modules.ResultType;
import com.jalsator.diamant.modules.engines.dateengine.DateEngine;
import com.jalsator.diamant.modules.engines.monetaryengine.MonetaryEngine;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntity;
import com.jalsator.diamant.modules.nlu.entity.DiamantEntityInstance;
import com.jalsator.diamant.modules.nlu.entity.Intent;
import com.jalsator.nluengine.nlu.components.NLUSession;
import com.jalsator.nluengine.nlu.components.nluapplication.NLUApplication;
import com.jalsator.nluengine.nlu.input.context.Context;
import com.jalsator.nluengine.nlu.input.context.dialogcontext.DialogContext;
import com.jalsator.nluengine.nlu.input.entry.NLUEntry;
import com.jalsator.nluengine.nlu.input.entry.NLUInput;
import com.jalsator.nluengine.nlu.output.SemanticInterpretation;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * resultType is per-instance state: interpret and resetResultType reset it, checkAUXCommandValue
 * overwrites it, and scoreResults and getResultType read what the last of these left, so calls for
 * one turn must follow that order.
 */
public class SemanticInterpreter {

    private DialogLogger logger;
    private Application application;

    /**
     * Null until interpret or resetResultType first runs; scoreResults treats null like any event
     * type and returns null.
     */
    private ResultType resultType;

    public SemanticInterpreter(DialogLogger logger, Application application) {
        this.logger = logger;
        this.application = application;
        this.logger.logInfo("SemanticInterpreter:> NLUSession has been initialized successfully.");
    }

    /**
     * Runs the NLU session for the grammar's workflow id and wraps its output in a
     * SemanticInterpretationDM. Semantic results are paired by position with nluInput's entries,
     * so entry i supplies result i's confidence and the entry list needs one element per result.
     * The dialog state is dereferenced without a null check here, so it must be present.
     */
    public SemanticInterpretationDM interpret(final NLUInput nluInput, final Dialog dialog,
                                              final String markerPassed, final boolean isDTMF) {
        String workFlowId;

        workFlowId = "";
        // Cleared at the start of every turn so a command or NO_MATCH from the previous turn does
        // not carry over.
        resultType = ResultType.RESULTS_READY;

        // Masking applies only when a last action exists with suppression level above zero; with
        // no last action the mask falls back to "None".
        final boolean isLogSuppressionMode = dialog.getDialogState().getLastAction() != null && dialog.getDialogState().getLastAction().getLogSuppressionLevel() > 0;
        final String logMask = dialog.getDialogState().getLastAction() != null ? dialog.getDialogState().getLastAction().getLogMask() : "None";
        if (isLogSuppressionMode) {
            logger.logInfo("SemanticInterpreter:> LastAction is related with sensitive fields. Utterance and semantic entities will be masked.");
        }

        // after the run of each grammar block, get the nlu grammar of it, in order to get the nluApp and workFlowId
        final NLUGrammar nluGrammar = dialog.getGrammarManager().getNluGrammar();
        // Without an NLU grammar the workflow id stays at its initial value and
        // resolveConfiguration falls back to the first configuration.
        if (nluGrammar != null) {
            workFlowId = nluGrammar.getInterpretationCase().getWorkFlowID();
        }

        // pick the NLU configuration by the grammar's app name, else by locale
        final NLUConfiguration nluConfiguration = resolveConfiguration(nluGrammar);
        final NLUApplication nluApplication = application.getNluApplication(nluConfiguration);
        // The dialog context carries the suppression flag and DTMF mode into the engine, so
        // masking decisions reach the NLU run as well as the DM logging.
        final DialogContext dialogContext = ContextFactory.buildContext(dialog, workFlowId, isLogSuppressionMode, isDTMF, nluConfiguration, nluApplication);

        logger.log("SemanticInterpreter:> running NLU interpreter...");

        final Context context = Context.builder()
                .dialogContext(dialogContext)
                .build();
        final NLUSession nluSession = new NLUSession.NLUSessionBuilder()
                .nluApplication(nluApplication)
                .logger(logger.getLogger())
                .build();

        final SemanticInterpretation semanticInterpretation = nluSession.run(workFlowId, nluInput, context);

        logger.logInfo("SemanticInterpreter:> NLU interpreter finished." +
                " concurrents: " + nluSession.getSimultaneousAnalyzers() +
                " time:" + nluSession.getProcessingTime() +
                " nBestLength:" + nluSession.getNumOfNBest()); // statistics for log file
        // Statistics are recorded under the workflow id, grouping runs of the same grammar block.
        DialogManager.getInstance().getDialogController().addNluStatistic(workFlowId, nluSession.getProcessingTime(),
                nluSession.getSimultaneousAnalyzers(),
                nluSession.getNumOfNBest());

        final SemanticInterpretationDM semanticInterpretationDM = SemanticInterpretationDM.newInstance(
                semanticInterpretation,
                logger,
                application,
                logMask,
                isLogSuppressionMode,
                markerPassed);

        int semanticResultIndex = 0;

        // Results are walked in n-best order; each one also gets engine-created entities appended
        // below.
        for (final SemanticResultDM nBestResult : semanticInterpretationDM.getSemanticResults()) {

            final NLUEntry nluEntry = nluInput.getNluEntries().get(semanticResultIndex);
            // The index advances before the null check so that skipping a null entry keeps later
            // results paired with the right entries.
            semanticResultIndex++;

            if (nluEntry == null) {

                // A result whose entry is null keeps its original confidence, gets no engine
                // entities, and its entities do not count as an interpretation.
                continue;
            }

            for (final DiamantEntity crtDiamantEntity : nBestResult.getDiamantEntities()) {

                // Any entity in any paired result, even one with a null name, makes the
                // interpretation count as a match.
                semanticInterpretationDM.hasInterpretation(true);

                if (crtDiamantEntity.getEntityName() != null) {
                    // Only named entities are checked for commands; a later command overwrites an
                    // earlier one, so the last one found across all results decides resultType.
                    checkAUXCommandValue(crtDiamantEntity.getDiamantEntityInstances());
                }

            } // end for DiamantEntity

            // identify date and monetary fields
            nBestResult.setConfidence(nluEntry.getEntryConfidence());
            // The engines receive the entity list before the created entities are appended at the
            // next step, so they only see entities that came from the NLU output.
            final List<DiamantEntity> createdDiamantEntities = createEngineEntities(dialog, nBestResult.getUtterance(),
                    nBestResult.getDiamantEntities(),
                    nBestResult.getIntents());
            nBestResult.getDiamantEntities().addAll(createdDiamantEntities);

        } // end for NBest

        semanticInterpretationDM.setSemanticInterpretationAttr();

        if (!semanticInterpretationDM.hasInterpretation()) {

            // This only fires when no entity was seen, and then no command could have been set, so
            // NO_MATCH never hides a command.
            resultType = ResultType.NO_MATCH;
        }

        return semanticInterpretationDM;
    }

    /**
     * Chooses the configuration in three steps: the grammar's app name, then the application
     * locale, then the first entry. For example, a grammar naming an app absent from the list
     * falls through to locale matching; if no locale matches either, get(0) is used. A null
     * grammar skips both lookups. At least one configuration must exist.
     */
    private NLUConfiguration resolveConfiguration(final NLUGrammar nluGrammar) {
        if (nluGrammar == null) {

            return application.getNLUConfigurations().get(0);
        } else if (StringUtils.isNotEmpty(nluGrammar.getNluAppName())) {
            final Optional<NLUConfiguration> nlu = application.getNLUConfigurations().stream()
                    .filter(e -> nluGrammar.getNluAppName().equals(e.getName()))
                    .findFirst();
            if (nlu.isPresent()) {

                return nlu.get();
            }
        }
        // The locale value must be non-null, because equals is called on it for every
        // configuration.
        final String applicationLocale = application.getFieldList().getLocale().getFieldInstanceValue();

        return application.getNLUConfigurations().stream()
                .filter(e -> applicationLocale.equals(e.getLocale()))
                .findFirst()
                .orElseGet(() -> application.getNLUConfigurations().get(0));
    }

    /**
     * Builds results from the channel context without running the NLU engine and records no NLU
     * statistics. Otherwise it follows the same entity, command and engine steps as the other
     * interpret.
     */
    public SemanticInterpretationDM interpret(final Dialog dialog,
                                              final ChannelContext channelContext,
                                              final String logMask,
                                              final boolean sensitiveData) {

        final SemanticInterpretationDM semanticInterpretationDM = SemanticInterpretationDM.newInstance(channelContext,
                logger,
                application,
                logMask,
                sensitiveData);

        resultType = ResultType.RESULTS_READY;

        // Every result gets the fixed confidence 99 here, since there is no NLU entry to take it
        // from.
        for (final SemanticResultDM nBestResult : semanticInterpretationDM.getSemanticResults()) {

            for (final DiamantEntity crtDiamantEntity : nBestResult.getDiamantEntities()) {

                semanticInterpretationDM.hasInterpretation(true);

                if (crtDiamantEntity.getEntityName() != null) {
                    checkAUXCommandValue(crtDiamantEntity.getDiamantEntityInstances());
                }

            }

            // identify date and monetary fields
            nBestResult.setConfidence(99);
            final List<DiamantEntity> createdDiamantEntities = createEngineEntities(dialog, nBestResult.getUtterance(),
                    nBestResult.getDiamantEntities(),
                    nBestResult.getIntents());
            nBestResult.getDiamantEntities().addAll(createdDiamantEntities);

        }

        semanticInterpretationDM.setSemanticInterpretationAttr();

        // As in the other interpret, NO_MATCH is set only when no result held any entity.
        if (semanticInterpretationDM.hasInterpretation() == false) {

            resultType = ResultType.NO_MATCH;
        }

        return semanticInterpretationDM;
    }

    /**
     * Runs the dialog's date engine and then its monetary engine on the same utterance, target,
     * fields to elicit, entities and intents. It returns the date-created entities followed by the
     * monetary-created ones. The engines belong to the dialog and are reused, so every setter is
     * called before each process to replace the previous turn's inputs.
     */
    private List<DiamantEntity> createEngineEntities(final Dialog dialog,
                                                     final String utterance,
                                                     final List<DiamantEntity> crtDiamantEntities,
                                                     final List<Intent> currentIntents) {

        // Null when there is no dialog state or last action; both engines receive the same value.
        final String fieldsToElicit = dialog.getDialogState() == null || dialog.getDialogState().getLastAction() == null
                ? null
                : dialog.getDialogState().getLastAction().getFieldsToElicit();

        final DateEngine dateEngine;

        dateEngine = dialog.getDateEngine();
        dateEngine.setUtterance(utterance);
        dateEngine.setTarget(dialog.getTarget());
        dateEngine.setFieldsToElicit(fieldsToElicit);
        dateEngine.setOriginalDiamantEntities(crtDiamantEntities);
        dateEngine.setIntents(currentIntents);
        dateEngine.process();

        // Copied into a new list so that adding the monetary entities does not change the date
        // engine's own list.
        List<DiamantEntity> createdDiamantEntities = new ArrayList<>(dateEngine.getCreatedDiamantEntities());

        final MonetaryEngine monetaryEngine;

        monetaryEngine = dialog.getMonetaryEngine();
        monetaryEngine.setUtterance(utterance);
        monetaryEngine.setTarget(dialog.getTarget());
        monetaryEngine.setFieldsToElicit(fieldsToElicit);
        // The monetary engine gets the original entities, not the date-created ones, so it does
        // not see dates found in this same turn.
        monetaryEngine.setOriginalDiamantEntities(crtDiamantEntities);
        monetaryEngine.setIntents(currentIntents);
        monetaryEngine.process();

        createdDiamantEntities.addAll(monetaryEngine.getCreatedDiamantEntities());

        return createdDiamantEntities;

    }

    /**
     * Scores all slots of first semantic result.
     * Afterwards, in case some (or all) slots were rejected due to low scoring,
     * blocks scored low are discarded.
     *
     * @param semanticInterpretationDM semantic interpretation of current input
     * @return first semantic bean, of scoring results, with removed entries (if any) due to low scoring
     */
    public SemanticResultDM scoreResults(final Dialog dialog,
                                         final SemanticInterpretationDM semanticInterpretationDM) throws ResultError {

        KnowledgeBase kbInstance;
        String[] nBestValuesPair;
        String nBestHandlerName;

        String logPrefix;

        // A null interpretation returns null without changing resultType.
        if (semanticInterpretationDM == null) {

            return null;
        }

        logPrefix = "SemanticInterpreter:> Scoring results: ";

        // Only RESULTS_READY and REPEAT go on to scoring; EXIT, TRANSFER, NO_MATCH, a null type
        // and the others return null so the caller can handle the event.
        if (resultType != ResultType.RESULTS_READY && resultType != ResultType.REPEAT) {

            logger.log(logPrefix + "Result parsing threw an event flag. Aborting scoring.");

            return null;
        }

        final String dmNBestProcessing = application.getApplicationProperty("dm.nbestProcessing");

        // Only UNTIL_VALID trims leading empty sets and recomputes the highest confidence; in
        // other modes the values computed by the DM are used unchanged.
        if (ApplicationProperty.NBestProcessingType.UNTIL_VALID == ApplicationProperty.NBestProcessingType.getNBestProcessingType(dmNBestProcessing)) {
            selectBestNBest(semanticInterpretationDM);
        }

        // For example, with a low threshold of 40 and a highest confidence of 35, resultType
        // becomes LOW_CONFIDENCE and ResultError code 0 is thrown.
        if (semanticInterpretationDM.getHighestConfidence() < application.getConfidenceLowThreshold()) {

            final String message = logPrefix + "No semantic result found, due to low confidence: " + semanticInterpretationDM.getHighestConfidence();
            logger.log(message);
            resultType = ResultType.LOW_CONFIDENCE;

            throw new ResultError(0, message);
        }

        List<DiamantEntity> diamantEntityLst;
        DiamantEntity acceptedDiamantEntity;
        SemanticResultDM crtSemanticResult = semanticInterpretationDM.getBestSemanticResult();

        kbInstance = dialog.getKnowledgeBase();

        logger.log("SemanticInterpreter:> Checking fields that need nBest interpretation...");

        // Each knowledge base pair holds an entity name at index 0 and a handler name at index 1.
        // Only pairs whose entity appears in the best result are processed.
        for (int i = 0; i < kbInstance.getNBestList().size(); i++) {

            nBestValuesPair = kbInstance.getNBestList().get(i);

            if (crtSemanticResult.hasEntity(nBestValuesPair[0])) {

                logger.log("SemanticInterpreter:> NBest entityName found in result: " + nBestValuesPair[0]);

                nBestHandlerName = nBestValuesPair[1];

                // Gathers that entity from every result containing it, in n-best order, so the
                // handler can choose among the alternatives.
                diamantEntityLst = collectEntitiesByName(semanticInterpretationDM, nBestValuesPair[0]);

                if ((acceptedDiamantEntity = dialog.getCustomModule().nBestValidate(nBestHandlerName, diamantEntityLst)) != null) {

                    // A non-null choice from the handler replaces the values of the best result's
                    // entity; a null one leaves them as they are.
                    crtSemanticResult.getEntityByName(nBestValuesPair[0]).setValues(acceptedDiamantEntity);
                }
            }
        }

        // Low-confidence instances are removed before scoring, and scoring runs before failed
        // instances are removed, so scoring only judges instances that already passed the
        // confidence filter.
        crtSemanticResult.removeLowConfidenceInstances();
        crtSemanticResult.scoreEntities(dialog.getFieldList(), semanticInterpretationDM.getFirstRWINumber());
        crtSemanticResult.removeUnpassedInstances();

        if (crtSemanticResult.isEmpty()) {

            // An empty result after filtering is reported as LOW_CONFIDENCE with ResultError code
            // 1, separate from code 0 for low overall confidence.
            resultType = ResultType.LOW_CONFIDENCE;

            logger.log(logPrefix);
            logger.logInfo("SemanticInterpreter:> All result slots have been dropped. Throw low scoring event...");

            throw new ResultError(1, "All slots scored low!");
        }

        return crtSemanticResult;
    }

    /**
     * Returns one entity per result that has the name, in result order.
     */
    private List<DiamantEntity> collectEntitiesByName(SemanticInterpretationDM semanticInterpretationDM, final String name) {

        return semanticInterpretationDM.getSemanticResults().stream()
                .filter(e -> e.hasEntity(name))
                .map(w -> w.getEntityByName(name))
                .collect(Collectors.toList());
    }

    /**
     * Moves to next set in which interpretation results and selects the semantic result (or nbest) with the highest confidence
     */
    private void selectBestNBest(final SemanticInterpretationDM semanticInterpretationDM) {

        if (semanticInterpretationDM == null) {

            return;
        }

        // Counts the empty results before the first non-empty one; if every result is empty it
        // equals the list size.
        int removedSets = 0;    // sets with no interpretation
        float highestConfidence = 0;
        int highestConfidenceIndex;
        int j = 0;
        float tmpConfidence;  // temporary variable for storing confidence level of a result
        // The dm.maxnbest property must be a valid integer, or parseInt throws
        // NumberFormatException.
        int maxNBest = Integer.parseInt(application.getApplicationProperty("dm.maxnbest"));
        List<SemanticResultDM> nbestList;

        List<SemanticResultDM> semanticResults = semanticInterpretationDM.getSemanticResults();

        for (SemanticResultDM crtSemanticResult : semanticResults) {

            if (crtSemanticResult.isEmpty()) {

                removedSets++;

                logger.log(
                        "SemanticInterpreter:> Set " + removedSets + " has no interpretation. Looking up next...");
            } else {

                break;
            }
        }

        // Stored even when zero, so later scoring always has this turn's first index with an
        // interpretation.
        semanticInterpretationDM.setFirstRWIIndex(removedSets);

        // With no leading empty sets, the list and the highest confidence stay as the DM built
        // them.
        if (removedSets == 0) {

            return;
        }

        logger.logInfo("SemanticInterpreter:> Interpretation found on set " + removedSets + ".  Moving to this...");

        nbestList = new ArrayList<>();

        // Keeps at most five results, starting at the first non-empty set; for example, with eight
        // results and two empty ones, positions 2 to 6 are kept.
        while ((j + removedSets < semanticResults.size()) && (j < 5)) {

            SemanticResultDM crtResult = semanticResults.get(j + removedSets);

            tmpConfidence = semanticResults.get(j + removedSets).getConfidence();

            // The stored index j is relative to the trimmed window, which matches the list set at
            // the end. A tie in confidence moves the choice to the later result.
            if ((tmpConfidence >= highestConfidence) && (j <= maxNBest)) {

                highestConfidence = tmpConfidence;
                highestConfidenceIndex = j;

                semanticInterpretationDM.setHighestConfidence(highestConfidence);
                semanticInterpretationDM.setHighestConfIndex(highestConfidenceIndex);

                maxNBest = highestConfidenceIndex;
            }

            nbestList.add(crtResult);

            j++;
        }

        // Replacing the list makes the stored highest-confidence index point into this trimmed
        // window.
        semanticInterpretationDM.setSemanticResults(nbestList);
    }

    /**
     * Maps the first instance's value to an auxiliary command. Later instances are ignored, and an
     * empty or null list leaves resultType unchanged.
     */
    public void checkAUXCommandValue(final List<DiamantEntityInstance> instances) {

        if (CollectionUtils.isEmpty(instances)) {

            return;
        }

        final AuxCommand currentCommand =  AuxCommand.getAuxCommand(instances.get(0).getValue());

        if (currentCommand == AuxCommand.NONE) {

            return;
        }

        // A command without a case here leaves resultType unchanged, just as NONE does.
        switch (currentCommand) {

            case REPEAT:
                resultType = ResultType.REPEAT;
                break;
            case EXIT:
                resultType = ResultType.EXIT;
                break;
            case REQUEST_TRANSFER:
                resultType = ResultType.TRANSFER;
                break;
            case RESTART:
                resultType = ResultType.RESTART;
                break;
            case HELP:
                resultType = ResultType.HELP;
                break;
            case THANKS_EXIT:
                resultType = ResultType.THANKS_EXIT;
                break;

        }
    }

    public void resetResultType() {
        // Lets a caller clear a previous command or failure before reading or scoring again
        // without calling interpret.
        resultType = ResultType.RESULTS_READY;
    }

    public ResultType getResultType() {

        return resultType;
    }

}
