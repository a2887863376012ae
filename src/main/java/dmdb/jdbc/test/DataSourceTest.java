/*
 * Binds a new DmdbDataSource under a name in a file-system JNDI context and looks it up again
 * through the same context factory. It then opens a connection, prints driver metadata and lists
 * schema names from a system table. registerDmDataSource must run before the lookup, since the
 * lookup reads what it bound.
 */
package dmdb.jdbc.test;

import dmdb.jdbc.pool.DmdbDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * DM3 Data source测试程序
 */
public class DataSourceTest
{
	static String datasourceName = "jdbc/dm3";
	static String factoryClassName ="com.sun.jndi.fscontext.RefFSContextFactory";

	public static void main(String[] args)
	{
		// An optional first argument replaces the default binding name, which is used for both the
		// bind and the lookup.
		if ( args.length >0)
			datasourceName = args[0];
		try
		{
			System.out.println("DM3 DataSource Test is running......\n");
			registerDmDataSource();
			System.out.println("Data source '" + datasourceName + "' installed." );

			Context ctx = new InitialContext();
			// The same context factory as in registerDmDataSource is chosen so the lookup reads
			// the same naming store.
			ctx.addToEnvironment("java.naming.factory.initial",
				factoryClassName);

			System.out.print("Lookup DataSource:" + datasourceName + "...... ");
			DataSource ds = (DataSource) ctx.lookup(datasourceName);
			System.out.println("ok");

			System.out.print("getConnection()......");
			Connection con = ds.getConnection();
			// A null connection prints "failed" and ends the test before any query.
			if (con != null)
				System.out.println("ok");
			else
			{
				System.out.println("failed");
				return;
			}
			String DatabaseProductName = con.getMetaData().getDatabaseProductName();
			String DriverName = con.getMetaData().getDriverName()+ " (" +
				con.getMetaData().getDriverVersion() + ")";
			System.out.println("DatabaseProductName: " + DatabaseProductName);
			System.out.println("DriverName: " + DriverName + "\n");

			Statement stmt = con.createStatement();
			System.out.println("\nexecuteQuery:\n\n \"select name from system.sysdba.sysschemas\"");
			ResultSet rs = stmt.executeQuery("select name from system.sysdba.sysschemas");

			String name = null;
			int count = 0;
			while ( rs.next() )
			{
				count ++;
				name = rs.getString(1);
				System.out.println("\nreturn name(row number = " + count + ") = " + name);
			}
			con.close();

			// Success is reported only when the query returned at least one row.
			if ( count > 0 )
				System.out.println("\nDM3 DataSource Test OK.");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void registerDmDataSource() throws Exception
	{
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial",
			factoryClassName);
		Context ctx = new InitialContext(env);

		DataSource ds = new DmdbDataSource();
		// rebind replaces any object already bound under the name; the data source is bound with
		// no properties set.
		ctx.rebind(datasourceName,ds);

		ctx.close();
	}
}
