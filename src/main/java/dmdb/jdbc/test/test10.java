/*
 * Times each JDBC step in milliseconds over 1000 prepared queries against syscolumns, on a
 * connection whose URL sets statement-cache options. It first prints the option values as the
 * driver reports them. Each iteration prepares the same SQL, binds the loop index as the name,
 * executes, reads column 1 of every row, and closes the result set and statement. Each step's
 * elapsed time is added to its own sum.
 */
package dmdb.jdbc.test;

import dmdb.jdbc.driver.DmdbConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * 测试预编译语句缓存参数及各步骤耗时
 */
public class test10 {
	public static void main(String[] arr){
		System.out.println("begin");
		try{
			String jdbcString = "dmdb.jdbc.driver.DmdbDriver";
			String url = "jdbc:dmdb://203.0.113.30?maxCachedPstmtSize=100&maxCachedPstmtLogicalClose=100&cacheQueryPstmtOnly=true";
			Class.forName(jdbcString);
		 	Connection con = DriverManager.getConnection(url,"SYSDBA","SYSDBA");
		 	// The cast requires the connection to be the driver's own class; a wrapped connection
		 	// would throw ClassCastException.
		 	System.out.println("maxCachedPstmtSize="+((DmdbConnection)con).getMaxCachedPstmtSize());
		 	System.out.println("maxCachedPstmtLogicalClose="+((DmdbConnection)con).getMaxCachedPstmtLogicalClose());
		 	System.out.println("cacheQueryPstmtOnly="+((DmdbConnection)con).getCacheQueryPstmtOnly()); 
		 	int sum1 = 0;
		 	int sum2 = 0;
		 	int sum3 = 0;
		 	int sum4 = 0;
		 	int sum5 = 0;
		 	int sum6 = 0;
		 	int j=0;
			for(int i=0;i<1000;i++){
				// currentTimeMillis is coarse, so a single fast step often measures 0, and only
				// the sums over many iterations show meaningful totals.
				long t = System.currentTimeMillis();
				PreparedStatement pstmt = con.prepareStatement("SELECT top 50 * FROM syscolumns WHERE name = ?");
				t = System.currentTimeMillis()-t;
				sum1 +=t;
				
				
				t = System.currentTimeMillis();
				pstmt.setString(1,i+"");
				t = System.currentTimeMillis()-t;
				sum2 +=t;
				
				
				t = System.currentTimeMillis();
				ResultSet rs = pstmt.executeQuery();
				t = System.currentTimeMillis()-t;
				sum3 +=t;
				
				
				while (rs.next()){
					t = System.currentTimeMillis();
					rs.getString(1);
					t = System.currentTimeMillis()-t;
					sum4 +=t;
				}
				t = System.currentTimeMillis();
				rs.close();
				t = System.currentTimeMillis()-t;
				sum5 +=t;
				
				t = System.currentTimeMillis();
				pstmt.close();
				t = System.currentTimeMillis()-t;
				sum6 +=t;
			}
			System.out.println("sum1="+sum1+",sum2="+sum2+",sum3="+sum3+",sum4="+sum4+",sum5="+sum5+",sum6="+sum6);
			System.out.println("total="+(sum1+sum2+sum3+sum4+sum5+sum6));
			con.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
