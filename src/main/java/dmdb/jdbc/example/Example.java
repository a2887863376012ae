/*
 * Runs once, top to bottom, on one connection: a plain statement drops and creates the table, one
 * prepared statement is rerun with new parameters for each of the three rows, and the same plain
 * statement then runs the query. That statement must therefore stay open until the rows are
 * printed.
 */
package dmdb.jdbc.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Short example: connects through DriverManager, creates a table, inserts rows with a prepared
 * statement, queries them back and prints them.
 * Arguments: [url [user [password]]], by default jdbc:dmdb://localhost:12345/dmdb SYSDBA SYSDBA.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // Arguments are positional, so a password can only be given after a URL and a user.
        String url = args.length > 0 ? args[0] : "jdbc:dmdb://localhost:12345/dmdb";
        String user = args.length > 1 ? args[1] : "SYSDBA";
        String password = args.length > 2 ? args[2] : "SYSDBA";
        // Loads the driver class before DriverManager is asked for a connection; if the class is
        // not on the class path, ClassNotFoundException ends main.
        Class.forName("dmdb.jdbc.driver.DmdbDriver");
        Connection con = DriverManager.getConnection(url, user, password);
        try {
            Statement stmt = con.createStatement();
            try {
                // Any SQLException from the drop is ignored, which lets the example run whether or
                // not the table already exists.
                stmt.executeUpdate("drop table example_city");
            } catch (SQLException e) {
                // not there yet
            }
            stmt.executeUpdate("create table example_city(id int, name varchar(40), population int)");
            PreparedStatement ps = con.prepareStatement("insert into example_city values(?, ?, ?)");
            String[] names = { "Wuhan", "Beijing", "Shanghai" };
            int[] population = { 11081000, 21893000, 24870000 };
            for (int i = 0; i < names.length; i++) {
                ps.setInt(1, i + 1);
                ps.setString(2, names[i]);
                ps.setInt(3, population[i]);
                ps.executeUpdate();
            }
            ps.close();
            ResultSet rs = stmt.executeQuery("select id, name, population from example_city order by id");
            while (rs.next()) {
                System.out.println(rs.getInt(1) + " " + rs.getString("name") + " " + rs.getInt(3));
            }
            rs.close();
            stmt.close();
        } finally {
            con.close();
        }
    }
}
