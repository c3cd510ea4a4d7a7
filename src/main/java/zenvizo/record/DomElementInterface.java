package zenvizo.record;

import java.io.Serializable;

import zenvizo.record.cci.DomRecord;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Implements the DOM element interface for
 * a DomRecord representing an XML document.
 *
 */
public class DomElementInterface implements Element, Serializable
{
	DomRecordImpl record;
	Node node;

	public DomElementInterface( DomRecord rec )
	 {
		//allow metadata structure to be null.
		if( rec.getMetaData( )!=null && rec.getMetaData( ).getXmlStructure( )==null )
			throw new java.lang.UnsupportedOperationException("Only records representing XML documents are supported");		
		
		record = (DomRecordImpl) rec;
		node  = (Node) ((DomElementImpl) record).getRaw( );
	 }

	public String getTagName( )
	 {
		return ((Element) node).getTagName( );
	 }

	public String getAttribute( String name )
	 {
		return ((Element) node).getAttribute( name );
	 }

	public void setAttribute( String name, String value )
		throws DOMException
	 {
	 	((Element) node).setAttribute( name,value );
	 }

	public void removeAttribute( String name )
		throws DOMException
	 {
	 	((Element) node).removeAttribute( name );
	 }

	public Attr getAttributeNode( String name )
	 {
		return ((Element) node).getAttributeNode( name );
	 }

	public Attr setAttributeNode( Attr newAttr )
		throws DOMException
	 {
		return ((Element) node).setAttributeNode( newAttr );
	 }

	public Attr removeAttributeNode( Attr oldAttr )
		throws DOMException
	 {
		return ((Element) node).removeAttributeNode( oldAttr );
	 }

	public NodeList getElementsByTagName( String name )
	 {
		return ((Element) node).getElementsByTagName( name );
	 }

	//==========DOM Level 2================

    /**
     * Retrieves an attribute value by local name and namespace URI.
     */
    public String getAttributeNS( String namespaceURI, String localName )
	throws DOMException
	 {
	 	return ((Element) node).getAttributeNS( namespaceURI, localName );
	 }

    /**
     * Adds a new attribute.
     */
    public void setAttributeNS( String namespaceURI, String qualifiedName, String value )
	throws DOMException
	 {
	 	((Element) node).setAttributeNS( namespaceURI, qualifiedName, value );
	 }

    /**
     * Removes an attribute by local name and namespace URI.
     */
    public void removeAttributeNS( String namespaceURI, String localName )
	throws DOMException
	 {
	 	((Element) node).removeAttributeNS( namespaceURI,  localName );
	 }

    /**
     * Retrieves an <code>Attr</code> node by local name and namespace URI.
     */
    public Attr getAttributeNodeNS( String namespaceURI, String localName )
	throws DOMException
	 {
	 	return ((Element) node).getAttributeNodeNS( namespaceURI, localName );
	 }

    /**
     * Adds a new attribute.
     */
    public Attr setAttributeNodeNS( Attr newAttr )
	throws DOMException
	 {
	 	return ((Element) node).setAttributeNodeNS( newAttr );
	 }

    /**
     * Returns a <code>NodeList</code> of all the <code>Elements</code> with a
     * given local name and namespace URI in the order in which they are
     * encountered in a preorder traversal of the <code>Document</code> tree,
     * starting from this node.
     */
    public NodeList getElementsByTagNameNS( String namespaceURI, String localName )
		throws DOMException
	 {
	 	return ((Element) node).getElementsByTagNameNS( namespaceURI, localName );
	 }

    /**
     * Returns <code>true</code> when an attribute with a given name is
     * specified on this element or has a default value, <code>false</code>
     * otherwise.
     */
    public boolean hasAttribute( String name )
	 {
	 	return ((Element) node).hasAttribute( name );
	 }

    /**
     * Returns <code>true</code> when an attribute with a given local name and
     * namespace URI is specified on this element or has a default value,
     * <code>false</code> otherwise.
     * @param namespaceURI The namespace URI of the attribute to look for.
     * @param localName The local name of the attribute to look for.
     */
    public boolean hasAttributeNS( String namespaceURI, String localName )
	throws DOMException
	 {
	 	return ((Element) node).hasAttributeNS( namespaceURI, localName );
	 }

    /**
     *  The type information associated with this element.
     */
    public TypeInfo getSchemaTypeInfo( )
	 {
	 	return ((Element) node).getSchemaTypeInfo( );
	 }

    /**
     * If the parameter isId is <code>true</code>, this method
     * declares the specified attribute to be a user-determined ID
     * attribute. 
     */
    public void setIdAttribute( String name, boolean isId)
	throws DOMException
	 {
	 	((Element) node).setIdAttribute( name,isId );
	 }

    public void setIdAttributeNS( String namespaceURI, String localName, boolean isId )
	throws DOMException
	 {
	 	((Element) node).setIdAttributeNS( namespaceURI,  localName,  isId);
	 }

    /**
     * If the parameter <code>isId</code> is <code>true</code>, this method
     * declares the specified attribute to be a user-determined ID
     * attribute.
     */
    public void setIdAttributeNode( Attr idAttr, boolean isId )
	throws DOMException
	 {
	 	((Element) node).setIdAttributeNode( idAttr, isId );
	 }

    //==== Node

    /**
     * The name of this node, depending on its type.
     */
    public String getNodeName( )
	 {
	 	return ((Element) node).getNodeName( );
	 }

    /**
     * The value of this node, depending on its type.
     */
    public String getNodeValue( )
		throws DOMException
	 {
	 	return ((Element) node).getNodeValue( );
	 }

    /**
     * The value of this node, depending on its type.
     */
    public void setNodeValue( String nodeValue )
		throws DOMException
	 {
		((Element) node).setNodeValue( nodeValue );
	 }

    /**
     * A code representing the type of the underlying object.
     */
    public short getNodeType( )
	 {
	 	return ((Element) node).getNodeType( );
	 }

    /**
     * The parent of this node. All nodes, except <code>Attr</code>,<code>Document</code>, <code>DocumentFragment</code>, <code>Entity</code>, and <code>Notation</code> may have a parent. However, if a node has been just created and not yet added to the tree, or if it has been removed from the tree, this is <code>null</code>. 
     */
    public Node getParentNode( )
	 {
	 	return ((Element) node).getParentNode( );
	 }

    /**
     * A <code>NodeList</code> that contains all children of this node. If there are no children, this is a <code>NodeList</code> containing no nodes. 
     */
    public NodeList getChildNodes( )
	 {
	 	return ((Element) node).getChildNodes( );
	 }

    /**
     * The first child of this node. If there is no such node, this is <code>null</code>.
     */
    public Node getFirstChild( )
	 {
	 	return ((Element) node).getFirstChild( );
	 }

    /**
     * The last child of this node. If there is no such node, this is <code>null</code>.
     */
    public Node getLastChild( )
	 {
	 	return ((Element) node).getLastChild( );
	 }

    /**
     * The node immediately preceding this node. If there is no such node, this is <code>null</code>.
     */
    public Node getPreviousSibling( )
	 {
	 	return ((Element) node).getPreviousSibling( );
	 }

    /**
     * The node immediately following this node. If there is no such node, this is <code>null</code>.
     */
    public Node getNextSibling( )
	 {
	 	return ((Element) node).getNextSibling( );
	 }

    /**
     * A <code>NamedNodeMap</code> containing the attributes of this node (if it is an <code>Element</code>) or <code>null</code> otherwise. 
     */
    public NamedNodeMap getAttributes( )
	 {
	 	return ((Element) node).getAttributes( );
	 }

    /**
     * The <code>Document</code> object associated with this node. This is also the <code>Document</code> object used to create new nodes. When this node is a <code>Document</code> this is <code>null</code>. 
     */
    public Document getOwnerDocument( )
	 {
	 	return ((Element) node).getOwnerDocument( );
	 }

    /**
     * Inserts the node <code>newChild</code> before the existing child node <code>refChild</code>. 
     */
    public Node insertBefore( Node newChild, Node refChild )
			throws DOMException
	 {
		if( !(record instanceof DomIndexedRecordImpl) )
	 		return ((Element) node).insertBefore( newChild, refChild );	

		return ((DomIndexedRecordImpl) record).insertBefore( newChild,refChild );	
	 }

    /**
     * Removes the child node indicated by <code>oldChild</code> from the list of children, and returns it. 
     */
    public Node removeChild( Node oldChild )
			throws DOMException
	 {
		if( !(record instanceof DomIndexedRecordImpl) )
	 		return ((Element) node).removeChild( oldChild );	

		return ((DomIndexedRecordImpl) record).removeChild( oldChild );	
	 }

    /**
     * Adds the node <code>newChild</code> to the end of the list of children of this node. If the <code>newChild</code> is already in the tree, it is first removed.
     */
    public Node appendChild( Node newChild )
			throws DOMException
	 {
		if( !(record instanceof DomIndexedRecordImpl) )
	 		return ((Element) node).appendChild( newChild );	

		return ((DomIndexedRecordImpl) record).appendChild( newChild );	
	 }

    /**
     * Replaces the child node <code>oldChild</code> with <code>newChild</code> in the list of children, and returns the <code>oldChild</code> node.If the <code>newChild</code> is already in the tree, it is first removed. 
     */
    public Node replaceChild( Node newChild, Node oldChild )
			throws DOMException
	 {
	 	return ((Element) node).replaceChild( newChild, oldChild );	
	 }

    /**
     * This is a convenience method to allow easy determination of whether a node has any children.
     */
    public boolean hasChildNodes( )
	 {
	 	return ((Element) node).hasChildNodes( );
	 }

    /**
     * Returns a duplicate of this node, i.e., serves as a generic copy constructor for nodes. 
     */
    public Node cloneNode( boolean deep )
	 {
	 	return ((Element) node).cloneNode( deep );
	 }

    /**
     * Puts all <code>Text</code> nodes in the full depth of the sub-tree underneath this <code>Node</code>, including attribute nodes, into a "normal" form where only structure (e.g., elements, comments, processing instructions, CDATA sections, and entity references) separates <code>Text</code> nodes, i.e.,
     * there are neither adjacent <code>Text</code> nodes nor empty <code>Text</code> nodes. 
     */
    public void normalize( )
	 {
	 	((Element) node).normalize( );
	 }

    /**
     * Tests whether the DOM implementation implements a specific feature and that feature is supported by this node.
     */
    public boolean isSupported( String feature, String version )
	 {
	 	return ((Element) node).isSupported( feature, version );
	 }

    /**
     * 	The namespace URI of this node, or  <code>null</code> if it is unspecified.<br> This is not a computed value that is the result of a namespace lookup based on an examination of the namespace declarations in scope. It is merely the namespace URI given at creation time.<br> For nodes of any type other than <code>ELEMENT_NODE</code>
     * and <code>ATTRIBUTE_NODE</code> and nodes created with a DOM Level 1 method, such as createElement from the Document interface, this is always
     * <code>null</code>.  
     */
    public String getNamespaceURI( )
	 {
	 	return ((Element) node).getNamespaceURI( );
	 }

    /**
     * 	The namespace prefix of this node, or  <code>null</code> if it is unspecified.<br>
     * For nodes of any type other than <code>ELEMENT_NODE</code> and <code>ATTRIBUTE_NODE</code> and nodes created with a DOM Level 1 method, such as <code>createElement</code> from the <code>Document</code> interface, this is always <code>null</code>.
     */
    public String getPrefix( )
	 {
	 	return ((Element) node).getPrefix( );
	 }

    public void setPrefix( String prefix )
		throws DOMException
	 {
	 	((Element) node).setPrefix( prefix );
	 }

    /**
     * Returns the local part of the qualified name of this node. 
     */
    public String getLocalName( )
	 {
	 	return ((Element) node).getLocalName( );
	 }

    /**
     * @return true if this node has any attributes, false otherwise. 
     */
    public boolean hasAttributes( )
	 {
	 	return ((Element) node).hasAttributes( );
	 }

    /**
     * Returns the absolute base URI of this node or <code>null</code> if the implementation wasn't able to obtain an absolute URI.
     */
    public String getBaseURI( )
	 {
	 	return ((Element) node).getBaseURI( );
	 }

    /**
     * Compares the reference node, i.e. the node on which this method is being called, with a node, i.e. the one passed as a parameter, with regard to their position in the document and according to the document order.
     */
    public short compareDocumentPosition( Node other )
			throws DOMException
	 {
	 	return ((Element) node).compareDocumentPosition( other );
	 }

    /**
     * This attribute returns the text content of this node and its descendants. When it is defined to be null, setting it has no effect.  
     */
    public String getTextContent( )
			throws DOMException
	 {
	 	return ((Element) node).getTextContent( );
	 }

    /**
     * This attribute returns the text content of this node and its descendants. When it is defined to be null, setting it has no effect.  
     */
    public void setTextContent( String textContent )
		throws DOMException
	 {
	 	((Element) node).setTextContent( textContent );
	 }

    /**
     * Returns whether this node is the same node as the given one.
     */
    public boolean isSameNode( Node other )
	 {
	 	return ((Element) node).isSameNode( other );
	 }

    /**
     * Look up the prefix associated to the given namespace URI, starting from this node. The default namespace declarations are ignored by this method.
     */
    public String lookupPrefix( String namespaceURI )
	 {
	 	return ((Element) node).lookupPrefix( namespaceURI );
	 }

    /**
     * This method checks if the specified namespaceURI is the default namespace or not. 
     */
    public boolean isDefaultNamespace( String namespaceURI )
	 {
	 	return ((Element) node).isDefaultNamespace( namespaceURI );
	 }

    /**
     * Look up the namespace URI associated to the given prefix, starting from this node.
     */
    public String lookupNamespaceURI( String prefix )
	 {
	 	return ((Element) node).lookupNamespaceURI( prefix );
	 }

    /**
     * Tests whether two nodes are equal. This method tests for equality of nodes, not sameness (i.e., whether the two nodes are references to the same object) which can be tested with <code>Node.isSameNode()</code>. All nodes that are the same will also be equal, though the reverse may not be true.
     */
    public boolean isEqualNode( Node arg )
	 {
	 	return ((Element) node).isEqualNode( arg );
	 }

    /**
     * This method acts like the <code>Document.getFeature()</code> method, except that is getting a feature of a <code>Node</code> instead on a <code>Document</code>.
     */
    public Object getFeature( String feature, String version )
	 {
	 	return ((Element) node).getFeature( feature, version );
	 }

    /**
     * 	Associate an object to a key on this 	 node. The object can later be retrieved from this node by calling <code>getUserData</code> with the same key.
     * @param key The key to associate the object to. 
     * @param data The object to associate to the given key, or   <code>null</code> to remove any existing association to that key. 
     * @param handler The handler to associate to that key, or 
     *   <code>null</code>.
     * @return Returns the <code>DOMUserData</code> previously associated to the given key on this node, or <code>null</code> if there was none.
     */
    public Object setUserData( String key, Object data, UserDataHandler handler )
	 {
	 	return ((Element) node).setUserData( key, data, handler );
	 }

    /**
     * Retrieves the object associated to a key on a this node. 
     * The object must first have been set to this node by calling 
     * <code>setUserData</code> with the same key.
     * @param key The key the object is associated to.
     * @return Returns the <code>DOMUserData</code> associated to the given key on this 
     *   node, or <code>null</code> if there was none.
     */
    public Object getUserData( String key )
	 {
	 	return ((Element) node).getUserData( key );
	 }
}
