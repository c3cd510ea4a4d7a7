package zenvizo.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * <p>
 * This class is a utility for handling class file like getting the class
 * and package name of a class. 
 */
public class ClassFileUtility {

  private static final int MAGIC = 0xcafebabe;
  private int classNameIndex = -1;
  private String pkgName = null;
  private String className = null;
  private Constant[] constantArray = null;


  // Constant pool types, from JVM Spec
  private static final int CONSTANT_Utf8               = 1;
  private static final int CONSTANT_Integer            = 3;
  private static final int CONSTANT_Float              = 4;
  private static final int CONSTANT_Long               = 5;
  private static final int CONSTANT_Double             = 6;
  private static final int CONSTANT_Class              = 7;
  private static final int CONSTANT_String             = 8;
  private static final int CONSTANT_Fieldref           = 9;
  private static final int CONSTANT_Methodref          = 10;
  private static final int CONSTANT_InterfaceMethodref = 11;
  private static final int CONSTANT_NameAndType        = 12;
  private static final int CONSTANT_MethodHandle       = 15;
  private static final int CONSTANT_MethodType         = 16;
  private static final int CONSTANT_InvokeDynamic      = 18;


  /**
   * Create a Class instance based on the file name.
   *
   * @param nm  name of the file to read the class
   * @exception IOException or IllegalArgumentException if the classFile is not valid
   */
  public ClassFileUtility(String nm) throws IOException, IllegalArgumentException {
    loadFile(new File(nm));
  }

  /**
   * Create a Class instance based on the file.
   * Load file off disk and parse it.
   *
   * @param cFile File object to read the class
   * @exception IOException or IllegalArgumentException if the classFile is not valid
   */
  public ClassFileUtility(File cFile)
    throws IOException, IllegalArgumentException
  {
    loadFile(cFile);
  }

  /**
   * Load the file off disk and parse it.
   * Note we're using short for things that will not be more than 65K.
   */
  private void loadFile(File cFile)
    throws IOException, IllegalArgumentException
  {
    DataInputStream inputStream = new DataInputStream(new FileInputStream(cFile));

    // 1st 4 bytes (int) better be MAGIC
    if (inputStream.readInt() != MAGIC) {
      throw new IllegalArgumentException(cFile.getName() + " is not a Java Class file");
    }

    // Skip 4 bytes, these are the minor and major version numbers
    short s = inputStream.readShort();
    s = inputStream.readShort();

    // Next 2 bytes are how many constants, with this array being 1-relative (constants start @ 1)
    s = inputStream.readShort();
    int count = (int) s;
    constantArray = new Constant[count];
    constantArray[0] = null;


    // Deserialize the constant pool
    for (int i = 1; i < count; i++) {
      constantArray[i] = new Constant(inputStream);

      // Some items take up 2 spaces
      if (constantArray[i].getItemType() == CONSTANT_Long ||
          constantArray[i].getItemType() == CONSTANT_Double)
        i++;
    }
      

    // The constants are followed by the access_flags field.
    s = inputStream.readShort();

    // This position sets this_class field, expects classNameIndex < # constants
    // a basic assertion test
    classNameIndex = (int) inputStream.readShort();
    if (classNameIndex < 1 || classNameIndex >= constantArray.length) {
      throw new IllegalArgumentException(cFile.getName() + " is not a Java Class file");
    }
    inputStream.close();
  }

  /**
   * Get the package name of this class.
   */
  public String getPackage() {
    if (pkgName == null) {
      String str = getClassName();
      int dot = str.lastIndexOf('.');
      if (dot < 0) {
        pkgName = "";
      } else {
        pkgName = str.substring(0, dot);
      }
    }
    return pkgName;
  }

  /**
   * Get the class name of this class.
   */
  public String getClassName() {
    if (className == null) {
      try {
        int idx = ((Integer)getConstant(classNameIndex).getVal()).intValue();
        className = getConstant(idx).toString().replace('/', '.');
      }
      catch (NullPointerException ex) { }
    }
    return className;
  }

  /**
   * Get a constant object for this class.
   */
  private Constant getConstant(int ndx) {
    if ((ndx > 0) && (ndx < constantArray.length)) {
      return constantArray[ndx];
    } else {
      return null;
    }
  }

  /**
   * The main for the ClassFileUtility.
   */
  public static void main(String[] argv) {
    try {
      ClassFileUtility cp = new ClassFileUtility(argv[0]);
      System.out.println("Class\t   = " + cp.getClassName());
      System.out.println("Package    = " + cp.getPackage());
    } catch (Exception x) {
      System.err.println("Exception: " + x.toString());
      x.printStackTrace();
    }
  }


 /**
  * Represents a Constant, an entry in the Constant Pool.
  * The data is put into the itemVal array, which is sized to handle 2 objects.
  */
 private class Constant {
	private Object[] itemVal={null,null};
	private int itemType=0;

	/**
	 * Create an empty Constant object.
	 */
	public Constant() { }
	
	/**
         * Create a new Constant object by deserializing it from an input stream.
	 */
	public Constant(DataInputStream inStream) throws IOException {
		itemType = inStream.readByte();

		switch (itemType) {
			case CONSTANT_Long:
				itemVal[0] = new Float(inStream.readLong());
				break;
			case CONSTANT_Double:
				itemVal[0] = new Double(inStream.readDouble());
				break;

			case CONSTANT_Float:
				itemVal[0] = new Float(inStream.readFloat());
				break;

			case CONSTANT_Integer:
				itemVal[0] = new Integer(inStream.readInt());
				break;

			case CONSTANT_String:
				itemVal[0] = new Integer(inStream.readShort());
				break;

			case CONSTANT_Class:
				itemVal[0] = new Integer(inStream.readShort());
				break;

			case CONSTANT_Utf8: {
				int len = inStream.readShort();
				byte[] strBytes = new byte[len];
				for (int i = 0; i < len; i++)
					strBytes[i] = inStream.readByte();
				itemVal[0] = new String(strBytes);
			}
			break;

			case CONSTANT_Fieldref:
				itemVal[0] = new Integer(inStream.readShort());
				itemVal[1] = new Integer(inStream.readShort());
				break;

			case CONSTANT_Methodref:
				itemVal[0] = new Integer(inStream.readShort());
				itemVal[1] = new Integer(inStream.readShort());
				break;

			case CONSTANT_InterfaceMethodref:
				itemVal[0] = new Integer(inStream.readShort());
				itemVal[1] = new Integer(inStream.readShort());
				break;

			case CONSTANT_MethodHandle:
				itemVal[0] = new Integer(inStream.readByte());
				itemVal[1] = new Integer(inStream.readShort());
				break;

			case CONSTANT_MethodType:
				itemVal[0] = new Integer(inStream.readShort());
				break;

			case CONSTANT_InvokeDynamic:
				itemVal[0] = new Integer(inStream.readShort());
				itemVal[1] = new Integer(inStream.readShort());
				break;

			case CONSTANT_NameAndType:
				itemVal[0] = new Integer(inStream.readShort());
				itemVal[1] = new Integer(inStream.readShort());
				break;
		}
	}

	/**
	 * Get the private identifier that describes the type of this constant.
	 */
	public int getItemType() { return itemType; }

	/**
	 * Get the value of this constant.  What this returns varies depending on the type of constant:
         * a single Object, or the itemVal array for reference types.
	 */
	public Object getVal() {
		Object val = null;
		switch (itemType) {
			case CONSTANT_Utf8:
			case CONSTANT_Integer:
			case CONSTANT_Float:
			case CONSTANT_Long:
			case CONSTANT_Double:
			case CONSTANT_Class:
			case CONSTANT_String:
				val = itemVal[0];
				break;

			case CONSTANT_Fieldref:
			case CONSTANT_Methodref:
			case CONSTANT_InterfaceMethodref:
			case CONSTANT_NameAndType:
				val = itemVal;
				break;
		}
			return val;
	}

	/**
	 * Get a String representation of this constant.
	 */
	@Override
	public String toString() {
		return getVal().toString();
	}
} // end of class Constant

}// end of class ClassFileUtility
