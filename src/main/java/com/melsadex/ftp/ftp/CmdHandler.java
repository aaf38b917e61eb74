/*
 * Base for FTP command handlers: each subclass receives the session and the raw command argument,
 * does its work in process, and replies through the session. The helpers turn a client path into
 * an absolute virtual path under the session's current directory. They also test whether that path
 * resolves inside the root on disk and map it to a file system path.
 */
package com.melsadex.ftp.ftp;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

public abstract class CmdHandler {
    protected Session session;
    protected String parameter;

    public CmdHandler(Session session, String parameter) {
        this.session = session;
        this.parameter = parameter;
    }

    public abstract boolean process();

    protected void sendResponse(String message) {
        session.write(message);
    }

    protected String getCurrentDirectory() {
        return session.getCurrentDirectory();
    }

    protected void setCurrentDirectory(String dir) {
        session.setCurrentDirectory(dir);
    }

    protected String getRootDirectory() {
        return session.getRootDirectory();
    }

    /**
     * Null or empty input yields the root "/". Example: current "/photos" and path "../a/./b"
     * combine to "/photos/../a/./b"; photos is pushed and then popped by "..", and a and b give
     * "/a/b".
     */
    protected String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }

        String combined;
        if (path.startsWith("/")) {
            combined = path;
        } else {
            String current = getCurrentDirectory();
            if (!current.endsWith("/")) {
                current += "/";
            }
            combined = current + path;
        }

        Deque<String> segments = new ArrayDeque<>();
        for (String segment : combined.split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                // No parent segment to remove at the top level: just drop the ".." part
                if (!segments.isEmpty()) {
                    segments.removeLast();
                }
                continue;
            }
            segments.addLast(segment);
        }

        StringBuilder result = new StringBuilder();
        for (String segment : segments) {
            result.append('/').append(segment);
        }

        // If every segment was dropped, as for "/..", the result is the root rather than an empty
        // string.
        return result.length() == 0 ? "/" : result.toString();
    }

    /**
     * Resolves the path against the root directory and canonicalizes it, following .. and links.
     * It accepts the result if it equals the root or sits below it, and any exception counts as
     * outside.
     */
    protected boolean isPathSafe(String path) {
        try {
            String rootCanonical = getRootDirectory();
            File targetFile = new File(rootCanonical, path);
            String targetCanonical = targetFile.getCanonicalPath();
            if (targetCanonical.equals(rootCanonical)) {
                return true;
            }
            // The trailing separator keeps a sibling such as "/data2" from matching a root of
            // "/data".
            String rootPrefix = rootCanonical.endsWith(File.separator)
                    ? rootCanonical : rootCanonical + File.separator;
            return targetCanonical.startsWith(rootPrefix);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the leading slash so File joins the normalized path under the root. Example: root
     * "/sdcard/ftp", current "/", path "a/b" gives "/sdcard/ftp/a/b".
     */
    protected String getFullPath(String path) {
        String normalized = normalizePath(path);
        if (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        File file = new File(getRootDirectory(), normalized);
        return file.getAbsolutePath();
    }
}
