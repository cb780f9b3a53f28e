/*
 * Push status for one camera, keyed by the DID JSON field; pushStatus has no setter and starts at
 * 0, so any other value comes only from Gson filling the object.
 */
package net.zalvelix.signin.model;

import com.google.gson.annotations.SerializedName;

public class IpcamStatus{

	@SerializedName("DID")
	private String did;
	private int pushStatus = 0;

	public IpcamStatus(String did) {
		this.did = did;
	}

	public String getDid() {
		return did;
	}

        public int getPushStatus() {
                return pushStatus;
        }
        
	@Override
	public String toString(){
		StringBuilder buff = new StringBuilder();                
		buff.append("IpcamStatus{");        
		buff.append("did").append("='").append(did).append('\'');        
                buff.append(", pushStatus").append("='").append(pushStatus).append('\'');
		buff.append('}');
		return buff.toString();

	}
}
