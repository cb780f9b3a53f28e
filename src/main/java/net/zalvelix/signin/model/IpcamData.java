/*
 * Gson-mapped camera record with id, name, password and an owned string, whose toString prints all
 * four fields quoted.
 */
package net.zalvelix.signin.model;

import com.google.gson.annotations.SerializedName;

public class IpcamData{

	/**
	 * Gson reads and writes this field under the JSON key DID; the other fields use their own
	 * names.
	 */
	@SerializedName("DID")
	private String did;
	private String name, ipcpassword, owned;

	public IpcamData(String did, String name) {
		this.did = did;
		this.name = name;
	}

	public String getDid() {
		return did;
	}

	public String getName(){
		return name;
	}

	/**
	 * owned has no setter, so here it gets a value only when Gson populates the object.
	 */
	public String getOwned(){
		return owned;
	}

	public String getPass() {
		return ipcpassword;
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

	@Override
	public String toString(){
		StringBuilder buff = new StringBuilder();
		buff.append("IpcamData{");        
		buff.append("did").append("='").append(did).append('\'');        
		buff.append(", name").append("='").append(name).append('\'');        
		buff.append(", ipcpassword").append("='").append(ipcpassword).append('\'');        
		buff.append(", owned").append("='").append(owned).append('\'');        
		buff.append('}');        
		return buff.toString();                
	}
}
