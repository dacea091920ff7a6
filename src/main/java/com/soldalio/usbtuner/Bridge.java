/*
 * Detects a supported USB digital TV tuner, opens it through either a Receiver (ISDBT) or an
 * EndeavourT2 (DVB-T2) handle, and streams transport-stream data from it into ten fixed direct
 * buffers shared with the native ITETuner library. A single instance holds the tuner type and
 * handle in static fields; Init must succeed before Tune, SetPIDFilter, StartTSData and ReadData
 * do anything, and DeInit releases it all. A background TSDumpThread queues one UsbRequest per
 * buffer, reaps completed reads and moves buffers from an empty list to a ready list, from which
 * ReadData hands out one buffer index at a time.
 */
package com.soldalio.usbtuner;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.api.Bus;
import com.api.EndeavourT2;
import com.it917x.Receiver;
import com.it917x.Type;
import com.it917x.tuner.Afatech_SAMBA;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Bridge {
	private static final String TAG = "ITEBridge";
	
	/**
	 * Tuner type codes produced by CheckDeviceID; only ISDBT and DVBT2 lead to a tuner handle in
	 * Init, so a DVBT match still makes Init return false.
	 */
	public static final int TUNER_TYPE_ISDBT = 1;
	public static final int TUNER_TYPE_DVBT = 0;
	public static final int TUNER_TYPE_DVBT2 = 2;
	public static final int TUNER_TYPE_ERROR = -1;
	
	private boolean m_Attached = false;
	/**
	 * Static and shared by every path; CheckDevice overwrites it and DeInit resets it to
	 * TUNER_TYPE_ERROR after a successful teardown.
	 */
	private static int m_TunerType = TUNER_TYPE_ERROR;
	/**
	 * Eagerly created, so loading this class runs the constructor, which loads the native library
	 * and allocates the buffers.
	 */
	private static Bridge m_Instance =new Bridge();
	/**
	 * Holds a Receiver or an EndeavourT2; uses cast it according to m_TunerType or instanceof, so
	 * the two fields must be set together.
	 */
	private static Object m_TunerHandle = null;
	
	/**
	 * Moves between three states: stopped (m_fStopDump true, parked on m_StartDataSync), dumping,
	 * and exiting once m_fExitDumpThread is set. Callers and the run loop meet through the three
	 * monitor objects declared below.
	 */
	class TSDumpThread extends Thread{
		/**
		 * Clearing the flag inside the monitor before notify ensures a waiting run loop wakes and
		 * sees dumping enabled.
		 */
		public void StartDump(){
			synchronized(m_StartDataSync){ 
			       m_fStopDump=false;
			       m_StartDataSync.notify();
			}
		}
		/**
		 * A stopped thread is parked on the start monitor, so it is woken to notice the exit flag;
		 * a running one is first stopped. The caller then waits at most 500 ms for run to signal
		 * its end, so it returns even if that signal came earlier or never.
		 */
		public void ExitDump(){
			m_fExitDumpThread=true;
			if(m_fStopDump){
				synchronized(m_StartDataSync){
					m_StartDataSync.notify();
				}
			}else{
			    StopDump();
			}
			synchronized(m_ThreadExitSync){
				try {
					m_ThreadExitSync.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		/**
		 * Only the flag is set here; the run loop notices it, leaves its dump loop and notifies
		 * m_StopDataSync. The wait is capped at 500 ms, so this returns after that even if the
		 * notify came before the wait started.
		 */
		public void StopDump(){
			if(!m_fStopDump){
		       m_fStopDump=true;       
		       synchronized(m_StopDataSync){
		    	  try {
						m_StopDataSync.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
		       }
		    }
		}
		private volatile boolean  m_fExitDumpThread=false;
		private volatile boolean   m_fStopDump=true;
		private Object m_StartDataSync=new Object();
		private Object m_StopDataSync=new Object();
		private Object m_ThreadExitSync=new Object();
		/**
		 * When true, the next completed buffer goes back to the empty list instead of to ReadData;
		 * it is set at every (re)start.
		 */
		private boolean m_fDropFrame=false;
		@Override
		public void run() {
			try {
					final int[] index=new int[1];
					UsbRequest  request=null;
					// Counts requests queued and not yet reaped. It survives stop/start cycles,
					// which is why leftover requests are drained before buffers are queued again.
					int nRequestCount=0;
					while(true){
						if(m_fExitDumpThread)
							break;
						// A single if rather than a loop, so any notify, including the one from
						// ExitDump, lets the loop re-check its flags.
						synchronized(m_StartDataSync){
							if(m_fStopDump && !m_fExitDumpThread)
								m_StartDataSync.wait();
						}
						
						// collect requests still pending from the previous run
						while(!m_fStopDump && nRequestCount!=0 && !m_fExitDumpThread){
							// Each reaped request whose client data is one of the pool buffers
							// counts as returned; anything else is skipped without changing the
							// count.
							synchronized(m_Sync){
								
								index[0]=-1;
								request=null;
								
								// requestWait blocks until a queued read on the current tuner
								// type's connection completes; for any other type request stays
								// null and the loop retries.
								if(m_TunerType==Bridge.TUNER_TYPE_ISDBT)
			      		        	request= Receiver.cmd.connection.requestWait();
			      		    	if(m_TunerType==Bridge.TUNER_TYPE_DVBT2){
			      		    		request=Bus.connection.requestWait();				      		    		
			      		    	}
								if(request==null)
									continue;
				          	
								// Init tags request i with m_DataBuffer[i], so an identity match
								// on the client data recovers the buffer slot.
								Object buffer=request.getClientData();
								for (int i=0;i<m_DataBuffer.length;i++){
									if(buffer==m_DataBuffer[i]){
									    index[0]=i;
									    break;
									}
								}
					         
								if(index[0]!=-1){
									nRequestCount--;
								}
				          	
							}
						}
						
						m_fDropFrame=true;
						// Returns all ten buffers to the empty list and discards ready ones, so
						// ReadData starts again from fresh data.
						ResetBufferState();
						
					  while(!m_fStopDump && !m_fExitDumpThread){
						  					  
						  // Polls every 10 ms until Tune or CheckLock records a lock.
						  if(!m_LockState){
						      Thread.sleep(10);
						      continue;
						  }
						  
						// Each empty buffer is queued on the request of the same index for size
						// bytes; a buffer not found in the pool leaves circulation.
						while(!m_fStopDump &&  m_EmptyList.size()!=0){
							  ByteBuffer buffer=m_EmptyList.remove(0);
							  
							  if(buffer==null)
								  break;
							
							  index[0]=-1;
							  for (int i=0;i<m_DataBuffer.length;i++){
								  if(buffer==m_DataBuffer[i]){
									  index[0]=i;
									  break;
								  }
							  }
							  if(index[0]==-1)
								  continue;
							  synchronized (m_Sync) {
								  m_request[index[0]].queue(buffer, size);
								  nRequestCount++;
							  }
						}
						
						// Nothing in flight, for example every buffer sits in the ready list or
						// with the reader, so the thread sleeps 10 ms and looks for empty buffers
						// again.
						if(nRequestCount==0){
							Thread.sleep(10);
							continue;
						}
						
						// Reaps exactly one completed request, then breaks back to the outer loop
						// so freed buffers are queued again before the next wait.
						while(!m_fStopDump && !m_fExitDumpThread){
							Object buffer;
							synchronized(m_Sync){
								index[0]=-1;
								request=null;
								if(m_TunerType==Bridge.TUNER_TYPE_ISDBT)
			      		        	request= Receiver.cmd.connection.requestWait();
			      		    	if(m_TunerType==Bridge.TUNER_TYPE_DVBT2){
			      		    		request=Bus.connection.requestWait();				      		    		
			      		    	}
								
								if(request==null)
									continue;
				          	
								buffer=request.getClientData();
								for (int i=0;i<m_DataBuffer.length;i++){
									if(buffer==m_DataBuffer[i]){
									    index[0]=i;
									    break;
									}
								}
					         
								if(index[0]==-1)
									continue;
								nRequestCount--;
							}
							
							// If a stop was requested meanwhile, the buffer goes to neither list;
							// ResetBufferState recovers it on the next start.
							if(!m_fStopDump  ){
								if(m_fDropFrame){
									m_EmptyList.add((ByteBuffer)buffer);
									m_fDropFrame=false;
									break;
								}else{
								    m_ReadyList.add((ByteBuffer)buffer);
								}
								break;
							}
						}
					  }
					  // Wakes StopDump once the dump loop has been left.
					  synchronized(m_StopDataSync){
						  m_StopDataSync.notify();
					  }
				}
		
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			// Reached on exit or on interruption, and ends ExitDump's bounded wait.
			synchronized(m_ThreadExitSync){
				m_ThreadExitSync.notify();
			}
			
		}
		/**
		 * Serializes reaping with queueing so index, request and nRequestCount change as one step.
		 */
		Object m_Sync=new Object();
		
	}
	
	/**
	 * True only when a handle exists and the type is known; the tuner calls here return early
	 * without it.
	 */
	private static boolean checkInit(){
		if(m_TunerHandle==null||m_TunerType==TUNER_TYPE_ERROR)
			return false;
		return true;
	}

	/**
	 * Ten buffers and ten requests, paired by index; Init's open retry loop also runs for this
	 * many attempts.
	 */
	private final int BUFFER_COUNT=10;
	
	/**
	 * Private because the single instance comes from the static field. Buffers are direct, size
	 * bytes each, and are the same objects later passed to NInitLibrary and used as request
	 * targets; requests get their endpoint in Init.
	 */
	private Bridge(){
		System.loadLibrary("ITETuner");
		m_DataBuffer=new ByteBuffer[BUFFER_COUNT];
		int i=0;
		for (i=0;i<m_DataBuffer.length;i++){
			m_DataBuffer[i] = ByteBuffer.allocateDirect(size);
		}
		m_request=new UsbRequest[BUFFER_COUNT];
		for (i=0;i<m_request.length;i++){
			m_request[i]=new UsbRequest();
		}
		
	}
	public static Bridge getBridge(){
		return m_Instance;
	}
	/**
	 * Maps a vendor/product pair to a tuner type; any pair not listed gives TUNER_TYPE_ERROR. For
	 * example vendorId 1994 with productId 1296 reaches the DVBT2 branch.
	 */
	private int CheckDeviceID(int vendorId,int productId){
		if((vendorId==1165 && productId==37173)		
				||(vendorId==7449 && productId==4364) || (vendorId==8211&&productId==602))
				return TUNER_TYPE_DVBT;
		if(vendorId==1165 && productId==37237)
			return TUNER_TYPE_ISDBT;
		if(vendorId==1165 && productId==37238)
			return TUNER_TYPE_ISDBT;
		if(vendorId==1297 && productId==583)
			return TUNER_TYPE_ISDBT;
		if(vendorId==7449 && productId==12546)
			return TUNER_TYPE_ISDBT;
		if(vendorId==7449 && productId==12550)
			return TUNER_TYPE_ISDBT;
		
		if(vendorId==1994 && productId==1313)
			return TUNER_TYPE_ISDBT;
		
		if(vendorId==1994 && productId==1299)
			return TUNER_TYPE_ISDBT;
		
		if(vendorId==1165 && productId==2327)
			return TUNER_TYPE_ISDBT;
		if(vendorId==1994 && productId==1299)
			return TUNER_TYPE_ISDBT;
		if(vendorId==1994 && productId==1296)
			return TUNER_TYPE_DVBT2;
		if(vendorId==1165 && productId==37638)
			return TUNER_TYPE_DVBT2;
		
		return TUNER_TYPE_ERROR;
	}
	public boolean IsAttached(){
		return m_Attached;
	}
	public void SetDetach(){
		 Log.i(TAG, "SetDetach");
		m_Attached = false;
		
		DeInit();
	}
	
	/**
	 * Returns 0 for the first recognized device with permission, -2 for the first recognized one
	 * without it, and -1 when usbMgr is null or nothing matches. m_TunerType is overwritten for
	 * each device examined, so after -1 it holds TUNER_TYPE_ERROR if any device was checked.
	 */
	public int CheckDevice(UsbManager usbMgr){
		if(usbMgr!=null){
		  HashMap<String, UsbDevice>	deviceList = usbMgr.getDeviceList();
		  Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		  while (deviceIterator.hasNext()) {
		     UsbDevice device = deviceIterator.next();
		     if(device!=null){
		     
				  m_TunerType=CheckDeviceID(device.getVendorId(),device.getProductId());
				  if(m_TunerType!=TUNER_TYPE_ERROR){
				  if(usbMgr.hasPermission(device))
		               return 0;
				  return -2;
				  }
		     }
		  }
		}
		return -1;
		
	}
	public int GetDeviceType(){
		return m_TunerType;
	}
	/**
	 * Order matters: tear down, detect, create the handle, open with retries, initialize the
	 * device, register buffers with the native library, bind requests, clear the PID filter, then
	 * start the dump thread stopped. m_Attached is set only when every step passes.
	 */
	public boolean Init(UsbManager usbMgr,Context context ,int vitVersion,int werermember){
		Log.i(TAG, "Init");
		DeInit();
		if(CheckDevice(usbMgr)!=0)
			return false;
		
		long result=0;
		if(m_TunerType==TUNER_TYPE_ISDBT){
      		    // The Receiver is opened at once, whereas the EndeavourT2 opens inside the retry
      		    // loop below.
      		    m_TunerHandle= new Receiver();
      		    ((Receiver)m_TunerHandle).open(usbMgr,context,vitVersion);
      		    
		}
		
		if(m_TunerType==TUNER_TYPE_DVBT2){
    		    m_TunerHandle= new EndeavourT2();
        }
    	    //	open the usb device and initlize it.
	    if(m_TunerHandle!=null){
	    	int i=0;
	    	// Up to ten attempts 100 ms apart; for ISDBT the retried step is setBusTuner, for
	    	// DVBT2 it is open. On the tenth failure (i==9) result is forced to 1 and Init returns
	    	// false.
	    	for ( i=0;i<BUFFER_COUNT;i++){
		        if(m_TunerType==TUNER_TYPE_ISDBT){
		    	   Afatech_SAMBA.TunerID tunerid=new Afatech_SAMBA.TunerID(112);
		    	   result=((Receiver)m_TunerHandle).setBusTuner(tunerid);
		    	   if(result==0)
		    		   break;
		        }
		        
		        if(m_TunerType==TUNER_TYPE_DVBT2){
		        	result=((EndeavourT2)m_TunerHandle).open(usbMgr,context,vitVersion);
		        	if(result==0)
		        		break;
		        }
		        
		    	if(i==9){
		    		result=1;
		    		break;	
		    	}    		    
		    	try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		    }
	    	if(result!=0)
	    		return false;
	    	
	    	if(m_TunerType==TUNER_TYPE_ISDBT) 
	    	   result=((Receiver)m_TunerHandle).initializeDevice(1, 8000, Type.StreamType.StreamType_DVBT_DATAGRAM,Type.Architecture.Architecture_DCA);
	    	
		    if(m_TunerType==TUNER_TYPE_DVBT2){
		    	result=((EndeavourT2)m_TunerHandle).init();
		    }
		    
		    // A failed device initialization releases the handle before reporting failure.
		    if(result!=0){
		    	DeInit();
		    	return false;
		    }
		    
		    // Gives the native library this instance and the buffer array; the dump thread fills
		    // these same buffers and ReadData reports their indexes.
		    result=NInitLibrary(this,m_DataBuffer);
		    
		    // Binds each request to the tuner's TS read endpoint and tags it with the same-index
		    // buffer, the tag the dump thread uses to find the slot. A bind failure returns false
		    // before the thread starts.
		    for (i=0;i<m_request.length;i++){
		    	if(m_TunerType==TUNER_TYPE_ISDBT){
		    		if(!m_request[i].initialize(Receiver.cmd.connection,Receiver.cmd.ep4TSRead))
		    		   return false;
		    	}
		    	if(m_TunerType==TUNER_TYPE_DVBT2){
		    		if(!m_request[i].initialize(Bus.connection,Bus.ep4TSRead))
		    		   return false;
		    	}
		    	m_request[i].setClientData(m_DataBuffer[i]);
		    }
		    
			// Filtering starts enabled and empty after each Init, replacing any earlier
			// SetEnablePidFilter value.
			m_enablePidFilter=1;
			ClearPIDFilter();
		   
		    // The thread starts parked until StartTSData.
		    m_DumpThread=new TSDumpThread();
  	      	m_DumpThread.start();
	    }
	    
	    else{
	    	return false;
	    }
	    m_Attached=true;
	    return true;
	}
	/**
	 * Sends data behind one header value, writes it twice around a repeat-read toggle, then reads
	 * back 10 values. Returns null when not initialized or for non-ISDBT tuners.
	 */
	public byte[] GetExtraDataEx(byte[] data){
		Log.i(TAG, "GetExtraDataEx");
		if(!checkInit()||m_TunerType!=TUNER_TYPE_ISDBT)
			return null;
		
		long result=1;
		
		// Slot 0 holds the header 160 and the data follows, each byte sign-extended to int; data
		// {1, (byte)0x80} gives {160, 1, -128}.
		int[] wrBuffer = new int[data.length+1];
		
		wrBuffer[0] = 160;
		
		for(int i = 1; i<wrBuffer.length;i++){
			wrBuffer[i]=data[i-1];
		}
		
		//write the command.
		result=((Receiver)m_TunerHandle).writeGenericRegisters(0x00, 0x01, 192, wrBuffer.length, wrBuffer);
		
		// Status values are only logged; the method goes on and returns the read bytes whatever
		// the earlier results.
		if(result>0) Log.d(TAG,"writeGenericRegisters, error = 0x"+Long.toHexString(result));
		else Log.i(TAG,"writeGenericRegisters OK");
		
		//start bulk repeat read. 
		int[] wrData = new int[1];
		wrData[0] = 1;
		result=Receiver.writeRegisters(0x00, 0x00, 62500, 1, wrData);
		if(result>0) Log.d(TAG,"write p_reg_repeat_start 1, error = 0x"+Long.toHexString(result));
		
		//write the command again.
		result=((Receiver)m_TunerHandle).writeGenericRegisters(0x00, 0x01, 192, wrBuffer.length, wrBuffer);
		
		if(result>0) Log.d(TAG,"writeGenericRegisters, error = 0x"+Long.toHexString(result));
		else Log.i(TAG,"writeGenericRegisters OK");
		
		//stop bulk repeat read.
		wrData[0] = 0;
		result=Receiver.writeRegisters(0x00, 0x00, 62500, 1, wrData);
		if(result>0) Log.d(TAG,"write p_reg_repeat_start 0, error = 0x"+Long.toHexString(result));
		
		int[] rdData = new int[10];
		
		for(int i = 0; i<rdData.length;i++){
			rdData[i] = 0;
		}
		//read the result
		result=((Receiver)m_TunerHandle).readGenericRegisters(0x00, 0x01, 192, rdData.length, rdData);
		
		if(result>0) Log.d(TAG,"readGenericRegisters, error = 0x"+Long.toHexString(result));
		else {
			Log.i(TAG,"readGenericRegisters OK");
			for(int i = 0; i<rdData.length;i++){
				Log.i(TAG,i+", 0x"+Integer.toHexString(rdData[i]));
			}
		}
			
		// Keeps only the low byte of each value, so 0x1A5 becomes (byte)0xA5.
		byte[] bdata = new byte[10];
		
		for(int i = 0; i<bdata.length;i++){
			bdata[i] = (byte)rdData[i];
		}
		
		return bdata;
	}
	
	/**
	 * The dump thread is stopped first, even when no tuner is initialized, so it is no longer
	 * waiting on or queueing the requests cancelled and closed below. Returns false only when
	 * there was no tuner to tear down.
	 */
	public  boolean DeInit(){
		Log.i(TAG, "DeInit");
		if(m_DumpThread!=null){
			 m_DumpThread.ExitDump();
			 m_DumpThread=null;
		}
		
		if(!checkInit())
			return false;
		
		
		for (int i=0;i<m_request.length;i++){
			m_request[i].cancel();
			m_request[i].setClientData(null);
	    	m_request[i].close();
	    }
		
		 NDeInitLibrary();
		 // ISDBT handles exit and reset; DVB-T2 handles are rebooted through IT9300_reboot(0).
		 if(m_TunerHandle instanceof Receiver)
  		 {
		    		((Receiver)m_TunerHandle).exitDevice();
		    		
		    		Log.i(TAG, "m_TunerHandle.reset");
		    		((Receiver)m_TunerHandle).reset();
  		 }
		 if(m_TunerHandle instanceof EndeavourT2){
			 ((EndeavourT2)m_TunerHandle).IT9300_reboot(0);
		 }
		 
		 // Clears shared state so checkInit fails until the next Init.
		 m_TunerHandle=null;
		 m_oneSegMode=false;
		 m_Attached=false;
		 m_TunerType=TUNER_TYPE_ERROR;
		 return true;
	}
	/**
	 * Returns the lock state after tuning: a nonzero tune status marks the tuner unlocked without
	 * polling, otherwise CheckLock decides.
	 */
	public boolean Tune(int Frequency,int Bandwith,int T2PlpNumbers){
		Log.i(TAG, "Tune");
		if(!checkInit())
			return false;
		long result = 0;
		
		if(m_TunerType==TUNER_TYPE_ISDBT)
		  result=((Receiver)m_TunerHandle).acquireChannel(0, Bandwith, Frequency);
		if(m_TunerType==TUNER_TYPE_DVBT2){
			boolean[] Locked=new boolean[1];
			int nPlpNumbers=0;
			// The value passed as PLP id is kept only in 0..255; -1 or 300, for instance, become
			// 0.
			if(T2PlpNumbers>=0&&T2PlpNumbers<=255){
				nPlpNumbers=T2PlpNumbers;
			}
			result=((EndeavourT2)m_TunerHandle).set_DVBT2(Frequency, Bandwith, nPlpNumbers, Locked);
		}
		if(result!=0)
			m_LockState=false;
		else
			   m_LockState=CheckLock();
		return m_LockState;
		
	}
	/**
	 * Fills plp with 0..count-1, so the caller's array must hold count entries. Returns 0 for
	 * non-T2 tuners or when not initialized.
	 */
	public long GetT2PlpNumbers(int []plp){
		if(m_TunerType!=TUNER_TYPE_DVBT2||!checkInit())
			return 0;
		int []count = new int[1];
		
		((EndeavourT2)m_TunerHandle).getT2PlpNum(count);
		
		for(int i=0;i<count[0];i++){
			plp[i]=i;
		}
		return count[0];
	}
	/**
	 * For DVB-T2, reads the lock up to eight times, sleeping 50 ms before each retry, and stops at
	 * the first successful locked read; a lock on the third read costs 100 ms. A failed final read
	 * leaves m_LockState unchanged.
	 */
	public boolean CheckLock(){	
		Log.i(TAG, "CheckLock");
		if(!checkInit())
			return false;
		
		long result=0;	
		boolean []locked=new boolean[1];
		if(m_TunerType==TUNER_TYPE_ISDBT)
	       result=((Receiver)m_TunerHandle).isLocked(0, locked);
		if(m_TunerType==TUNER_TYPE_DVBT2){
			int i;
			result=((EndeavourT2)m_TunerHandle).checkLock(locked);
			for(i=0;i<7&&(result!=0||locked[0]==false);i++){
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				result=((EndeavourT2)m_TunerHandle).checkLock(locked);
			}
		}
		if(result==0){
			m_LockState=locked[0];
		}
		return m_LockState;	
	}
	/**
	 * Run by the dump thread at each start. Clearing m_InUseBuffer keeps ReadData from returning a
	 * buffer that is already back on the empty list.
	 */
	private void ResetBufferState(){
		m_EmptyList.clear();
		m_ReadyList.clear();
		m_InUseBuffer=null;
		for (int i=0;i<m_DataBuffer.length;i++){
			m_EmptyList.add(m_DataBuffer[i]);
	    }
	}
	public boolean StartTSData(){
		Log.i(TAG, "StartTSData");
		if(m_DumpThread==null)
			return false;
		// Only wakes the dump thread; it still waits for a lock before queueing reads.
		m_DumpThread.StartDump();
		return true;
	}
	public boolean StopTSData(){
		Log.i(TAG, "StopTSData");
		if(m_DumpThread==null)
			return false;
		// Stops dumping, waiting up to 500 ms, then clears the hardware PID filter.
		m_DumpThread.StopDump();
		ClearPIDFilter();
		return true;
	}
	/**
	 * Returns the m_DataBuffer index of the next ready buffer, or -1 if none is ready. The buffer
	 * handed out last time is first returned to the empty list, so the caller must finish with it
	 * before calling again: with buffer 2 in use and ready list [5, 7], buffer 2 becomes empty and
	 * 5 is returned, leaving [7].
	 */
	public  int ReadData(){		
		int i,nIndex=0;
		if(m_InUseBuffer!=null){
			for (i=0;i<m_DataBuffer.length;i++){
		       if(m_InUseBuffer==m_DataBuffer[i]){
		    	  m_EmptyList.add(m_InUseBuffer);
		    	  m_InUseBuffer=null;
		       }
			}
			// An in-use buffer outside the pool is dropped and -1 returned without consulting the
			// ready list.
			if(m_InUseBuffer!=null){
				m_InUseBuffer=null;     
				return -1;
			}
		}
	
		if(m_ReadyList.size()!=0){
	    	m_InUseBuffer=m_ReadyList.remove(0);		    	
	           	
	        for (i=0;i<m_DataBuffer.length;i++){
		        if(m_InUseBuffer==m_DataBuffer[i]){
			       nIndex=i;
			       break;
		        }
		        if(i==m_DataBuffer.length-1)
		        	return -1;
	        }
	        
	        return nIndex;
		}
		//no ready buffer yet
		return -1;	
	}
	/**
	 * Returns -1 when not initialized, for other tuner types or a failed ISDBT query.
	 */
	public int GetSignalQuality(){
		if(!checkInit())
			return -1;
		if(m_TunerType==TUNER_TYPE_ISDBT){
			Type.Statistic[]statistic=new Type.Statistic[1];
			statistic[0]=new Type.Statistic(true,true,0,0);
			long result=((Receiver)m_TunerHandle).getStatistic(0, statistic);
			if(0==result)
				 return statistic[0].signalQuality;
		}
		if(m_TunerType==TUNER_TYPE_DVBT2){
			boolean[]locked=new boolean[1];
			double[]ber=new double[1];
			long[]ubc=new long[1];
			int[]SignalStrengthInfo=new int[1];
			int[]SignalQuality=new int[1];
			int[]RFStrengthIndicator=new int[1];
			
			((EndeavourT2)m_TunerHandle).checkLock(locked);
            ((EndeavourT2)m_TunerHandle).getBER(ber);
            ((EndeavourT2)m_TunerHandle).getUBC(ubc);
            ((EndeavourT2)m_TunerHandle).getSS(SignalStrengthInfo, SignalQuality, RFStrengthIndicator);
            		
			// For DVB-T2 the value returned is the quality output of getSS. The other readings are
			// fetched but not returned.
			return SignalQuality[0];
		}
		return -1;
	}
	/**
	 * Accepts at most 32 PIDs and replaces the whole filter. For ISDBT, one-segment mode is on
	 * only when exactly one PID lies in 8136..8143: {8136, 100} turns it on, {8136, 8137} turns it
	 * off.
	 */
	public boolean SetPIDFilter(int[] pid){
		if(!checkInit())
			return false;
		if(pid.length>32)
			return false;
		int oneSegProgram=0;
		for ( int i=0;i<pid.length;i++){
			if(m_TunerType==Bridge.TUNER_TYPE_ISDBT)
	        if(pid[i]>=8136 && pid[i]<8144){
		    	oneSegProgram++;
	         }			
		}
		setOneSegMode(oneSegProgram==1);
		ClearPIDFilter();
		
		if(m_TunerType!=TUNER_TYPE_DVBT2){
		for ( int i=0;i<pid.length;i++){
			if(m_TunerType==Bridge.TUNER_TYPE_ISDBT){
		    Type.Pid thisPid = new Type.Pid(0, 0, 0, 0,0, 0, false, pid[i]);
		    ((Receiver)m_TunerHandle).addPidToFilter(0,i,thisPid);
			}
		}
		// m_enablePidFilter is passed as it stands, so 0 leaves the ISDBT filter disabled after
		// loading it.
		if(m_TunerType==TUNER_TYPE_ISDBT)
		   ((Receiver)m_TunerHandle).controlPidFilter(0, m_enablePidFilter);
		return true;
		}
		
		if(m_TunerType==TUNER_TYPE_DVBT2){
			// For DVB-T2 the PIDs are sent only when the enable value is exactly 1; otherwise the
			// filter stays cleared.
			if(m_enablePidFilter==1){
			   ((EndeavourT2)m_TunerHandle).enPidFilter(pid.length, pid);
			}
			
			return true;
			
		}
		return false;
	} 
	/**
	 * Any value is stored; SetPIDFilter decides per tuner type how it is used, and Init resets it
	 * to 1.
	 */
	private int m_enablePidFilter=1;   
	/**
	 * Takes effect at the next SetPIDFilter call; returns the stored value.
	 */
	public int SetEnablePidFilter(int Enable){		
		m_enablePidFilter=Enable;
		return m_enablePidFilter;
	}
	private  static native int NDeInitLibrary();
	private static native int NInitLibrary(Bridge bridge,ByteBuffer[]bufferList);
	
    /**
     * 80 transport-stream packets of 188 bytes, so 15040 bytes per buffer and per USB read.
     */
    private static final int size = (80*188);
	
	/**
	 * Synchronized because the dump thread and the ReadData caller both change them. A buffer
	 * moves from empty to queued, ready, in use, and back to empty.
	 */
	private List<ByteBuffer>m_EmptyList=Collections.synchronizedList(new LinkedList<ByteBuffer>());
	private List<ByteBuffer>m_ReadyList=Collections.synchronizedList(new LinkedList<ByteBuffer>());
    private ByteBuffer m_InUseBuffer=null;
    /**
     * Written by Tune and CheckLock, read by the dump thread to gate queueing.
     */
    private volatile boolean m_LockState;
    
    private ByteBuffer[] m_DataBuffer;
   
	private UsbRequest[] m_request;
	
	private TSDumpThread m_DumpThread=null;
	
	/**
	 * Remembers the last mode sent, so setOneSeg is called only on a change; DeInit resets it.
	 */
	private boolean m_oneSegMode=false;
	private void setOneSegMode(boolean oneSegMode){
		if(m_TunerType==Bridge.TUNER_TYPE_ISDBT)
		if(oneSegMode!=m_oneSegMode){
			m_oneSegMode=oneSegMode;
			if(m_oneSegMode)
				((Receiver)m_TunerHandle).setOneSeg(0, 1);
			else
				((Receiver)m_TunerHandle).setOneSeg(0, 0);
		}
	}
	/**
	 * Returns false when no tuner is initialized; otherwise resets the ISDBT filter or disables
	 * the DVB-T2 one.
	 */
	private boolean ClearPIDFilter(){
		if(!checkInit())
			return false;
		if(m_TunerType==Bridge.TUNER_TYPE_ISDBT){
	    	 ((Receiver)m_TunerHandle).resetPidFilter(0);
		}
		if(m_TunerType==TUNER_TYPE_DVBT2){
			((EndeavourT2)m_TunerHandle).disPidFilter();   
		}
		return true;
	}
	
	public String GetDriverVersion(){
		if(m_TunerType==TUNER_TYPE_DVBT2&&checkInit()){
			int[] iVer=new int[3];
			
			((EndeavourT2)m_TunerHandle).getDriverVersion(iVer);
			
			// Formats the three parts as dotted text, e.g. {1,2,3} gives "1.2.3". Other tuner
			// types, or no initialized tuner, get null.
			return iVer[0]+"."+iVer[1]+"."+iVer[2];
		}
		return null;
	}
	
	public String GetExtraData(){
		return "";
	}

	public void PowerOn() {
		
	}

	public void PowerOff() {
		
	}

}
