/*
 * Holds the runtime EJB jar entries of the root element as an array, with a plain setter and
 * getter.
 */
package zenvizo.server.deploy.runtime;

/**
 * The <zenvizo-ejb-jar> root of zenvizo-ejb-jar.xml.
 */
public class ZenvizoEjbJar implements java.io.Serializable
{
  RtEjbJar[] rtEjbJar;

  public void setRtEjbJar(RtEjbJar[] rtEjbJar) { this.rtEjbJar = rtEjbJar; }
  public RtEjbJar[] getRtEjbJar() { return rtEjbJar; }
}
