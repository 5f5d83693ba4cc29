/*
 * Defines the action name and extra keys for the broadcast that reports peer-to-peer status
 * changes, so that senders and receivers use matching strings.
 */
package com.zenvivio.libm2m.common;

public class M2Mintent {
	
	//=============== Broadcast intent ===============
	
	public static final String BROADCAST_P2P_STATUS_CHANGE_ACTION = "BROADCAST_P2P_STATUS_CHANGE_ACTION";
	
	public static final String BROADCAST_P2P_STATUS_CHANGE_KET = "P2P_STATUS_CHANGE";
	
	
	public static final String BROADCAST_KEY_TYPE = "KEY_TYPE";
	public static final String BROADCAST_KEY_SID = "KEY_SID";
	public static final String BROADCAST_KEY_PINGTIME = "KEY_PINGTIME";
	public static final String BROADCAST_KEY_ERROR_CODE = "KEY_ERROR_CODE";
	public static final String BROADCAST_KEY_ERROR_MSG = "KEY_ERROR_MSG";
	
	
	public static final String NOTIFICATION_KEY_CONNECTION_TIME = "KEY_CONNECTION_TIME";

}
