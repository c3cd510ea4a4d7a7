package zenvizo.transform.mapplets;

import static org.junit.Assert.*;

import org.junit.Test;

import zenvizo.util.TestPorts;

public class SystemMappletManagerTest
{
  @Test
  public void listsEveryCategoryAndRunsAMapplet() throws Exception
  {
    String all = TestPorts.capture(() -> SystemMappletManager.main(new String[0]));
    assertTrue(all, all.startsWith("KEY=Convert\nKEY=Logical\n"));
    assertTrue(all, all.contains("KEY=Unit\n") && all.contains("\tNAME=tempC2F\n"));
    String run = TestPorts.capture(() -> SystemMappletManager.main(new String[] {"-key", "Unit", "-name", "tempC2F", "-d1", "100"}));
    assertEquals("KEY=Unit\n\tNAME=tempC2F\n\t\tRES=212.0\n", run);
    run = TestPorts.capture(() -> SystemMappletManager.main(new String[] {"-key", "Date", "-name", "convertDate",
      "-s1", "12/10/2020", "-s2", "d/M/yyyy", "-s3", "yyyy-MM-dd"}));
    assertEquals("KEY=Date\n\tNAME=convertDate\n\t\tRES=2020-10-12\n", run);
  }
}
