/*
 * Daemon watchdog thread that closes a driver connection once no message has arrived within the
 * connection's disconnectMaxTime.
 */
package dmdb.jdbc.dbaccess;

import dmdb.jdbc.driver.DmdbConnection;

import java.sql.SQLException;

public class ConnectTimed extends Thread {

	private DmdbConnection connection = null;
	public boolean stopFlag = false;

	public ConnectTimed(DmdbConnection conn) {
		connection = conn;
		setDaemon(true); // an unclosed connection does not keep the program running
	}

	public void run() {
		try {
			while (connection != null && connection.isClosed() == false) {
				try {
					if (connection.disconnectMaxTime == 0) {// 未设置断开时间时每隔18秒检查一遍
						Thread.sleep(18000L);
					} else {
						// Milliseconds left before the deadline: with disconnectMaxTime 30000 and
						// the last message 10000 ms ago this is 20000, so the thread sleeps
						// exactly until the deadline.
						long time = connection.disconnectMaxTime -System.currentTimeMillis()+ connection.lastRecvMsgTime;
						if(time > 0){
						Thread.sleep(time);
						}
					}
				} catch (InterruptedException e) {
				}
				if (connection.disconnectMaxTime > 0
						&& System.currentTimeMillis() >= connection.lastRecvMsgTime + connection.disconnectMaxTime) {
					stopFlag = true;
					connection.close();
				}
			}
		} catch (SQLException ex) {

		}
	}
}
