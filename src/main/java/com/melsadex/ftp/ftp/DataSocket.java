/*
 * Wraps one FTP data channel, either a listening server socket for passive mode or an already
 * connected socket. Only the connected form can supply streams, and close releases whichever
 * sockets are held.
 */
package com.melsadex.ftp.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class DataSocket {
    private ServerSocket serverSocket;
    private Socket clientSocket;
    private int port;

    public DataSocket(ServerSocket serverSocket, int port) {
        this.serverSocket = serverSocket;
        this.port = port;
    }

    /**
     * Here the port is the remote peer's port, since Socket.getPort reports the far end.
     */
    public DataSocket(Socket socket) {
        this.clientSocket = socket;
        this.port = socket.getPort();
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public OutputStream getOutputStream() throws IOException {
        // A wrapper built from a listener has no client socket, so stream requests throw until a
        // connected wrapper is used.
        if (clientSocket == null) {
            throw new IOException("Socket not connected");
        }
        return clientSocket.getOutputStream();
    }

    public InputStream getInputStream() throws IOException {
        if (clientSocket == null) {
            throw new IOException("Socket not connected");
        }
        return clientSocket.getInputStream();
    }

    public int getPort() {
        return port;
    }

    /**
     * Each close is attempted on its own, so a failure on the client socket still lets the
     * listener close.
     */
    public void close() {
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException ignored) {
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
