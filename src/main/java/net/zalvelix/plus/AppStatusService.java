/*
 * Keeps a started service polling in the background: each start spawns a thread that wakes every
 * second and, every fifteenth wake, asks the ActivityManager for the running services, counts them
 * and logs the count with a shared static index. Destruction sends a fixed-action broadcast, and
 * the sticky start mode asks the system to recreate the service after it is killed.
 */
package net.zalvelix.plus;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class AppStatusService extends Service {
	
	@Override
	public IBinder onBind(Intent intent) { 
		// Returning null means clients cannot bind, so the service runs only through start
		// requests.
		return null; 
    }

	@Override
    public void onCreate() {
    	
            super.onCreate();
    }
    
    @Override
    public void onDestroy() {

    //在销毁时发送一条广播
           Intent intent = new Intent();
           // Only receivers registered for this exact action string receive the broadcast.
           intent.setAction("YouWillNeverKillMe");
           sendBroadcast(intent);
           Log.i("AppStatusService", "I am killed");
    }


    @SuppressWarnings("deprecation")
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
            this.getPackageName();
         
    		// Each start request launches another thread, and all of them share the static flag
    		// and counter.
    		Thread t =  new Thread() {
    	        @Override
    	        public void run() {
    	            try{
    	            	int count = 0;
    	                while (running){ 
    	                	count++;
    	                	// With a one-second sleep per pass, this runs at count 15, 30, 45 and
    	                	// so on, about every 15 seconds.
    	                	if((count%15)==0){
    	                		ActivityManager mActivityManager = (ActivityManager) wiflyhome.getContext().getSystemService(Context.ACTIVITY_SERVICE);
    	                        // Integer.MAX_VALUE requests every running service; this
    	                        // deprecated call is why the method suppresses deprecation
    	                        // warnings.
    	                        List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(Integer.MAX_VALUE);
    	                        Iterator<ActivityManager.RunningServiceInfo> i = mServiceList.iterator();
    	                        int f = 0;
    	                        while (i.hasNext()) {
    	                            ActivityManager.RunningServiceInfo smInfo = (ActivityManager.RunningServiceInfo)i.next();
    	                            f++;
    	                            if("com.baidu.android.pushservice.PushService".equals(smInfo.service.getClassName())){
    	                            }
    	                        }
    	                        // Post-increment makes the first log show index 0.
    	                        Log.i("AppStatusService", "Service total " + f + " , index " + (checkCount++));
    	                	}
    	                	java.lang.Thread.sleep(1000); 
				}
    	            }catch(Exception e) {
    	                Log.v("AppStatusService", "exception");
  	                  e.printStackTrace();
    	            }
    	       	}
    		};
	    t.start();
        // After a restart, the system may pass a null intent, which this method never reads.
        return Service.START_STICKY;
    }
    
    private static boolean running = true;
	private static int checkCount = 0;
 

}
