package zenvizo.record;

public class DomChecker {

    /**
     * main -- run simple test
     *
     * @param argv    command arguments
     **/

    public static void main(String[] argv) throws Throwable {

        DomIndexedRecordImpl xrec = new DomIndexedRecordImpl();
        xrec.setRecordName("dummy");

    }
}
