/*
 * Holds a single shared instance that chooses a rendezvous server address for one of three
 * regions: worldwide, CN, or a custom domain. setupDonameAddress resolves the current region's
 * host name on a DNSLookupThread and caches the address list. getIP then picks one address at
 * random and caches it per region. The region and the custom domain are static, so they apply to
 * the one instance. Call setRegion or setRDZDomain first, then setupDonameAddress, then getIP;
 * getIP returns null until that region has been resolved.
 */
package com.zenvivio.liborbwebiot;

import android.util.Log;

import com.zenvivio.m2m.DNSLookupThread;

import java.util.List;

public class ZenvivioM2MSDK {
	
    public final static int RDZ_TYPE_WW = 0;
    
    public final static int RDZ_TYPE_CN = 1;
    
    public final static int RDZ_TYPE_CUST = 2;
	
	private String[] wwAddresses = null;
	
	private String[] cnAddresses = null;
	
	private String[] customAddresses = null;
	
	private String wwIP = null;
	
	private String cnIP = null;
	
	private String customIP = null;
	
	public static String RDZ_PATH_CUST;
	
	private static int region = RDZ_TYPE_WW;
	
	private static ZenvivioM2MSDK instance = null;
	
	private String pickRandomAddress(String[] addrs)
	{
		if ( addrs == null )
			return null;
		
		if ( addrs.length == 0 )
			return null;
		
		// Math.random() is in [0,1), so the index falls in 0..length-1. For example, with 3
		// addresses and 0.7, the index is (int)2.1 = 2.
		int rnd = (int)(Math.random() * addrs.length);
		return addrs[rnd];
	}
	
	@SuppressWarnings("static-access")
	private String[] resolveAddresses(String domain)
	{
		Log.i("m2m", "Used rdz " + domain );
		
		long now = System.currentTimeMillis();
		
		String[] ret = null;

		DNSLookupThread dnsLookup = new DNSLookupThread( domain );
		dnsLookup.start();
		try {
			// Waits at most 60000 ms for the lookup. An interrupt is caught here, and execution
			// continues to read whatever the thread has collected.
			dnsLookup.join( 60000L );
		} catch (InterruptedException e) {
			if ( ZenvivioP2PManager.DEBUG ) e.printStackTrace();
		}
		long laterTime = System.currentTimeMillis();
		Log.i("NodelinkSDK", "initialize sdk used time " + (laterTime-now)+"ms." );

		
		List<String> ips = dnsLookup.getIPs();
		// A null list from the lookup makes this method return null, which setupDonameAddress
		// treats as unresolved and retries on its next call.
		if ( ips != null ) {
			ret = new String[ips.size()];
			for (int i=0;i<ips.size();i++) {
				ret[i] = ips.get(i);
			}
		}
		
		return ret;
	}

	private ZenvivioM2MSDK()
	{
		
	}
	
	public static ZenvivioM2MSDK getInstance()
	{
		if ( instance == null )
			instance = new ZenvivioM2MSDK();
		return instance;
	}
	
	public static void setRDZDomain( String domain )
	{
		// Choosing a domain always switches to the custom region.
		region = RDZ_TYPE_CUST;
		// Cached custom addresses are cleared only when the domain actually changes, using a
		// null-aware comparison, so the next setupDonameAddress resolves the new name.
		if ( instance != null && ( domain == null ? RDZ_PATH_CUST != null : !domain.equals( RDZ_PATH_CUST ) ) ) {
			instance.customAddresses = null;
			instance.customIP = null;
		}
		RDZ_PATH_CUST = domain;
	}
	
	public static void setRegion(int _region)
	{
		// Switching region keeps every region's cached addresses, so returning to an earlier
		// region reuses them.
		region = _region;
	}
	
	public String getHost()
	{
		if ( region == RDZ_TYPE_CUST ) {
			return RDZ_PATH_CUST;
		}
		else if ( region == RDZ_TYPE_CN ) {
			return"rdz.service-cn.example";
		}
		else {
			return "rdz.service.example";
		}
	}
	
	public String getIP()
	{
		if ( region == RDZ_TYPE_CUST ) {
			// The picked address is cached per region until releaseSDK (the custom one also until
			// setRDZDomain names another domain); a null pick is retried on the next call.
			if ( customIP == null ) customIP = pickRandomAddress( customAddresses );
			return customIP;
		}
		else if ( region == RDZ_TYPE_CN ) {
			if ( cnIP == null ) cnIP = pickRandomAddress( cnAddresses );
			return cnIP;
		}
		else {
			if ( wwIP == null ) wwIP = pickRandomAddress( wwAddresses );
			return wwIP;
		}
	}
	
	public void releaseSDK()
	{
		customAddresses = null;
		cnAddresses = null;
		wwAddresses = null;
		
		wwIP = null;
		cnIP = null;
		customIP = null;
		
		// Resets the shared static region as well, not just this instance's caches.
		region = RDZ_TYPE_WW;
	}
	
	public void setupDonameAddress()
	{
		if ( region == RDZ_TYPE_CUST ) {
			if ( customAddresses == null || customAddresses.length == 0)  {
				customAddresses = resolveAddresses( RDZ_PATH_CUST );
			}
		}
		else if ( region == RDZ_TYPE_CN ) {
			if ( cnAddresses == null || cnAddresses.length == 0 ) {
				cnAddresses = resolveAddresses( "rdz.service-cn.example" );
			}
		}
		else {
			if ( wwAddresses == null || wwAddresses.length == 0 ) {
				wwAddresses = resolveAddresses( "rdz.service.example" );
			}
		}
	}

}
