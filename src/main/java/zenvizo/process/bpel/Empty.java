/*
 * Declares an activity kind that adds no fields or methods to Activity.
 */
package zenvizo.process.bpel;

public class Empty extends Activity {
}
