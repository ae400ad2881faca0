/*
 * Shares one file with devices on the same network by running a small HTTP server on a background
 * thread. start finds a LAN IPv4 address with localIp, binds a server socket to a free port, runs
 * serve on a daemon thread, and shows the resulting URL in a dialog that can copy it. Dismissing
 * the dialog calls stop, which clears the running flag and closes the socket, so the blocked
 * accept fails and the loop ends. Every request gets the same file, whatever path it asks for.
 */
package com.selrelio.ibmscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;

/**
 * Temporary local-network share. Serves one file over HTTP on the LAN and
 * shows its URL in a dialog (copy / close). Works only for devices on the
 * same network.
 */
public final class LocalShare {

    /**
     * Bound in start and closed by stop. serve needs it set before its first accept.
     */
    private ServerSocket server;
    private Thread worker;
    /**
     * Read by the serve thread and cleared by stop on the UI thread. volatile makes the cleared
     * value visible to the loop.
     */
    private volatile boolean running;

    /** Show the link dialog for a file. */
    public static void start(final Activity a, final File file) {
        final LocalShare share = new LocalShare();
        final String ip = localIp();
        // Without an address there is no usable URL, so no socket is bound and no thread is
        // started.
        if (ip == null) {
            Ui.toast(a, a.getString(R.string.link_no_wifi));
            return;
        }
        try {
            // Port 0 lets the system pick any free port, which the next line reads back for the
            // link.
            share.server = new ServerSocket(0);
            final int port = share.server.getLocalPort();
            // Must be true before the thread starts, or the serve loop would exit at once.
            share.running = true;
            share.worker = new Thread(new Runnable() {
                public void run() { share.serve(file); }
            });
            // Daemon, so a lingering worker does not keep the process alive.
            share.worker.setDaemon(true);
            share.worker.start();

            // serve ignores the request path, so the file name in the link only makes it readable.
            final String link = "http://" + ip + ":" + port + "/" + file.getName();
            AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(R.string.link_title)
                .setMessage(link + "\n\n" + a.getString(R.string.link_note))
                .setPositiveButton(R.string.copy_link, null)
                .setNegativeButton(R.string.close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                // Runs for Close or any other dismissal, so the port is freed whichever way the
                // dialog ends.
                public void onDismiss(DialogInterface d) { share.stop(); }
            })
                .show();
            // Copy keeps the dialog, and so the server, open: its button gets its own listener.
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                    ClipboardManager cm = (ClipboardManager)
                        a.getSystemService(Context.CLIPBOARD_SERVICE);
                    if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("link", link));
                    Ui.toast(a, a.getString(R.string.link_copied));
            });
        } catch (Exception e) {
            // Catches any failure from binding the socket through showing the dialog.
            Ui.toast(a, a.getString(R.string.link_failed));
        }
    }

    /** Stop serving and free the port. */
    public void stop() {
        running = false;
        // Closing the socket makes a pending accept throw. serve then sees running as false and
        // returns.
        try { if (server != null) server.close(); } catch (Exception ignored) {}
    }

    public void serve(File file) {
        byte[] buf = new byte[64 * 1024];
        // Handles one connection at a time: each one is answered in full and closed before the
        // next accept.
        while (running) {
            Socket s = null;
            try {
                s = server.accept();
                // read (and discard) the request headers to the blank line
                BufferedInputStream in =
                    new BufferedInputStream(s.getInputStream());
                StringBuilder head = new StringBuilder();
                int c, lines = 0;
                // Reads byte by byte until the text ends with CRLF CRLF, the stream ends, or more
                // than 8192 chars are read. For example, "GET /a.pdf HTTP/1.1\r\nHost: x\r\n\r\n"
                // stops at its final LF. The collected header is never used.
                while ((c = in.read()) != -1) {
                    head.append((char) c);
                    int n = head.length();
                    if (n > 2 && head.charAt(n - 1) == '\n' && head.charAt(n - 2) == '\r') {
                        lines++;
                        if (lines > 0 && head.toString().endsWith("\r\n\r\n")) break;
                    }
                    if (head.length() > 8192) break;
                }
                // Matching ignores case. "Scan.PDF" becomes "scan.pdf" and gives application/pdf,
                // "photo.jpeg" gives image/jpeg, and "notes.png" falls back to
                // application/octet-stream.
                String mime = file.getName().toLowerCase().endsWith(".pdf")
                    ? "application/pdf"
                    : (file.getName().toLowerCase().endsWith(".jpg")
                       || file.getName().toLowerCase().endsWith(".jpeg"))
                       ? "image/jpeg" : "application/octet-stream";
                OutputStream out = s.getOutputStream();
                String resp = "HTTP/1.1 200 OK\r\n"
                    + "Content-Type: " + mime + "\r\n"
                    + "Content-Length: " + file.length() + "\r\n"
                    + "Content-Disposition: attachment; filename=\"" + file.getName() + "\"\r\n"
                    + "Connection: close\r\n\r\n";
                // ISO-8859-1 writes each header char as a single byte.
                out.write(resp.getBytes("ISO-8859-1"));
                FileInputStream fis = new FileInputStream(file);
                int r;
                while ((r = fis.read(buf)) > 0) out.write(buf, 0, r);
                fis.close();
                out.flush();
            } catch (Exception ignored) {
                // keep serving
            } finally {
                // Closed on every path, so the client sees the response end (Connection: close)
                // and the next accept can follow.
                try { if (s != null) s.close(); } catch (Exception ignored) {}
            }
        }
    }

    /** This device's LAN IPv4 address, or null if not on a network. */
    public static String localIp() {
        try {
            List<NetworkInterface> nets =
                Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface ni : nets) {
                // Interfaces that are down or loopback can't carry a LAN address, so they are
                // skipped.
                if (!ni.isUp() || ni.isLoopback()) continue;
                List<InetAddress> addrs =
                    Collections.list(ni.getInetAddresses());
                for (InetAddress a : addrs) {
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) {
                        String ip = a.getHostAddress();
                        // only typical LAN ranges
                        if (ip != null && (ip.startsWith("192.") || ip.startsWith("10.")
                                || ip.startsWith("172."))) return ip;
                    }
                }
            }
        } catch (Exception ignored) { }
        // Also reached when the enumeration throws.
        return null;
    }
}
