package com.talrivex.magnet.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a LAN device that answers discovery: a UDP peer on this machine. It listens on port
 * 65519 for "@IPBCC,255.255.255.255,<checksum>\r" (the checksum is the low byte of the sum of the
 * ASCII bytes before it, in lower-case hex), keeps every datagram it receives in requests, and
 * answers each valid request after a short pause with "@IPBCA,<fields>" sent to port 65520 of
 * the requester. Closing it stops it.
 */
public class LemansDevice implements AutoCloseable {

    private static final String REQUEST = "@IPBCC,255.255.255.255,";

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final DatagramSocket socket;
    private final byte[] reply;

    /** fields: its ip, its model and its name, in that order. */
    public LemansDevice(String... fields) throws SocketException {
        reply = ("@IPBCA," + String.join(",", fields)).getBytes(StandardCharsets.US_ASCII);
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(65519));
        Thread thread = new Thread(this::serve, "LemansDevice");
        thread.setDaemon(true);
        thread.start();
    }

    static String checksum(String text) {
        int sum = 0;
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) sum += b;
        return Integer.toHexString(sum & 0xFF);
    }

    private void serve() {
        byte[] buffer = new byte[1024];
        try (DatagramSocket sender = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                requests.add(request);
                if (!request.equals(REQUEST + checksum(REQUEST) + "\r")) continue;
                Thread.sleep(300);
                sender.send(new DatagramPacket(reply, reply.length, packet.getAddress(), 65520));
            }
        } catch (IOException | InterruptedException stopped) {
            // closed
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
