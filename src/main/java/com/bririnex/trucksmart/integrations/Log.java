/*
 * Sends every logging call through one swappable LogService in the static handler, so callers
 * write Log.e(tag, msg) without knowing where output goes. Console, the default, forwards to
 * android.util.Log. Dialog collects messages between begin and end, then shows them in an
 * AlertDialog on the current activity, and resets when OK is pressed. Calls made while no Dialog
 * section is open go to the platform log.
 */
package com.bririnex.trucksmart.integrations;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bririnex.trucksmart.ActivityMangler;
import com.bririnex.trucksmart.R;

public class Log {

  /**
   * Reassigning this redirects later calls from every caller. Only classes in this package can
   * implement the package-private LogService.
   */
  public static LogService handler = new Console();

  /**
   * Verbose has no level of its own and goes through i.
   */
  public static void v(String tag, String msg) {
    i(tag, msg);
  }

  public static void i(String tag, String msg) {
    handler.i(tag, msg);
  }

  public static void d(String tag, String msg) {
    handler.d(tag, msg);
  }

  public static void w(String tag, String msg) {
    handler.d(tag, msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    handler.w(tag, msg, tr);
  }

  public static void e(String tag, String msg) {
    handler.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    handler.e(tag, msg, tr);
  }

  public static void wtf(String tag, String msg) {
    handler.wtf(tag, msg);
  }

  /**
   * Uses the platform formatter directly, whatever handler is set.
   */
  public static String getStackTraceString(Throwable tr) {
    return android.util.Log.getStackTraceString(tr);
  }

  public static void begin(String title) {
    handler.begin(title);
  }

  public static void end() {
    handler.end();
  }

  public static void clear() { handler.clear(); }

  /**
   * Keeps no state. i logs at debug level, and begin and end write marker lines: begin("Sync")
   * logs "----> Sync" under tag START. clear does nothing.
   */
  public static class Console implements LogService {

    @Override
    public void i(String tag, String msg) {
      android.util.Log.d(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
      android.util.Log.d(tag, msg);
    }

    @Override
    public void w(String tag, String msg) {
      android.util.Log.w(tag, msg);
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
      android.util.Log.w(tag, msg, tr);
    }

    @Override
    public void e(String tag, String msg) {
      android.util.Log.e(tag, msg);
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
      android.util.Log.e(tag, msg, tr);
    }

    @Override
    public void wtf(String tag, String msg) {
      android.util.Log.wtf(tag, msg);
    }

    @Override
    public void begin(String title) {
      android.util.Log.d("START", "----> " + title);
    }

    @Override
    public void end() {
      android.util.Log.d("END", "<----");
    }

    @Override
    public void clear() {
    }
  }

  /**
   * title doubles as the section flag. While it is null, each call goes to the platform log. While
   * it is set, each call is appended to text as one line, e.g. e("Net", "timeout") adds "ERR [Net]
   * timeout".
   */
  public static class Dialog implements LogService {

    String title = null;
    String text = "";

    @Override
    public void i(String tag, String msg) {
      if (title == null) {
        android.util.Log.i(tag, msg);
      }
      else {
        text += "[" + tag + "]  " + msg + "\n";
      }
    }

    @Override
    public void d(String tag, String msg) {
      if (title == null) {
        android.util.Log.d(tag, msg);
      }
      else {
        text += "[" + tag + "]  " + msg + "\n";
      }
    }

    @Override
    public void w(String tag, String msg) {
      if (title == null) {
        android.util.Log.w(tag, msg);
      }
      else {
        text += "WARN [" + tag + "]  " + msg + "\n";
      }
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
      if (title == null) {
        android.util.Log.w(tag, msg, tr);
      }
      else {
        text += "WARN [" + tag + "]  " + msg + "\n" + android.util.Log.getStackTraceString(tr) + "\n";
      }
    }

    @Override
    public void e(String tag, String msg) {
      if (title == null) {
        android.util.Log.e(tag, msg);
      }
      else {
        text += "ERR [" + tag + "]  " + msg + "\n";
      }
    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
      if (title == null) {
        android.util.Log.e(tag, msg, tr);
      }
      else {
        text += "ERR [" + tag + "]  " + msg + "\n" + android.util.Log.getStackTraceString(tr) + "\n";
      }
    }

    @Override
    public void wtf(String tag, String msg) {
      if (title == null) {
        android.util.Log.wtf(tag, msg);
      }
      else {
        text += "CRITICAL [" + tag + "]  " + msg + "\n";
      }
    }

    @Override
    public void begin(String title) {
      // A nested begin keeps the outer title and only records a [START] line. The first begin also
      // drops any leftover text.
      if (this.title != null) {
        text += "[START] " + title + "\n";
      } else {
        this.title = title;
        text = "";
      }
    }

    @Override
    public void end() {
      Activity activity = ActivityMangler.currentActivity();
      // View work is posted to the UI thread. title and text are read when that runnable runs, so
      // messages logged in between still appear. end itself resets nothing.
      activity.runOnUiThread(() -> {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.log_dialog, null);
        TextView textView = dialogView.findViewById(R.id.textmsg);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(dialogView);
        // Reset happens here. If the dialog is closed another way, title stays set and later
        // messages keep buffering until clear is called.
        builder.setPositiveButton("OK", (dialog, which) -> {
          dialog.dismiss();
          clear();
        });
        AlertDialog alert = builder.create();
        textView.clearComposingText();
        textView.append(text);
        if (!alert.isShowing()) alert.show();
      });
    }

    @Override
    public void clear() {
      // Nulling the title closes the section, so later calls return to the platform log.
      title = null;
      text = "";
    }
  }

  interface LogService {

    void i(String tag, String msg);

    void d(String tag, String msg);

    void w(String tag, String msg);

    void w(String tag, String msg, Throwable tr);

    void e(String tag, String msg);

    void e(String tag, String msg, Throwable tr);

    void wtf(String tag, String msg);

    void begin(String title);

    void end();

    void clear();
  }

}
