/*
 * Stand-in for Asterisk, the telephony server that hands each call to the OmIVR FastAGI server
 * (OmIVRServer); no Asterisk can be had here. It plays one call on this machine the way Asterisk's
 * FastAGI client does: it connects to the AGI port, sends the AGI environment of the call
 * (agi_network_script "diamant?app=<app>", caller id, DNID, channel, unique id...) and answers each
 * AGI command as Asterisk answers it ("200 result=..."), keeping the channel variables that the
 * server sets and reads back (caller id, SIP call id, DNIS, SIP headers, the RECOG_* results of
 * SynthAndRecog). It prints every command it receives (<<) and its reply (>>).
 *
 * The caller's answers are the rest of the command line, or the lines typed on stdin when there are
 * none. Each SynthAndRecog takes the next answer: a text is recognised as speech (completion cause
 * 000 and its result), an empty line or [noinput] is no input (002), [nomatch] is no match (001),
 * and [hup] or the end of the answers hangs the caller up.
 *
 * Start (after mvn compile; only the JDK is needed):
 *   java -cp target/classes com.jalsator.stubs.asterisk.AsteriskStandIn [--port=4573] [--app=demo] [answer...]
 */
package com.jalsator.stubs.asterisk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AsteriskStandIn {

	public static final int DEFAULT_PORT = 4573;
	public static final String NO_INPUT = "[noinput]";
	public static final String NO_MATCH = "[nomatch]";
	public static final String HANG_UP = "[hup]";

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 60000;
	private static final String DEAD_CHANNEL = "511 Command Not Permitted on a dead channel or intercept routine";
	private static final Pattern VARIABLE_REFERENCE = Pattern.compile("\\$\\{([^}]*)}");
	private static final String ANI = "6945000001";
	private static final String DNIS = "2100000000";

	private final String app;
	private final BufferedReader answers;
	private final boolean interactive;
	private final PrintStream out;
	private final Map<String, String> variables = new HashMap<>();
	private final List<String> commands = new ArrayList<>();
	private final String uniqueId = System.currentTimeMillis() / 1000 + ".1";
	private boolean answered;
	private boolean hungUp;
	/**
	 * The caller has just hung up: the reply of the running command is followed by "HANGUP".
	 */
	private boolean hangUpNotice;

	/**
	 * @param app the application id, sent as the "app" parameter of the AGI script
	 * @param answers the caller's answers, one a line
	 * @param interactive whether the answers are typed while the call runs (a prompt is printed)
	 * @param out where the commands and replies are printed
	 */
	public AsteriskStandIn(String app, BufferedReader answers, boolean interactive, PrintStream out) {
		this.app = app;
		this.answers = answers;
		this.interactive = interactive;
		this.out = out;
		variables.put("CALLERID(ani)", ANI);
		variables.put("CALLERID(num)", ANI);
		variables.put("CALLERID(dnid)", DNIS);
		variables.put("SIPCALLID", UUID.randomUUID().toString().replace("-", "") + "@localhost");
	}

	public static void main(String[] args) throws IOException {
		int port = DEFAULT_PORT;
		String app = "demo";
		List<String> answers = new ArrayList<>();
		for (String arg : args) {
			if (arg.startsWith("--port=")) {
				port = Integer.parseInt(value(arg));
			} else if (arg.startsWith("--app=")) {
				app = value(arg);
			} else {
				answers.add(arg);
			}
		}
		boolean interactive = answers.isEmpty();
		BufferedReader answerReader = interactive
				? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
				: new BufferedReader(new StringReader(String.join("\n", answers)));
		new AsteriskStandIn(app, answerReader, interactive, System.out).call("localhost", port);
	}

	private static String value(String arg) {
		return arg.substring(arg.indexOf('=') + 1);
	}

	/**
	 * Plays the call against the FastAGI server until the server closes the connection.
	 *
	 * @return the AGI commands received, in order, as sent
	 */
	public List<String> call(String host, int port) throws IOException {
		String script = "diamant?app=" + app;
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(READ_TIMEOUT_MS);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.println("Asterisk stand-in: call from " + ANI + " to " + DNIS + " -> agi://" + host + ":" + port + "/" + script);
			writer.write(environment(host, port, script));
			writer.flush();

			String command;
			while ((command = in.readLine()) != null) {
				commands.add(command);
				out.println("<< " + command);
				String reply = reply(command);
				out.println(">> " + reply);
				writer.write(reply + "\n");
				if (hangUpNotice) {
					// The caller hung up during this command: Asterisk tells the AGI script at once.
					hangUpNotice = false;
					out.println(">> HANGUP");
					writer.write("HANGUP\n");
				}
				writer.flush();
			}
			out.println("Asterisk stand-in: the AGI server closed the connection; the call is over.");
		}
		return commands;
	}

	private String environment(String host, int port, String script) {
		String channel = "SIP/" + ANI + "-00000001";
		StringBuilder env = new StringBuilder();
		env.append("agi_network: yes\n");
		env.append("agi_network_script: ").append(script).append('\n');
		env.append("agi_request: agi://").append(host).append(':').append(port).append('/').append(script).append('\n');
		env.append("agi_channel: ").append(channel).append('\n');
		env.append("agi_language: en\n");
		env.append("agi_type: SIP\n");
		env.append("agi_uniqueid: ").append(uniqueId).append('\n');
		env.append("agi_version: 18.20.0\n");
		env.append("agi_callerid: ").append(ANI).append('\n');
		env.append("agi_calleridname: unknown\n");
		env.append("agi_callingpres: 0\n");
		env.append("agi_callingani2: 0\n");
		env.append("agi_callington: 0\n");
		env.append("agi_callingtns: 0\n");
		env.append("agi_dnid: ").append(DNIS).append('\n');
		env.append("agi_rdnis: unknown\n");
		env.append("agi_context: from-external\n");
		env.append("agi_extension: ").append(DNIS).append('\n');
		env.append("agi_priority: 1\n");
		env.append("agi_enhanced: 0.0\n");
		env.append("agi_accountcode: \n");
		env.append("agi_threadid: ").append(Thread.currentThread().getId()).append('\n');
		env.append('\n');
		return env.toString();
	}

	/**
	 * The reply of Asterisk to one AGI command.
	 */
	private String reply(String command) throws IOException {
		List<String> words = splitCommand(command);
		if (words.isEmpty()) {
			return "510 Invalid or unknown command";
		}
		if (hungUp) {
			return DEAD_CHANNEL;
		}
		String verb = words.get(0).toUpperCase(Locale.ROOT);
		String second = words.size() > 1 ? words.get(1).toUpperCase(Locale.ROOT) : "";
		switch (verb) {
			case "ANSWER":
				answered = true;
				return "200 result=0";
			case "HANGUP":
				hungUp = true;
				out.println("   the AGI server hangs up the call");
				return "200 result=1";
			case "CHANNEL":
				// 6: the line is up, 4: ringing (not answered yet)
				return "200 result=" + (answered ? 6 : 4);
			case "GET":
				if ("VARIABLE".equals(second) && words.size() > 2) {
					String value = variables.get(words.get(2));
					return value != null ? "200 result=1 (" + value + ")" : "200 result=0";
				}
				if ("FULL".equals(second) && words.size() > 3) {
					return "200 result=1 (" + substitute(words.get(3)) + ")";
				}
				break;
			case "SET":
				if ("VARIABLE".equals(second) && words.size() > 3) {
					variables.put(words.get(2), words.get(3));
					return "200 result=1";
				}
				break;
			case "EXEC":
				if (words.size() > 1) {
					return "200 result=" + exec(words.get(1), words.size() > 2 ? words.get(2) : "");
				}
				break;
			case "STREAM":
				out.println("   caller hears the audio file " + (words.size() > 2 ? words.get(2) : ""));
				return "200 result=0 endpos=8000";
			case "VERBOSE":
				out.println("   verbose: " + (words.size() > 1 ? words.get(1) : ""));
				return "200 result=1";
			default:
				break;
		}
		return "510 Invalid or unknown command";
	}

	/**
	 * Runs a dialplan application.
	 *
	 * @return its result: 0, or -2 for an application Asterisk does not have
	 */
	private int exec(String application, String argument) throws IOException {
		List<String> args = splitAppArguments(argument);
		String first = args.isEmpty() ? "" : args.get(0);
		switch (application.toLowerCase(Locale.ROOT)) {
			case "log":
				out.println("   Asterisk log " + first + ": " + (args.size() > 1 ? args.get(1) : ""));
				return 0;
			case "synthandrecog":
				for (String prompt : first.split("\\^")) {
					out.println("   caller hears: " + prompt);
				}
				recognise(args.size() > 1 ? args.get(1) : "");
				return 0;
			case "mrcpsynth":
				out.println("   caller hears: " + first);
				return 0;
			case "record":
				out.println("   recording to " + first);
				return 0;
			case "transfer":
			case "dial":
				out.println("   call transferred to " + first);
				return 0;
			case "set":
				if (first.contains("=")) {
					variables.put(first.substring(0, first.indexOf('=')), first.substring(first.indexOf('=') + 1));
				}
				return 0;
			case "sipaddheader":
			case "monitor":
				out.println("   " + application + ": " + argument);
				return 0;
			default:
				out.println("   no application " + application + " here");
				return -2;
		}
	}

	/**
	 * The caller answers a SynthAndRecog: the RECOG_* variables of the last recognition are set
	 * from the next answer, or the caller hangs up.
	 */
	private void recognise(String grammars) throws IOException {
		variables.keySet().removeIf(name -> name.startsWith("RECOG_"));
		if (interactive) {
			out.print("caller says> ");
			out.flush();
		}
		String answer = answers.readLine();
		if (answer == null || HANG_UP.equals(answer.trim())) {
			out.println("   the caller hangs up");
			hungUp = true;
			hangUpNotice = true;
			return;
		}
		answer = answer.trim();
		if (answer.isEmpty() || NO_INPUT.equals(answer)) {
			out.println("   caller says nothing");
			variables.put("RECOG_COMPLETION_CAUSE", "002");
		} else if (NO_MATCH.equals(answer)) {
			out.println("   caller says something the grammar does not match");
			variables.put("RECOG_COMPLETION_CAUSE", "001");
		} else {
			out.println("   caller says: " + answer);
			String mode = answer.matches("[0-9*#]+") ? "dtmf" : "speech";
			String grammar = grammars.split(",")[0];
			variables.put("RECOG_COMPLETION_CAUSE", "000");
			variables.put("RECOG_INPUT_MODE", mode);
			variables.put("RECOG_RESULT", URLEncoder.encode(result(answer, grammar, mode), StandardCharsets.UTF_8));
		}
	}

	/**
	 * The recognition result of the answer, as the ASR writes it: one interpretation with the
	 * utterance and its words.
	 */
	private static String result(String answer, String grammar, String mode) {
		StringBuilder words = new StringBuilder();
		int start = 0;
		for (String word : answer.split("\\s+")) {
			words.append("<word start=\"").append(start).append("\" end=\"").append(start + 400)
					.append("\" confidence=\"0.90\">").append(xml(word)).append("</word>");
			start += 400;
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>"
				+ "<interpretation grammar=\"" + xml(grammar) + "\" confidence=\"90\">"
				+ "<input mode=\"" + mode + "\">" + xml(answer) + "</input>"
				+ "<instance><SWI_literalTimings><alignment type=\"word\" unit_msecs=\"1\">" + words
				+ "</alignment></SWI_literalTimings></instance></interpretation></result>";
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Replaces each ${NAME} with the channel variable, empty when it is not set.
	 */
	private String substitute(String expression) {
		Matcher matcher = VARIABLE_REFERENCE.matcher(expression);
		StringBuilder value = new StringBuilder();
		while (matcher.find()) {
			matcher.appendReplacement(value, Matcher.quoteReplacement(variables.getOrDefault(matcher.group(1), "")));
		}
		matcher.appendTail(value);
		return value.toString();
	}

	/**
	 * The words of an AGI command line: separated by blanks, grouped by double quotes, a backslash
	 * escaping the next character.
	 */
	static List<String> splitCommand(String command) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean inWord = false;
		for (int i = 0; i < command.length(); i++) {
			char c = command.charAt(i);
			if (c == '\\' && i + 1 < command.length()) {
				word.append(command.charAt(++i));
				inWord = true;
			} else if (c == '"') {
				quoted = !quoted;
				inWord = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (inWord) {
					words.add(word.toString());
					word.setLength(0);
					inWord = false;
				}
			} else {
				word.append(c);
				inWord = true;
			}
		}
		if (inWord) {
			words.add(word.toString());
		}
		return words;
	}

	/**
	 * The arguments of a dialplan application: separated by commas, grouped by double quotes (which
	 * are dropped), a backslash escaping the next character.
	 */
	static List<String> splitAppArguments(String argument) {
		List<String> args = new ArrayList<>();
		StringBuilder arg = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < argument.length(); i++) {
			char c = argument.charAt(i);
			if (c == '\\' && i + 1 < argument.length()) {
				arg.append(argument.charAt(++i));
			} else if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				args.add(arg.toString());
				arg.setLength(0);
			} else {
				arg.append(c);
			}
		}
		args.add(arg.toString());
		return args;
	}

}
