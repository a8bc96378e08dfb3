/*
 * Checks the p2p_kernal_quota aggregate in two ways. One test runs it end to end over an
 * in-process Hive JDBC connection: it registers the function and groups inline rows. The other
 * calls P2PKernalQuota.Evaluator directly, merging two partial maps and reading terminate. The
 * Hive test flattens each group's map into key/value rows in sorted order, so the whole result
 * compares as one list.
 */
package udaf;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class P2PKernalQuotaTest{

    @Test
    public void sumsEachGroupInHive() throws Exception{
        List<String> rows = new ArrayList<String>();
        try(Connection conn = DriverManager.getConnection("jdbc:hive2://");
            Statement stmt = conn.createStatement())
        {
            // A temporary function exists only in this session, so it must be created on the same
            // connection before the query runs.
            stmt.execute("CREATE TEMPORARY FUNCTION p2p_kernal_quota AS 'udaf.P2PKernalQuota'");
            // LATERAL VIEW OUTER keeps a group whose map is empty as one row with a null key and
            // value, which is why group b shows as "b null null"; ORDER BY k, key fixes the row
            // order for the list comparison.
            ResultSet rs = stmt.executeQuery("SELECT k, key, val FROM ("
                + "SELECT k, p2p_kernal_quota(m) AS q FROM (SELECT inline(array("
                + "struct('a', map('type', 1.0D, 'priority', 2.0D, 'bytesfromserv', 100.0D, 'bytesfromdc', 50.0D, 'p2psign', 1.0D, 'other', 7.0D)),"
                + "struct('a', map('type', 1.0D, 'priority', 2.9D, 'bytesfromserv', 10.0D, 'bytesfromdc', 5.0D, 'p2psign', 2.0D)),"
                + "struct('a', map('type', 1.0D, 'priority', 2.0D, 'bytesfromserv', 1.0D, 'bytesfromdc', 2.0D, 'p2psign', 3.0D)),"
                + "struct('a', map('type', 2.0D, 'new_predeploy_num', 4.0D, 'new_finish_predeploy_num', 3.0D, 'loginsuc', 1.0D)),"
                + "struct('a', map('type', 2.0D, 'new_predeploy_num', 2.0D, 'new_finish_predeploy_num', 1.0D, 'loginsuc', 0.0D)),"
                + "struct('a', map('type', 3.0D, 'bytesfromserv', 1000.0D)),"
                + "struct('a', if(false, map('type', 1.0D), null)),"
                + "struct('a', map('type', CAST(NULL AS DOUBLE), 'bytesfromserv', 1000.0D)),"
                + "struct('a', map('type', 1.0D, 'priority', 2.0D, 'bytesfromserv', CAST(NULL AS DOUBLE), 'bytesfromdc', 1.0D, 'p2psign', CAST(NULL AS DOUBLE))),"
                + "struct('b', map('type', 3.0D, 'bytesfromserv', 1000.0D))"
                + ")) AS (k, m)) t GROUP BY k) g "
                + "LATERAL VIEW OUTER explode(q) e AS key, val ORDER BY k, key");
            while(rs.next())
            {
                // getString returns Java null for a SQL null, and string concatenation prints it
                // as "null".
                rows.add(rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
            }
        }
        // servbytes_2 111 is 100+10+1 from the three type-1 rows with a non-null bytesfromserv,
        // including the row with priority 2.9. peerbytes_2 58 is 50+5+2+1, predeployall 6 is 4+2
        // and predeploysucc 4 is 3+1. Rows of type 3, with a null map or with a null type add
        // nothing.
        assertEquals(Arrays.asList(
            "a loginall 2.0", "a loginsucc 1.0", "a p2psignfailed 1.0", "a p2psignsucc 1.0",
            "a peerbytes_2 58.0", "a predeployall 6.0", "a predeploysucc 4.0", "a servbytes_2 111.0",
            "b null null"), rows);
    }

    @Test
    public void mergeAddsPartialsPerKey(){
        Map<String,Double> first = new HashMap<String,Double>();
        first.put("servbytes_2", 100.0);
        first.put("loginall", 1.0);
        Map<String,Double> second = new HashMap<String,Double>();
        second.put("servbytes_2", 10.0);
        second.put("p2psignsucc", 1.0);
        P2PKernalQuota.Evaluator evaluator = new P2PKernalQuota.Evaluator();
        // After both merges the shared key servbytes_2 sums to 110.0, while keys found in only one
        // partial carry over unchanged.
        evaluator.merge(first);
        evaluator.merge(second);
        Map<String,Double> expected = new HashMap<String,Double>();
        expected.put("servbytes_2", 110.0);
        expected.put("loginall", 1.0);
        expected.put("p2psignsucc", 1.0);
        assertEquals(expected, evaluator.terminate());
    }
}
