/*
 * Routes tagged log lines either to Android logcat or, while a writer is open and enabled, to a
 * file as tab-separated records holding a level letter, a timestamp, the tag and the message. The
 * static entry points use the shared instance when one exists and otherwise go straight to logcat
 * unless silenced. File writes are synchronized on the instance and hold a wake lock while
 * pendingWrites is above zero. A write failure disables file output and closes the writer, so
 * later messages fall back to logcat. As an uncaught-exception handler it records crash traces and
 * then forwards them to the previously installed handler.
 */
package com.lorsara.log;

import android.os.PowerManager;
import android.util.Log;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileLogger implements java.lang.Thread.UncaughtExceptionHandler
{
	private static String appTag;
	private static String appVersion;
	private static boolean debugEnabled = false;
	private static boolean silenced = false;
	private static FileLogger instance = null;
	private static int logLevel;
	private boolean enabled;
	private OutputStreamWriter logWriter;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private PowerManager.WakeLock wakeLock;
	/**
	 * Counts writes in progress: the wake lock is acquired when the count rises from 0 and
	 * released when it drops back to 0.
	 */
	private int pendingWrites;
	private SimpleDateFormat dateFormat;

	/**
	 * The trace is written on a new thread that takes this object's lock, so it waits for any
	 * writeLog or writeException in progress. That thread then calls the previous handler even if
	 * the write failed, and crash records use the letter A.
	 */
	public void uncaughtException(final Thread thread, final Throwable throwable)
	{
		if(this.enabled)
		{
			Thread thread2 = new Thread(new Runnable()
			{
				public void run()
				{
					synchronized (FileLogger.this) {
						if (!FileLogger.this.wakeLock.isHeld()) {
							FileLogger.this.wakeLock.acquire();
						}
						try {
							StringWriter stringWriter = new StringWriter();
							PrintWriter printWriter = new PrintWriter(stringWriter);
							throwable.printStackTrace(printWriter);
							String getStackTrace = stringWriter.toString();
							Calendar calendar = Calendar.getInstance();
							String format = FileLogger.this.dateFormat.format(calendar.getTime());
							FileLogger.this.logWriter.write("A\t"+format+"\t"+"EnViewer Crash"+"\t"+"Crash found:\n"+getStackTrace + "\n");
							FileLogger.this.logWriter.flush();
						} catch (Exception e) {
							throwable.printStackTrace();
							FileLogger.this.handleWriteError(e);
						}
					}
					FileLogger.this.passToDefaultHandler(thread, throwable);
				}
			});
			thread2.start();
			return;
		}
		passToDefaultHandler(thread, throwable);
	}

	private void passToDefaultHandler(Thread thread, Throwable throwable)
	{
		if(this.defaultHandler != null)
		{
			this.defaultHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * Called from inside the synchronized writers, which is allowed because the lock is reentrant.
	 * Afterwards logWriter is null and enabled is false, so every writer takes its logcat or
	 * stderr path; it also drops the wake lock and resets pendingWrites.
	 */
	private synchronized void handleWriteError(Exception e)
	{
		this.enabled=false;
		Log.e("LOG", "Output stream error found!");
		e.printStackTrace();
		try {
			this.logWriter.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		this.logWriter = null;
		if (this.wakeLock != null) {
			if (this.wakeLock.isHeld()) {
				this.wakeLock.release();
			}
			this.wakeLock = null;
			this.pendingWrites = 0;
		}
	}

	/**
	 * Unlike writeLog, this ignores silenced; while file output is off, the trace goes to stderr
	 * through printStackTrace.
	 */
	private synchronized void writeException(String TAG, Exception exception)
	{
		if (this.logWriter == null || !this.enabled) 
		{
			exception.printStackTrace();
			return;
		}
		if(this.pendingWrites==0)
		{
			this.wakeLock.acquire();
		}
		this.pendingWrites++;
		Calendar instance = Calendar.getInstance();
		String format = this.dateFormat.format(instance.getTime());
		try
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			exception.printStackTrace(printWriter);
			String getStackTrace = stringWriter.toString();
			this.logWriter.write("E\t"+format+"\t"+TAG+"\t"+"Exception found:\n"+getStackTrace + "\n");
		} catch (Exception e) {
			exception.printStackTrace();
			handleWriteError(e);
			return;
		}
		this.pendingWrites--;
		if (this.pendingWrites == 0) {
			this.wakeLock.release();
		}
	}
	
	/**
	 * With no instance, the trace is printed even when silenced is set.
	 */
	public static void logException(String TAG, Exception exception)
	{
		if (instance != null) {
			instance.writeException(TAG, exception);
		} else {
			exception.printStackTrace();
		}
	}

	/**
	 * Reports debugEnabled, not whether file output is currently on.
	 */
	public static boolean isEnabled(){
		return debugEnabled;
	}

	/**
	 * Level mapping: 0 is V, 1 is D, 2 is I, 3 is W, and any other value is E, both for logcat and
	 * for the file letter. When silenced is set the message is dropped entirely, even from logcat.
	 */
	private synchronized void writeLog(int level, String TAG, String message)
	{
		if (silenced) return;
		if (this.logWriter == null || this.enabled == false)
		{
			switch (level) {
				case 0:
					Log.v(TAG, message);
					return;
				case 1:
					Log.d(TAG, message);
					return;
				case 2:
					Log.i(TAG, message);
					return;
				case 3:
					Log.w(TAG, message);
					return;
				default:
					Log.e(TAG, message);
					return;
			}
		}
		if (this.pendingWrites == 0) {
			wakeLock.acquire();
		}
		pendingWrites++;
		Calendar instance = Calendar.getInstance();
		String format = this.dateFormat.format(instance.getTime());

		try {
			switch (level) {
				case 0:
					this.logWriter.write("V\t"+format+"\t"+TAG+"\t"+message + "\n");
					break;
				case 1:
					this.logWriter.write("D\t"+format+"\t"+TAG+"\t"+message + "\n");
					break;
				case 2:
					this.logWriter.write("I\t"+format+"\t"+TAG+"\t"+message + "\n");
					break;
				case 3:
					this.logWriter.write("W\t"+format+"\t"+TAG+"\t"+message + "\n");
					break;
				default:
					this.logWriter.write("E\t"+format+"\t"+TAG+"\t"+message + "\n");
					break;
			}
		} catch (Exception e) {
			// close the broken writer first so the message goes to logcat
			handleWriteError(e);
			// error() re-enters writeLog at level 4, which now takes the logcat path, so the
			// message is logged as an error whatever its original level was.
			error(TAG, message);
			return;
		}
		this.pendingWrites--;
		if (this.pendingWrites == 0) {
			this.wakeLock.release();
		}
	}

	public static void debug(String TAG, String message)
	{
		if (instance != null) {
			instance.writeLog(1, TAG, message);
		} else if (!silenced) {
			Log.d(TAG, message);
		}
	}
	
	public static void info(String TAG, String message)
	{
		if (instance != null) {
			instance.writeLog(2, TAG, message);
		} else if (!silenced) {
			Log.i(TAG, message);
		}
	}
	public static void logError(String TAG, Exception exception)
	{
		logException(TAG, exception);
	}
	
	/**
	 * Produces two records: the message at warn level, then the stack trace as a separate E
	 * record.
	 */
	public static void warnWithException(String TAG, String message, Exception exception)
	{
		warn(TAG, message);
		logException(TAG, exception);
	}
	
	public static void warn(String TAG, String message)
	{
		if (instance != null) {
			instance.writeLog(3, TAG, message);
		} else if (!silenced) {
			Log.w(TAG, message);
		}
	}

	public static void error(String TAG, String message)
	{
		if (instance != null) {
			instance.writeLog(4, TAG, message);
		} else if (!silenced) {
			Log.e(TAG, message);
		}
	}
}
