/*
 * Opens a peer-to-peer tunnel for a session ID through TunnelAPIs, then maps each requested remote
 * port to a free local port so callers can reach the peer through the loopback side of the tunnel.
 * StartConnectHost runs ConnectHostAsyncTask on a shared executor; the task makes up to three
 * connect attempts with growing timeouts, fills mPortMapList on success and reports to the
 * ConnectResultListener. Connection state (clientP2PServerID, mPortMapList, errorCode, start) is
 * shared by the task, the stop methods and the lost-connection wrapper. StopConnectHost(true)
 * undoes mappings before closing the tunnel, and release detaches the invoker so later calls
 * become no-ops.
 */
package com.zenvivio.m2m;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvivio.Log.LogObject;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.liborbwebiot.request.RequestExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PManager
{
    /**
     * Log tag shared by every message in this class, including those from the inner task.
     */
    private static final String TAG = "P2PManager";
    /**
     * SDK versions that sort before this string, compared with String.compareTo, use the older
     * startConnClient and setConfigType calls; others pass the type straight to startConnClient2.
     */
    private static final String min_sdk_version="4.2.0";
    /**
     * Read once when the class loads, so every instance and every attempt takes the same branch of
     * each version check.
     */
    private static final String  ZenvivioConnectVerion = TunnelAPIs.getM2MVersion();
    /**
     * Selects the short timeout ladder, 2000 then 5000 then 10000 ms, and the early give-up checks
     * in doInBackground.
     */
    public static final int P2PTYPE_SPEED_HIGH = 9;
    public static final int P2PTYPE_SPEED_NORMAL = 7;
    /**
     * Static counter shared by all instances, so two managers started in turn get different local
     * base ports.
     */
    private static int mPortCount = 0;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT = 2000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT2 = 5000;
    public static final int DEFAULT_CONNECTION_TIMEOUT_SHORT3 = 10000;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;

    public static final String PREFIX_TAG="pre";
    /**
     * Lowest local port handed out by getLocalPortCount.
     */
    private static final int LOCALPORT_START = 10100;

    private Context             mCtx            = null;
    private TunnelAPIs          invoker         = new TunnelAPIs();
    private ConnectHostAsyncTask mConnectHostAsyncTask;
    /**
     * tag and text are filled by ReadJsonFile and consumed by WriteJsonFile; text stays null until
     * a read succeeds, which keeps WriteJsonFile from writing.
     */
    private String              tag=  "", text = null;
    public  String              clientP2PServerID = null;
    private ConnectResultListener   mConnectResultListener = null;
    /**
     * Set only after a successful connect; peerRealType stays -1 until then, and onPostExecute
     * logs -1 for a failed connect.
     */
    public String PeerIP = null;
    public int peerRealType = -1;

    /**
     * start is set when a connect succeeds and is cleared to 0 by LostConnectEvent, so a nonzero
     * start means a disconnect has not yet been logged.
     */
    public long start = 0, end = 0;

    private volatile String     config_path     = null;

    /**
     * Last failure code from a connect attempt; it is reset to 0 only when a connect succeeds.
     */
    public int    errorCode = 0;

    public String strSID = null;
    private String strRDZServer = null;
    private int intP2ptype = -1;
    /**
     * Keys are remote device ports, values the bound local ports, with -1 meaning not mapped.
     */
    public HashMap<Integer, Integer> mPortMapList = new HashMap<Integer, Integer>();
    /**
     * Handed out for callers to register with the tunnel layer: it logs the session length, then
     * forwards to the listener given to the constructor.
     */
    public P2P_OnConnectionLostListener mP2P_OnConnectionLostListener = null;
    private P2P_OnConnectionLostListener LostListener = null;

    public interface ConnectResultListener
    {
        void onConnectComplete(boolean result, HashMap<Integer, Integer> portMapping, int errorCode);
    }

    public interface P2P_OnConnectionLostListener
    {
        void onConnectionLost(String fromServerIp, int errorCode);
    }

    private class ConnectHostAsyncTask extends AsyncTask<Integer, Integer, Boolean>
    {
        /**
         * Start time taken in onPreExecute; all elapsed-time checks in doInBackground measure from
         * it.
         */
        private long    dtMili  = 0;
        private boolean mCanceled = false;

        /**
         * Worked case for high speed: the first attempt waits 2000 ms; if it fails with any code
         * except 1003 or 1007 and more than 2000 ms have passed since onPreExecute, the task gives
         * up, otherwise it retries with 5000 ms and, if that fails with a code other than 1005, a
         * third time with 10000 ms. Normal speed uses 10000 ms for all three attempts and never
         * gives up early.
         */
        @Override
        protected Boolean doInBackground(Integer... params)
        {
            ZenvivioP2PManager.olog(TAG, "doConnectToHost ");
            if (invoker == null)
            {
                return false;
            }

            int errorCode = 0;
            Boolean result = false;
            String responseJson = "";
            int totalTimeOut=0;

        // only older SDKs take the config type
            if(intP2ptype == P2PTYPE_SPEED_HIGH)
            {
                totalTimeOut = DEFAULT_CONNECTION_TIMEOUT_SHORT;

                // When this branch is taken, setConfigType runs before the first startConnClient,
                // so the type is set before the connect starts.
                if(ZenvivioConnectVerion.compareTo(min_sdk_version)<0)
                {
                    invoker.setConfigType(P2PTYPE_SPEED_HIGH);
                }
            } else
            {
                totalTimeOut = DEFAULT_CONNECTION_TIMEOUT;

                if(ZenvivioConnectVerion.compareTo(min_sdk_version)<0)
                {
                    invoker.setConfigType(P2PTYPE_SPEED_NORMAL);
                }

            }

            // timeOut changes between attempts while totalTimeOut keeps the first value.
            int timeOut = totalTimeOut;

            ZenvivioP2PManager.olog(TAG, "#####startConnClient " + strSID + " " + intP2ptype + " " + timeOut + " " +strRDZServer);

            String strGetRDZ = strRDZServer;
            String sLog = "["+strSID+"] connect mode "+intP2ptype+" rdz "+strRDZServer;
            LogObject.L(strSID, sLog, new Object[0]);

            if(ZenvivioConnectVerion.compareTo(min_sdk_version)<0)
            {
                responseJson = invoker.startConnClient(timeOut, strSID, strGetRDZ);
            } else
            {
                responseJson = invoker.startConnClient2(timeOut, strSID, strGetRDZ, intP2ptype);
            }

            // The task's cancelled state is checked after each blocking connect call: a cancelled
            // task returns false there, with no retry and no port mapping.
            if (isCancelled())
            {
                StopConnectHost(true);
                return false;
            }

            // The response is comma-separated: the first field must parse as an integer error
            // code, and on success the second field is the server ID used by all later tunnel
            // calls.
            String resultArray[] = responseJson.split(",");
            errorCode = Integer.parseInt(resultArray[0]);
            if (errorCode != 0)
            {
                ZenvivioP2PManager.olog(TAG, "connect error "+strSID+" "+errorCode);
                // 1003 and 1007 end the task at once, without a retry, keeping the code for the
                // listener.
                if (errorCode == 1003)
                {
                    P2PManager.this.errorCode = errorCode;
                    return false;
                }
                if (errorCode == 1007)
                {
                    P2PManager.this.errorCode = errorCode;
                    return false;
                }

                long dtCrrent = System.currentTimeMillis();

                // Elapsed time is compared with the timeout of the attempt that just failed, here
                // the first one.
                if (dtCrrent - dtMili > timeOut)
                {
                    if (intP2ptype == P2PTYPE_SPEED_HIGH)
                    {
                        P2PManager.this.errorCode = errorCode;
                        ZenvivioP2PManager.olog(TAG, "WL timeout "+(dtCrrent - dtMili)+" > "+timeOut );
                        return false;
                    }
                }

                if (intP2ptype == P2PTYPE_SPEED_HIGH)
                {
                    timeOut = P2PManager.DEFAULT_CONNECTION_TIMEOUT_SHORT2;
                } else
                {
                    timeOut = P2PManager.DEFAULT_CONNECTION_TIMEOUT;
                }

                ZenvivioP2PManager.olog(TAG, "#####startConnClient1 " + strSID + " " + intP2ptype + " " + timeOut + " " +strGetRDZ);

                if(ZenvivioConnectVerion.compareTo(min_sdk_version)<0)
                {
                    responseJson = invoker.startConnClient(timeOut, strSID, strGetRDZ);
                }else
                {
                    responseJson = invoker.startConnClient2(timeOut, strSID, strGetRDZ, intP2ptype);
                }

                if (isCancelled())
                {
                    StopConnectHost(true);
                    return false;
                }

                resultArray = responseJson.split(",");
                errorCode = Integer.parseInt(resultArray[0]);
                // A 1005 from the second attempt skips the third attempt and falls through to the
                // failure branch with that code.
                if (errorCode != 0 && errorCode != 1005)
                {
                    dtCrrent = System.currentTimeMillis();

                    // Here timeOut still holds the second attempt's value, 5000 ms for high speed,
                    // so a high-speed task that has already run longer than that stops.
                    if (dtCrrent - dtMili > timeOut && intP2ptype == P2PTYPE_SPEED_HIGH )
                    {

                        P2PManager.this.errorCode = errorCode;
                        return false;
                    }

                    ZenvivioP2PManager.olog(TAG, "connect error "+strSID+" "+errorCode);

                    timeOut = DEFAULT_CONNECTION_TIMEOUT;

                    ZenvivioP2PManager.olog(TAG, "#####startConnClient2 " + strSID + " " + intP2ptype + " " + timeOut + " " +strGetRDZ);
                    if(ZenvivioConnectVerion.compareTo(min_sdk_version)<0)
                    {
                        responseJson = invoker.startConnClient(timeOut, strSID, strGetRDZ);
                    }else
                    {
                        responseJson = invoker.startConnClient2(timeOut, strSID, strGetRDZ, intP2ptype);
                    }

                    if (isCancelled())
                    {
                        StopConnectHost(true);
                        return false;
                    }

                    resultArray = responseJson.split(",");
                    errorCode = Integer.parseInt(resultArray[0]);
                }
            }
            if (errorCode == 0)
            {
                clientP2PServerID = resultArray[1];

                peerRealType = invoker.GetClientTunnelConnType(clientP2PServerID);
                ZenvivioP2PManager.olog(TAG, "ConnectHostAsyncTask success. Nat type:" + Integer.toString(peerRealType)+" "+clientP2PServerID);

                PeerIP = invoker.GetClientTunnelPeerAddress(clientP2PServerID);

                // Each remote port gets a fresh base from getLocalPortCount, and StartPortMapping
                // may move up to 99 ports above it if the base is busy.
                for (Map.Entry<Integer, Integer> mapmap : mPortMapList.entrySet())
                {
                    int remote_port = mapmap.getKey().intValue();
                    int local_port = P2PManager.getLocalPortCount();
                    local_port = StartPortMapping(clientP2PServerID, remote_port, local_port);
                    if(local_port > 0)
                    {
                        mapmap.setValue(local_port);
                    } else
                    {
                        // One failed mapping fails the whole connect: StopConnectHost(true)
                        // removes the mappings already made, resets every value to -1 and closes
                        // the tunnel.
                        StopConnectHost(true);
                        return false;
                    }
                }
                result = true;
            } else
            {
                P2PManager.this.errorCode = errorCode;
            }

            return result;
        }

        /**
         * Writes the type, session ID and rdz into the outer manager's fields, so later stop and
         * logging calls see the values this task used.
         */
        public ConnectHostAsyncTask(int ptype, String sid, String rdz)
        {
            intP2ptype = ptype;
            strSID = sid;
            strRDZServer = rdz;
           ZenvivioP2PManager.olog(TAG, "ConnectHostAsyncTask "+strSID+" "+strRDZServer);
        }

        @Override
        protected void onCancelled()
        {
           ZenvivioP2PManager.olog(TAG, "User canceled.");
            mCanceled = true;
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The listener gets the manager's stored errorCode on failure and 0 on success.
            if (!mCanceled)
            {
                int errorCode = 0;
                if (result)
                {
                    errorCode = 0;
                    P2PManager.this.errorCode = errorCode;
                    // Marks the connect time; LostConnectEvent uses it to work out how long the
                    // session lasted.
                    start = System.currentTimeMillis();
                }

                long dtCrrent = System.currentTimeMillis();
                long dtConnect = dtCrrent - dtMili;

                LogObject.P2PConnectInfo(strSID,dtConnect,P2PManager.this.errorCode,peerRealType,intP2ptype);
               Log.v(TAG, "Take " + dtConnect + " to connect host. "+peerRealType+" "+P2PManager.this.errorCode);
                int nat = peerRealType;
                if(nat == -1)
                {
                    nat = intP2ptype;
                }

                if(intP2ptype == P2PTYPE_SPEED_HIGH)
                {
                    String sLog = "[" + strSID + "] times " + dtConnect ;
                    LogObject.L(strSID, sLog, new Object[0]);
                }
                if (mConnectResultListener != null)
                {
                    mConnectResultListener.onConnectComplete(result,mPortMapList, (result == false) ? P2PManager.this.errorCode : errorCode);
                }
            }
            // Cleared so that a later StartConnectHost can start a new task.
            mConnectHostAsyncTask = null;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the calling thread before doInBackground, so the elapsed time covers
            // queueing on the executor as well as the connect.
            dtMili = System.currentTimeMillis();
        }

    }

    /**
     * Every port in PortList starts as -1; duplicate ports collapse into one map entry, and
     * PortList must not be null.
     */
    public P2PManager(Context context, String sid, int ptype,  String rdz, List<Integer> PortList, P2P_OnConnectionLostListener ConnectionLostListener)
    {
        ZenvivioP2PManager.olog(TAG, "Create P2PManager: " +TunnelAPIs.getM2MVersion()+":"+sid);
        Log.v(TAG,"P2P Version: " +TunnelAPIs.getM2MVersion());
        mCtx = context;

        strSID = sid;
        intP2ptype = ptype;
        strRDZServer = rdz;
        mPortMapList.clear();

        for (Integer id : PortList)
        {
            mPortMapList.put(id, -1);
        }

        LostListener = ConnectionLostListener;

        // Wraps the caller's listener so the disconnect is logged before it is notified.
        mP2P_OnConnectionLostListener = new P2P_OnConnectionLostListener()
        {
            @Override
            public void onConnectionLost(String SessionID, int errorCode)
            {

                LostConnectEvent();
                if(LostListener != null)
                    LostListener.onConnectionLost(SessionID,errorCode);
            }
        };
    }


    /**
     * Logs session length in whole seconds, e.g. start 1000 and end 66500 give keep 65; resetting
     * start to 0 means a second call does nothing until the next successful connect.
     */
    private void LostConnectEvent()
    {
        if (start > 0)
        {
            end = System.currentTimeMillis();
            int keep = (int) ((end - start) / 1000);

            LogObject.P2PDisconnectInfo(strSID,peerRealType,errorCode,keep);

               start=0;
            end=0;

        }
    }

    /**
     * Does nothing and returns false when no connect has succeeded, since clientP2PServerID is
     * then null.
     */
    private boolean StopConnect()
    {
        boolean result = false;
        if (invoker != null && clientP2PServerID != null)
        {
            LostConnectEvent();

            int errorCode = invoker.stopConnClient(clientP2PServerID);
            if (errorCode == 0 )
            {
                result = true;
                ZenvivioP2PManager.olog(TAG, "StopConnect success "+clientP2PServerID+" "+intP2ptype);
            } else
            {
               Log.v(TAG, "StopConnect fail. #errorCode: " + Integer.toString(errorCode));

            }
        }
        return result;
    }

    /**
     * Removes one local port mapping on the current server ID; returns false when there is no
     * connection or the tunnel reports a nonzero code.
     */
    private boolean StopPortMapping(int local_port)
    {
        boolean result = false;
        if (invoker != null && clientP2PServerID != null)
        {
            int errorCode = invoker.delClientPortMapping(clientP2PServerID, local_port);
            if (errorCode == 0)
            {
                result = true;
                ZenvivioP2PManager.olog(TAG, "StopPortMapping success "+clientP2PServerID+" "+local_port);
            } else
            {
               Log.v(TAG, "StopPortMapping failed with P2PServerID:" + clientP2PServerID + ", #errorCode:"
                        + Integer.toString(errorCode));
            }
        }
        return result;
    }

    /**
     * Returns the first non-loopback IPv4 address on an interface that is up, in the order the
     * system lists interfaces, or null if none is found or a SocketException occurs.
     */
    public static synchronized String getActiveIpAddress()
    {
        try
        {

            if(NetworkInterface.getNetworkInterfaces() == null)
                return null;

            for (Enumeration<NetworkInterface> en = NetworkInterface
                    .getNetworkInterfaces(); en.hasMoreElements();)
            {
                NetworkInterface intf = en.nextElement();
                if (intf.isUp())
                {
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements(); )
                    {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && inetAddress instanceof Inet4Address)
                        {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException ex)
        {
            ex.printStackTrace();
        }
        return null;
    } // end getActiveIpAddress


    /**
     * Result is 10100 plus the counter modulo 30000, e.g. count 0 gives 10100 and count 30000
     * gives 10100 again; Math.abs keeps the result between 10100 and 40099 even after the counter
     * overflows to a negative value.
     */
    public static int getLocalPortCount()
    {
        int port = LOCALPORT_START + Math.abs(mPortCount % 30000);
        mPortCount++;
        return port;
    }

    /**
     * Reads client.json from app-private storage, joins its lines with no separator and returns
     * P2PProxy.P2PConnectionTypeConfig; it returns "" on an I/O or JSON error.
     */
    public String ReadJsonFile()
    {
        String readString = "";
        StringBuilder builder = new StringBuilder();
        try
        {
            FileInputStream fIs = mCtx.openFileInput("client.json");

            InputStreamReader inputStreamReader = new InputStreamReader(fIs);

            BufferedReader reader = new BufferedReader(inputStreamReader);

            while ((readString = reader.readLine()) != null)
            {
                builder.append(readString);
               Log.e(TAG, "ReadJsonFile:" + readString);
            }
            reader.close();
            inputStreamReader.close();
            fIs.close();
            try
            {
                text = new String(builder);
                JSONObject jsonRoot = new JSONObject(text);

                // P2PProxy is turned into a string and parsed again, so it must itself be a JSON
                // object.
                this.tag = jsonRoot.get("P2PProxy").toString();
                jsonRoot = new JSONObject(this.tag);
                this.tag = jsonRoot.getString("P2PConnectionTypeConfig");
                return jsonRoot.getString("P2PConnectionTypeConfig");
            } catch (JSONException exception)
            {
               Log.e(TAG, "ErrorMsg JSON format error");
            }
        } catch (IOException exception)
        {
           Log.e(TAG, "Read JSON FILE IOException:" + exception.toString());
        }
        return "";
    }

    /**
     * The listener is stored before the in-progress check, so a second call while a task runs
     * replaces the listener that will get the running task's result.
     */
    public void StartConnectHost(ConnectResultListener connectListener)
    {

        // With no invoker and no listener the method carries on, and the task's doInBackground
        // then returns false.
        if (invoker == null && connectListener != null)
        {
           connectListener.onConnectComplete(false, mPortMapList, 0);
            return;
        }

        mConnectResultListener = connectListener;

        // The config directory is worked out once per instance; it needs external storage to be
        // available, since getExternalFilesDir can return null.
        if (config_path == null)
        {
            config_path = mCtx.getExternalFilesDir(null).getPath() + File.separator;
            File f = new File(config_path);
            if (!f.exists())
            {
                f.mkdirs();
            }
        }

        TunnelAPIs.setConfigPath(config_path);

        if (mConnectHostAsyncTask != null)
        {
            ZenvivioP2PManager.olog(TAG, "StartConnectHost already in progress: "+strSID);
            return;
        }



        mConnectHostAsyncTask = new ConnectHostAsyncTask(intP2ptype,strSID,strRDZServer);
        mConnectHostAsyncTask.executeOnExecutor(RequestExecutor.getExecutor(), 0);

    }

    /**
     * Tries local ports localPort through localPort+99 in order and returns the first that maps; 0
     * means all 100 failed or the invoker was released.
     */
    public int StartPortMapping(String P2PServerID, int devPort, int localPort)
    {
        int result = 0;  // 0: failed

        if (invoker == null)
        {
            return result;
        }


        // try up to 100 local ports starting at localPort
        for (int i = localPort; i < localPort + 100; i++)
        {
            int errorCode = invoker.addClientPortMapping(P2PServerID, i, devPort);
            if (errorCode == 0)
            {
                result = i;
                ZenvivioP2PManager.olog(TAG, "Port mapping success " + i + ">" + devPort);
                break;
            } else
            {
                String strEx = "[" + i + "]";
               Log.v(TAG, "Port mapping error " + errorCode + strEx);
            } // end if
        } //end for


        return result;
    }

    /**
     * Makes one attempt on exactly localPort, with no search, and returns localPort or 0.
     */
    public int StartSpecificPortMapping(String P2PServerID, int devPort, int localPort)
    {
        int result = 0;  // 0: failed

        if (invoker == null)
        {
            return result;
        }

            int errorCode = invoker.addClientPortMapping(P2PServerID, localPort, devPort);
            if (errorCode == 0)
            {
                result = localPort;
                ZenvivioP2PManager.olog(TAG, "Port mapping success " + localPort + ">" + devPort);

            } else
            {
                String strEx = "[" + localPort + "]";
               Log.v(TAG, "Port mapping error " + errorCode + strEx);
            } // end if


        return result;
    }

    /**
     * With bStopLog false nothing is torn down, but the server ID and rdz are still cleared, so a
     * later StartConnectHost passes null as rdz.
     */
    public void StopConnectHost(boolean bStopLog)
    {

        if (invoker == null)
        {
            return;
        }

       ZenvivioP2PManager.olog(TAG, "StopConnectHost: "+bStopLog);
        if (strSID != null )
        {
            if(bStopLog)
            {

                for (Map.Entry<Integer, Integer> mapmap : mPortMapList.entrySet())
                {
                    int remote_port = mapmap.getKey().intValue();
                    int local_port = mapmap.getValue().intValue();
                    if(local_port > 0)
                    {
                        StopPortMapping(local_port);
                    }

                    // Every entry is reset to -1, even when removing its mapping failed.
                    mapmap.setValue(-1);

                }

                StopConnect();

            }
        }
        strRDZServer = null;
        clientP2PServerID = null;

    }

    /**
     * Replaces every occurrence of the value read by ReadJsonFile in the whole cached file text,
     * not only the config field, and writes the result back over client.json.
     */
    public void WriteJsonFile(String result)
    {
        if (text != null && tag != null && !tag.equals(""))
        {
            String writeTest = "";
            writeTest = text.replace(tag, result);
           ZenvivioP2PManager.olog(TAG, "WriteJsonFile " + writeTest);
            try
            {
                FileOutputStream fos = mCtx.openFileOutput("client.json", mCtx.MODE_PRIVATE);
                fos.write(writeTest.toString().getBytes());
                fos.close();
            } catch (IOException exception)
            {
                android.util.Log.e(TAG, exception.toString());
            }
        }
    }

    public int getCurrentP2PType()
    {
        return intP2ptype;
    }

    /**
     * Returns -1 both for a remote port that was never requested and for one not mapped yet.
     */
    public int getLocalPort(int remote_port)
    {
        ZenvivioP2PManager.olog(TAG, "ServerID "+clientP2PServerID);

        Integer local_port = mPortMapList.get(remote_port);
        if(local_port!=null)
        {
            return local_port;
        }

        return -1;
    }


    /**
     * Returns true for an empty port list, since there is no entry to fail the check.
     */
    public boolean isPortMapped()
    {
        for (Map.Entry<Integer, Integer> mapmap : mPortMapList.entrySet())
        {
            int remote_port = mapmap.getKey().intValue();
            int local_port = mapmap.getValue().intValue();
            if (local_port <= 0)
                return false;
        }

        return true;
    }

    /**
     * cancel(false) lets a blocking connect call finish; clearing invoker turns StartPortMapping,
     * StopConnectHost and the stop helpers into no-ops from now on.
     */
    public void release()
    {
        if(mConnectHostAsyncTask != null)
        {
            mConnectHostAsyncTask.cancel(false);
            mConnectHostAsyncTask = null;
        }

        invoker = null;

    }

    /**
     * Only forgets the local ports here; unlike StopConnectHost it leaves the tunnel's mappings in
     * place.
     */
    public void resetPort()
    {

        for (Map.Entry<Integer, Integer> mapmap : mPortMapList.entrySet())
        {
            int remote_port = mapmap.getKey().intValue();
            int local_port = mapmap.getValue().intValue();
            mapmap.setValue(-1);

        }

    }

    /**
     * Replaces the listener that a running or future connect task will notify.
     */
    public void setConnectListener(ConnectResultListener connectListener)
    {
        mConnectResultListener = connectListener;
    }





}
