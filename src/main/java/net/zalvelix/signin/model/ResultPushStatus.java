/*
 * Status reply that carries ret plus either a push status or a message. The (ret, pushStatus)
 * constructor leaves msg null and the (ret, msg) one leaves pushStatus at 0. There are no setters,
 * so values are fixed at construction.
 */
package net.zalvelix.signin.model;

import android.util.Log;

public class ResultPushStatus {
	int ret;
	String msg;
	int pushStatus;

	public ResultPushStatus(int ret, int pushStatus) {
		this.ret = ret;
		this.pushStatus = pushStatus;
	}
        
	public ResultPushStatus(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}

	public String getMsg(){
		return msg;
	}
            
        public int getPushStatus() {
                return pushStatus;
        }
        
	public int getRet(){
		return ret;
	}
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Result{");        
		// Logs under the Result tag each time it is printed.
		Log.d("Result","toString");                
                buff.append(", ret").append('=').append(ret);			        
		buff.append(", msg").append("='").append(msg).append('\'');			        
		buff.append(", pushStatus").append('=').append(pushStatus);			        
		buff.append('}');        
		return buff.toString();                
	}

}
