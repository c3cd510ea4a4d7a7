package zenvizo.transform;

public interface PostProcessor
{
    /**
     * post process the translated object
     * @param result the transformed object
     * @param context context for the post processor
     */
    public void postProcess(Object result,Object context);   
}
