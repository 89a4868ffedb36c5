package com.evderel.mp3fullbass.nolemot;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityChecker
{
    /**
     * True when some network interface other than loopback is up. It needs no context, so it
     * cannot ask the ConnectivityManager.
     */
    public static boolean isConnected()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while(interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch(SocketException e) {}
        return false;
    }
}
