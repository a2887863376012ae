/*
 * Declares the hooks through which the driver's socket setup can be supplied: one before the
 * handshake, one that connects by host name, socket type and port, and one after the handshake.
 */
package dmdb.jdbc.dbaccess;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;

public interface SocketFactory {

    /**
     * 创建到达服务器的套接字
     * 如果返回null，则说明使用内部创建的套接字。
     *
     * SSL使用此功能
     */
    Socket beforeHandshake()
	throws SocketException, IOException;

    /**
     * 处理到达主机服务器的套接字的连接
     */
    Socket connect(String hostname, String socketType, int portNumber)
	throws SocketException, IOException;

    /**
     * 处理使用自身连接的套接字
     *
     * SSL使用此功能
     */
    Socket afterHandshake()
	throws SocketException, IOException;

}
