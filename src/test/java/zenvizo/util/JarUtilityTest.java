/*
 * Builds a jar with a directory entry a/, a file a/One.txt and an empty Two.txt. JarUtility.main
 * must print one bracketed line per file entry and none for a/. ListJar must give null for a file
 * that does not exist.
 */
package zenvizo.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

public class JarUtilityTest
{
  @Test
  public void listsTheFilesOfAJar() throws Exception
  {
    File jar = File.createTempFile("list", ".jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new JarEntry("a/"));
      out.putNextEntry(new JarEntry("a/One.txt"));
      out.write("1".getBytes());
      out.putNextEntry(new JarEntry("Two.txt"));
    }
    String printed = TestPorts.capture(() -> JarUtility.main(new String[] {jar.getPath()}));
    assertEquals("[a/One.txt]\n[Two.txt]\n", printed);
    assertNull(JarUtility.ListJar(new File(jar.getPath() + ".missing")));
  }
}
