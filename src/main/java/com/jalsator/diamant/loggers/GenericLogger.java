/*
 * Builds one named logback logger per instance, with optional console and rolling HTML file
 * appenders, and offers level-specific log methods that stamp each message with a type prefix. All
 * instances share one LoggerContext. A static block resets that context and registers
 * LogColorConverter as %color before any console encoder parses its pattern. Callers construct the
 * logger with LogOptions, then call initLogging, which reads the options to build appenders,
 * attach threshold filters and set the logger level; log, setLevel and closeLogger then work on
 * what initLogging created. The enabled flag short-circuits every log method and getFileLogPath.
 */
package com.jalsator.diamant.loggers;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.html.HTMLLayout;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.CoreConstants;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.FileSize;

import com.jalsator.diamant.managers.DialogManager;
import com.jalsator.diamant.parsers.LogOptions;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class GenericLogger {
	
	private static final String consolePattern = "%date{dd MMM yyyy;HH:mm:ss.SSS} [%thread] %color(%-5level) %logger %color(%msg%n)";
	private static final String filePattern = "%date{dd MMM yyyy;HH:mm:ss.SSS} [%thread] %-5level m%logger %msg%n";
	private static final String htmlPattern = "%date{dd MMM yyyy;HH:mm:ss.SSS}%thread%level%logger%msg";
	private static final Marker greenMarker = MarkerFactory.getMarker("GREEN");
	
	/**
	 * Shared by every instance, so appenders, filters and policies built by different loggers all
	 * belong to this same context.
	 */
	private static LoggerContext loggerContext;
	
	static {
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Registration follows the reset and precedes any encoder start, since encoders resolve
		// %color against the context's pattern rule registry when they start.
		loggerContext.reset();
		registerColorConverter();
	}

	/**
	 * Null until initLogging runs.
	 */
	private Logger logger;
	private ConsoleAppender<ILoggingEvent> consoleAppender;
	private RollingFileAppender<ILoggingEvent> fileAppender;
	/**
	 * Holds an SLF4J "{}" placeholder and the message is passed as its argument, so braces inside
	 * the message are not treated as placeholders; for type "Dialog" a call with "ready" logs
	 * "Dialog:> ready".
	 */
	private String messagePrefix;
	/**
	 * Same prefix with a literal "[GREEN] " tag, used only together with the GREEN marker in
	 * logGreen.
	 */
	private String greenMessagePrefix;
	protected LogOptions options;
	protected String loggerName;
	protected String logFilePath;
	protected String fileName;
	/**
	 * Defaults to true; when false the log methods return without logging and getFileLogPath
	 * returns an empty string.
	 */
	protected boolean enabled = true;
	/**
	 * Passed to CustomHTMLLayout only when the file appender is built, so a change takes effect
	 * only before initLogging.
	 */
	protected boolean verbose = false;
	
	public GenericLogger(LogOptions options, String loggerTypeName) {
		configure(options, loggerTypeName);
		loggerName = buildLoggerName(loggerTypeName);
	}
	
	public GenericLogger(LogOptions options, String loggerTypeName, String loggerSpecificName) {
		configure(options, loggerTypeName);
		loggerName = buildLoggerName(loggerTypeName, loggerSpecificName);
	}
	
	/**
	 * Only stores options and derives strings; nothing is started here, so a constructed logger
	 * has no appenders until initLogging.
	 */
	private void configure(LogOptions logOpt, String loggerTypeName) {
		options = logOpt;
		messagePrefix = loggerTypeName + ":> {}";
		greenMessagePrefix = "[GREEN] " + messagePrefix;
		// The path is used as a plain prefix, so the configured directory must end with its
		// separator: "/logs/" plus "server.html" gives "/logs/server.html".
		logFilePath = options.getFileLogPath() + options.getFileLogFilename();
		fileName = options.getFileLogFilename();
	}
	
	/**
	 * @return like "DiaManT.&lt;type&gt;Logger"
	 */
	private String buildLoggerName(String loggerTypeName) {
		return buildLoggerName(loggerTypeName, null);
	}
	
	/**
	 * @return like "DiaManT.&lt;type&gt;Logger.&lt;specific&gt;", or without the suffix if no specific name is given
	 */
	private String buildLoggerName(String loggerTypeName, String loggerSpecificName) {
		StringBuilder result = new StringBuilder();
		result.append("DiaManT.").append(loggerTypeName).append("Logger");
		if (loggerSpecificName == null) {
			return result.toString();
		} else {
			return result.append(".").append(loggerSpecificName).toString();
		}
	}
	
	public void initLogging() {
        // With logging off nothing is built and logger stays null.
        if (!options.isOn()) {
            return;
        }
		try {
			
			if (options.useFileLogs()) {
				createFileAppender();
				addThresholdFilter(fileAppender, options.getFileLogLevel());
			}
			
			if (options.useConsoleLogs()) {
				createConsoleAppender();
				addThresholdFilter(consoleAppender, options.getConsoleLogLevel());
			}
			
			logger = loggerContext.getLogger(this.loggerName);
			// The logger level is checked before any appender filter: with root INFO, debug events
			// are dropped even if the console threshold is DEBUG.
			logger.setLevel(options.getRootLogLevel());
			// Each appender exists only if its option was set, hence the null checks.
			if (consoleAppender != null) {
				logger.addAppender(consoleAppender);
			}
			if (fileAppender != null) {
				logger.addAppender(fileAppender);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			System.err.println("EXCEPTION WHILE INITIALIZING LOGGER: " + ex);
			// Falls back to the bare named logger so log calls still have a target, though it may
			// have no appenders attached.
			logger = loggerContext.getLogger(this.loggerName);
		}
    }

	private void createConsoleAppender() {
		consoleAppender = new ConsoleAppender<ILoggingEvent>();
		consoleAppender.setName("STDOUT");
		consoleAppender.setContext(loggerContext);
		
		PatternLayoutEncoder encoder = createConsoleEncoder();
		consoleAppender.setEncoder(encoder);
		consoleAppender.start();
	}
	
	private void createFileAppender() {
		fileAppender = new RollingFileAppender<ILoggingEvent>();
		fileAppender.setName("FILE");
		fileAppender.setContext(loggerContext);
		fileAppender.setFile(this.logFilePath);
		fileAppender.setAppend(options.hasFileLogAppend());
		
		PatternLayoutEncoder encoder = createFileEncoder();
		fileAppender.setEncoder(encoder);
		
		// The layout receives the dialog flag, which also selects the page title.
		HTMLLayout layout = createHtmlLayout(options.isDialog());
		fileAppender.setLayout(layout);
		
		FileSize fileSize;
		int minIndex;
		int maxIndex;
		
		// Dialog logs use a fixed 1GB size and an index window of 0 to 0 instead of the configured
		// size and count; otherwise the window runs from 1 to getCount(), so count 3 with
		// "/logs/server.html" archives to server_1.html through server_3.html.
		if (options.isDialog()) {
			fileSize = FileSize.valueOf("1GB"); // avoid trigger
			minIndex = 0; //avoid trigger
			maxIndex = 0; //avoid trigger
		} else {
			fileSize = options.getLogbackFileSize();
			minIndex = 1;
			maxIndex = options.getCount();
		}
	
		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = createTriggeringPolicy(fileSize);
		// createRollingPolicy links fileAppender as its parent, so fileAppender must already be
		// assigned at this point.
		FixedWindowRollingPolicy rollingPolicy = createRollingPolicy(minIndex, maxIndex);
		fileAppender.setTriggeringPolicy(triggeringPolicy);
		fileAppender.setRollingPolicy(rollingPolicy);
		
		fileAppender.start();
	}
	
	private PatternLayoutEncoder createConsoleEncoder() {
	    PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
	    consoleEncoder.setContext(loggerContext);
	    // %color in this pattern resolves only because the static block registered
	    // LogColorConverter.
	    consoleEncoder.setPattern(consolePattern);
	    consoleEncoder.start();
	   
		return consoleEncoder;
	}

	private PatternLayoutEncoder createFileEncoder() {
		PatternLayoutEncoder encoder = new PatternLayoutEncoder();
		encoder.setContext(loggerContext);
		encoder.setPattern(filePattern);
		encoder.setCharset(StandardCharsets.UTF_8);
	    encoder.start();
		
		return encoder;
	}
	
	private HTMLLayout createHtmlLayout(boolean isDialogLogger) {
		HTMLLayout layout = new CustomHTMLLayout(verbose, isDialogLogger);
		layout.setContext(loggerContext);
		if (isDialogLogger) {
			// The title comes from the configured instance name through DialogManager's singleton,
			// so that manager must be set up before a dialog logger initializes.
			layout.setTitle(DialogManager.getInstance().getConfigurationManager()
					.getPlatformConfigurationParser().getDiamantInstanceName());
		} else {
			layout.setTitle("DiaManT Server log file");
		}
		layout.setPattern(htmlPattern);
		layout.start();
		return layout;
	}
	

	private FixedWindowRollingPolicy createRollingPolicy(int minIndex, int maxIndex) {
		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(loggerContext);
		rollingPolicy.setParent(fileAppender);
		rollingPolicy.setFileNamePattern(toRollingFileNamePattern(logFilePath));
		rollingPolicy.setMinIndex(minIndex);
		rollingPolicy.setMaxIndex(maxIndex);
	
		rollingPolicy.start();
		
		return rollingPolicy;
	}
	
	private SizeBasedTriggeringPolicy<ILoggingEvent> createTriggeringPolicy(FileSize fileSize) {
		SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		triggeringPolicy.setContext(loggerContext);
		triggeringPolicy.setMaxFileSize(fileSize);
		
		triggeringPolicy.start();
		
		return triggeringPolicy;
	}

	// inserts the rolling index "_%i" before the last dot of the path
	private String toRollingFileNamePattern(String filePath) {
		// The path must contain a dot, otherwise substring(0, -1) throws. For example,
		// "/logs/server.html" becomes "/logs/server_%i.html", also when a directory name holds a
		// dot.
		int i = filePath.lastIndexOf('.');
		return filePath.substring(0, i) + "_%i" + filePath.substring(i);
	}
	
	private void addThresholdFilter(OutputStreamAppender<ILoggingEvent> appender, Level level) {
		ThresholdFilter filter = new ThresholdFilter();
		// ThresholdFilter takes the level as a string and denies events below it, so each appender
		// can be stricter than the logger level.
		filter.setLevel(level.levelStr);
		filter.setContext(loggerContext);
		filter.start();
		appender.addFilter(filter);
	}
	
	// registers LogColorConverter as the "%color" conversion word
	private static void registerColorConverter() {
		String name = "color";
		String converterClass = LogColorConverter.class.getCanonicalName();
		@SuppressWarnings("unchecked")
		Map<String, String> registry = (Map<String, String>) loggerContext
				.getObject(CoreConstants.PATTERN_RULE_REGISTRY);
		if (registry == null) {
			registry = new HashMap<>();
		}
		// The map is stored back even when it already existed; since the context holds the same
		// map object, adding the entry afterwards still reaches it.
		loggerContext.putObject(CoreConstants.PATTERN_RULE_REGISTRY, registry);
		registry.put(name, converterClass);
	}
	
	public void setLevel(LogOptions options) {
		this.options = options;
		// Both appenders are dereferenced, so this assumes initLogging created the console and
		// file appenders; clearing first makes the new threshold replace the old one instead of
		// stacking on it, while the logger's own level stays as initLogging set it.
		consoleAppender.clearAllFilters();
		addThresholdFilter(consoleAppender, options.getConsoleLogLevel());
		fileAppender.clearAllFilters();
		addThresholdFilter(fileAppender, options.getFileLogLevel());
	}
	 
    public void closeLogger() {
        // Stops and removes only the appenders attached to this named logger; other instances hold
        // their own appender objects.
        logger.detachAndStopAllAppenders();
    }
    
    public void log(String message) {
    	if (!enabled) {
			return;
		} else {
			logger.debug(messagePrefix, message);
		}
    }
 
    public void logInfo(String message) {
    	if (!enabled) {
			return;
		} else {
			logger.info(messagePrefix, message);
		}
    }
    
    public void logGreen(String message) {
    	if (!enabled) {
			return;
		} else {
			// The GREEN marker makes LogColorConverter color this event green on the console
			// instead of the INFO color.
			logger.info(greenMarker, greenMessagePrefix, message);
		}
    }
    
    public void logError(String message) {
    	if (!enabled) {
			return;
		} else {
			logger.error(messagePrefix, message);
		}
    }
    
    public void logWarning(String message) {
    	if (!enabled) {
			return;
		} else {
			logger.warn(messagePrefix, message);
		}
    }

	public String getFileLogPath() {
		if (!enabled) {
			return "";
		} else {
			return options.getFileLogPath();
		}
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public Logger getLogger() {
		return this.logger;
	}

    public LogOptions getLogOptions() {
        return options;
    }

    public void setLogOptions(LogOptions logOptions) {
        options = logOptions;
    }

	public String getLoggerName() {
		return this.loggerName;
	}
}
