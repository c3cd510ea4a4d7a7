package zenvizo.transform.mapplets;

/**
 * convert Mapplet: the "Convert" category of the system mapplets, which
 * SystemMappletManager loads by name. It holds no mapplet yet.
 *
 */
public class ConvertMapplet {

}
