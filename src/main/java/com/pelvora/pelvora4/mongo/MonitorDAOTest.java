/*
 * JUnit tests for MonitorDAO that use the MongoDB and MySQL connection settings in
 * pelvora4-test.properties. loadTest clears the monitor collection and copies every row of the
 * MySQL monitor result set into it one record at a time, then checks that the counts match.
 * loadListTest runs a filtered getList and expects at least one result.
 */
package com.pelvora.pelvora4.mongo;

import com.pelvora.pelvora4.license.LicenseManager;
import com.pelvora.pelvora4.structures.MYSQLEngineImpl;
import com.pelvora.pelvora4.types.MonitorInfo;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class MonitorDAOTest {

    @Test
    public void loadTest() throws IOException, SQLException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        LicenseManager.init(n4props);
        DAOFactory factory = new DAOFactory(n4props);
        MonitorDAO dao = factory.getMonitorDAO();
        // Clearing first lets the final count equal just the rows copied in this run.
        dao.deleteAll();

        MYSQLEngineImpl mysql = new MYSQLEngineImpl(n4props);
        int count = 0;
        ResultSet rs = mysql.getMonitorResultSet();
        try {
            while(rs.next()) {
                MonitorInfo obj = mysql.rsToObj(rs);
                dao.update(obj);
                count++;
                // Progress is printed every 10000 rows, then once more with the final total.
                if(count % 10000 == 0) {
                    System.out.println("Load " + count);
                }
            }
            System.out.println("Load " + count);
        } finally {
            // The result set is closed in finally, even if a conversion or a write throws.
            rs.close();
        }
        Assert.assertEquals(count, dao.getCount());
    }

    @Test
    public void loadListTest() throws IOException, SQLException {
        Properties n4props = new Properties();
        n4props.load(new FileReader(new File("pelvora4-test.properties")));
        LicenseManager.init(n4props);
        DAOFactory factory = new DAOFactory(n4props);
        MonitorDAO dao = factory.getMonitorDAO();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, 2012);
        Date startDate = c.getTime();
        int[] acctunitId = {63};
        
        // These arguments turn on the date, unit and both address filters, while dsId 0 and a null
        // port leave those filters out.
        List<MonitorInfo> list = dao.getList(startDate, new Date(), 
            acctunitId, 2915181567l, 169803935l, 0, null);
        
        Assert.assertFalse(list.isEmpty());
        System.out.println(list);
    }
}
