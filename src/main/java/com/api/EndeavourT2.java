/*
 * Declares the native control interface of a DVB-T2 tuner, loaded from a JNI library when the
 * class initializes, plus Java wrappers that hand USB opening and raw bus transfers to Bus.
 * Tuning, lock, signal, PID-filter and debug calls return a long status and pass results back
 * through caller-supplied arrays; Bridge treats a status of 0 as success and calls open before
 * init.
 */
package com.api;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;

public class EndeavourT2{
	static {		
        // Runs once at class initialization, so the library must be loadable before any method
        // here is used; a missing library makes class loading fail.
        System.loadLibrary("EndeavourT2-jni");
	}
	
	public static final String TAG = "EndeavourT2";
    
    public class Constellation {
        public static final int QAM128 = 10;
        public static final int QAM256 = 11;
        public static final int QAM16  = 7;
        public static final int QAM32  = 8;
        public static final int QAM64  = 9;
    };
    
    public native long    init();
    public native long    IT9300_SetSuspend(int Suspend);
    public native long    IT9300_SetSuspendback(int Suspend);
    public native long    IT9300_reboot(int Reset); 
    
    //Tuner control
    public native long    set_DVBT(int Frequency, int Bandwith, boolean[] Locked);   
    public native long    set_DVBT2(int FrequencyKHz, int StandardBandwith, int PlpId, boolean[] Locked);
    public native long    checkLock(boolean[] Locked);
    public native long    getBER(double BER[]);
    public native long    getUBC(long UBC[]);
    public native long    getSS(int SignalStrengthInfo[], int  SignalQuality[], int RFStrengthIndicator[]); 
    
    //PID filter function
    public native long    enPidFilter(int PidNum, int Pid[]);
    public native long    disPidFilter();
    
    //Debug/verification command
    public native long    checkOverflow(int[] OvFlag);
    public native long    getOvlCnt(int Reg,long[] OvlCnt);
    public native long    getT2Info(boolean[] T2_locked, int[] P1_type, int[] P2_type);
    public native long    getT2PlpNum(int[] T2PlpNum);
    public native long    getDriverVersion(int[] pDriverVer);
    
    //For JNI test code
    public native String  testJ2CString();
    public native void    testC2JCallback();
    
    /**
     * Bridge calls this up to ten times, 100 ms apart, until it returns 0.
     */
    public long open(UsbManager usbMgr, Context ctxt, int vitVerDev) {
    	return Bus.initial(usbMgr, ctxt, vitVerDev);
    }
    
    public static long busTx(int txLength, int[] txBuffer) {
		return Bus.busTx(txLength, txBuffer);
	}
    
    public static long busRx(int rxLength, int[] rxBuffer) {
		return Bus.busRx(rxLength, rxBuffer);
	}
    
    public static int Add(int x, int y) {		
    	Log.v(TAG, "x = " + x + ",y = " + y + ",x + y = " + (x + y));        
        return x + y;
    }
}
