/*
 * Builds and uses a byte-keyed prefix tree that maps input sequences to action method names. The
 * InputStream constructor parses an XML document whose root children carry a seq attribute, and
 * feeds each one as a Leaf to addLeaf, which shares nodes for common prefixes. Fixed-length
 * entries store their data on the final node, while entries with a max length get an extra node in
 * that final node's unknown list, keyed by the first byte of their end string. setActions must run
 * after the tree is built, and again after deserialization because the resolved methods and target
 * are transient, to bind each action name to a public method of a handler object.
 */
package zenvizo.connector.convert;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Each node stands for one byte of a sequence; the root keeps id 0 and has no parent.
 */
public class SequenceTree implements Serializable
{

byte id = 0;
String name = null;

/**
 * Holds the len attribute text as given, and numLength holds its parsed value, or 0 when it is not
 * a decimal integer.
 */
String length = null;
int numLength = 0;
/**
 * Non-zero only on nodes in an unknown list, where it is the entry's max attribute.
 */
int maxLength = 0;

String[] actions = null;
/**
 * printLeaf reads withParam at each actions index, so it needs at least as many entries as
 * actions.
 */
boolean[] withParam = null;
String innerParam = null;

SequenceTree parent = null;
ArrayList children = null;
ArrayList unknown = null;

/**
 * addLeaf first stores an Object array sized to the action count here, and setMethods replaces it
 * with the handler object once an action resolves.
 */
transient Object instance = null;
transient Method[] methode = null;
transient int access = 0;
/**
 * Largest maxLength in the unknown list, filled in by setMethods; it stays 0 until then.
 */
transient int maxUnknown = 0;

public
SequenceTree()
{
  // Both lists must exist before addLeaf or printLeaf, which call size() on them.
  children = new ArrayList();
  unknown = new ArrayList();
}

public
SequenceTree(final InputStream is) throws IOException
{
children = new ArrayList();
unknown = new ArrayList();


try
  {
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  // no external entities or DTDs are resolved
  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  DocumentBuilder db = dbf.newDocumentBuilder();
  Document doc = db.parse(is);

  Element root = doc.getDocumentElement();
  NodeList nl = root.getChildNodes();

  // Only direct children of the root element are read, so deeper nesting is ignored.
  for (int i=0; i<nl.getLength(); i++)
    {
    Node ch = nl.item(i);

    if (ch.getNodeType() != Node.ELEMENT_NODE)
      continue;

    Element el = (Element)ch;
    // Elements without seq are skipped, so other markup may sit beside the entries.
    if (!el.hasAttribute("seq"))
      continue;

    // The element name becomes the action, later matched against handler method names.
    String action = el.getNodeName();
    String seq = el.getAttribute("seq");
    String len = el.hasAttribute("len") ? el.getAttribute("len") : null;
    String end = el.hasAttribute("end") ? el.getAttribute("end") : null;
    int maxlen;
    boolean param;

    // A missing or non-numeric max gives 0, which addLeaf treats as a fixed sequence with no
    // terminator.
    if (el.hasAttribute("max"))
      {
      try
        {
        maxlen = Integer.parseInt(el.getAttribute("max"));
        }
      catch (NumberFormatException e)
        {
        maxlen = 0;
        }
      }
    else
      maxlen = 0;

    // Only yes, in any letter case, sets the flag; any other value means false.
    if (el.hasAttribute("param"))
      param = el.getAttribute("param").equalsIgnoreCase("yes");
    else
      param = false;

    addLeaf( new Leaf(action, param, seq, len, maxlen, end)  );
    }
  }
catch (SAXException e)
  {
  // Malformed XML surfaces as an IllegalArgumentException carrying only the message text, while an
  // IOException from reading the stream passes through unchanged.
  throw new IllegalArgumentException(e.toString());
  }
catch (ParserConfigurationException e)
  {
  // Raised when the parser cannot be built, for instance when one of the features above is not
  // supported.
  throw new IllegalStateException(e.toString());
  }

}


/** addLeaf = add a branch and a leaf to the tree : root generation */
public
void
addLeaf(final Leaf elem)
{
// Records whether the last byte examined matched an existing node or ended a variable-length
// entry; the terminator step below depends on it.
boolean found = false;

ArrayList child;
ArrayList unknownList;

SequenceTree leaf = null;
// root tracks the current node, and child and unknownList always point at its lists, so the three
// are updated together.
SequenceTree root = this;

child = children;
unknownList = unknown;

for (int pos=0; pos<elem.sequence.length; pos++)
  {
  int i = 0;
  found = false;
  for (; i<child.size(); i++)
		{
    // Linear search by byte value; the first matching child is followed, so entries with the same
    // prefix share nodes.
    if(elem.sequence[pos] != ((SequenceTree)child.get(i)).id)
      continue;

    found = true;
    root = (SequenceTree)child.get(i);
    child = root.children;
    unknownList = root.unknown;
    break;
		}

  if(!found)
		{
    leaf = new SequenceTree();
    leaf.id = elem.sequence[pos]; // affect char
    leaf.parent = root;

    if(elem.maxLength == 0) // not a class of sequence
			{
      child.add(leaf); // child = new Branch 
      // i equals the list size before the add, because the search ran off the end, so this fetches
      // the leaf just appended.
      root = (SequenceTree)child.get(i); // affect father
      child = root.children;
      unknownList = root.unknown;
			}
    else if (elem.maxLength != 0)
			{
//
// PACKET type...
//
      child.add(leaf); // BRANCH
      root = (SequenceTree)child.get(i); // AFFECT FATHER
      child = root.children;
      unknownList = root.unknown;

	  				// Breaking here leaves found true, so the terminator below gets attached.
	  				// Example: seq A, end ;, max 10 creates node A and puts a node with id ; and
	  				// maxLength 10 in A's unknown list.
	  				if(pos == elem.sequence.length-1) // reach the end of the String
				  	{						  
              found = true;
              break;
						  }
			}

		}
    
	}

	if(elem.maxLength == 0) // the last node, new or already there, gets the leaf data
				{
        if (elem.seqLength != null)
          {
          root.length = elem.seqLength;
          try
            {
            // An unparsable len keeps its text in length but gives numLength 0.
            root.numLength = Integer.parseInt(root.length);
            }
          catch (NumberFormatException err)
            {
            root.numLength = 0;
            }
          }

        // A second fixed entry with the same seq overwrites the name, actions and params on this
        // node.
        root.name = (String)elem.actions.get(0);

        root.actions = new String[elem.actions.size()];
        root.instance = new Object[elem.actions.size()];
        for (int j=0; j<elem.actions.size(); j++)
          root.actions[j] = (String)elem.actions.get(j);

        root.withParam = new boolean[elem.params.size()];
        for (int j=0; j<elem.params.size(); j++)
          root.withParam[j] = (Boolean)elem.params.get(j);

        root.innerParam = elem.mapIn;
				}

	// For a non-empty sequence found is true here, since the last byte was either matched or
	// created just before the break.
	if(elem.maxLength != 0 && found)
				{
        leaf = new SequenceTree();
        leaf.parent = root;

        // getBytes uses the platform default charset and only the first byte is kept, so the end
        // string must yield at least one byte.
        byte[] endBytes = elem.seqEnd.getBytes();

        leaf.id = endBytes[0]; // the first byte of the end string is what is expected at the end of a terminal string
        leaf.maxLength = elem.maxLength;
        leaf.name = (String)elem.actions.get(0);

        leaf.actions = new String[elem.actions.size()];
        leaf.instance = new Object[elem.actions.size()];
        for (int j=0; j<elem.actions.size(); j++)
					{
          leaf.actions[j] = (String)elem.actions.get(j);
					}

        leaf.withParam = new boolean[elem.params.size()];
        for (int j=0; j<elem.params.size(); j++)
          leaf.withParam[j] = (Boolean)elem.params.get(j);

        leaf.innerParam = elem.mapIn;

        // The terminator goes into the unknown list, not into children, so child lookups never
        // reach it; repeated entries append further terminators.
        unknownList.add(leaf);
	 		  }
  }

public
void
printLeaf(final String indent)
{
// Autoflush is on, so each println reaches stderr immediately.
printLeaf(indent, new PrintWriter(System.err,true));
}


public
void
printLeaf(final String indent, final PrintWriter output)
{
//
// Recursive method
//
if(id>32)
  output.print(indent + "ID=" + id + "(" + (char)id + ")");
else
  output.print(indent + "ID=" + id);

  output.print(" Access=" + access);
if(parent != null)
	{
  if(parent.id>32)
    output.print(" father=" + parent.id + "(" + (char)parent.id + ")");
  else
    output.print(" father=" + parent.id);
	}

if(name != null)
  output.print(" Name=" + name);

if(children.size() != 0)
  output.print(" Nbr_children=" + children.size());

if(length != null)
  output.print(" length=" + length + " (" + numLength + ")");

if(maxLength != 0)
  output.print(" maxlength=" + maxLength);

if(actions != null)
  output.println(" actions NOT null");
else
  output.println(" actions null");

for (int i=0; actions != null && i<actions.length; i++)
  output.println(indent + "\taction "+actions[i] + "("+withParam[i]+")");

String buf = indent + "\t";
// Children print one tab deeper; unknown-list nodes are printed inline below and are not recursed
// into.
for (int i=0; i<children.size(); i++)
  ((SequenceTree)children.get(i)).printLeaf(buf, output);


if(unknown.size() != 0)
  {
  output.println(indent + "Unknown (maxUnknown=" + maxUnknown + ") :");
  for (int i=0; i<unknown.size(); i++)
    {
    SequenceTree leaf = (SequenceTree)unknown.get(i);
    if(leaf.id>32)
      output.print(indent + "\tID=" + leaf.id + "(" + (char)leaf.id + ")");
    else
      output.print(indent + "\tID=" + leaf.id);

    output.println(" Access=" + leaf.access + " maxLength=" + leaf.maxLength);

    for (int j=0; leaf.actions != null && j<leaf.actions.length; j++)
       output.println(indent + "\taction "+leaf.actions[j]+ "("+leaf.withParam[j]+")");
    }
  }
}

public
void
setActions(final Object generic)
{
setActions(generic, false, new PrintWriter(System.err,true));
}


public
void
setActions(final Object generic, final boolean debug, final PrintWriter output)
{
// getMethods returns only public methods, inherited ones included, so each action must name a
// public method.
Method[] m = generic.getClass().getMethods();
setMethods(generic, m, debug, output);
}

public
void
setMethods(final Object generic, final Method[] all, final boolean debug, final PrintWriter output)
{
//
// Recursive method
//
  int i, j;
  boolean found;

if (actions != null && actions.length > 0)
    methode = new Method[actions.length];

  for (i=0; actions != null && i<actions.length; i++)
  {
  j = 0;
  found = false;

  while (j < all.length)
    {
    // The first method with a matching name wins; overloads are not told apart by their parameter
    // types.
    if(all[j].getName().compareTo(actions[i]) == 0)
      {
      found = true;
      break;
      }
    else
      j++;
    }

  if (found)
    {
    methode[i] = all[j];
    instance = generic;
    if (debug)
      {
      output.println("<SequenceTree>Load "+actions[i]+" on ID "+id+
                     "</SequenceTree>");
      }
    }
  else
    output.println("<SequenceTree> "+actions[i]+
                   " : method not found</SequenceTree>");
  }

if (unknown.size() != 0)
  {
  SequenceTree leaf;

  // max becomes maxUnknown, the longest maxLength among the terminators at this node.
  int max = 0;
  for (int k=0; k<unknown.size(); k++)
	{
		leaf = (SequenceTree)unknown.get(k);
		if(max < leaf.maxLength)
			max = leaf.maxLength;

		if (leaf.actions != null && leaf.actions.length > 0)
      leaf.methode = new Method[leaf.actions.length];

    for (i=0; leaf.actions != null && i<leaf.actions.length; i++)
      {
      j = 0;
      found = false;
      while (j < all.length)
			{
      	if (all[j].getName().compareTo(leaf.actions[i]) == 0)
				{
      	found = true;
      	break;
      	}
        else
          j++;
			}

      if (found)
        {
        leaf.methode[i]  = all[j];
        leaf.instance = generic;

        if (debug)
          {
          output.println("<SequenceTree> Load "+
                          leaf.actions[i]+" on ID "+
                          id+"</SequenceTree>");
          }
        }
      else
        output.println("<SequenceTree> "+leaf.actions[i]+
                       " : method not found</SequenceTree>");
      }
	}

	maxUnknown = max;
  }

// Recursion follows children only; unknown-list nodes were bound in the loop above.
for (i=0; i<children.size(); i++)
  {
  ((SequenceTree)children.get(i)).setMethods(generic, all, debug, output);
  }
}

}
