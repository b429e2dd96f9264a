/*
 * Holds a shared instance, the most recently constructed one, that keeps the Context and the
 * default SharedPreferences. Its static helpers append timestamped entries to text files in the
 * app's files directory. ApplicationError uses them to write a stack trace to ExceptionsLog.txt.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class AppModel {

	/**
	 * The static logging helpers reach the Context only through this field, so an AppModel must be
	 * constructed before they can write.
	 */
	public static AppModel Object;
	public Context context;
	public SharedPreferences sharedPreferences;

	public AppModel(Context context)
	{
		Object=this;
		this.context=context;
		sharedPreferences=PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getStackTrace(Throwable throwable)
	{
		StringWriter writer=new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** Appends an entry to the app's log file of that name. */
	public static synchronized void WriteLog(String logName, String title, String text)
	{
		try
		{
			// The file is opened in append mode, so each call adds to it. For example, logName
			// "ExceptionsLog" writes ExceptionsLog.txt. If Object is still null, the
			// NullPointerException is caught below and only goes to logcat.
			FileWriter writer=new FileWriter(new File(Object.context.getFilesDir(), logName+".txt"), true);
			// Each entry is the date and title on one line, then the text, which is the layout
			// AppTest.errorLog matches.
			writer.write(new Date()+" "+title+"\n"+text+"\n");
			writer.close();
		}
		catch(Exception e){Log.e("Responsive Web", "WriteLog: "+e);}
	}

	public static void ApplicationError(Exception e, String place)
	{
		WriteLog("ExceptionsLog", place, getStackTrace(e));
	}

	public static boolean IsNullOrEmpty(String value)
	{
		return value==null || value.length()==0;
	}

	public boolean IsNetworkAvailable()
	{
		NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// This is false when there is no active network at all.
		return info!=null && info.isConnected();
	}
}
