package com.zenvivio.m2m;

import app.gateway.AppConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the IPv4 addresses of one host name on its own thread, so the caller can bound the
 * wait with join(timeout). The name goes through AppConfig.route first; a routed name resolves to
 * the host part of its target ("127.0.0.1:18080" gives 127.0.0.1). getIPs is null until the
 * look-up has found at least one address.
 */
public class DNSLookupThread extends Thread
{
    private final String host;
    private volatile List<String> ips = null;

    public DNSLookupThread(String host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        String name = AppConfig.route(host);
        name = name.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("[/:].*$", "");
        try
        {
            List<String> found = new ArrayList<String>();
            for (InetAddress address : InetAddress.getAllByName(name))
            {
                if (address instanceof Inet4Address)
                {
                    found.add(address.getHostAddress());
                }
            }
            if (!found.isEmpty())
            {
                ips = found;
            }
        } catch (Exception e)
        {
            android.util.Log.w("DNSLookupThread", "lookup of " + name + " failed: " + e);
        }
    }

    public List<String> getIPs()
    {
        return ips;
    }

    public String getIP()
    {
        List<String> found = ips;
        return found == null ? null : found.get(0);
    }
}
