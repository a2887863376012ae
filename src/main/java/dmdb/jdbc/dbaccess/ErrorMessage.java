/*
 * Looks up message text by key in a resource bundle that is loaded once and shared by all
 * instances, appending any detail after a colon; a failed lookup returns fixed fallback text
 * instead of throwing.
 */
package dmdb.jdbc.dbaccess;

import java.util.ResourceBundle;

public class ErrorMessage {

  private static ResourceBundle bundle = null;
  private static String bundleName = "dmdb.jdbc.dbaccess.Messages";
  private String message;
  private byte[] messageBytes;

  public String msg(String key, Object detail)
  {
    if (bundle == null)
    {
      try
      {
        bundle = ResourceBundle.getBundle(bundleName);
      }
      catch (Exception e){
		return "错误信息文件不存在";
	  }
    }

    try
    {
      // Each value is re-encoded as ISO-8859-1 bytes and decoded with the platform's default
      // charset.
      message = bundle.getString(key);
      messageBytes = message.getBytes("iso8859-1");
      message = new String(messageBytes);

	  if(detail != null) {
		return message + ": " + detail;
	  }

      return message;
    }
    catch (Exception e) {
      return("错误信息["+key+"]");
    }

  }

	public final void setSQLState(boolean generate) {
		if(generate) {
		  bundleName = "dmdb.jdbc.dbaccess.SQLState_ Messages";
		}
	}

}
