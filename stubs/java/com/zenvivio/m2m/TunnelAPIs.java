/*
 * Stand-in for the Zenvivio P2P tunnel library (TunnelAPIs is a native library in the product and
 * cannot be had here). It keeps the calls P2PManager makes and does their work over plain TCP on
 * this machine's network:
 * - startConnClient/startConnClient2 ask the rendezvous for the server registered under the SID
 *   and return "0,<serverId>", or "1003," for an unknown SID and "1005," when the rendezvous
 *   can't be reached or no gateway is set; the stand-in gateway is the rendezvous here
 *   (GET http://<gateway>/rdz/<sid>), so the rendezvous address the caller passes is not used;
 * - addClientPortMapping really listens on 127.0.0.1:<localPort> and forwards each accepted
 *   socket to the gateway address given by the system property "tunnel.gateway" ("host:port",
 *   passed through AppConfig.route); every remote port leads there.
 * The link is reported as a LAN link (type 1) with the gateway's host as the peer address.
 */
package com.zenvivio.m2m;

import app.gateway.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TunnelAPIs
{
    private static final int LINK_TYPE_LAN = 1;
    private static final Map<String, Link> links = new ConcurrentHashMap<String, Link>();
    private static final AtomicInteger nextLink = new AtomicInteger(1);
    private int configType = P2PManager.P2PTYPE_SPEED_NORMAL;

    public static String getM2MVersion()
    {
        return "4.3.0";
    }

    /** The native library keeps its configuration files there; the stand-in has none. */
    public static void setConfigPath(String path)
    {
    }

    public void setConfigType(int type)
    {
        configType = type;
    }

    public String startConnClient(int timeoutMs, String sid, String rdzIp)
    {
        return startConnClient2(timeoutMs, sid, rdzIp, configType);
    }

    public String startConnClient2(int timeoutMs, String sid, String rdzIp, int type)
    {
        String gateway = gatewayAddress();
        if (gateway == null)
        {
            return "1005,";
        }
        try
        {
            URL url = new URL("http://" + gateway + "/rdz/" + URLEncoder.encode(sid, "UTF-8"));
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            int code = con.getResponseCode();
            con.disconnect();
            if (code != 200)
            {
                return "1003,";
            }
        } catch (IOException e)
        {
            return "1005,";
        }
        String serverId = sid + "-" + nextLink.getAndIncrement();
        links.put(serverId, new Link(gateway));
        return "0," + serverId;
    }

    public int GetClientTunnelConnType(String serverId)
    {
        return links.containsKey(serverId) ? LINK_TYPE_LAN : -1;
    }

    public String GetClientTunnelPeerAddress(String serverId)
    {
        Link link = links.get(serverId);
        return link == null ? null : link.host;
    }

    public int stopConnClient(String serverId)
    {
        Link link = links.remove(serverId);
        if (link == null)
        {
            return -1;
        }
        for (Mapping mapping : link.mappings.values())
        {
            mapping.close();
        }
        return 0;
    }

    public int addClientPortMapping(String serverId, int localPort, int remotePort)
    {
        Link link = links.get(serverId);
        if (link == null)
        {
            return -1;
        }
        try
        {
            ServerSocket server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), localPort));
            Mapping mapping = new Mapping(server, link);
            link.mappings.put(localPort, mapping);
            mapping.start();
            return 0;
        } catch (IOException e)
        {
            return -2;
        }
    }

    public int delClientPortMapping(String serverId, int localPort)
    {
        Link link = links.get(serverId);
        Mapping mapping = link == null ? null : link.mappings.remove(localPort);
        if (mapping == null)
        {
            return -1;
        }
        mapping.close();
        return 0;
    }

    /** The "tunnel.gateway" setting after routing, or null when it is not set. */
    private static String gatewayAddress()
    {
        String setting = System.getProperty("tunnel.gateway", "");
        return setting.isEmpty() ? null : AppConfig.route(setting);
    }

    /** One tunnel: the gateway address it leads to and its port mappings by local port. */
    private static class Link
    {
        final String host;
        final int port;
        final Map<Integer, Mapping> mappings = new ConcurrentHashMap<Integer, Mapping>();

        Link(String address)
        {
            int colon = address.lastIndexOf(':');
            host = colon > 0 ? address.substring(0, colon) : address;
            port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 80;
        }
    }

    /** A listening local port: each accepted socket is joined to a new socket to the gateway. */
    private static class Mapping extends Thread
    {
        private final ServerSocket server;
        private final Link link;
        private final List<Socket> sockets = new ArrayList<Socket>();

        Mapping(ServerSocket server, Link link)
        {
            this.server = server;
            this.link = link;
            setDaemon(true);
        }

        @Override
        public void run()
        {
            while (!server.isClosed())
            {
                try
                {
                    Socket client = server.accept();
                    Socket gateway;
                    try
                    {
                        gateway = new Socket(link.host, link.port);
                    } catch (IOException e)
                    {
                        client.close();
                        continue;
                    }
                    synchronized (sockets)
                    {
                        sockets.add(client);
                        sockets.add(gateway);
                    }
                    AtomicInteger open = new AtomicInteger(2);
                    pipe(client, gateway, open);
                    pipe(gateway, client, open);
                } catch (IOException e)
                {
                    // accept ends with an exception once the mapping is closed
                }
            }
        }

        /**
         * Copies one direction until its end, then ends that direction on the other socket; the
         * second direction to end closes both sockets.
         */
        private void pipe(final Socket from, final Socket to, final AtomicInteger open)
        {
            Thread copier = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    byte[] buffer = new byte[8192];
                    try
                    {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        while ((n = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                        to.shutdownOutput();
                    } catch (IOException e)
                    {
                        open.set(1);
                    }
                    if (open.decrementAndGet() == 0)
                    {
                        closeQuietly(from);
                        closeQuietly(to);
                        synchronized (sockets)
                        {
                            sockets.remove(from);
                            sockets.remove(to);
                        }
                    }
                }
            });
            copier.setDaemon(true);
            copier.start();
        }

        void close()
        {
            closeQuietly(server);
            synchronized (sockets)
            {
                for (Socket socket : sockets)
                {
                    closeQuietly(socket);
                }
                sockets.clear();
            }
        }
    }

    private static void closeQuietly(java.io.Closeable closeable)
    {
        try
        {
            closeable.close();
        } catch (IOException e)
        {
            // already closed
        }
    }
}
