/*
 * Sends a fixed byte frame to the drone through sendRTCM2Drone on a java.util.Timer: first after
 * one second, then every two seconds, until stopSendRtcm cancels it. startSendRtcm cancels any
 * earlier timer first, so repeated calls replace the schedule instead of adding one; mTimer is
 * null whenever nothing is scheduled.
 */
package com.evralix.api;

import com.evralix.gdusocket.GduCommunication;

import java.util.Timer;
import java.util.TimerTask;

public class SimulateFlightManager {

    private GduCommunication mGduCommunication;
    private Timer mTimer;

    public SimulateFlightManager(GduCommunication gduCommunication) {
        this.mGduCommunication = gduCommunication;
    }

    public void startSendRtcm(){
        if (mGduCommunication == null){
            return;
        }
        // 定时向飞机发送一段固定的RTCM数据；先停掉上一次的定时器
        stopSendRtcm();
        // Each Timer has its own background thread. A periodic schedule uses fixed delay, so a
        // late run pushes later runs back.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A new array is built on every tick.
                byte[] datas = new byte[]{ -45,
        		   0,
        		   19,
        		   (byte)62,
        		   (byte)0xd8,
        		   11,
        		   3,
        		   (byte)0xfa,
        		   (byte)0xa3,
        		   (byte)0xb6,
        		   (byte)0xd8,
        		  (byte) 0xca,
        		   12,
        		   (byte)0x8c,
        		   38,   
        		  (byte) 0xd4,
        		   57,   
        		   5,   
        		  (byte) 0xd7,
        		 (byte)  0x8c,
        		  (byte) 0x39,  
        		   1,   
        		  (byte) 0xcb,  
        		 (byte)  0x47,   
        		  (byte) 0x66,   
        		  (byte) 0xd3,  
        		  0 ,  
        		  (byte) 31,  
        		  (byte) 64,   
        		 (byte) 152 , 
        		  (byte) 11,  
        		 (byte)  14,  
        		 (byte)  71 ,  
        		 (byte)   80 ,  
        		 (byte)   80 ,  
        		 (byte)   78 ,  
        		 (byte)   85 ,  
        		 (byte)   76 ,  
        		  (byte)76  ,  
        		  (byte)65   , 
        		  (byte)84   , 
        		  (byte)69   , 
        		  (byte)78   , 
        		  (byte)78   , 
        		  (byte)65   , 
        		  0  , 
        		  0  , 
        		  8  , 
        		  (byte)81  , 
        		  (byte)88, 
        		  (byte)87, 
        		  (byte)90, 
        		  (byte)32, 
        		  (byte)86, 
        		  (byte)82, 
        		  (byte)83, 
        		  0 ,
        		  0, 
        		  (byte)181,
        		  (byte)199,
        		  (byte)195,
        		  };
                // The null callback means send results are ignored.
                mGduCommunication.sendRTCM2Drone(datas,null);
            }
        },1000,2000);
    }

    public void stopSendRtcm() {
        if (mTimer != null) {
            // cancel drops future runs; a run already in progress finishes.
            mTimer.cancel();
            mTimer = null;
        }
    }
}
