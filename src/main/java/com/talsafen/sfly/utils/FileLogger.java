/*
 * Debug-only logger. Each message goes to logcat, tagged with the calling class, method and line,
 * and the same line is appended to one of six rotating text files. init must run first, because it
 * sets mPathRoot, from which every file path is built, and in debug builds it creates the log
 * folder. Each log method calls captureCaller to fill the shared caller fields and then
 * appendLine, which on every 1001st call checks the current file and moves to the next slot once
 * the file reaches 5,000,000 bytes.
 */
package com.talsafen.sfly.utils;

import android.os.Environment;
import android.util.Log;

import com.talsafen.sfly.SFlyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

public class FileLogger {
    /**
     * Read once at class load; when false, every logging method does nothing.
     */
    private static boolean mDebug = AppUtils.isApkDebugable();   

    /**
     * mCallerClass, mCallerMethod and mCallerLine are filled by captureCaller and read straight
     * after by the same log method; they are static, so each call overwrites them.
     */
    private static String mCallerClass = ""; 
    private static String mCallerMethod = ""; 
    private static int mCallerLine = -10000; 

    /**
     * Counts appendLine calls since the last size check; the check runs once the count exceeds
     * FILTER_COUNT.
     */
    private static int mWriteCount = 0;
    private static final int FILTER_COUNT = 1000;
    private static final long MAX_LOG_FILE_SIZE = 5000000;
    private static String mPathRoot;
    /**
     * Slot in mLogFileNames currently being written; starts at slot 0 and wraps to 0 after slot 5.
     */
    private static int mFileIndex = 0;
    private static String[] mLogFileNames = {"sFly_log0.txt", "sFly_log1.txt","sFly_log2.txt","sFly_log3.txt","sFly_log4.txt","sFly_log5.txt",};
    /**
     * Wraps after the last slot: 4 gives 5, and 5 gives 0.
     */
    private static int nextIndex(int currentIndex) {
    	if((currentIndex+1) > (mLogFileNames.length - 1)) {
    		return 0;
    	}
    	
    	return currentIndex+1;
    }

    public static void init() {
    	mPathRoot = getPathRoot();
    	mLogFileNames = new String[] { "sFly_log0.txt", "sFly_log1.txt",
    			"sFly_log2.txt", "sFly_log3.txt", "sFly_log4.txt",
    			"sFly_log5.txt", };
    	
    	if(mDebug) {
    		FileLogger.logI("mPathRoot:"+mPathRoot);
    		
    		File destDir = new File(mPathRoot);
    		if (!destDir.exists()) {
    			// mkdir creates only the last folder, so the sFly parent must already exist for
    			// the log folder to appear.
    			destDir.mkdir();
    		}
    	}
    }
    
    public static String getPathRoot() {
        // The external-storage path is used only when its first log file already exists; otherwise
        // the fixed /mnt/sdcard location is returned.
        String path = Environment.getExternalStorageDirectory().getPath().toString() ;
        String firstName = path + "/sFly/sFlyLog/sFly_log0.txt";
        File file = new File(firstName);
        if(file.exists()) {
            return  path + "/sFly/sFlyLog/";
        } else {
            return "/mnt/sdcard/sFly/sFlyLog/" ;
        }
    }


    public static void logV(String msg){
        if(mDebug){
            captureCaller();

            Log.v("sFlyLogger", "[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg);
            appendLine("[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg);
        }
    }

    public static void logD(String msg){
        if(mDebug){
            captureCaller();
            Log.d("sFlyLogger", "[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg);

            appendLine("[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg);
        }
    }

    public static void logE(String msg, Exception ex){
        if(mDebug){
            captureCaller();
            Log.e("sFlyLogger", "[[( sFlyLogger )" +
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg, ex);

            appendLine("[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + msg);
        }
    }

    public static void logI(String info){
        if(null == info) {
            return;
        }
        if(mDebug){
            captureCaller();
            int rescounter = 0;
            // Logcat cuts long entries, so text over 4000 chars goes out in pieces. A 9000-char
            // string logs full pieces at offsets 0 and 4000 under tag sFlyLoggerTAG, then the last
            // 1000 chars at offset 8000 under sFlyLogger.
            if(info.length() >  4000){
                for ( rescounter = 0 ; rescounter < info.length() ; rescounter += 4000){
                    if(rescounter + 4000 <  info.length()){
                        Log.i("sFlyLoggerTAG" +" rescounter "+rescounter ,info.substring(rescounter, rescounter+4000));
                    } else {
                        Log.i("sFlyLogger" +" rescounter "+rescounter ,info.substring(rescounter, info.length()));
                    }
                }
            } else {
                Log.i("resinfo", info);
            }
            // The file receives the whole message as a single unsplit line.
            appendLine("[[( sFlyLogger )" + 
                    mCallerClass + "::" +  mCallerMethod + "::" + mCallerLine + "]] " + info);
        }	
    }




    private static void captureCaller() { 

        mCallerClass = ""; 
        mCallerMethod = ""; 

        int i; 
        // A new Throwable captures the current stack, in which this method and the public log
        // method appear as FileLogger frames above the caller.
        StackTraceElement[] stack = new Throwable().getStackTrace(); 

        // The first loop stops at the first FileLogger frame; the second loop skips all FileLogger
        // frames and records the first other frame, which is the code that called logV, logD, logE
        // or logI.
        for (i = 0 ; i < stack.length ; i++) { 
            if (stack[i].getClassName().equals(FileLogger.class.getName())) 
                break; 
        } 

        // Stays -10000, with class and method left empty, if no frame outside FileLogger is found.
        mCallerLine = -10000; 

        for (; i < stack.length; i++) { 
            StackTraceElement e = stack[i]; 
            String name = e.getClassName(); 
            if (!name.equals(FileLogger.class.getName())) { 
                mCallerClass = name; 
                mCallerMethod = e.getMethodName(); 

                mCallerLine = e.getLineNumber(); 

                break; 
            } 
        } 
    }
    /**
     * Appends one line to the current log file; only rotation creates a file here, so nothing is
     * written until the first one exists.
     */
    private static void appendLine(String line) {    	
        try {
        	mWriteCount++;
        	// The size check runs on the 1001st call since the last check, and then the counter
        	// resets.
        	if(mWriteCount > FILTER_COUNT) {
        		File currentFile = new File(mPathRoot + mLogFileNames[mFileIndex]);
        		if(currentFile.exists()) {
        			if(fileSize(currentFile) >= MAX_LOG_FILE_SIZE) {
        				mFileIndex++;
        				if(mFileIndex > (mLogFileNames.length - 1)) {
        					mFileIndex = 0;
        				}
        				// With slot 2 full, the index moves to 3, file 4 is deleted and file 3 is
        				// created; after slot 5 the index wraps to 0 and file 1 is deleted.
        				File nextFile = new File(mPathRoot + mLogFileNames[nextIndex(mFileIndex)]);
        				if(nextFile.exists()) {
        					nextFile.delete();
        				}
        				new File(mPathRoot + mLogFileNames[mFileIndex]).createNewFile();
        			}
        		}
        		mWriteCount = 0;
        	}
        	
        	SFlyApplication.getInstance().getAppContext().getFilesDir();
        	
           File logFile = new File(mPathRoot + mLogFileNames[mFileIndex]);
          
           Log.i("sFlyLogger", "mPathRoot="+mPathRoot);
            if(logFile.exists()) {
    			// The file is opened in append mode for each line and closed straight after, so
    			// the line is written out before return.
    			FileWriter fw = new FileWriter(mPathRoot + mLogFileNames[mFileIndex], true);
    			 fw.write(line + "\n");
    			 fw.close();
            } else {
            	Log.i("sFlyLogger", "sd path =" + Environment.getExternalStorageDirectory().getPath().toString());
            	Log.i("sFlyLogger", "can not create file " + mPathRoot + mLogFileNames[mFileIndex]);
            }   		
           
         
        } catch (IOException err) {
            err.printStackTrace();
        }
    }
    
	/**
	 * Returns file.length(), or 0 when the file is missing or an exception is caught.
	 */
	private static long fileSize(File file) {
		long size = 0;
		if (!file.exists())
			return size;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			size = file.length();
		}  catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			if(fis!=null)
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return size;
	}
}
