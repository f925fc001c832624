/*
 * Sets up one Logback root logger that writes each message to a size-rolled log file and to the
 * console. The constructor turns the given name into an absolute base path without its extension.
 * createLogger builds the appenders on that path and must run before getLogger returns anything
 * but null. closeLogger stops the context that createLogger took from the SLF4J factory.
 */
package com.mimevex.vcloud;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.util.StatusPrinter;

import java.io.File;

import org.slf4j.LoggerFactory;

/**
 *
 * This helper class is used to create logger instance for logging purpose
 * i.e. logging into a File and/or logging into the Standard Output
 */
public class CloudLogger
{
   String logfile = null;
   LoggerContext loggerContext = null;
   Logger logbackLogger = null;

   public CloudLogger(String logfileName)
   {
	   // The extension is cut only when the last dot sits after the first character of the file
	   // name: "./vcloud.log" has its dot at 7 and its slash at 1, so 7 > 2 and it becomes
	   // "./vcloud"; "logs/.log" has its dot at 5 and its slash at 4, and 5 > 5 fails, so the name
	   // is kept.
	   if(logfileName.lastIndexOf(".") > Math.max(logfileName.lastIndexOf('/'), logfileName.lastIndexOf('\\')) + 1)
		   logfileName = logfileName.substring(0, logfileName.lastIndexOf("."));
	   try
	   {
		   // If canonicalizing throws, the stack trace is printed and the uncanonicalized name is
		   // kept as the base path.
		   logfileName = (new File(logfileName)).getCanonicalPath();
	   } catch(Exception e)
	   { e.printStackTrace(); }
	   logfile = logfileName;
   }

   /**
    * This public method returns the SLF4J's Logger instance of Logback
    *
    * @return - Logback SLF4J Logger instance
    */
   public Logger createLogger()
   {
	   // The cast holds only when SLF4J is bound to Logback.
	   loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

	   RollingFileAppender<ILoggingEvent> logRollingFileAppender = new RollingFileAppender<ILoggingEvent>();
	   logRollingFileAppender.setContext(loggerContext);
	   logRollingFileAppender.setFile(logfile + ".log");

	   FixedWindowRollingPolicy rollingPolicy = new FixedWindowRollingPolicy();
	   rollingPolicy.setContext(loggerContext);
	   // The %i in the pattern becomes the archive index, so rolled files are named
	   // base_10.log.zip through base_15.log.zip, which keeps at most six archives.
	   rollingPolicy.setFileNamePattern(logfile + "_%i.log.zip");
	   rollingPolicy.setParent(logRollingFileAppender);
	   rollingPolicy.setMinIndex(10);
	   rollingPolicy.setMaxIndex(15);
	   rollingPolicy.start();

	   SizeBasedTriggeringPolicy<ILoggingEvent> logFileTriggerPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
	   // The active file rolls over once it grows past one megabyte.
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
	   // An appender named "console" already on the root is reused, but it still gets the plain
	   // message encoder and is started again.
	   ConsoleAppender<ILoggingEvent> logConsoleAppender = (ConsoleAppender<ILoggingEvent>)logbackLogger.getAppender("console");
	   if(logConsoleAppender == null)
	   {
		   logConsoleAppender = new ConsoleAppender<ILoggingEvent>();
		   logConsoleAppender.setName("console");
	   }
	   logConsoleAppender.setContext(loggerContext);
	   logConsoleAppender.setEncoder(consoleEncoder);
	   logConsoleAppender.start();

	   // DEBUG is set on the root, so debug calls from every logger that inherits its level reach
	   // both the file and the console.
	   logbackLogger.setLevel(Level.DEBUG);
	   logbackLogger.setAdditive(false);
	   logbackLogger.addAppender(logRollingFileAppender);
	   logbackLogger.addAppender(logConsoleAppender);
	   StatusPrinter.printIfErrorsOccured(loggerContext);
	   return logbackLogger;
   }

   /**
    * This public method returns the SLF4J's Logger instance of Logback
    *
    * @return - Logback SLF4J Logger instance
    */
   public Logger getLogger()
   {
	   return logbackLogger;
   }

   /**
    * This public method releases the system resources taken by the logger instance
    */
   public void closeLogger()
   {
	   try
	   {
		    StatusPrinter.printIfErrorsOccured(loggerContext);
	        // Stopping the context stops every appender in it, so loggers from this factory stop
	        // writing too.
	        loggerContext.stop();
	   } catch(Exception e)
	   { e.printStackTrace(); }
   }
}
