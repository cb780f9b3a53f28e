/*
 * Checks network connectivity on a background thread and records the outcome in a static state
 * that other network tasks read through isConnected. doInBackground first asks ConnectivityManager
 * for the active network; only if it is connected or connecting does it ping a primary probe
 * address, then a fallback if that fails. The probe pair is chosen by wiflyhome.countryCode.
 * connectionState starts at 1, so isConnected reports true until a run records a failure. When the
 * check fails, a toast is posted to the main looper because doInBackground runs off the UI thread.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.IOException;

import net.zalvelix.plus.wiflyhome;

public class InternetCheckTask extends AsyncTask<Void, Void, Integer>
{

    private Context context;

    public InternetCheckTask(Context context)
    {
        this.context = context;
    }

    // The primary and fallback probe addresses are a setting: the system properties "zalvelix.probe.cn"
    // (country code CN) and "zalvelix.probe", each "primary fallback", this machine by default.
    private static final String[] PROBE_CN = System.getProperty("zalvelix.probe.cn", "127.0.0.1 127.0.0.1").split(" ");
    /**
     * Each property value is split on a single space: index 0 is the primary address and index 1
     * the fallback, so the value needs two space-separated entries.
     */
    private static final String[] PROBE = System.getProperty("zalvelix.probe", "127.0.0.1 127.0.0.1").split(" ");

    //依次ping首选和备选地址，判断能否访问外网
    public static boolean canReachInternet() {

        Runtime runtime = Runtime.getRuntime();
        boolean retval = false;
        try
        {
            String address = "";
            if(wiflyhome.countryCode.equals("CN"))
                address = "/system/bin/ping -c 1 " + PROBE_CN[0];
            else
                address = "/system/bin/ping -c 1 " + PROBE[0];

            // ping -c 1 sends one packet, and waitFor blocks until it exits; exit code 0 means a
            // reply came back.
            Process  mIpAddressProcess = runtime.exec(address);
            int mExitValue = mIpAddressProcess.waitFor();
            if(mExitValue == 0){
                retval = true;
                return retval;
            }else{

                // The fallback address is tried only after the primary ping exits nonzero.
                if(wiflyhome.countryCode.equals("CN"))
                    address = "/system/bin/ping -c 1 " + PROBE_CN[1];
                else
                    address = "/system/bin/ping -c 1 " + PROBE[1];
                mIpAddressProcess = runtime.exec(address);
                mExitValue = mIpAddressProcess.waitFor();

                if(mExitValue == 0){
                    retval = true;
                    return retval;
                }
            }
        }
        catch (IOException ignore)
        {
            ignore.printStackTrace();
        }
        catch (InterruptedException ignore)
        {
            ignore.printStackTrace();
        }
        // Reached when both pings fail or when exec or waitFor throws.
        return false;
    }
    //没有网络时修改状态变量让相关网络功能无法执行
    private static int connectionState = 1;//0-没有连接
    /**
     * True for any nonzero state: the initial 1 and the 3 set after a successful check.
     */
    public static boolean isConnected() {
        return connectionState != 0?true:false;
    }

    //在后台检测网络，没有网络信息时返回0，否则返回1
    @Override
    protected Integer doInBackground(Void... voids)
    {
        // context must be non-null here, since it is dereferenced without a check.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        //没有网络的
        if(networkInfo == null) {
            connectionState=0;
            return 0;
        }
        //网络没有连接上
        if((networkInfo.getState()!= NetworkInfo.State.CONNECTED
                && networkInfo.getState()!= NetworkInfo.State.CONNECTING)
                ||canReachInternet()==false) {
            //无网络
            connectionState=0;
            // Reached when the state is neither CONNECTED nor CONNECTING, or when both probes
            // fail. Short-circuiting means the pings run only for those two states. Toast needs a
            // Looper thread, hence the post to the main looper.
            final Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(context.getApplicationContext(),
                            "There is no internet connection !", Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            //只设置为3
            connectionState=3;
        }
        // Returns 1 whenever an active network exists, even if the probes failed; the actual
        // outcome lives in connectionState.
        return 1;
    }
}
