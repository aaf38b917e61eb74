/*
 * Runs one FTP control connection on its own thread. run opens UTF-8 streams over the client
 * socket, sends a greeting, and passes each received line to processCommand until QUIT, end of
 * stream, an I/O error or termination; then it releases resources. processCommand splits each line
 * into an upper-cased verb and a raw argument, then hands it to a handler that replies through
 * write with a numeric FTP code. File handlers map client paths through normalizePath, which works
 * on the session's virtual current directory, and getFullPath, which resolves under rootDirectory
 * and refuses anything outside it. PASV, EPSV and PORT set up the DataSocketFactory, which the
 * transfer handlers ask for a data socket.
 */
package com.melsadex.ftp.ftp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * FTP会话处理类
 * 处理单个客户端的FTP连接会话
 */
public class Session implements Runnable {
    private static final String TAG = "FTPSession";

    private Socket clientSocket;
    /**
     * Shared by the transfer handlers, which request data sockets from it, and by PASV, EPSV and
     * PORT, which set it up; cleanup and terminateAndClose both call its cleanup.
     */
    private DataSocketFactory dataSocketFactory;
    /**
     * Assigned in run, so reader and writer are null until run starts.
     */
    private BufferedReader reader;
    private BufferedWriter writer;
    /**
     * May be null; STOR checks it before each notification.
     */
    private FtpUploadListener uploadListener;

    /**
     * Virtual path shown to the client, starting at "/" with forward slashes; it is joined to
     * rootDirectory only when a real file is resolved.
     */
    private String currentDirectory;
    private String rootDirectory;
    private String username;
    /**
     * Fixed at construction; PASS compares the USER name and the password against these with
     * equals, so both are case-sensitive.
     */
    private final String accountUsername;
    private final String accountPassword;
    /**
     * Set only by PASS; most file commands reply 530 while it is false, and a failed PASS sets it
     * back to false even after an earlier success.
     */
    private boolean authenticated;
    /**
     * Chooses between a raw byte copy and a line-by-line text copy in RETR; starts true and is
     * changed by TYPE.
     */
    private boolean isBinaryMode;
    /**
     * Canonical source path stored by RNFR; null means no rename is pending.
     */
    private String renameFrom;

    /**
     * volatile so that a terminate call from another thread is seen by the command loop in run and
     * the copy loop in STOR.
     */
    private volatile boolean isTerminated;

    /**
     * Stores the connection and configuration only; the streams are opened later in run. The
     * session starts at the virtual root, not logged in, in binary mode.
     */
    public Session(Socket clientSocket, DataSocketFactory dataSocketFactory,
                   String rootDirectory, FtpUploadListener uploadListener,
                   String accountUsername, String accountPassword) {
        this.clientSocket = clientSocket;
        this.dataSocketFactory = dataSocketFactory;
        this.rootDirectory = rootDirectory;
        this.uploadListener = uploadListener;
        this.accountUsername = accountUsername;
        this.accountPassword = accountPassword;
        this.currentDirectory = "/";
        this.authenticated = false;
        this.isBinaryMode = true;
        this.isTerminated = false;
    }

    @Override
    public void run() {
        try {
            reader = new BufferedReader(new InputStreamReader(
                    clientSocket.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(
                    clientSocket.getOutputStream(), StandardCharsets.UTF_8));

            // 发送欢迎消息
            write("220 SwiFTP Android FTP Server");

            String commandLine;
            // readLine returns null when the client closes the connection, and processCommand
            // returns false after QUIT or termination; any of these ends the loop.
            while (!isTerminated && (commandLine = reader.readLine()) != null) {
                if (!processCommand(commandLine)) {
                    break;
                }
            }
        } catch (IOException e) {
            // After termination an exception is expected, because terminateAndClose closes the
            // socket under the blocked readLine, so it is not logged.
            if (!isTerminated) {
                Log.e(TAG, "Session error: " + e.getMessage());
            }
        } finally {
            // Runs on every exit path, errors included, to release the data socket factory and the
            // control streams.
            cleanup();
        }
    }

    /**
     * 处理FTP命令
     * @return true继续处理，false断开连接
     */
    private boolean processCommand(String commandLine) {
        if (isTerminated) return false;

        try {
            // Whitespace is trimmed first, so a line of only spaces is ignored and gets no reply.
            commandLine = commandLine.trim();
            if (commandLine.isEmpty()) return true;

            String command;
            String argument;

            // Splits at the first space only, and the rest becomes the argument, spaces included:
            // "stor my file.jpg" gives STOR and "my file.jpg". After trimming, the index can't be
            // 0.
            int spaceIndex = commandLine.indexOf(' ');
            if (spaceIndex > 0) {
                command = commandLine.substring(0, spaceIndex).toUpperCase();
                argument = commandLine.substring(spaceIndex + 1);
            } else {
                command = commandLine.toUpperCase();
                argument = "";
            }

            Log.d(TAG, "Command: " + command + " " + argument);

            // Verbs are matched after upper-casing, so commands are case-insensitive; the
            // X-prefixed aliases reach the same handlers.
            switch (command) {
                case "USER":
                    handleUser(argument);
                    break;
                case "PASS":
                    handlePass(argument);
                    break;
                case "QUIT":
                    handleQuit();
                    // QUIT returns false directly, so the loop in run ends after the goodbye
                    // reply.
                    return false;
                case "NOOP":
                    write("200 NOOP command successful");
                    break;
                case "SYST":
                    write("215 UNIX Type: L8");
                    break;
                case "FEAT":
                    // Multi-line reply: each feature line starts with a space, and the "211 End"
                    // line closes the block.
                    write("211-Features:");
                    write(" EPSV");
                    write(" MDTM");
                    write(" PASV");
                    write(" SIZE");
                    write("211 End");
                    break;
                case "OPTS":
                    handleOpts(argument);
                    break;
                case "PWD":
                case "XPWD":
                    write("257 \"" + currentDirectory + "\" is current directory");
                    break;
                case "CWD":
                case "XCWD":
                    handleCwd(argument);
                    break;
                case "CDUP":
                case "XCUP":
                    // CDUP reuses CWD with "..", so it passes the same login check and root
                    // containment check.
                    handleCwd("..");
                    break;
                case "LIST":
                    handleList(argument, false);
                    break;
                case "NLST":
                    handleList(argument, true);
                    break;
                case "RETR":
                    handleRetr(argument);
                    break;
                case "STOR":
                    handleStor(argument);
                    break;
                case "DELE":
                    handleDele(argument);
                    break;
                case "MKD":
                case "XMKD":
                    handleMkd(argument);
                    break;
                case "RMD":
                case "XRMD":
                    handleRmd(argument);
                    break;
                case "RNFR":
                    handleRnfr(argument);
                    break;
                case "RNTO":
                    handleRnto(argument);
                    break;
                case "TYPE":
                    handleType(argument);
                    break;
                case "PASV":
                    handlePasv();
                    break;
                case "EPSV":
                    handleEpsv(argument);
                    break;
                case "PORT":
                    handlePort(argument);
                    break;
                case "SIZE":
                    handleSize(argument);
                    break;
                case "MDTM":
                    handleMdtm(argument);
                    break;
                case "APPE":
                    handleAppe(argument);
                    break;
                default:
                    write("502 Command not implemented");
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error processing command: " + e.getMessage());
            write("500 Internal error");
        }

        // Returns false once a handler or another thread has set isTerminated.
        return !isTerminated;
    }

    private void handleUser(String username) {
        // Only records the name; nothing is checked until PASS.
        this.username = username;
        write("331 Password required");
    }

    private void handlePass(String password) {
        // 用户名和密码须与服务器配置的账号一致
        authenticated = accountUsername.equals(username) && accountPassword.equals(password);
        write(authenticated ? "230 User logged in" : "530 Login incorrect.");
    }

    private void handleQuit() {
        write("221 Goodbye");
        isTerminated = true;
    }

    private void handleOpts(String argument) {
        // 处理OPTS命令，如UTF8 ON
        if (argument.equalsIgnoreCase("UTF8 ON")) {
            write("200 UTF8 mode enabled");
        } else {
            write("200 OK");
        }
    }

    private void handleCwd(String path) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        // newDir is the virtual path, and dropping its leading slash lets File treat it as
        // relative to rootDirectory. With currentDirectory "/photos" and argument "raw" the result
        // is "/photos/raw", resolved as rootDirectory/photos/raw.
        String newDir = normalizePath(path);
        File dirFile = new File(rootDirectory, newDir.substring(1));

        if (dirFile.exists() && dirFile.isDirectory()) {
            // 安全检查：确保路径在根目录内
            try {
                // Canonical paths resolve ".." and symbolic links, so a directory that exists but
                // lies outside the root is refused before currentDirectory changes.
                String canonicalPath = dirFile.getCanonicalPath();
                String rootCanonical = new File(rootDirectory).getCanonicalPath();
                // Adding the separator to the prefix test stops a sibling such as the root name
                // plus "x" from passing.
                if (!canonicalPath.equals(rootCanonical) &&
                    !canonicalPath.startsWith(rootCanonical + File.separator)) {
                    write("550 Permission denied");
                    return;
                }
            } catch (IOException e) {
                write("550 Invalid path");
                return;
            }

            // Reached only after the existence and containment checks, so currentDirectory is
            // unchanged after any 550.
            currentDirectory = newDir;
            write("250 Directory changed to " + currentDirectory);
        } else {
            write("550 Directory not found");
        }
    }

    private void handleList(String argument, boolean nameListOnly) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        // 解析参数
        String path = argument;
        boolean showHidden = false;

        // Options are recognised only when the argument contains "-a" or "-l". Then showHidden is
        // set if the argument contains the letter a, and leading option words are removed: "-al
        // /photos" gives showHidden true and path "/photos".
        if (argument.contains("-a") || argument.contains("-l")) {
            showHidden = argument.contains("a");
            // 提取实际路径：去掉开头的选项（如 -a、-l、-al、-la）
            path = argument.replaceFirst("^(-[a-zA-Z]+(\\s+|$))+", "").trim();
        }

        // An empty path lists the current directory.
        if (path.isEmpty()) {
            path = currentDirectory;
        }

        // null from getFullPath covers both resolution errors and paths outside the root.
        String fullPath = getFullPath(path);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File dir = new File(fullPath);
        if (!dir.exists()) {
            write("550 Directory not found");
            return;
        }

        // null from the factory means no data connection is available; 425 is sent before any 150.
        DataSocket dataSocket = dataSocketFactory.createDataSocket();
        if (dataSocket == null) {
            write("425 Can't open data connection");
            return;
        }

        try {
            write("150 Opening data connection");
            // autoflush is on, and the explicit flush below still runs before the socket closes.
            PrintWriter dataWriter = new PrintWriter(
                    new OutputStreamWriter(dataSocket.getOutputStream(), StandardCharsets.UTF_8), true);

            // 普通文件也经数据连接列出
            File[] files = dir.isDirectory() ? dir.listFiles() : new File[] {dir};
            // A plain file is listed as that single entry. listFiles can return null on an I/O
            // error, and then an empty listing is sent followed by 226.
            if (files != null) {
                for (File file : files) {
                    // Hidden means a name starting with a dot, and this also applies to a single
                    // file named directly.
                    if (!showHidden && file.getName().startsWith(".")) {
                        continue;
                    }
                    listFile(file, nameListOnly, dataWriter);
                }
            }

            dataWriter.flush();
            dataSocket.close();
            write("226 Transfer complete");
        } catch (IOException e) {
            Log.e(TAG, "LIST error: " + e.getMessage());
            dataSocket.close();
            write("426 Connection closed");
        }
    }

    /**
     * NLST writes bare names. LIST writes one ls-style line per entry with fixed permissions, link
     * count 1, fixed owner and group, the size right-aligned in 10 columns, and a month-day-time
     * stamp in the default time zone with US month names.
     */
    private void listFile(File file, boolean nameListOnly, PrintWriter out) {
        if (nameListOnly) {
            out.println(file.getName());
        } else {
            // Unix风格的ls输出
            String type = file.isDirectory() ? "d" : "-";
            String perms = type + "rw-r--r--";  // 简化权限
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
            String date = sdf.format(new Date(file.lastModified()));
            out.printf("%s 1 owner group %10s %s %s%n",
                    perms, String.valueOf(file.length()), date, file.getName());
        }
    }

    private void handleRetr(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File file = new File(fullPath);
        // Only regular files are sent; a directory gets 550.
        if (!file.exists() || !file.isFile()) {
            write("550 File not found");
            return;
        }

        DataSocket dataSocket = dataSocketFactory.createDataSocket();
        if (dataSocket == null) {
            write("425 Can't open data connection");
            return;
        }

        InputStream fileIn = null;
        try {
            write("150 Opening data connection");
            fileIn = new FileInputStream(file);
            OutputStream dataOut = dataSocket.getOutputStream();

            // Binary mode copies the bytes unchanged in chunks of 8192.
            byte[] buffer = new byte[8192];
            int bytesRead;
            if (isBinaryMode) {
                while ((bytesRead = fileIn.read(buffer)) != -1) {
                    dataOut.write(buffer, 0, bytesRead);
                }
            } else {
                // ASCII mode decodes and re-encodes with the platform default charset. Every line
                // ending, and a final line that has none, goes out as CRLF.
                BufferedReader fileReader = new BufferedReader(new InputStreamReader(fileIn));
                BufferedWriter dataWriter = new BufferedWriter(new OutputStreamWriter(dataOut));
                String line;
                while ((line = fileReader.readLine()) != null) {
                    dataWriter.write(line);
                    dataWriter.write("\r\n"); // ASCII 模式行尾为 CRLF
                }
                dataWriter.flush();
            }

            // On success the resources close before 226, so the reply follows the end of the data.
            // The finally block repeats the closes for the error path.
            fileIn.close();
            dataOut.close();
            dataSocket.close();
            write("226 Transfer complete");
        } catch (IOException e) {
            Log.e(TAG, "RETR error: " + e.getMessage());
            write("426 Connection closed");
        } finally {
            if (fileIn != null) {
                try { fileIn.close(); } catch (IOException e) {}
            }
            dataSocket.close();
        }
    }

    private void handleStor(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        // 确保目录存在
        File file = new File(fullPath);
        // Missing parent directories are created first. If mkdirs fails, opening the
        // FileOutputStream below throws and the client gets 426.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }

        DataSocket dataSocket = dataSocketFactory.createDataSocket();
        if (dataSocket == null) {
            write("425 Can't open data connection");
            return;
        }

        // 150 is sent before the listener is told and before the destination file is opened.
        write("150 Opening data connection");

        // 通知上传开始
        if (uploadListener != null) {
            // The listener gets the canonical path, and this start notice goes out before any byte
            // arrives, even if the transfer later fails.
            uploadListener.onPhotoUploadStarted(fullPath);
        }

        OutputStream fileOut = null;
        InputStream dataIn = null;
        try {
            // FileOutputStream truncates an existing file, so STOR overwrites; APPE opens in
            // append mode instead.
            fileOut = new FileOutputStream(fullPath);
            dataIn = dataSocket.getInputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            // isTerminated is checked between reads, so a stop request ends the copy after the
            // current read returns.
            while (!isTerminated && (bytesRead = dataIn.read(buffer)) != -1) {
                fileOut.write(buffer, 0, bytesRead);
            }

            // Turning a stop into an IOException sends it to the catch block, which deletes the
            // partial file.
            if (isTerminated) {
                throw new IOException("FTP server stopped");
            }

            // 关闭资源
            fileOut.close();
            // Nulling each reference after closing it tells the finally block that it is already
            // closed.
            fileOut = null;
            dataIn.close();
            dataIn = null;

            // 通知上传完成
            Log.i(TAG, "File uploaded: " + fullPath);
            if (uploadListener != null) {
                // The listener is called only after the file is closed, so it sees the complete
                // file.
                uploadListener.onPhotoUploaded(fullPath);
            }

            write("226 Transfer complete");
        } catch (IOException e) {
            Log.e(TAG, "STOR error: " + e.getMessage());
            write("426 Connection closed");
            // 如果是因为服务器停止导致的异常，删除未完成的文件
            if (isTerminated) {
                // A partial file left by a plain network failure is kept; only an upload cut off
                // by termination is removed.
                new File(fullPath).delete();
            }
        } finally {
            if (fileOut != null) {
                try { fileOut.close(); } catch (IOException e) {}
            }
            if (dataIn != null) {
                try { dataIn.close(); } catch (IOException e) {}
            }
            dataSocket.close();
        }
    }

    private void handleDele(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File file = new File(fullPath);
        // Only regular files are removed here; directories go through RMD.
        if (!file.exists() || !file.isFile()) {
            write("550 File not found");
            return;
        }

        if (file.delete()) {
            write("250 File deleted");
        } else {
            write("550 Delete failed");
        }
    }

    private void handleMkd(String dirname) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(dirname);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File dir = new File(fullPath);
        // Any existing entry, file or directory, blocks creation.
        if (dir.exists()) {
            write("550 Directory already exists");
            return;
        }

        // mkdirs also creates missing parents, so "a/b/c" can be made with one command. The reply
        // echoes the argument as given, not the resolved path.
        if (dir.mkdirs()) {
            write("257 \"" + dirname + "\" created");
        } else {
            write("550 Create directory failed");
        }
    }

    private void handleRmd(String dirname) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(dirname);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File dir = new File(fullPath);
        if (!dir.exists() || !dir.isDirectory()) {
            write("550 Directory not found");
            return;
        }

        // File.delete removes only an empty directory; a non-empty one gets "550 Delete failed".
        if (dir.delete()) {
            write("250 Directory deleted");
        } else {
            write("550 Delete failed");
        }
    }

    private void handleRnfr(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File file = new File(fullPath);
        if (!file.exists()) {
            write("550 File not found");
            return;
        }

        // The stored path is already canonical and inside the root, so RNTO only has to check the
        // destination.
        renameFrom = fullPath;
        write("350 File exists, ready for destination");
    }

    private void handleRnto(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        // RNTO with no pending RNFR source is rejected with 503.
        if (renameFrom == null) {
            write("503 Bad sequence of commands");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File fromFile = new File(renameFrom);
        File toFile = new File(fullPath);

        // File.renameTo reports failure as false rather than by an exception, and the reply
        // follows that result.
        if (fromFile.renameTo(toFile)) {
            write("250 Rename successful");
        } else {
            write("550 Rename failed");
        }
        // Cleared once the rename has been tried, whatever the result; an invalid destination
        // returns earlier and leaves it set.
        renameFrom = null;
    }

    private void handleType(String type) {
        // Unknown types, and arguments with extra parameters such as "A N", still get 200 but
        // leave the mode unchanged.
        if (type.equalsIgnoreCase("I") || type.equalsIgnoreCase("Binary")) {
            isBinaryMode = true;
            write("200 Binary mode");
        } else if (type.equalsIgnoreCase("A") || type.equalsIgnoreCase("ASCII")) {
            isBinaryMode = false;
            write("200 ASCII mode");
        } else {
            write("200 OK");
        }
    }

    private void handlePasv() {
        DataSocket dataSocket = dataSocketFactory.createPassiveDataSocket();
        if (dataSocket == null) {
            write("425 Can't open data connection");
            return;
        }

        // The local address is split at its dots into four parts, which appear comma-separated in
        // the reply.
        String ip = dataSocketFactory.getLocalIpString();
        int port = dataSocket.getPort();

        // 格式化IP地址和端口
        String[] parts = ip.split("\\.");
        // The port goes out as two bytes, high then low: port 50000 gives p1 195 and p2 80, since
        // 195*256+80 = 50000.
        int p1 = port / 256;
        int p2 = port % 256;

        String response = String.format("227 Entering Passive Mode (%s,%s,%s,%s,%d,%d)",
                parts[0], parts[1], parts[2], parts[3], p1, p2);
        write(response);
    }

    /**
     * Accepts an empty argument, "ALL" or "2"; any other protocol number gets 522.
     */
    private void handleEpsv(String argument) {
        // EPSV命令
        if (argument == null || argument.isEmpty() || argument.equals("ALL") || argument.equals("2")) {
            DataSocket dataSocket = dataSocketFactory.createPassiveDataSocket();
            if (dataSocket == null) {
                write("425 Can't open data connection");
                return;
            }

            // Only the port is sent; the client uses the address of the control connection.
            int port = dataSocket.getPort();
            // EPSV响应格式: 229 Entering Extended Passive Mode (|||port|)
            write("229 Entering Extended Passive Mode (|||" + port + "|)");
        } else {
            write("522 Network protocol not supported");
        }
    }

    private void handlePort(String argument) {
        // PORT h1,h2,h3,h4,p1,p2
        try {
            // The argument needs exactly six comma-separated numbers: "h1,h2,h3,h4,195,80" asks
            // for port 195*256+80 = 50000 on the host given by the first four.
            String[] parts = argument.split(",");
            if (parts.length != 6) {
                write("501 Syntax error");
                return;
            }

            String ip = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
            int port = Integer.parseInt(parts[4]) * 256 + Integer.parseInt(parts[5]);

            // 主动模式只允许连接回控制连接的客户端地址
            InetAddress target = InetAddress.getByAddress(new byte[] {
                    parseOctet(parts[0]), parseOctet(parts[1]),
                    parseOctet(parts[2]), parseOctet(parts[3])});
            // The four parsed octets form an address that must equal the peer address of the
            // control connection, otherwise 500 is sent and no data socket is set up.
            if (!target.equals(clientSocket.getInetAddress())) {
                write("500 Illegal PORT command");
                return;
            }

            // The factory's return value is not examined; 200 follows once the call returns
            // without throwing.
            dataSocketFactory.createActiveDataSocket(ip, port);
            write("200 PORT command successful");
        } catch (Exception e) {
            // Malformed numbers, out-of-range octets and exceptions from the factory call all end
            // here as 501.
            write("501 Syntax error");
        }
    }

    /**
     * trim accepts spaces around an octet. The range check comes before the byte cast, because the
     * cast keeps only the low 8 bits and 256 would wrap to 0, while 200 becomes -56, which
     * getByAddress reads as the byte value 200.
     */
    private byte parseOctet(String value) {
        int octet = Integer.parseInt(value.trim());
        if (octet < 0 || octet > 255) {
            throw new NumberFormatException("Invalid address octet: " + value);
        }
        return (byte) octet;
    }

    private void handleSize(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File file = new File(fullPath);
        if (!file.exists() || !file.isFile()) {
            write("550 File not found");
            return;
        }

        // The size is the byte length on disk, whatever TYPE is set to.
        write("213 " + file.length());
    }

    private void handleMdtm(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        File file = new File(fullPath);
        if (!file.exists() || !file.isFile()) {
            write("550 File not found");
            return;
        }

        // Fourteen digits, year down to second, so a time of 14:30:05 ends in 143005.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC")); // MDTM times are UTC (RFC 3659)
        String dateStr = sdf.format(new Date(file.lastModified()));
        write("213 " + dateStr);
    }

    private void handleAppe(String filename) {
        if (!authenticated) {
            write("530 Not logged in");
            return;
        }

        String fullPath = getFullPath(filename);
        if (fullPath == null) {
            write("550 Invalid path");
            return;
        }

        DataSocket dataSocket = dataSocketFactory.createDataSocket();
        if (dataSocket == null) {
            write("425 Can't open data connection");
            return;
        }

        FileOutputStream fileOut = null;
        try {
            write("150 Opening data connection");
            // Append mode creates the file if it is missing and otherwise writes at its end.
            // Unlike STOR, there is no parent creation, listener call or stop check.
            fileOut = new FileOutputStream(fullPath, true);
            InputStream dataIn = dataSocket.getInputStream();

            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies until the client closes the data connection and read returns -1.
            while ((bytesRead = dataIn.read(buffer)) != -1) {
                fileOut.write(buffer, 0, bytesRead);
            }

            fileOut.close();
            dataSocket.close();
            write("226 Transfer complete");
        } catch (IOException e) {
            Log.e(TAG, "APPE error: " + e.getMessage());
            write("426 Connection closed");
        } finally {
            if (fileOut != null) {
                try { fileOut.close(); } catch (IOException e) {}
            }
            dataSocket.close();
        }
    }

    /**
     * 规范化路径
     */
    private String normalizePath(String path) {
        // An empty argument means the current directory.
        if (path == null || path.isEmpty()) {
            return currentDirectory;
        }

        // 如果是绝对路径
        if (path.startsWith("/")) {
            // Absolute paths are returned as given, without the dot handling below; getFullPath's
            // canonical check still resolves any ".." inside them.
            return path;
        }

        // 相对路径
        String result = currentDirectory;
        if (!result.endsWith("/")) {
            result += "/";
        }
        result += path;

        // 处理 . 和 ..
        while (result.contains("/./")) {
            result = result.replace("/./", "/");
        }
        while (result.contains("//")) {
            result = result.replace("//", "/");
        }
        // Each "/../" removes the segment before it: "/a/b/../c" finds the match at index 4 and
        // the slash before "b" at index 2, then joins "/a" and "/c" into "/a/c".
        while (result.contains("/../")) {
            int index = result.indexOf("/../");
            int parentSlash = result.lastIndexOf('/', index - 1);
            // With no slash before the match, everything up to and including it is dropped.
            if (parentSlash < 0) {
                result = result.substring(index + 4);
            } else {
                result = result.substring(0, parentSlash) + result.substring(index + 3);
            }
        }
        // A trailing ".." has no slash after it, so it is handled separately: "/a/b/.." gives
        // "/a", and "/a/.." gives an empty string that becomes "/" below.
        if (result.endsWith("/..")) {
            int lastSlash = result.lastIndexOf('/', result.length() - 4);
            if (lastSlash < 0) {
                result = "";
            } else {
                result = result.substring(0, lastSlash);
            }
        }

        // 移除开头的 ..
        while (result.startsWith("../")) {
            result = result.substring(3);
        }

        // Drops one trailing slash, except for the root itself, so "/a/" becomes "/a".
        if (!result.isEmpty() && result.length() > 1 && result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }

        // 回退到顶层时返回根目录
        if (result.isEmpty()) {
            result = "/";
        }

        return result;
    }

    /**
     * 获取完整文件路径
     * 包含安全检查，确保路径在根目录内
     */
    private String getFullPath(String path) {
        try {
            String normalizedPath = normalizePath(path);

            // 移除开头的 / 用于拼接
            if (normalizedPath.startsWith("/")) {
                normalizedPath = normalizedPath.substring(1);
            }

            // The leading slash was removed so File joins the path under the root: root R with
            // "/photos/x.jpg" gives R/photos/x.jpg.
            File file = new File(rootDirectory, normalizedPath);

            // 获取规范路径
            String canonicalPath = file.getCanonicalPath();
            String rootCanonical = new File(rootDirectory).getCanonicalPath();

            // 安全检查：确保规范路径在根目录内
            if (!canonicalPath.equals(rootCanonical) &&
                !canonicalPath.startsWith(rootCanonical + File.separator)) {
                // A path passes only if it equals the root or starts with the root plus a
                // separator, so a sibling whose name merely begins with the root's name is
                // refused.
                Log.w(TAG, "Path escape attempt: " + path + " -> " + canonicalPath);
                return null;
            }

            // Returns the canonical absolute path; callers build File objects from it, and RNFR
            // stores it.
            return canonicalPath;
        } catch (IOException e) {
            Log.e(TAG, "getFullPath error: " + e.getMessage());
            return null;
        }
    }

    /**
     * 发送响应
     */
    public void write(String response) {
        // Each reply ends with CRLF and is flushed at once so the client sees it immediately;
        // write errors are only logged and the caller isn't told.
        try {
            writer.write(response + "\r\n");
            writer.flush();
            Log.d(TAG, ">> " + response);
        } catch (IOException e) {
            Log.e(TAG, "Write error: " + e.getMessage());
        }
    }

    public String getCurrentDirectory() {
        return currentDirectory;
    }

    /**
     * Sets the virtual path directly, skipping normalizePath and the root containment check that
     * CWD applies.
     */
    public void setCurrentDirectory(String dir) {
        this.currentDirectory = dir;
    }

    public String getRootDirectory() {
        return rootDirectory;
    }

    /**
     * Only sets the flag; a session blocked in readLine keeps waiting until a line arrives or the
     * socket is closed, which terminateAndClose does.
     */
    public void terminate() {
        isTerminated = true;
    }

    /**
     * 终止会话并关闭socket（用于强制停止）
     */
    public void terminateAndClose() {
        // The flag is set before anything closes, so run skips its error log and an interrupted
        // STOR deletes its partial file.
        isTerminated = true;

        // 关闭数据socket
        if (dataSocketFactory != null) {
            dataSocketFactory.cleanup();
        }

        // 尝试关闭客户端socket
        try {
            if (clientSocket != null) {
                clientSocket.close();
            }
        } catch (IOException e) {
            // 忽略
        }
    }

    /**
     * Called from run's finally block: the data socket factory is cleaned first, then the control
     * streams and the socket.
     */
    private void cleanup() {
        if (dataSocketFactory != null) {
            dataSocketFactory.cleanup();
        }

        try {
            if (reader != null) reader.close();
            if (writer != null) writer.close();
            if (clientSocket != null) clientSocket.close();
        } catch (IOException e) {
            // 忽略关闭错误
        }
    }
}
