/*
 * Holds one mapplet's description as a serializable bean: its category, key, name, class and
 * package names, signature, description, source text and compiled class bytes. It also holds
 * parallel name and class arrays for inputs, outputs, imports and class-level variables, plus
 * per-derivative counts. String setters copy the value into a new String object, while array and
 * byte-content setters keep the caller's reference. Two getters derive a value when their field is
 * empty: the class name falls back to the name, and the package falls back to a name built from
 * the key. clone builds a new instance through these getters and setters, copying most of the
 * arrays.
 */
package zenvizo.transform;

import java.io.Serializable;

public class MappletDefinition implements Serializable
{
    /**
     * Every field here is non-transient, so adding, removing or retyping one changes the
     * serialized form this fixed id stands for, and previously stored instances may no longer read
     * back.
     */
    static final long serialVersionUID = -4612255333370246609L;

    /**
     * Public int codes; setCategory and setMappletType store any int without checking it against
     * these values.
     */
    public final static int CATEGORY = -2;
    public final static int UNDEFINED = -1;
    public final static int USERDEF = 0;
    public final static int SYSTEM = 1;
    int category;
    String key;
    String name;

    String className;
    String packageName;

    String signature;
    String desc;
    String srcCode;
    int mappletType;
    /**
     * Array setters and getters pass the same array in and out, so a caller that edits a returned
     * array changes this definition; nothing here keeps the name and class arrays the same length.
     */
    String[] inputNames;
    String[] inputClasses;

    String[] outputClasses;
    String[] outputNames;
    String[] imports;
    String[] metaParam;
    String[] classVarNames; // variable defined at class level
    String[] classVarClasses;
    int[] derivativeParamsCount;
    int[] derivativeOutputCount;
    String derivativeName;
    /**
     * clone hands this same byte array to the copy, so both definitions share it.
     */
    byte[] mappletClassContent;
    boolean isIterative;

    public void setCategory(int val)
    {
        category = val;
    }

    public int getCategory()
    {
        return category;
    }

    /**
     * A non-null value is copied into a new String object and null stays null; the other String
     * setters below use the same pattern.
     */
    public void setKey(String val)
    {
        if (val != null)
            this.key = new String(val);
        else
            this.key = null;
    }

    public String getKey()
    {
        return this.key;
    }

    public void setName(String s)
    {
        if (s != null)
            this.name = new String(s);
        else
            this.name = null;
    }

    public String getName()
    {
        return this.name;
    }

    public void setDerivativeName(String s)
    {
        if (s != null)
            this.derivativeName = new String(s);
        else
            this.derivativeName = null;
    }

    public String getDerivativeName()
    {
        return this.derivativeName;
    }

    /**
     * The array itself is stored, not a copy; see the getter's note for how entries are grouped
     * per derivative.
     */
    public void setDerivativeParamsCount(int[] s)
    {
        derivativeParamsCount = s;
    }

    /**
     * 数组长度是所有派生队列长度之和，两个派生队列，一长2一长3，数组长度就是5,
     * 从前往后，前2个参数就是派生队列0的，后面3的参数就是派生队列1的
     */
    public int[] getDerivativeParamsCount()
    {
        return derivativeParamsCount;
    }

    public void setDerivativeOutputCount(int[] s)
    {
        derivativeOutputCount = s;
    }

    public int[] getDerivativeOutputCount()
    {
        return derivativeOutputCount;
    }

    public void setClassName(String s)
    {
        if (s != null)
            className = new String(s);
        else
            className = null;
    }

    /**
     * When className is null or empty, the current name is copied into it, so a later setName no
     * longer changes the class name. If name is also null, the result is null and the field stays
     * unset. toString and clone reach this getter too, so they can set className as a side effect.
     */
    public String getClassName()
    {
        if (className == null || className.length() == 0)
            setClassName(name);
        return className;
    }

    /**
     * Only the exact value zenvizo.transform.mapplets is stored. Any other value, including null,
     * is ignored and the previous package stays in place, so a stored package can't be cleared
     * here.
     */
    public void setPackageName(String s)
    {
        if ("zenvizo.transform.mapplets".equals(s))
            this.packageName = new String(s);
    }

    /**
     * When no package is stored, the name is rebuilt from the key on every call, e.g. key k7 gives
     * mapplets.k7, so it follows later key changes.
     */
    public String getPackageName()
    {
        if (this.packageName != null && this.packageName.length() > 0)
            return this.packageName;
        else
            return "mapplets." + getKey();
    }

    public void setSignature(String s)
    {
        if (s != null)
            signature = new String(s);
        else
            signature = null;
    }

    public String getSignature()
    {
        return signature;
    }

    public void setDescription(String s)
    {
        if (s != null)
            this.desc = new String(s);
        else
            this.desc = null;
    }

    public String getDescription()
    {
        return this.desc;
    }

    public void setMappletSource(String s)
    {
        if (s != null)
            this.srcCode = new String(s);
        else
            this.srcCode = null;
    }

    public String getMappletSource()
    {
        return this.srcCode;
    }

    public void setMappletClassContent(byte[] val)
    {
        this.mappletClassContent = val;
    }

    public byte[] getMappletClassContent()
    {
        return this.mappletClassContent;
    }

    public void setIterative(boolean b)
    {
        this.isIterative = b;
    }

    public boolean isIterative()
    {
        return this.isIterative;
    }

    public void setMappletType(int t)
    {
        this.mappletType = t;
    }

    public int getMappletType()
    {
        return this.mappletType;
    }

    public void setInputNames(String[] s)
    {
        inputNames = s;
    }

    public String[] getInputNames()
    {
        return inputNames;
    }

    public void setInputClasses(String[] s)
    {
        inputClasses = s;
    }

    public String[] getInputClasses()
    {
        return inputClasses;
    }

    public void setOutputClasses(String[] s)
    {
        outputClasses = s;
    }

    public String[] getOutputClasses()
    {
        return outputClasses;
    }

    public void setOutputNames(String[] s)
    {
        outputNames = s;
    }

    public String[] getOutputNames()
    {
        return outputNames;
    }

    public void setImports(String[] s)
    {
        imports = s;
    }

    public String[] getImports()
    {
        return imports;
    }

    public void setMetaParam(String[] val)
    {
        metaParam = val;
    }

    public String[] getMetaParam()
    {
        return metaParam;
    }

    public void setClassVariableNames(String[] s)
    {
        classVarNames = s;
    }

    public String[] getClassVariableNames()
    {
        return classVarNames;
    }

    public void setClassVariableClasses(String[] s)
    {
        classVarClasses = s;
    }

    public String[] getClassVariableClasses()
    {
        return classVarClasses;
    }

    /**
     * Builds a new instance through the setters instead of Object.clone, so the class needs no
     * Cloneable. Since getClassName fills className from name, the copy gets an explicit class
     * name even when the source had none. A package name derived from the key is dropped by
     * setPackageName, so the copy derives it again from the same key.
     */
    public Object clone()
    {
        MappletDefinition mDef = new MappletDefinition();

        mDef.setCategory(getCategory());
        mDef.setName(getName());
        mDef.setPackageName(getPackageName());
        mDef.setKey(getKey());
        mDef.setClassName(getClassName());
        mDef.setDescription(getDescription());
        mDef.setMappletType(getMappletType());
        mDef.setSignature(getSignature());
        mDef.setMappletSource(getMappletSource());
        mDef.setMappletClassContent(getMappletClassContent());
        mDef.setDerivativeName(getDerivativeName());
        mDef.setIterative(isIterative());
        // Each String array is copied element by element into a new array. A null element makes
        // new String throw NullPointerException, which is caught, so that slot stays null and
        // copying goes on.
        if (inputNames != null)
        {
            String[] copy = new String[inputNames.length];
            for (int i = 0; i < inputNames.length; i++)
                try
                {
                    copy[i] = new String(inputNames[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setInputNames(copy);
        }
        if (inputClasses != null)
        {
            String[] copy = new String[inputClasses.length];
            for (int i = 0; i < inputClasses.length; i++)
                try
                {
                    copy[i] = new String(inputClasses[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setInputClasses(copy);
        }
        if (outputClasses != null)
        {
            String[] copy = new String[outputClasses.length];
            for (int i = 0; i < outputClasses.length; i++)
                try
                {
                    copy[i] = new String(outputClasses[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setOutputClasses(copy);
        }
        if (imports != null)
        {
            String[] copy = new String[imports.length];
            for (int i = 0; i < imports.length; i++)
                try
                {
                    copy[i] = new String(imports[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setImports(copy);
        }
        if (metaParam != null)
        {
            String[] copy = new String[metaParam.length];
            for (int i = 0; i < metaParam.length; i++)
                try
                {
                    copy[i] = new String(metaParam[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setMetaParam(copy);
        }
        if (classVarNames != null)
        {
            String[] copy = new String[classVarNames.length];
            for (int i = 0; i < classVarNames.length; i++)
                try
                {
                    copy[i] = new String(classVarNames[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setClassVariableNames(copy);
        }
        if (classVarClasses != null)
        {
            String[] copy = new String[classVarClasses.length];
            for (int i = 0; i < classVarClasses.length; i++)
                try
                {
                    copy[i] = new String(classVarClasses[i]);
                }
                catch (Exception e)
                {
                }
            mDef.setClassVariableClasses(copy);
        }
        // Counts go into a fresh int array, so changing one definition's counts leaves the other's
        // alone.
        if (derivativeParamsCount != null)
        {
            int[] idx = new int[derivativeParamsCount.length];
            for (int i = 0; i < derivativeParamsCount.length; i++)
                try
                {
                    idx[i] = derivativeParamsCount[i];
                }
                catch (Exception e)
                {
                }
            mDef.setDerivativeParamsCount(idx);
        }
        // These two arrays get a shallow clone: new arrays that hold the same String references
        // and int values.
        if (outputNames != null)
            mDef.setOutputNames(outputNames.clone());
        if (derivativeOutputCount != null)
            mDef.setDerivativeOutputCount(derivativeOutputCount.clone());

        return mDef;
    }

    /**
     * Writes the scalar fields one per line, using the platform line separator. Arrays are
     * appended through StringBuffer.append(Object), so each prints in its Object.toString form
     * rather than its contents. The compiled bytes show only as Null or Not Null, and output
     * names, imports, class variables and derivative data are not printed.
     */
    public String toString()
    {
        String ls = System.getProperty("line.separator");
        StringBuffer buff = new StringBuffer();
        buff.append("category:").append(this.getCategory()).append(ls);
        buff.append("key:").append(this.getKey()).append(ls);
        buff.append("name:").append(this.getName()).append(ls);
        buff.append("class name:").append(this.getClassName()).append(ls);
        buff.append("package:").append(this.getPackageName()).append(ls);
        buff.append("signature:").append(this.getSignature()).append(ls);
        buff.append("description:").append(this.getDescription()).append(ls);
        buff.append("source:").append(this.getMappletSource()).append(ls);
        buff.append("mtype:").append(this.getMappletType()).append(ls);
        buff.append("inname:").append(this.getInputNames()).append(ls);
        buff.append("inclass:").append(this.getInputClasses()).append(ls);
        buff.append("metaparam:").append(this.getMetaParam()).append(ls);
        buff.append("outclass:").append(this.getOutputClasses()).append(ls);
        buff.append("compiled:").append(this.getMappletClassContent() == null ? "Null" : "Not Null").append(ls);
        return buff.toString();
    }

}
