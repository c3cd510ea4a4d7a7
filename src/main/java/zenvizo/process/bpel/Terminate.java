/*
 * Activity with no fields or methods of its own beyond Activity.
 */
package zenvizo.process.bpel;

public class Terminate extends Activity {
}
