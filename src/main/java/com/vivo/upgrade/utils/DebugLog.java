/*
 * Wraps android.util.Log so each message is prefixed with the caller's class, method and line.
 * Debug and verbose output depend on a flag read once from a system property at class load, while
 * warning, info and error output stays on through constant true flags. Every public method builds
 * the prefix through getCallerInfo and passes the message through String.valueOf, so a null
 * message logs as "null".
 */
package com.vivo.upgrade.utils;

import android.util.Log;

public class DebugLog {
    
    /**
     * Evaluated once at class initialization, so a changed property only takes effect in a new
     * process. Any value other than exactly "yes" keeps d and v silent.
     */
    private static final boolean IS_LOG_CTRL_OPEN = Reflact.getSystemProperties("persist.sys.log.ctrl", "no").equals("yes"); 
    
    private static final boolean ERROR = true;
    private static final boolean WARN = true;
    private static final boolean INFO = true;

    private static final String APPVER_CODE_VESION ="150929" + "-";
    
    private static String getCallerInfo() {
        StackTraceElement[] stack = (new Throwable()).getStackTrace();
        StackTraceElement ele = null;
        String className = "";
        String methodName = "";
        int lineNO = 0;
        
        if (stack.length > 2) {
        	ele = stack[2];
        	try {
        		// Class.forName throws before methodName and lineNO are assigned. An unloadable
        		// caller class therefore leaves all three at their defaults, giving "::" +
        		// APPVER_CODE_VESION + "0=>".
        		className = Class.forName(ele.getClassName()).getSimpleName();
        		methodName = ele.getMethodName();
        		lineNO = ele.getLineNumber();
        	} catch (ClassNotFoundException e) {
        	}
        }
        
        StringBuilder sb = new StringBuilder()
        					.append(className)
        					.append(":")
        					.append(methodName)
        					.append(":")
        					.append(APPVER_CODE_VESION)
        					.append(lineNO)
        					.append("=>");
        
        return sb.toString();
    }
    
    public static void d(String tag, String msg) {
        if (IS_LOG_CTRL_OPEN) {
            Log.d(tag, getCallerInfo() + String.valueOf(msg));
        }        
    }
    
    public static void d(String tag, String msg, Exception e) {
        if (IS_LOG_CTRL_OPEN) {
            Log.d(tag, getCallerInfo() + String.valueOf(msg), e);
        }
    }

    public static void d(String tag, String msg, Throwable e) {
        if (IS_LOG_CTRL_OPEN) {
            Log.d(tag, getCallerInfo() + String.valueOf(msg), e);
        }        
    }

    public static void w(String tag, String msg) {
        if (WARN) {
            Log.w(tag, getCallerInfo() + String.valueOf(msg));
        }        
    }
    
    public static void w(String tag, String msg, Exception e) {
        if (WARN) {
            Log.w(tag, getCallerInfo() + String.valueOf(msg), e);
        }        
    }
    
    public static void v(String tag, String msg) {
        if (IS_LOG_CTRL_OPEN) {
            Log.v(tag, getCallerInfo() + String.valueOf(msg));
        }        
    }    
    
    public static void i(String tag, String msg) {
        if (INFO) {
            Log.i(tag, getCallerInfo() + String.valueOf(msg));
        }        
    }

	public static void i(String tag, String msg, Throwable e) {
        if (INFO) {
            Log.i(tag, getCallerInfo() + String.valueOf(msg), e);
        }        
    }
	
    public static void e(String tag, String msg) {
        if (ERROR) {
            Log.e(tag, getCallerInfo() + String.valueOf(msg));
        }        
    }
    
    public static void e(String tag, String msg, Exception e) {
        if (ERROR) {
            Log.e(tag, getCallerInfo() + String.valueOf(msg), e);
        }        
    }

    public static void e(String tag, String msg, Throwable e) {
        if (ERROR) {
            Log.e(tag, getCallerInfo() + String.valueOf(msg), e);
        }        
    }
}
