/*
 * Compiles one source file in-process with the JDK's system compiler. The class path, source path
 * and destination set beforehand are passed as command-line options. compile reports success. On
 * failure, it keeps the error diagnostics as strings that getErrors returns until the next
 * compilation.
 */
package zenvizo.tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

/**
 * Compiles Java sources with the compiler of the running JDK.
 */
public class Javac
{
  String classPath;
  String sourcePath;
  String destinationPath;
  String[] errors;

  public void setClassPath(String classPath) { this.classPath = classPath; }
  public void setSourcePath(String sourcePath) { this.sourcePath = sourcePath; }
  public void setDestinationPath(String destinationPath) { this.destinationPath = destinationPath; }

  /**
   * @return the errors of the last compilation, or null if it succeeded
   */
  public String[] getErrors() { return errors; }

  public boolean compile(String source)
    throws IOException
  {
    // Uses the destination from setDestinationPath; when that is null, javac writes the classes
    // beside the source.
    return compile(source, destinationPath);
  }

  /**
   * @param source the source file
   * @param destination the directory of the classes, null for the directory of the source
   * @return true if the source compiled
   */
  protected boolean compile(String source, String destination)
    throws IOException
  {
    // Cleared first, so a success leaves null instead of the errors of the previous compilation.
    errors = null;
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    if (compiler == null)
    {
      // A runtime without a compiler, such as a plain JRE, gives a null compiler, reported here as
      // an IOException.
      throw new IOException("no Java compiler in this runtime (a JDK is needed)");
    }
    List options = new ArrayList();
    if (classPath != null)
    {
      options.add("-classpath");
      options.add(classPath);
    }
    if (sourcePath != null)
    {
      options.add("-sourcepath");
      options.add(sourcePath);
    }
    if (destination != null)
    {
      options.add("-d");
      options.add(destination);
    }
    // Warnings are suppressed; the loop below keeps only ERROR diagnostics in any case.
    options.add("-nowarn");
    DiagnosticCollector diags = new DiagnosticCollector();
    // The file manager reports into the same collector; the null locale and charset take the
    // defaults.
    StandardJavaFileManager fm = compiler.getStandardFileManager(diags, null, null);
    try
    {
      Iterable units = fm.getJavaFileObjects(new File[] {new File(source)});
      if (compiler.getTask(null, fm, diags, options, null, units).call().booleanValue())
      {
        return true;
      }
    }
    finally
    {
      // Runs on success too, before the true result is returned.
      fm.close();
    }
    List list = new ArrayList();
    for (Iterator it = diags.getDiagnostics().iterator(); it.hasNext(); )
    {
      Diagnostic d = (Diagnostic)it.next();
      if (d.getKind() == Diagnostic.Kind.ERROR)
      {
        JavaFileObject src = (JavaFileObject)d.getSource();
        // Gives lines such as "Foo.java:12: cannot find symbol"; a diagnostic without a source
        // gives its message alone.
        list.add((src == null ? "" : src.getName() + ":" + d.getLineNumber() + ": ") + d.getMessage(null));
      }
    }
    // Can be an empty array when the compilation failed without any ERROR diagnostic.
    errors = (String[])list.toArray(new String[0]);
    return false;
  }
}
