/*
 * Manager subclass whose constructor sets themeLocked to true.
 */
package com.meldadex.manager;

public class ManagerDark extends Manager {


	public ManagerDark() {
		themeLocked=true;
		
	}
	

}
