/*
 * Builds a logback root logger that writes to a size-rolled, zipped log file and to the console,
 * using a base path derived from the constructor argument. createLogger must run before getLogger
 * returns anything but null. closeLogger stops the whole shared logback context.
 */
package com.mimevex.vsphere;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;
import java.util.Iterator;

import org.slf4j.LoggerFactory;

public class SphereLogger {

	String logfile = null;
	LoggerContext loggerContext = null;
	Logger logbackLogger = null;

	public SphereLogger(String logfile) {

		// Strips only an extension found in the file name itself; a leading dot (".hidden") is
		// kept. For example, "logs/app.txt" becomes "logs/app", which then gets ".log" appended.
		if (new File(logfile).getName().lastIndexOf(".") > 0) {
			logfile = logfile.substring(0, logfile.lastIndexOf("."));
		}

		try {
			File myLogFile = new File(logfile);
			// If canonicalisation fails, the stripped but unresolved path is kept.
			logfile = myLogFile.getCanonicalPath();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.logfile = logfile;

	}

	@SuppressWarnings("unchecked")
	public Logger createLogger() {

		// The returned logger is discarded; the call makes SLF4J initialise before its factory is
		// cast to logback's LoggerContext, which throws if another SLF4J binding is active.
		LoggerFactory.getLogger(getClass().getClassLoader().getClass());
		loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

		RollingFileAppender<ILoggingEvent> logRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
		logRollingFileAppender.setContext(loggerContext);
		logRollingFileAppender.setFile(logfile + ".log");

		FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
		rollingPolicy.setContext(loggerContext);

		rollingPolicy.setFileNamePattern(logfile + "_%i.log.zip");
		rollingPolicy.setParent(logRollingFileAppender);
		// The window 10 to 15 keeps at most six zipped archives, for example app_10.log.zip
		// through app_15.log.zip.
		rollingPolicy.setMinIndex(10);
		rollingPolicy.setMaxIndex(15);
		rollingPolicy.start();

		SizeBasedTriggeringPolicy<ILoggingEvent> logFileTriggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
		// The file rolls over once it passes 1MB.
		logFileTriggerPolicy.setMaxFileSize("1MB");
		logFileTriggerPolicy.start();

		PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
		logEncoder.setContext(loggerContext);
		logEncoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} - %msg%n");
		logEncoder.setImmediateFlush(true);
		logEncoder.start();

		logRollingFileAppender.setEncoder(logEncoder);
		logRollingFileAppender.setRollingPolicy(rollingPolicy);
		logRollingFileAppender.setTriggeringPolicy(logFileTriggerPolicy);
		logRollingFileAppender.setName("LogInFile");

		logRollingFileAppender.start();

		PatternLayoutEncoder consoleEncoder = new PatternLayoutEncoder();
		consoleEncoder.setContext(loggerContext);
		consoleEncoder.setPattern("%msg%n");
		consoleEncoder.setImmediateFlush(true);
		consoleEncoder.start();

		logbackLogger = loggerContext.getLogger("ROOT");

		// reuse an existing console appender on the root logger if there is one
		ConsoleAppender<ILoggingEvent> logConsoleAppender = (ConsoleAppender<ILoggingEvent>) logbackLogger
				.getAppender("console");
		// A new console appender is created only when the root logger has none named "console".
		if (logConsoleAppender == null) {
			logConsoleAppender = new ConsoleAppender<ILoggingEvent>();
			logConsoleAppender.setName("console");
		}
		logConsoleAppender.setContext(loggerContext);
		logConsoleAppender.setEncoder(consoleEncoder);
		logConsoleAppender.start();

		logbackLogger.setLevel(Level.DEBUG);
		// Non-additive, so events stay on the appenders attached here.
		logbackLogger.setAdditive(false);
		logbackLogger.addAppender(logRollingFileAppender);
		logbackLogger.addAppender(logConsoleAppender);


		// print logback status messages if any errors occurred
		StatusPrinter.printIfErrorsOccured(loggerContext);
		return (logbackLogger);

	}

	public Logger getLogger() {
		return (logbackLogger);
	}

	/**
	 * Stopping the context shuts down every logger and appender in it, not just this one.
	 */
	public void closeLogger() {
		try {
			StatusPrinter.printIfErrorsOccured(loggerContext);
			loggerContext.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints the name of every appender on every logger in the SLF4J factory's logback context,
	 * and ignores the argument passed in.
	 */
	public void printAppenders(LoggerContext loggerContext2) {
		loggerContext2 = (LoggerContext) LoggerFactory.getILoggerFactory();

		for (Logger logger : loggerContext2.getLoggerList()) {

			for (Iterator<Appender<ILoggingEvent>> index = logger
					.iteratorForAppenders(); index.hasNext();) {
				Appender<ILoggingEvent> appender = index.next();
				System.out.println(appender.getName());
			}
		}
	}
}
