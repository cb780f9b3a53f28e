/*
 * Reply that carries a status code, a message, a caller value and an array of IpcamStatus entries.
 * The array has no setter and stays null unless filled from outside the public methods; caller,
 * ret and msg can be set afterwards.
 */
package net.zalvelix.signin.model;

import android.util.Log;

import java.util.Arrays;

public class ResultReport {
  int caller;
	int ret;
	String msg;
	private IpcamStatus[] ipcamStatus;

	public ResultReport() {
	}

	public ResultReport(int ret, String msg) {
		this.ret = ret;
		this.msg = msg;
	}


  public int getCaller() {
    return caller;
  } 

	/**
	 * Logs a debug line on each call and returns the array itself, so changes made by the caller
	 * alter this report.
	 */
	public IpcamStatus[] getIpcamsStatus(){
		Log.d("Result","getIpcamsStatus");                
                return ipcamStatus;
        }
     
	public String getMsg(){
		return msg;
	}
                
	public int getRet(){
		return ret;
	}                
	
        
  public void setCaller(int caller) {
    this.caller = caller;
  }  
      
	public void setMsg(String msg){
		this.msg = msg;
	}
            
	public void setRet(int ret){
		this.ret = ret;
	}
        
	@Override
	public String toString() {
		StringBuilder buff = new StringBuilder();
		buff.append("Result{");        
		Log.d("ResultReport","toString");                
                buff.append("caller").append('=').append(caller);			        
                buff.append(", ret").append('=').append(ret);			        
		buff.append(", msg").append("='").append(msg).append('\'');			        
		// Arrays.toString prints null for an unset array and prints each IpcamStatus through its
		// own toString.
		buff.append(", ipcamsStatus").append('=').append(Arrays.toString(ipcamStatus));        
		buff.append('}');        
		return buff.toString();                
	}

}
