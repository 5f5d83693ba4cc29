/*
 * Holds the connection and media settings for one camera: identifiers, credentials, RTSP, HTTP and
 * command ports, the push-audio format and the current peer-to-peer link type. Setters return this
 * so calls can be chained. clone gives a copy whose port list can change on its own, and isOnline
 * and isP2P read p2pType.
 */
package com.zenvivio.libm2m.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CameraInfo implements Serializable, Cloneable {
	private final String TAG = CameraInfo.class.getSimpleName();
	
	/**
	 * p2pType holds one of these values and is compared to them directly; the positive values are
	 * distinct bits, but no code here combines them.
	 */
	public static final int P2P_TYPE_OFFLINE = -1;
	public static final int P2P_TYPE_CONNECT = 0;
	public static final int P2P_TYPE_LAN = 1;
	public static final int P2P_TYPE_TCP = 2;
	public static final int P2P_TYPE_UDP = 4;
	public static final int P2P_TYPE_RELAY = 8;
	
	public String name = null;
	public String sid = null;
	public String deviceID = null;
	public int p2pType = P2P_TYPE_OFFLINE;
	
	public List<Integer> remotePorts = null;
	public String account = null;
	public String password = null;
	public int errorCode = 0;
	
	public String rtsp_user = null;
	public String rtsp_password = null;
	public int RTSP_PORT = 554;
	/**
	 * -1 means the port is not set, while RTSP defaults to the standard port 554.
	 */
	public int HTTP_PORT = -1;
	public int CMD_PORT = -1;

	public int audioCodec = 0;
	public int audioSampleRate = 8000;
	public int audioFormat = 0;
	public int audioChannel = 0;
	
	public boolean usedCmdService = true;
	
	public String RTSP_POINT = null;
	
	public String userID = null;
	public String userToken = null;
	
	public String record_type = "mp4";
	
	public CameraInfo setName(String name) {
		this.name = name;
		return this;
	}
	
	public CameraInfo setSID(String sid) {
		this.sid = sid;
		return this;
	}
	
	public CameraInfo setDeviceID(String deviceID) {
		this.deviceID = deviceID;
		return this;
	}
	
	public CameraInfo setUsedCmdService(boolean used) {

		usedCmdService = used;
		return this;
	}
	
	public CameraInfo setIDPassword(String userID, String userPassword) {
		this.account = userID;
		this.password = userPassword;
		return this;
	}
	
	public CameraInfo setRTSPUser(String userID, String userPassword) {
		this.rtsp_user = userID;
		this.rtsp_password = userPassword;
		return this;
	}

	public CameraInfo setRTSPPoint(String point) {
        this.RTSP_POINT = point;
        return this;
    }

    public CameraInfo setRTSPPort(int port) {
        this.RTSP_PORT = port;
        return this;
    }

    public CameraInfo setHttpPort(int port) {
        this.HTTP_PORT = port;
        return this;
    }
	
    public CameraInfo setCMDPort(int port) {
        this.CMD_PORT = port;
        return this;
    }
    
	public CameraInfo setPort(List<Integer> port) {
		// Keeps the caller's own list, so later changes to that list show up here.
		remotePorts = port;
		return this;
	}
	
	/**
	 * Appends to the existing ports instead of replacing them, and creates the list on first use:
	 * {80, 8080} on a new object gives [80, 8080].
	 */
	public CameraInfo setPort(int p[]) {
		if (remotePorts == null) remotePorts = new ArrayList<Integer>();
		for (int p2 : p) {
			remotePorts.add(p2);
		}
		return this;
	}
	
	public CameraInfo setPushAudio(int audioCodec, int audioFormat, int samplerate, int channel) {
		this.audioCodec = audioCodec;
		this.audioFormat = audioFormat;
		this.audioSampleRate = samplerate;
		this.audioChannel = channel;
		return this;
	}
	
	public CameraInfo setRecordType(String type) {
		this.record_type = type;
		return this;
	}
	
	public boolean isOnline() {
		// LAN, TCP, UDP and RELAY count as online; OFFLINE (-1) and CONNECT (0) do not.
		return p2pType > P2P_TYPE_CONNECT;
	}
	
	public boolean isP2P() {
		// LAN and RELAY links are online but are not counted as P2P.
		return p2pType == P2P_TYPE_TCP || p2pType == P2P_TYPE_UDP; 
	}

	@Override
	public CameraInfo clone() throws CloneNotSupportedException {
		CameraInfo copy = (CameraInfo)super.clone();
		// super.clone copies fields shallowly, so the port list is copied to stop the two objects
		// from sharing it; Strings cannot change and need no copy.
		if (remotePorts != null) copy.remotePorts = new ArrayList<Integer>(remotePorts);
		return copy;
	}
}
