/*
 * Sends Timber entries above INFO to logcat. A message of 4000 characters or more is written one
 * newline-separated line at a time, and any line longer than 4000 characters is cut into pieces of
 * at most 4000.
 */
package com.zenritec.rave.ife.logging;

import android.util.Log;

import timber.log.Timber;

/**
 * A logging tree that writes all entries to the Android logcat,
 * splitting long messages into chunks.
 */
public class LogcatTree extends Timber.DebugTree {

  @Override
  protected void log(final int priority, final String tag, final String message, final Throwable throwable) {
    // Only priorities that pass isLoggable(int) are written; lower ones are dropped silently.
    if (isLoggable(priority)) {
      if (message.length() < 4000) {
        if (priority == Log.ASSERT) {
          Log.wtf(tag, message);
        } else {
          Log.println(priority, tag, message);
          isTagLoggable(message);
        }
      } else {
        final int length = message.length();
        int i = 0;

        while (i < length) {
          // The value 10 is the newline character code, so lineEnd marks the end of the current
          // line, or the end of the message if there is no further newline.
          int lineEnd = message.indexOf(10, i);

          if (lineEnd == -1) {
            lineEnd = length;
          }

          while (true) {
            // For a single 9000-character line, the pieces are [0,4000), [4000,8000) and
            // [8000,9000).
            int endIndex = Math.min(lineEnd, i + 4000);
            final String substring = message.substring(i, endIndex);

            if (priority == Log.ASSERT) {
              Log.wtf(tag, substring);
            } else {
              Log.println(priority, tag, substring);
              isTagLoggable(substring);
            }

            if (endIndex >= lineEnd) {
              break;
            }

            i = endIndex;
          }

          // Steps past the newline itself; after the last line, i passes length and the loop ends.
          i = lineEnd + 1;
        }
      }
    }
  }

  private static boolean isTagLoggable(String message) {
    return false;
  }

  @Override
  protected boolean isLoggable(int priority) {
    // DEBUG, VERBOSE and INFO entries are dropped, so only WARN, ERROR and ASSERT are written.
    return priority > Log.INFO;
  }

  @Override
  protected String createStackElementTag(final StackTraceElement element) {
    final String fullClassName = element.getClassName();
    // The tag keeps the leading dot, so for example com.a.Foo becomes ".Foo".
    return "" + fullClassName.substring(fullClassName.lastIndexOf("."));
  }
}
