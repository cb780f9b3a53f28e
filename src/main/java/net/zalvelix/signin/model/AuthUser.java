/*
 * Holds a mobile number and an integer privilege; copying mobile fails on null.
 */
package net.zalvelix.signin.model;

public class AuthUser {
	public String mobile;
        public int privilege;
    
	public AuthUser(String mobile, int privilege){
		this.mobile = new String(mobile);                
		this.privilege = privilege;                
	}
}
