/*
 * Manages one session's FTP data connection. A PASV step opens a listener and a PORT step opens an
 * outgoing connection. The later transfer calls createDataSocket, which hands out the pending
 * passive connection first, or else the active one, and clears it so each setup serves one
 * transfer. currentDataSocket records the last socket handed out, so cleanup can close it along
 * with any pending listener or active socket.
 */
package com.melsadex.ftp.ftp;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Creates passive (listen) or active (connect) FTP data sockets.
 */
public class DataSocketFactory {
    private static final String TAG = "DataSocketFactory";
    private final String pasvAdvertiseIp;
    private final boolean emulatorMode;
    /**
     * Fixed passive port for emulator mode: the control port plus one, so it can be forwarded
     * ahead of time.
     */
    private final int emulatorPasvPort;
    private ServerSocket passiveServerSocket;
    private int passivePort;
    private Socket activeSocket;
    private Socket currentDataSocket;

    public DataSocketFactory(String pasvAdvertiseIp, boolean emulatorMode, int controlPort) {
        this.pasvAdvertiseIp = pasvAdvertiseIp;
        this.emulatorMode = emulatorMode;
        this.emulatorPasvPort = NetworkAddressHelper.getEmulatorPasvPort(controlPort);
    }

    public DataSocket createPassiveDataSocket() {
        // Closing any earlier listener first means a repeated PASV leaves only the newest port
        // open.
        closePassiveListener();

        try {
            InetAddress bindAddr = InetAddress.getByName("0.0.0.0");

            if (emulatorMode) {
                // Emulator mode always uses the one known port. If that port is still bound, the
                // constructor throws and the outer catch returns null.
                passiveServerSocket = new ServerSocket(emulatorPasvPort, 5, bindAddr);
                passiveServerSocket.setReuseAddress(true);
                passivePort = emulatorPasvPort;
                Log.i(TAG, "Passive socket (emulator) on 0.0.0.0:" + passivePort
                        + ", advertise " + pasvAdvertiseIp);
                return new DataSocket(passiveServerSocket, passivePort);
            }

            for (int attempt = 0; attempt < 100; attempt++) {
                // Picks a random port from 50000 to 59999 inclusive; up to 100 ports are tried
                // before giving up with null. A backlog of 1 suits a single expected connection.
                int port = 50000 + (int) (Math.random() * 10000);
                try {
                    passiveServerSocket = new ServerSocket(port, 1, bindAddr);
                    passivePort = port;
                    return new DataSocket(passiveServerSocket, port);
                } catch (IOException e) {
                    Log.d(TAG, "Port " + port + " busy, trying next");
                }
            }
            Log.e(TAG, "Could not find available port for passive mode");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "Error creating passive socket: " + e.getMessage());
            return null;
        }
    }

    public void setCurrentDataSocket(Socket socket) {
        this.currentDataSocket = socket;
    }

    /**
     * Connects before returning, so the transfer command that follows PORT finds the socket. A
     * failed connect is only logged and leaves activeSocket null. A socket from an earlier PORT
     * that no transfer took is closed first.
     */
    public void createActiveDataSocket(String ip, int port) {
        try {
            if (activeSocket != null) {
                activeSocket.close();
                activeSocket = null;
            }
            activeSocket = new Socket(ip, port);
        } catch (IOException e) {
            Log.e(TAG, "Active data socket error: " + e.getMessage());
        }
    }

    public DataSocket createDataSocket() {
        if (passiveServerSocket != null) {
            try {
                // accept blocks for at most 60 seconds (60000 ms). A timeout lands in the catch,
                // which closes the listener and returns null.
                passiveServerSocket.setSoTimeout(60000);
                Socket dataSock = passiveServerSocket.accept();
                // The listener is closed once one client connects, so a new PASV is needed for the
                // next transfer.
                passiveServerSocket.close();
                passiveServerSocket = null;
                currentDataSocket = dataSock;
                Log.i(TAG, "Passive data connection accepted from "
                        + dataSock.getInetAddress());
                return new DataSocket(dataSock);
            } catch (IOException e) {
                Log.e(TAG, "Error accepting data connection: " + e.getMessage());
                closePassiveListener();
                return null;
            }
        }
        if (activeSocket != null) {
            // Taken and cleared so the next transfer needs a fresh PORT.
            Socket sock = activeSocket;
            activeSocket = null;
            currentDataSocket = sock;
            return new DataSocket(sock);
        }
        // Null means neither PASV nor PORT prepared a connection.
        return null;
    }

    public String getLocalIpString() {
        return pasvAdvertiseIp;
    }

    private void closePassiveListener() {
        try {
            if (passiveServerSocket != null) {
                passiveServerSocket.close();
            }
        } catch (IOException e) {
            Log.d(TAG, "closePassiveListener: " + e.getMessage());
        } finally {
            // Cleared in finally so the field is null even if close throws.
            passiveServerSocket = null;
        }
    }

    /**
     * Closes the listener, any unused active socket and the last data socket handed out.
     */
    public void cleanup() {
        closePassiveListener();
        try {
            if (activeSocket != null) {
                activeSocket.close();
                activeSocket = null;
            }
            if (currentDataSocket != null) {
                currentDataSocket.close();
                currentDataSocket = null;
            }
        } catch (IOException ignored) {
        }
    }
}
