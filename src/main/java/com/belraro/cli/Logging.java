/*
 * Keeps three logging systems in step: Logback's root logger, MinLog and java.util.logging. force
 * sets the Logback root level first and then maps it onto the other two; adjust reads the root
 * level already in place and maps that. Both finish in the private adjust, which sets MinLog
 * before java.util.logging.
 */
package com.belraro.cli;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.esotericsoftware.minlog.Log;

import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;

import org.slf4j.LoggerFactory;

public class Logging {

  public static void force(Level level) {
    final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    root.setLevel(level);
    adjust(level);
  }

  public static void adjust() {
    final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    Level level = root.getLevel();
    adjust(level);
  }

  private static void adjust(Level level) {
    adjustMinilogChattinessLevel(level);
    adjustJavaloggingChattinessLevel(level);
  }

  private static void adjustJavaloggingChattinessLevel(Level level) {
    // Only TRACE, DEBUG, INFO and WARN have their own mapping. ERROR and any other level become
    // SEVERE.
    if (level == Level.DEBUG) setJavaloggingLevel(java.util.logging.Level.FINE);
    else if (level == Level.INFO) setJavaloggingLevel(java.util.logging.Level.INFO);
    else if (level == Level.WARN) setJavaloggingLevel(java.util.logging.Level.WARNING);
    else if (level == Level.TRACE) setJavaloggingLevel(java.util.logging.Level.FINEST);
    else setJavaloggingLevel(java.util.logging.Level.SEVERE);

  }

  private static void adjustMinilogChattinessLevel(Level level) {
    // MinLog gets only three levels: INFO, TRACE and anything besides DEBUG or ERROR become WARN.
    if (level == Level.DEBUG) Log.DEBUG();
    else if (level == Level.ERROR) Log.ERROR();
    else Log.WARN();
  }

  public static void setJavaloggingLevel(java.util.logging.Level level) {
    // Get the top Logger:
    java.util.logging.Logger topLogger = LogManager.getLogManager().getLogger("");

    Handler[] handlers = topLogger.getHandlers();

    // Set level in the logger object
    topLogger.setLevel(level);

    // only file handlers follow the new level
    for (Handler h : handlers) {
      // Other handlers keep their own level, but the root logger level set just above still
      // filters records before they reach them.
      if (h instanceof FileHandler) {
        h.setLevel(level);
      }
    }
  }

}
