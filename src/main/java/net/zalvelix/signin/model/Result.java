/*
 * Response holder for calls that return a status code, message, token, camera list or authorised
 * users. Most fields are package-private and have no setter, so outside this package they can only
 * be read. getIpcams, getAuthedUsers and setIpcams write a debug log line on each call.
 */
package net.zalvelix.signin.model;

import android.util.Log;

import java.util.Arrays;

public class Result {
  String cookie;
  int caller;
  int privilege;                
	String hostName;
	String hostPassword;
  int pushStatus;
	int ret;
	String msg;
	String token;
	/**
	 * ipcams and users stay null until assigned; toString prints them with Arrays.toString, which
	 * shows null rather than failing.
	 */
	private IpcamDataV2[] ipcams;
	private AuthUser[] users;
        
	public Result() {
	}

	public Result(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}

	public Result(int ret, String msg, String token) {
		this(ret, msg);
		this.token = token;
	}

	public AuthUser[] getAuthedUsers() {
		Log.d("Result","getAuthedUsers");                
                return users;
	}

  public int getCaller() {
    return caller;
  } 

  public String getCookie() {
    return cookie;
  } 
      
	public String getHostName() {
		return hostName;
	}
      
	public String getHostPassword() {
		return hostPassword;
	}

	public IpcamDataV2[] getIpcams(){
		Log.d("Result","getIpcams");                
                return ipcams;
        }
            
	public String getMsg(){
		return msg;
	}
                
        public int getPrivilege() {
                return privilege;
        }
            
        public int getPushStatus() {
                return pushStatus;
        }
            
	public int getRet(){
		return ret;
	}                
	
        public String getToken(){
		return token;
	}
        
        
  public void setCaller(int caller) {
    this.caller = caller;
  } 
            
	public void setIpcams(IpcamDataV2[] ipcams) {
		Log.d("Result","setIpcams");                
                this.ipcams = ipcams;
        }
            
	public void setMsg(String msg){
		this.msg = msg;
	}
            
	public void setRet(int ret){
		this.ret = ret;
	}
        
	public void setToken(String token){
		this.token = token;
	}
	@Override
	public String toString() {
		// Prints only caller, ret, msg, token and the two arrays; cookie, privilege, the host
		// fields and pushStatus are left out.
		StringBuilder buff = new StringBuilder();
		buff.append("Result{");        
		// Logs on every call, so printing a Result also writes a debug line.
		Log.d("Result","toString");                
                
                buff.append("caller").append('=').append(caller);			        
                buff.append(", ret").append('=').append(ret);			        
		buff.append(", msg").append("='").append(msg).append('\'');			        
		buff.append(", token").append("='").append(token).append('\'');        
		buff.append(", ipcams").append('=').append(Arrays.toString(ipcams));        
		buff.append(", users").append('=').append(Arrays.toString(users));        
		buff.append('}');        
		return buff.toString();                
	}

}
