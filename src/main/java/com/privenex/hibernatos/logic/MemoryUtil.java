/*
 * Reads system RAM figures from ActivityManager.MemoryInfo and the app's heap limit from Runtime,
 * in megabytes or bytes. Each method queries a fresh MemoryInfo, so separate calls may reflect
 * different moments.
 */
package com.privenex.hibernatos.logic;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;

import com.privenex.hibernatos.App;

public class MemoryUtil {

    /**
     * Integer division by 1048576 truncates; for example, 1,600,000,000 bytes gives 1525 MB.
     */
    public static int MB_2_BYTES = 1024 * 1024;
	public static long getAvailableMemory() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService( Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return  mi.availMem / MB_2_BYTES;
	}

    public static long getAvailableMemoryInBytes() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService( Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem;
	}
	
	public static int getMaxAllowMemory() {
		// The per-process heap limit, truncated to whole megabytes.
		return (int) (Runtime.getRuntime().maxMemory()/MB_2_BYTES);
	}
	
	
	public static long getTotalMemory() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService( Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.totalMem / MB_2_BYTES;
	}
	
	
	public static long getTotalMemoryInBytes() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService( Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.totalMem;
	}

	public static long getUsedMemory() {
		// Uses two separate queries of already-truncated megabyte values, so the result can differ
		// slightly from getUsedMemoryInBytes divided by MB_2_BYTES.
		return getTotalMemory() - getAvailableMemory();
	}

	public static long getUsedMemoryInBytes() {
		ActivityManager am = (ActivityManager) App.getContext().getSystemService( Context.ACTIVITY_SERVICE);
		MemoryInfo mi = new MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.totalMem - mi.availMem;
	}
	
	public static int getUsedMemoryPercent() {
		// Works in megabytes and truncates; for example, a total of 3000 and 1200 available gives
		// 1800/3000*100 = 60. A total of zero gives NaN, which the int cast turns into 0.
		float val = ((float) (getTotalMemory() - getAvailableMemory())/ (float) getTotalMemory() * 100 );
		return (int) val;
	}


  
}
