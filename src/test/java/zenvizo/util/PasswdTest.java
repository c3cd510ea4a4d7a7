package zenvizo.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import zenvizo.convert.XMLJava;
import zenvizo.server.deploy.runtime.Principals;

public class PasswdTest
{
  static String run(String input, String... args) throws Exception
  {
    InputStream in = System.in;
    System.setIn(new ByteArrayInputStream(input.getBytes()));
    try
    {
      return TestPorts.capture(() -> Passwd.main(args));
    }
    finally
    {
      System.setIn(in);
    }
  }

  static Principals read(File base) throws Exception
  {
    return (Principals)new XMLJava().convert(Files.readAllBytes(new File(base, "conf/principals.xml").toPath()), new Principals());
  }

  @Test(timeout = 30000)
  public void createsAUserThenChangesItsPassword() throws Exception
  {
    File base = Files.createTempDirectory("base").toFile();
    new File(base, "conf").mkdir();
    Files.copy(new File("conf/principals.xml").toPath(), new File(base, "conf/principals.xml").toPath());
    System.setProperty("zenvizo.base", base.getPath());

    run("s1\ns1\n", "-u", "bob", "-c", "-a");
    Principals p = read(base);
    String encrypted = p.getUser("bob").getEncryptedPassword();
    assertNotEquals("s1", encrypted);
    assertEquals("s1", Cipher.decrypt("WL", encrypted));
    assertEquals(java.util.Arrays.asList("admin", "bob"), java.util.Arrays.asList(p.getGroup("system").getMember()));

    String out = run("s1\nn2\nzz\nn2\nn2\n", "-u", "bob");
    assertTrue(out, out.contains("passwords differs..."));
    assertEquals("n2", Cipher.decrypt("WL", read(base).getUser("bob").getEncryptedPassword()));

    assertTrue(run("bad\n", "-u", "bob").contains("Bad password - bye"));
    assertTrue(run("x\nx\n", "-u", "bob", "-c").contains("user bob already exists"));
    try
    {
      run("", "-u", "bob");
      fail("read past the end of the input");
    }
    catch (java.io.EOFException x) {}
  }

  @Test
  public void cipherRefusesATextItDidNotMake()
  {
    try
    {
      Cipher.decrypt("WL", "clear text");
      fail();
    }
    catch (UnsupportedOperationException x) {}
    try
    {
      Cipher.decrypt("XX", Cipher.crypt("WL", "JPsecret"));
      fail();
    }
    catch (UnsupportedOperationException x) {}
  }
}
