/*
 * Example: a bean set up as a page would, checking a file in, finding it by a
 * search, downloading it back and printing its content URL.
 *
 * Run after the build, with the server (or its stand-in) listening on port 4444:
 *   java -cp target/classes example/CheckInExample.java
 */
import cyvanor.BeanServices;
import cyvanor.IdcServerBean;
import cyvanor.data.LWDataBinder;
import cyvanor.data.LWResultSet;

import java.io.File;
import java.nio.file.Files;

public class CheckInExample
{
    public static void main(String[] args) throws Exception
    {
        IdcServerBean bean = new IdcServerBean();
        bean.init("http://localhost/web/", "socket:localhost:4444", "sysadmin");

        File file = File.createTempFile("example", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "Hello from the example.\n".getBytes());
        String name = "EXAMPLE_" + System.currentTimeMillis();
        LWDataBinder checkedIn = BeanServices.checkInNew(bean, name, "Document", "Example document",
            "sysadmin", "Public", "", file.getPath(), null);
        System.out.println("Checked in " + name + " as dID " + checkedIn.getLocal("dID"));

        LWDataBinder found = BeanServices.getSearchResults(bean, name, null, null, null, null);
        LWResultSet results = found.getResultSet("SearchResults");
        System.out.println("Search found " + found.getLocal("TotalRows") + ": '"
            + results.getStringValue("dDocTitle") + "', checked in " + results.getStringValue("dInDate"));

        File copy = File.createTempFile("example-copy", ".txt");
        copy.deleteOnExit();
        BeanServices.getFile(bean, results.getStringValue("dID"), null, null, null, copy.getPath());
        System.out.print("Downloaded: " + new String(Files.readAllBytes(copy.toPath())));
        System.out.println("Content URL: " + bean.computeContentUrl(results));
    }
}
