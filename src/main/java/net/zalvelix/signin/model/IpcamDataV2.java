/*
 * Camera record like IpcamData with an integer privilege in place of owned; Gson maps did to the
 * JSON key DID and the other fields by their names.
 */
package net.zalvelix.signin.model;

import com.google.gson.annotations.SerializedName;

public class IpcamDataV2{

	@SerializedName("DID")
	private String did;
	private String name, ipcpassword;
        private int privilege;

	public IpcamDataV2(String did, String name) {
		// The 99 default is set only when this constructor runs; Gson can build objects without
		// calling it, which leaves privilege at 0 unless the JSON supplies one.
		this.privilege = 99;
		this.did = did;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public String getName(){
		return name;
	}

	public String getPass() {
		return ipcpassword;
	}
	/**
	 * Returns 99 for objects built in code until setPrivilege changes it.
	 */
	public int getPrivilege() {
		return privilege;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setName(String name){
		this.name = name;
	}

	public void setPass(String pass){
		this.ipcpassword = pass;
	}

	public void setPrivilege(int privilege) {
		this.privilege = privilege;
	}

	@Override
	public String toString(){
		StringBuilder buff = new StringBuilder();                
		buff.append("IpcamData{");        
		buff.append("did").append("='").append(did).append('\'');        
		buff.append(", name").append("='").append(name).append('\'');        
		buff.append(", ipcpassword").append("='").append(ipcpassword).append('\'');        
		buff.append(", privilege").append("='").append(privilege).append('\'');        
		buff.append('}');
		return buff.toString();

	}
}
