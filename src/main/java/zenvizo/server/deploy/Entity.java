package zenvizo.server.deploy;

/**
 * The <entity> element of the descriptors.
 */
public class Entity extends Bean
{

}
