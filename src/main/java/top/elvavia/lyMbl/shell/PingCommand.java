/*
 * Reports whether a TCP connection to a host and port opens within 3000 ms.
 */
package top.elvavia.lyMbl.shell;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PingCommand implements Command {

    /**
     * Any IOException, including refusal or timeout, yields false; the socket is closed either
     * way.
     */
    public static boolean tcpPing(String ip, int port, int timeout) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void check(String[] args) throws RuntimeException {
        if (args.length < 2) {
            throw new UnsupportedOperationException("请输入完整的目标 ip 和 端口");
        }
    }

    @Override
    public String help() {
        return "测试一个指定的IP/域名的指定端口是否TCP网络正常";
    }

    @Override
    public String function(String alias, String[] args) {
        // A non-numeric port makes parseInt throw NumberFormatException.
        return tcpPing(
                args[0],
                Integer.parseInt(args[1]),
                3000
        ) ? args[0] + " 可以ping通，网络正常" : args[0] + " 无法ping通, 网络异常或目标不是 tcp";
    }
}
