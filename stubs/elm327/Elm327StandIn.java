/*
 * STAND-IN, not the real thing: an ELM327 OBD-II Bluetooth adapter is a device, so this class
 * plays one for the app under Robolectric. It reads the commands the app writes (each ends in
 * '\r') and answers each as the adapter does: the reply, then "\r\r>", bytes printed in hex with
 * spaces between them, echo off. Its caller picks the protocol, the PID values (the 01 00 bitmap
 * among them) and whether a car is attached.
 */
package elm327;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Elm327StandIn {

    // Protocol numbers as AT SP and AT DP use them
    public static final int SAE_J1850_PWM = 1;
    public static final int CAN_11_500 = 6;
    public static final int CAN_29_500 = 7;
    public static final int CAN_11_250 = 8;

    private static final String[] DESCRIPTIONS = {"", "SAE J1850 PWM", "SAE J1850 VPW", "ISO 9141-2",
            "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)", "ISO 15765-4 (CAN 11/500)",
            "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)", "ISO 15765-4 (CAN 29/250)"};

    private final int protocol;
    private final boolean carAttached;
    private final Map<Integer, int[]> pids = new HashMap<>();
    private boolean headers;
    private boolean auto;
    private boolean searching;

    public Elm327StandIn(int protocol, boolean carAttached) {
        this.protocol = protocol;
        this.carAttached = carAttached;
    }

    /** Holds the data bytes that the car returns for a mode 01 PID. */
    public Elm327StandIn pid(int pid, int... data) {
        pids.put(pid, data);
        return this;
    }

    /** The adapter's reply to one command, without the trailing "\r\r>". */
    private synchronized String answer(String command) {
        String cmd = command.replace(" ", "").toUpperCase();
        if (cmd.startsWith("AT")) {
            String at = cmd.substring(2);
            if (at.equals("DP")) {
                String name = DESCRIPTIONS[protocol];
                return auto ? (searching || !carAttached ? "AUTO" : "AUTO, " + name) : name;
            }
            if (at.equals("H0") || at.equals("H1")) {
                headers = at.equals("H1");
            } else if (at.equals("SP0")) {
                auto = true;
                searching = true;
            } else if (!at.equals("M0") && !at.equals("M1") && !at.equals("CAF0") && !at.equals("CAF1")
                    && !at.startsWith("FCSD") && !at.startsWith("FCSM")) {
                // Any other AT command, such as ATZ, ATE0 or ATL0, gets "?" here, unlike a real
                // ELM327, which accepts them and answers ATZ with its identification line.
                return "?";
            }
            return "OK";
        }
        // Only a single mode 01 PID is served; a real adapter passes other modes and multi-PID
        // requests on to the car.
        if (!cmd.matches("01[0-9A-F]{2}")) return "?";
        String prefix = searching ? "SEARCHING...\r" : "";
        if (!carAttached) return prefix + "UNABLE TO CONNECT";
        searching = false;
        int pid = Integer.parseInt(cmd.substring(2), 16);
        int[] data = pids.get(pid);
        return prefix + (data == null ? "NO DATA" : frame(pid, data));
    }

    /** A mode 01 response, framed for the protocol with the headers that AT H1 turns on. */
    private String frame(int pid, int[] data) {
        StringBuilder sb = new StringBuilder();
        if (headers) {
            boolean can = protocol >= CAN_11_500;
            boolean id11 = protocol == CAN_11_500 || protocol == CAN_11_250;
            // With headers on, a real adapter also appends a checksum byte to non-CAN frames; this
            // stub never does.
            sb.append(!can ? "48 6B 10 " : id11 ? "7E8 " : "18 DA F1 10 ");
            if (can) sb.append(String.format("%02X ", data.length + 2));
        }
        sb.append(String.format("41 %02X", pid));
        for (int b : data) sb.append(String.format(" %02X", b));
        return sb.toString();
    }

    /**
     * Serves one connection on a daemon thread: reads commands from the app's output, writes the
     * replies to the app's input, until the app's side closes.
     */
    public Thread serve(final InputStream commands, final OutputStream replies) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder cmd = new StringBuilder();
                try {
                    int c;
                    while ((c = commands.read()) != -1) {
                        if (c != '\r') {
                            cmd.append((char) c);
                            continue;
                        }
                        String reply = answer(cmd.toString()) + "\r\r>";
                        cmd.setLength(0);
                        replies.write(reply.getBytes(StandardCharsets.US_ASCII));
                        replies.flush();
                    }
                } catch (IOException e) {
                    // The app closed the link.
                }
            }
        }, "elm327-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
