/*
 * Keeps two rotating text log files in the app's files directory and mails them zipped on request.
 * The static entry points post messages to a ServiceHandler on a background HandlerThread, so
 * logIt, mailIt and setLogFileSize run one at a time, in posting order, on that thread. Posts are
 * dropped silently before onCreate builds the handler and after onDestroy clears it. Each line
 * gets a timestamp and goes to the file picked by the line counters. A mail request zips both log
 * pairs into external app storage and opens a compose screen with the zip attached.
 */
package com.selnevan.ello.logging;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ngn.utils.NgnStringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LoggerService extends Service {

	private static final String TAG = "SmartChat:LoggerService";
	/**
	 * True from onCreate until onDestroy, so other code can check whether the service is running.
	 */
	public static boolean isServiceStarted;
	public static final String sendLogsNumber = "##7363**";

	/**
	 * Static so the static entry points can reach the running instance; it is null before onCreate
	 * and after onDestroy, which turns those entry points into no-ops.
	 */
	private static ServiceHandler mServiceHandler = null;
	private Looper mServiceLooper;
	
	/**
	 * Set in openLogFile and later used by mailIt to find the external files directory.
	 */
	static Context context = null;
	/**
	 * Initial paths only; openLogFile replaces all four with paths under the context's files
	 * directory during onCreate.
	 */
	private static String fileName1 = "/data/data/com.ixvolia.ello/files/log0.txt";
	private static String fileName2 = "/data/data/com.ixvolia.ello/files/log1.txt";
	private static String ndkFileName1 = "/data/data/com.ixvolia.ello/files/ndklog0.txt";
	private static String ndkFileName2 = "/data/data/com.ixvolia.ello/files/ndklog1.txt";
	private static final String FILENAME_ZIP = "sclog.zip";
	/**
	 * Written by mailIt and read by zipIt on the same thread, so mailIt must set it before calling
	 * zipIt.
	 */
	private static String outputZipFileName = null;
	
	private static String MAIL_TO = "logreports@mail.example";
	
	File file1 = null;
	File file2 = null;
	/**
	 * Maximum lines per file, read from configuration in openLogFile and changed by
	 * setLogFileSize.
	 */
	int logLinesNumber;
	/**
	 * Lines written to each file since this service instance started. Both start at zero, so the
	 * first write after a restart reopens log0.txt without append and empties it.
	 */
	int getTotalLinesFile1 = 0;
	int getTotalLinesFile2 = 0;
	/**
	 * Holds 1 or 2; picks the file for the next line and, once both files are full, which one gets
	 * wiped.
	 */
	int currentFile = 1; //file1
	
	BufferedOutputStream out1 = null;
	BufferedOutputStream out2 = null;
	
	/**
	 * Used only from logIt on the handler thread; SimpleDateFormat keeps mutable state and must
	 * not be shared across threads.
	 */
	SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	static final int MSG_LOG_IT = 1;
	static final int MSG_MAIL_IT = 2;
	static final int MSG_SET_FILE_SIZE = 3;
	
	// Handler that receives messages from the thread
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOG_IT:
				logIt((String)msg.obj);
				break;
			case MSG_MAIL_IT:
				mailIt();
				break;
			case MSG_SET_FILE_SIZE:
				// msg.obj carries the Integer boxed by setFileSize; this cast unboxes it.
				setLogFileSize((int) msg.obj);
				break;
			}
		}
		
	}
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate() getLogLevel: "+KinLog.get_loglevel());
		isServiceStarted = true;
		// File writes and zipping run on this background-priority thread, never on the main
		// thread.
		HandlerThread thread = new HandlerThread(TAG,Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		
		// Runs after mServiceHandler exists, so the setFileSize call inside openLogFile queues a
		// message instead of being dropped.
		openLogFile();
	}
	
	// Open log files
	private void openLogFile() {
		context = NgnApplication.getContext();
		String outPutDir = context.getFilesDir().getAbsolutePath();
		Log.i(TAG, "the filesdir = "+outPutDir);
		fileName1 = outPutDir + "/log0.txt";
		fileName2 = outPutDir + "/log1.txt";
		ndkFileName1 = outPutDir + "/ndklog0.txt";
		ndkFileName2 = outPutDir + "/ndklog1.txt";
	
		file1 = new File(fileName1);
		file2 = new File(fileName2);
		
		logLinesNumber = NgnEngine.getInstance().getConfigurationService().getInt(
				NgnConfigurationEntry.LOGSIZE, NgnConfigurationEntry.DEFAULT_LOGSIZE);
		// Queues MSG_SET_FILE_SIZE, which writes the same value back to configuration and to
		// logLinesNumber on the handler thread.
		setFileSize(logLinesNumber);
	}

	// Close log files
	private void closeLogFile() {
		Log.d(TAG, "Enter closeLogFile");
		try {
			if(out1 != null)
				out1.close();
			// Nulling the streams makes logIt open them again on its next write.
			out1 = null;
			if(out2 != null)
				out2.close();
			out2 = null;
		} 
		catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Enter onStartCommand");
		// The system will not recreate the service after killing it, so logging stops until
		// something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		isServiceStarted = false;
		closeLogFile();
		// The handler is cleared before the looper quits so static callers stop posting; quit
		// discards queued messages, so lines still waiting are not written.
		mServiceHandler = null;
		mServiceLooper.quit();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void logIt(String logString) {
		String strDate = sdfDate.format(System.currentTimeMillis());
		String line = strDate + " " + logString;
		try {
			if(file1 == null) {
				file1 = new File(fileName1);
			}
			if(file2 == null) {
				file2 = new File(fileName2);
			}
			if(getTotalLinesFile1 < logLinesNumber) {
				currentFile = 1;
				getTotalLinesFile1 = getTotalLinesFile1 + 1;
			}
			else if((getTotalLinesFile1 >= logLinesNumber) && (getTotalLinesFile2 < logLinesNumber)) {
				currentFile = 2;
				getTotalLinesFile2 = getTotalLinesFile2 + 1;
			}
			else if((getTotalLinesFile1 >= logLinesNumber) && (getTotalLinesFile2 >= logLinesNumber) && (currentFile == 2)) {
				//Delete the log file1
				file1.delete();
				// Recreating empties the file. Both streams are closed so the next write opens a
				// fresh stream on file1.
				file1.createNewFile();
				file1 = new File(fileName1);
				currentFile = 1;
				getTotalLinesFile1 = 1;
				if(out1 != null)
					out1.close();
				out1 = null;
				if(out2 != null)
					out2.close();
				out2 = null;
			}
			else if((getTotalLinesFile1 >= logLinesNumber) && (getTotalLinesFile2 >= logLinesNumber) && (currentFile == 1)) {
				//Delete the log file2
				file2.delete();
				// Mirror of the branch above: file2 is emptied and both streams are closed so the
				// next write reopens file2.
				file2.createNewFile();
				file2 = new File(fileName2);
				currentFile = 2;
				getTotalLinesFile2 = 1;
				if(out2 != null)
					out2.close();
				out2 = null;
				if(out1 != null)
					out1.close();
				out1 = null;
			}
			line += "\n";
			if(currentFile == 1) {
				// Streams open lazily and without append mode, which truncates the file; this
				// happens at service start and right after a wipe.
				if(out1 == null)
					out1 = new BufferedOutputStream(new FileOutputStream(file1));
				if(out1 != null)
					out1.write(line.getBytes());
			}
			else {
				if(out2 == null)
					out2 = new BufferedOutputStream(new FileOutputStream(file2));
				if(out2 != null)
					out2.write(line.getBytes());
			}
			// Each line reaches the file at once, so the mailed zip holds it, as does a process
			// that ends without onDestroy.
			(currentFile == 1 ? out1 : out2).flush();
		}
		catch (IOException ex) {
			String expMsg = ex.getMessage();
			Log.e(TAG, expMsg);
			
			// When the disk is full, both logs are dropped and a single message file is written.
			// The service then stops itself; onDestroy clears the handler, so later logMessage
			// calls do nothing.
			if(expMsg.contains("No space left on device")) {
				String message = "Stop logging as no space left in device";
				
				//Close the file1 & file2
				closeLogFile();
				
				//Delete the files
				file1.delete();
				file2.delete();
				
				//Create new file to write this error message
				File msgFile = new File("/data/data/com.ixvolia.ello/files/logMsg.txt");
				
				try {
					msgFile.createNewFile();
					FileOutputStream msgFos = new FileOutputStream(msgFile);
					BufferedWriter msgbw = new BufferedWriter(new OutputStreamWriter(msgFos));
					msgbw.write(message);
					msgbw.close();
				}
				catch (IOException e1) {
					Log.e(TAG, e1.getMessage());
				}
				
				//Stop the logger service
				stopSelf();
			}
		}
	}
	
	/**
	 * Adds one file as a zip entry named by its full path. A missing file is skipped, and a read
	 * error is logged after part of the entry may already be written. Both input streams are
	 * closed either way.
	 */
	private void zipAFile(ZipOutputStream zout, String fileName) {
		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileInputStream fi = null;
		byte data[] = new byte[BUFFER];
		
		//File does not exist, don't zip the file
		File file = new File(fileName);
		if(!file.exists()) {
			Log.i(TAG, fileName+" does not exist");
			return;
		}
		
		try {
			fi = new FileInputStream(file);
			origin = new BufferedInputStream(fi, BUFFER);
			ZipEntry entry = new ZipEntry(fileName);
			// ZipOutputStream closes the previous entry when a new one is put, so no closeEntry
			// call is needed between files.
			zout.putNextEntry(entry);
			int count;
			while((count = origin.read(data, 0, BUFFER)) != -1) {
				zout.write(data, 0, count);
			}
		}
		catch (IOException e) {
			String expMsg = e.getMessage();
			Log.e(TAG, "error while processing "+fileName+" "+expMsg);
		}
		finally {
			if(origin != null) {
				try {
					origin.close();
				}
				catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			if(fi != null) {
				try {
					fi.close();
				}
				catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Adds entries in the order log0, ndklog0, log1, ndklog1. This class writes only the two log
	 * files, so the ndk files appear only if something else created them. Any exception is logged
	 * and swallowed, so mailIt still sends whatever zip exists.
	 */
	private void zipIt() {
		try {
			ZipOutputStream out;
			{
				FileOutputStream dest = new FileOutputStream(outputZipFileName);
				out = new ZipOutputStream(new BufferedOutputStream(dest));
				out.setMethod(ZipOutputStream.DEFLATED);
				String fileNamex = fileName1;
				Log.d(TAG, "Adding: " + fileNamex);
				zipAFile(out, fileNamex);
				fileNamex = ndkFileName1;
				Log.d(TAG, "Adding: " + fileNamex);
				zipAFile(out, fileNamex);
				fileNamex = fileName2;
				Log.d(TAG, "Adding: " + fileNamex);
				zipAFile(out, fileNamex);
				fileNamex = ndkFileName2;
				Log.d(TAG, "Adding: " + fileNamex);
				zipAFile(out, fileNamex);
				// Closing writes the zip's central directory and closes the underlying file
				// stream.
				out.close();
			}
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
	
	private void mailIt() {
		//Create zip file of both log and ndk log files
		File zipfile = getExternalFileDirectory(context, FILENAME_ZIP); 
		outputZipFileName = zipfile.getPath();
		if(zipfile.exists()) {
			zipfile.delete();
		}
		zipIt();
		sendAttachmentinMail(outputZipFileName);
	}
	/**
	 * Sizes of zero or below are ignored. A valid size is committed to configuration and applies
	 * from the next logIt call, without trimming lines already written.
	 */
	private void setLogFileSize(int size) {
		Log.d(TAG, "Enter setLogFileSize size: "+size);
	    if (size > 0) {
	        INgnConfigurationService configurationService = NgnEngine.getInstance().getConfigurationService();
	        configurationService.putInt(NgnConfigurationEntry.LOGSIZE, size);
	        configurationService.commit();
	        logLinesNumber = size;
	    }
	}
	
	/**
	 * Callable from any thread; it only queues the line. The timestamp is taken when the handler
	 * thread writes the line, not when the caller logged it.
	 */
	public static void logMessage(String logString) {
		if(mServiceHandler != null) {
			try {
				Message msg = mServiceHandler.obtainMessage(MSG_LOG_IT);
				msg.obj = logString;
				mServiceHandler.sendMessage(msg);
			}
			catch (Exception e) {
				Log.e(TAG, "error in logMessage: "+e.getMessage());
			}
		}
	}

	/**
	 * The mail request is queued behind lines already posted, so those lines are in the files
	 * before zipping.
	 */
	public static void sendSmartChatLogs() {
		if(mServiceHandler != null) {
			try {
				Message msg = mServiceHandler.obtainMessage(MSG_MAIL_IT);
				mServiceHandler.sendMessage(msg);
			}
			catch (Exception e) {
				Log.e(TAG, "error in sendSmartchatLogs: "+e.getMessage());
			}
		}
	}
	
	public static void setFileSize(int size) {
		if(mServiceHandler != null) {
			try {
				Log.d(TAG, "Enter setFileSize mServiceHandler != null");
				Message msg = mServiceHandler.obtainMessage(MSG_SET_FILE_SIZE);
				// Boxed because Message.obj holds an Object; handleMessage unboxes it.
				msg.obj = new Integer(size);
				mServiceHandler.sendMessage(msg);
			}
			catch (Exception e) {
				Log.e(TAG, "error in setFileSize: "+e.getMessage());
			}
		}
	}
	
	public void sendAttachmentinMail(String fileName) {
	    try {
	    	Log.d(TAG, "Enter sendAttachmentinMail fileName: "+fileName);
	    	// The subject carries the phone number when TelephonyManager reports one, otherwise
	    	// the device id. The zip is attached as a file Uri only if it exists.
	    	TelephonyManager telephonyMgr = (TelephonyManager)NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			String msisdn = telephonyMgr.getLine1Number();
			if (NgnStringUtils.isNullOrEmpty(msisdn)) {
				msisdn = "IMEI:" + telephonyMgr.getDeviceId();
			}
			else {
				msisdn = "MSISDN:" + msisdn;
			}
	    	Uri fileUri = null;
	    	File attachmentFile = new File(fileName);
	    	if(attachmentFile != null && attachmentFile.exists())
	    		fileUri = Uri.fromFile(attachmentFile);
	    	
	        Intent emailIntent = new Intent(Intent.ACTION_SEND);
	        // A Service has no activity task, so starting an activity from it needs
	        // FLAG_ACTIVITY_NEW_TASK.
	        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        emailIntent.setType("text/plain");
	         
	        // Targets one specific compose activity; if it is not installed,
	        // ActivityNotFoundException leads to the toast below.
	        emailIntent.setClassName("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
	        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { MAIL_TO });
	        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, msisdn);
	        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getEmailDescription());
	        if(fileUri != null) {
	        	emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
	        }
	        startActivity(emailIntent);
	    }
	    catch (ActivityNotFoundException e) {
	        Toast.makeText(NgnApplication.getContext(), "There are no Gmail clients installed.", Toast.LENGTH_SHORT).show();
	    }
	    catch (Exception e) {
	    	Log.e(TAG, "error in sendAttachmentinMail: "+e.getMessage());
	    }
	}
	 
	/**
	 * getExternalFilesDir(null) gives the root of the app's external files directory.
	 */
	private File getExternalFileDirectory(Context context, String fileName) {
	    File file = new File(context.getExternalFilesDir(null), fileName);
	    return file;
	}

	/**
	 * Prefills the body with app version, SDK level and the stored operator id, which is empty
	 * when unset. The text ends with a prompt for the user to describe the issue.
	 */
	private String getEmailDescription() {
		String operatorCode = NgnEngine.getInstance().getConfigurationService().getString(
	            "OPERATOR_ID.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry","");
	    StringBuilder sb = new StringBuilder();
	    sb.append("Version Name/Code: "+NgnApplication.getVersionName()+"/"+NgnApplication.getVersionCode()+"\n")
	      .append("Version SDK: "+Build.VERSION.SDK_INT + "\n")
	      .append("Trial code: " + operatorCode + "\n")
	      .append("Brief description of the issue and steps to reproduce: ");
	    return sb.toString();
	}
}
