package com.zenvivio.liborbwebiot;

import android.content.Context;
import android.util.Log;

import com.zenvivio.libm2m.common.CameraInfo;
import com.zenvivio.m2m.P2PManager;
import com.zenvivio.m2m.TunnelAPIs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one P2PManager per (sid, connection type) for the whole process. CreateP2PManagerFromID
 * replaces any manager of that pair with a new one and starts its tunnel; the ready listener then
 * hears the result (0 on success, else the tunnel's error code), and the p2p listener hears when
 * the link came up as a direct peer-to-peer one (TCP or UDP).
 */
public class ZenvivioP2PManager {

	public static boolean DEBUG = false;

	private static ZenvivioP2PManager instance = null;

	private final Map<String, P2PManager> managers = new HashMap<String, P2PManager>();

	public interface P2P_OnConnectionReadyListener {
		void onConnect(int error, P2PManager manager);
	}

	private ZenvivioP2PManager()
	{

	}

	public static synchronized ZenvivioP2PManager getInstance()
	{
		if ( instance == null )
			instance = new ZenvivioP2PManager();
		return instance;
	}

	public static void olog(String tag, String msg)
	{
		if ( DEBUG ) Log.d(tag, msg);
	}

	public static String getVersion()
	{
		return TunnelAPIs.getM2MVersion();
	}

	private static String key(String sid, int type)
	{
		return sid + "#" + type;
	}

	public synchronized P2PManager getP2PManager(String sid, int type)
	{
		return managers.get( key(sid, type) );
	}

	/**
	 * Ends the manager's tunnel and its port mappings, then drops it.
	 */
	public void freeP2PManager(String sid, int type)
	{
		P2PManager manager;
		synchronized (this) {
			manager = managers.remove( key(sid, type) );
		}
		if ( manager != null ) {
			manager.StopConnectHost(true);
			manager.release();
		}
	}

	/**
	 * The manager of this sid whose tunnel is up with every port mapped, the high-speed one first.
	 */
	public synchronized P2PManager getOnLineP2PManager(String sid)
	{
		for ( int type : new int[] { P2PManager.P2PTYPE_SPEED_HIGH, P2PManager.P2PTYPE_SPEED_NORMAL } ) {
			P2PManager manager = managers.get( key(sid, type) );
			if ( manager != null && manager.clientP2PServerID != null && manager.isPortMapped() )
				return manager;
		}
		return null;
	}

	public void CreateP2PManagerFromID(Context context, String sid, int type, String rdz, List<Integer> ports,
			final P2P_OnConnectionReadyListener ready, final P2P_OnConnectionReadyListener p2p,
			P2PManager.P2P_OnConnectionLostListener lost)
	{
		freeP2PManager(sid, type);
		final P2PManager manager = new P2PManager(context, sid, type, rdz, ports, lost);
		synchronized (this) {
			managers.put( key(sid, type), manager );
		}
		manager.StartConnectHost(new P2PManager.ConnectResultListener() {
			@Override
			public void onConnectComplete(boolean result, HashMap<Integer, Integer> portMapping, int errorCode) {
				// A failure that left no code of its own (a port that could not be mapped) is
				// reported as -1.
				int error = result ? 0 : (errorCode != 0 ? errorCode : -1);
				if ( ready != null )
					ready.onConnect(error, manager);
				if ( result && p2p != null && (manager.peerRealType == CameraInfo.P2P_TYPE_TCP
						|| manager.peerRealType == CameraInfo.P2P_TYPE_UDP) )
					p2p.onConnect(0, manager);
			}
		});
	}

	/**
	 * The tunnel itself needs no credentials: account and password are the device's own login,
	 * which the app sends over the mapped port.
	 */
	public void CreateP2PManagerFromID(Context context, String sid, int type, String rdz, List<Integer> ports,
			P2P_OnConnectionReadyListener ready, P2P_OnConnectionReadyListener p2p,
			P2PManager.P2P_OnConnectionLostListener lost, String account, String password)
	{
		CreateP2PManagerFromID(context, sid, type, rdz, ports, ready, p2p, lost);
	}
}
