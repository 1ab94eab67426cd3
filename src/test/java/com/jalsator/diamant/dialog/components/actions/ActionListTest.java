/*
 * Checks the rules the app config parser applies to actions. Each test writes a small application
 * config into a JUnit temporary folder and parses it. parse always adds the fields city and date
 * and one default dialog target around the actions under test, and gives the application an en-US
 * locale that enPrompts reads back. The tests cover sorting by element name, the prompt a level
 * returns, joined utterance parts, log entries, imported files and the copy of a dynamic prompt
 * part.
 */
package com.jalsator.diamant.dialog.components.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalsator.diamant.DemoHome;
import com.jalsator.diamant.application.Application;
import com.jalsator.diamant.application.appdata.ApplicationProperties;
import com.jalsator.diamant.application.exception.ApplicationException;
import com.jalsator.diamant.dialog.Locale;
import com.jalsator.diamant.dialog.components.DemoDialogs;
import com.jalsator.diamant.dialog.components.actions.action.ConfirmAction;
import com.jalsator.diamant.dialog.components.actions.action.PromptAction;
import com.jalsator.diamant.dialog.components.actions.action.backend.BackendAction;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptLevel;
import com.jalsator.diamant.dialog.components.actions.prompts.PromptList;
import com.jalsator.diamant.dialog.promptlibrary.PromptLibrary;
import com.jalsator.diamant.dialog.promptlibrary.PromptPart;
import com.jalsator.diamant.dialog.promptlibrary.PromptPartType;
import com.jalsator.diamant.parsers.appconfig.AppConfigParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the actions carry, on actions parsed from a small app config by the app config parser.
 */
class ActionListTest {

    /**
     * The fields the test actions name.
     */
    private static final String FIELDS = "<FieldList><Field name=\"city\"/><Field name=\"date\"/></FieldList>";
    /**
     * One default target requesting city and transferring to 1234 on completion, so each config
     * has a dialog target besides its actions.
     */
    private static final String TARGETS = "<DialogTargetsList>"
            + "<DialogTarget name=\"booking\" default=\"true\"><TaskList><Request field=\"city\"/></TaskList>"
            + "<OnComplete><TransferAction target=\"1234\" reason=\"agent\"><AttachedData>vip</AttachedData></TransferAction></OnComplete>"
            + "</DialogTarget></DialogTargetsList>";

    /**
     * Static for the static helpers; each parse overwrites the same file here, so a test sees only
     * its latest config.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void configure() throws Exception {
        DemoHome.start();
    }

    /**
     * Builds an Application with dm.locale en-US and asr.timeout 5s, parses with a new
     * PromptLibrary, and returns the parser so tests read the lists it filled; a rejected config
     * surfaces as ApplicationException.
     */
    private static AppConfigParser parse(String actions) throws Exception {
        Path config = Files.writeString(dir.resolve("DiaManT_App_Config.xml"),
                "<DiaManT.Application>" + FIELDS + TARGETS + "<ActionList>" + actions + "</ActionList></DiaManT.Application>",
                StandardCharsets.UTF_8);
        Application application = new Application("actions", config.toString(), "", 0);
        ApplicationProperties properties = new ApplicationProperties();
        Map<String, String> values = new HashMap<>();
        values.put("dm.locale", "en-US");
        values.put("asr.timeout", "5s");
        properties.setProperties(values);
        application.setApplicationProperties(properties);
        AppConfigParser parser = new AppConfigParser(config.toString(), application, new HashMap<>());
        parser.parseFile(new PromptLibrary(application), false);
        return parser;
    }

    /**
     * Prompts are keyed by locale, and en-US matches the dm.locale set in parse.
     */
    private static PromptList enPrompts(PromptAction action) {
        return action.getPrompts().get(Locale.getLocale("en-US"));
    }

    @Test
    void elementNamesSortActionsByType() throws Exception {
        AppConfigParser parser = parse(
                "<PromptAction name=\"askCity\" fields=\"city, date\" tag=\"place\" confirmImplicitly=\"date\">"
                + "<PromptList><Prompt>Which city?</Prompt></PromptList></PromptAction>"
                + "<ConfirmAction name=\"confirmCity\" fields=\"city\"><PromptList><Prompt>Is that right?</Prompt></PromptList></ConfirmAction>"
                + "<AnnounceAction name=\"thanks\" message=\"done\"><PromptList><Prompt>Thank you.</Prompt></PromptList></AnnounceAction>"
                + "<BackendAction name=\"lookup\" fields=\"date\"><CustomModuleCall function=\"findDate\" inputFields=\"city\"/></BackendAction>");

        // Confirm and announce actions go to their own lists, leaving only the ask action at index
        // 0 and the backend action at index 1.
        PromptAction ask = parser.getActionList().get(0);
        assertEquals(ActionType.ASK, ask.getActionType());
        assertInstanceOf(ConfirmAction.class, parser.getConfirmationActions().get(0));
        assertEquals(ActionType.ANNOUNCEMENT, parser.getAnnouncementList().get(0).getActionType());

        // a backend action without prompts gets one empty prompt, and starts at its initial wait
        BackendAction backend = (BackendAction) parser.getActionList().get(1);
        assertTrue(enPrompts(backend).getPrompt(PromptLevel.BACKEND_INITIAL_WAIT).getListOfPrompts().isEmpty());

        // An element name with no action type is refused, and the message names the element.
        ApplicationException unknown = assertThrows(ApplicationException.class,
                () -> parse("<AskAction name=\"a\" fields=\"city\"><PromptList><Prompt>Hi</Prompt></PromptList></AskAction>"));
        assertTrue(unknown.getMessage().contains("Unsupported action 'AskAction'"));
    }

    @Test
    void levelPicksItsPromptOrFallsBackTowardsNormal() throws Exception {
        AppConfigParser parser = parse(
                "<PromptAction name=\"askCity\" fields=\"city\"><PromptList>"
                + "<Prompt>Which city?</Prompt><Prompt level=\"error\">Please say a city name.</Prompt></PromptList></PromptAction>"
                + "<PromptAction name=\"askDate\" fields=\"date\"><PromptList><Prompt>Which date?</Prompt></PromptList></PromptAction>");
        PromptList city = enPrompts(parser.getActionList().get(0));
        PromptList date = enPrompts(parser.getActionList().get(1));

        // city has normal and error prompts, date only normal; UNRECOVERED has none, so city falls
        // back to ERROR and date, lacking ERROR too, to NORMAL.
        assertEquals(PromptLevel.NORMAL, city.getPrompt(PromptLevel.NORMAL).getLevel());
        assertEquals(PromptLevel.ERROR, city.getPrompt(PromptLevel.ERROR).getLevel());
        assertEquals(PromptLevel.ERROR, city.getPrompt(PromptLevel.UNRECOVERED).getLevel());
        assertEquals(PromptLevel.NORMAL, date.getPrompt(PromptLevel.UNRECOVERED).getLevel());

        // the wait levels belong to backend actions, and unknown levels are refused
        assertThrows(ApplicationException.class, () -> parse("<PromptAction name=\"a\" fields=\"city\"><PromptList>"
                + "<Prompt level=\"initialWait\">Hi</Prompt></PromptList></PromptAction>"));
        assertThrows(ApplicationException.class, () -> parse("<PromptAction name=\"a\" fields=\"city\"><PromptList>"
                + "<Prompt level=\"loud\">Hi</Prompt></PromptList></PromptAction>"));
    }

    @Test
    void utteranceJoinsAOneOfAndThePartAfterIt() throws Exception {
        // The OneOf has a single part, so its choice is Hello, and the following part joins it
        // with a space.
        AppConfigParser parser = parse("<PromptAction name=\"greet\" fields=\"city\"><PromptList><Prompt><Utterance>"
                + "<OneOf><Part>Hello</Part></OneOf><Part>there</Part></Utterance></Prompt></PromptList></PromptAction>");
        // getPid takes a dialog, so the prompt is rendered for a new demo dialog.
        String prompt = enPrompts(parser.getActionList().get(0)).getPrompt(PromptLevel.NORMAL).getPid(DemoDialogs.newDialog()).getString();
        assertTrue(prompt.contains("Hello there"), prompt);
    }

    @Test
    void backendActionKeepsItsLogEventBesideItsLogger() throws Exception {
        AppConfigParser parser = parse("<BackendAction name=\"lookup\" fields=\"date\" logEvent=\"LOOKUP\">"
                + "<Logger><Entry><Log event=\"DONE\"/></Entry></Logger></BackendAction>");
        // The logEvent attribute gives one entry and the Logger's Log element another.
        assertEquals(2, parser.getActionList().get(0).getLogEntries().size());
    }

    @Test
    void importedFileLeavesTheHomeFolderAtTheMainConfig() throws Exception {
        // The imported fields sit in a separate shared folder, while the main config stays in the
        // temporary folder.
        Path other = Files.createDirectories(dir.resolve("shared"));
        Path imported = Files.writeString(other.resolve("fields.xml"),
                "<DiaManT.Application>" + FIELDS + "</DiaManT.Application>", StandardCharsets.UTF_8);
        // The main config adds only the target, so city and date come from the imported file given
        // by its path.
        Path config = Files.writeString(dir.resolve("Import_App_Config.xml"), "<DiaManT.Application><Imports><Import file=\""
                + imported + "\"/></Imports>" + TARGETS + "</DiaManT.Application>", StandardCharsets.UTF_8);
        Application application = new Application("imports", config.toString(), "", 0);
        new AppConfigParser(config.toString(), application, new HashMap<>()).parseFile(new PromptLibrary(application), false);
        // The home folder is the main config's folder, not the imported file's.
        assertEquals(dir.toString(), application.getHomeFolder());
    }

    @Test
    void copiedDynamicPartKeepsOnePlaceholder() {
        // A DYNAMIC part renders its text followed by #realizeType_field#, here #date_dob#, and
        // the copy's prompt holds that placeholder once.
        PromptPart part = new PromptPart.PromptPartBuilder().type(PromptPartType.DYNAMIC)
                .prompt("Born on ").realizeType("date").conditionField("dob").build();
        assertEquals("Born on #date_dob#", part.getCopy().getPrompt());
    }
}
