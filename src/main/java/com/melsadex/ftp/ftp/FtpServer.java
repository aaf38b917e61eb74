/*
 * Runs an FTP server: start binds the control port and launches a thread that accepts clients.
 * Each client runs as a Session on a cached thread pool, with its own DataSocketFactory built from
 * the network state at connect time. Live sessions are kept in a synchronized set so stop can end
 * them. stop clears the running flag, closes the listener to unblock accept, terminates sessions,
 * then shuts the pool down. The volatile isRunning flag is the signal shared by the accept thread,
 * the session tasks and stop.
 */
package com.melsadex.ftp.ftp;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FtpServer {
    private static final String TAG = "FtpServer";

    private ServerSocket serverSocket;
    private int port;
    private String username;
    private String password;
    private String rootDirectory;
    private volatile boolean isRunning;
    private FtpUploadListener uploadListener;
    private ExecutorService executor;
    /**
     * Synchronized because pool threads add and remove sessions while stop takes a snapshot.
     */
    private final Set<Session> sessions =
            Collections.synchronizedSet(new HashSet<>());

    public FtpServer(int port, String username, String password, String rootDirectory) {
        this.port = port;
        this.username = username;
        this.password = password;
        this.rootDirectory = rootDirectory;
    }

    public void setUploadListener(FtpUploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * Returns true if already running, and false only if binding the control port fails.
     */
    public boolean start() {
        if (isRunning) {
            Log.w(TAG, "Server already running");
            return true;
        }

        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            isRunning = true;
            executor = Executors.newCachedThreadPool();

            Log.i(TAG, "FTP Server started on port " + port);

            new Thread(() -> {
                while (isRunning) {
                    try {
                        // Read into a local because stop may null the field from another thread.
                        ServerSocket currentServer = serverSocket;
                        if (currentServer == null) {
                            break;
                        }
                        // When stop closes the listener, accept throws, and the catch below stays
                        // quiet because isRunning is false.
                        Socket clientSocket = currentServer.accept();
                        clientSocket.setKeepAlive(true);
                        // Reads on the control connection time out after 300000 ms, that is five
                        // minutes of silence.
                        clientSocket.setSoTimeout(300000);
                        Log.i(TAG, "Client connected: " + clientSocket.getInetAddress());

                        Runnable task = () -> {
                            Session session = null;
                            try {
                                // Rechecked because stop may have run between accept and the start
                                // of the task.
                                if (!isRunning) {
                                    clientSocket.close();
                                    return;
                                }
                                // Detection is repeated for each client, so each session
                                // advertises the address current at connect time.
                                boolean emulator = NetworkAddressHelper.isEmulator();
                                String pasvIp = NetworkAddressHelper.getPasvAdvertiseIp();
                                DataSocketFactory sessionFactory =
                                        new DataSocketFactory(pasvIp, emulator, port);
                                session = new Session(clientSocket, sessionFactory, rootDirectory,
                                        uploadListener, username, password);
                                // Added before the second flag check. If stop runs after the add,
                                // its snapshot includes this session; if stop ran before, the
                                // check below ends the session here.
                                sessions.add(session);
                                if (isRunning) {
                                    session.run();
                                } else {
                                    sessions.remove(session);
                                    session.terminateAndClose();
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "Session error: " + e.getMessage());
                            } finally {
                                if (session != null) {
                                    sessions.remove(session);
                                }
                            }
                        };
                        try {
                            executor.execute(task);
                        } catch (RuntimeException e) {
                            // stop() ran after accept and shut down (or cleared) the pool, so
                            // the client is closed here and the loop ends on the flag.
                            clientSocket.close();
                        }
                    } catch (IOException e) {
                        if (isRunning) {
                            Log.e(TAG, "Accept error: " + e.getMessage());
                        }
                    }
                }
            }).start();

            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to start server: " + e.getMessage());
            return false;
        }
    }

    public void stop() {
        isRunning = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing server socket: " + e.getMessage());
        }
        terminateAllSessions();
        if (executor != null) {
            // shutdownNow interrupts pool threads still running tasks. executor is nulled so a
            // later start builds a new pool.
            executor.shutdownNow();
            executor = null;
        }
        Log.i(TAG, "FTP Server stopped");
    }

    private void terminateAllSessions() {
        Session[] snapshot;
        synchronized (sessions) {
            // Iterating a synchronized set needs its lock. Copying to an array lets
            // terminateAndClose run outside the lock while tasks remove themselves.
            snapshot = sessions.toArray(new Session[0]);
        }
        for (Session session : snapshot) {
            session.terminateAndClose();
        }
        sessions.clear();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public String getLocalIP() {
        return NetworkAddressHelper.getDisplayIp();
    }

    public boolean isEmulatorEnvironment() {
        return NetworkAddressHelper.isEmulator();
    }

    /**
     * Returns the control port plus one whether or not the server is in emulator mode.
     */
    public int getPasvPort() {
        return NetworkAddressHelper.getEmulatorPasvPort(port);
    }

    public FtpServerInfo getServerInfo() {
        return new FtpServerInfo(getLocalIP(), port, username, password, rootDirectory);
    }

    public static class FtpServerInfo {
        public final String ip;
        public final int port;
        public final String username;
        public final String password;
        public final String rootDirectory;
        public final String ftpUrl;

        public FtpServerInfo(String ip, int port, String username, String password, String rootDirectory) {
            this.ip = ip;
            this.port = port;
            this.username = username;
            this.password = password;
            this.rootDirectory = rootDirectory;
            this.ftpUrl = "ftp://" + ip + ":" + port;
        }
    }
}
