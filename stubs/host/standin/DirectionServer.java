/*
 * Stand-in for the direction-finding server (not available here). Over UDP it takes each finder's
 * sample (8 id bytes, then heading, latitude, longitude and estimated power as big-endian doubles),
 * keeps the newest six (receive time, heading as azimuth, position, power; NaN kept) and answers
 * with them: count byte, target power double, then per sample time (long), azimuth, latitude,
 * longitude and power (doubles).
 *
 * Start: java stubs/host/standin/DirectionServer.java [port] [target power]   (30300, 1e9 by default)
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

public class DirectionServer implements Runnable {
    static final int KEPT = 6;

    private final DatagramSocket socket;
    private final double targetPower;
    private final Deque<double[]> samples = new ArrayDeque<>();

    public DirectionServer(int port, double targetPower) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.targetPower = targetPower;
    }

    @Override
    public void run() {
        byte[] buf = new byte[1000];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
            } catch (IOException e) {
                return;
            }
            if (request.getLength() < 8 + 4 * 8) continue;
            ByteBuffer in = ByteBuffer.wrap(buf, 8, 4 * 8);
            double heading = in.getDouble(), latitude = in.getDouble(), longitude = in.getDouble(), power = in.getDouble();
            samples.addLast(new double[]{System.currentTimeMillis(), heading, latitude, longitude, power});
            if (samples.size() > KEPT) samples.removeFirst();
            System.out.println("sample: heading " + heading + " at " + latitude + ", " + longitude + " power " + power);
            ByteBuffer out = ByteBuffer.allocate(1 + 8 + samples.size() * 5 * 8);
            out.put((byte) samples.size());
            out.putDouble(targetPower);
            for (double[] s : samples) {
                out.putLong((long) s[0]);
                for (int i = 1; i < 5; i++) out.putDouble(s[i]);
            }
            try {
                socket.send(new DatagramPacket(out.array(), out.position(), request.getSocketAddress()));
            } catch (IOException e) {
                System.out.println("reply failed: " + e);
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws SocketException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 30300;
        double targetPower = args.length > 1 ? Double.parseDouble(args[1]) : 1e9;
        System.out.println("direction-finding server stand-in on 127.0.0.1:" + port + ", target power " + targetPower);
        new DirectionServer(port, targetPower).run();
    }
}
