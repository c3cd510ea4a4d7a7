package zenvizo.convert;

/**
 * The XMLJava of the product's own description files (the bean descriptions
 * of the generators), whose elements carry the Java names of the properties.
 */
public class XMLJavaInternal extends XMLJava
{
}
