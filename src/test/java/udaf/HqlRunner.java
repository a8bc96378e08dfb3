package udaf;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Does a Hive shell's part here: runs each statement of the .hql file named as its argument in
 * Hive, in-process, and prints every result row tab-separated.
 */
public class HqlRunner{

    public static void main(String[] args) throws Exception{
        String hql = new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8");
        // A URL with no host starts Hive embedded in this JVM, so no server has to be running.
        try(Connection conn = DriverManager.getConnection("jdbc:hive2://");
            Statement stmt = conn.createStatement())
        {
            // Statements are split on every semicolon, and blank pieces such as the text after the
            // last one are skipped.
            for (String sql:hql.split(";")) {
                if(sql.trim().isEmpty())
                {
                    continue;
                }
                // execute returns true only for a statement that yields rows, so DDL prints
                // nothing.
                if(stmt.execute(sql.trim()))
                {
                    ResultSet rs = stmt.getResultSet();
                    int columns = rs.getMetaData().getColumnCount();
                    while(rs.next())
                    {
                        StringBuilder row = new StringBuilder();
                        for (int i = 1; i <= columns; i++) {
                            row.append(i > 1 ? "\t" : "").append(rs.getString(i));
                        }
                        System.out.println(row);
                    }
                }
            }
        }
        // The embedded server keeps the JVM alive.
        System.exit(0);
    }
}
