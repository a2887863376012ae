/*
 * Builds data source objects from JNDI references. getObjectInstance accepts a Reference whose
 * class name is one of two accepted pool class names. It creates that class by reflection and
 * copies the reference's string address values into it through setters. Any other class name
 * yields null, which under the ObjectFactory contract lets other factories be tried.
 */
package dmdb.jdbc.pool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * 达梦数据库数据源工厂类
 */
public class DmdbDataSourceFactory
    implements ObjectFactory
{

    /**
     * 构造函数
     */
    public DmdbDataSourceFactory()
    {
    	super();
        dataSourceClassName = "dmdb.jdbc.pool.DmdbDataSource";
        poolDataSourceName = "dmdb.jdbc.pool.DmdbConnectionPoolDataSource";
    }

    /**
     * 根据JNDI引用创建数据源实例
     * @param obj 数据源引用
     * @throw java.lang.Exception 抛异常
     * @return Object 不是达梦数据源引用时返回null
     */
    public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable env)
        throws Exception
    {
    	DmdbDataSource dataSource;
        String className = null;
        // A non-Reference argument fails here with ClassCastException rather than returning null.
        Reference ref = (Reference)obj;
        className = ref.getClassName();
        // && binds tighter than ||, so null is returned for a missing class name or for one
        // matching neither accepted name.
        if(className == null || !className.equals("dmdb.jdbc.pool.DmdbDataSource") && !className.equals("dmdb.jdbc.pool.DmdbConnectionPoolDataSource"))
        {
            return null;
        } else
        {
            dataSource = new DmdbDataSource();
            try
            {
                // The named class needs a public no-argument constructor and must be a
                // DmdbDataSource. A failed load, construction or cast is wrapped in a
                // RuntimeException that carries the class name.
                dataSource = (DmdbDataSource)Class.forName(className).newInstance();
            }
            catch(Exception ex)
            {
                throw new RuntimeException((new StringBuffer()).append("Unable to create DataSource of class '").append(className).append("', reason: ").append(ex.toString()).toString());
            }
            // Every address read here (HOST, PORT, URL, USER, PASSWORD, DBNAME) must exist in the
            // reference, because getContent is called directly on the result of get.
            if(ref.get("HOST").getContent() != null)
                dataSource.setServer((String)ref.get("HOST").getContent());
            if(ref.get("PORT").getContent() != null)
            {
                String port = (String)ref.get("PORT").getContent();
                // PORT is stored as text, so "1234" becomes 1234, and a non-numeric value throws
                // NumberFormatException.
                dataSource.setPort(Integer.valueOf(port));
            }
            if(ref.get("URL").getContent() != null)
                dataSource.setURL((String)ref.get("URL").getContent());
            // If either credential is present, both setters are called, so the absent one is set
            // to null.
            if(ref.get("USER").getContent() != null || ref.get("PASSWORD").getContent() != null)
            {
                dataSource.setUser((String)ref.get("USER").getContent());
                dataSource.setPassword((String)ref.get("PASSWORD").getContent());
            }
            // DBNAME is set unconditionally, null included.
            dataSource.setDatabase((String)ref.get("DBNAME").getContent());
            return dataSource;
        }
    }

    /// 数据源类名
    protected final String dataSourceClassName;
    /// 连接池数据源类名
    protected final String poolDataSourceName;
}
