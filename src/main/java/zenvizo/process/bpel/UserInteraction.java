/*
 * Activity subtype adding no fields or behaviour beyond a no-argument constructor.
 */
package zenvizo.process.bpel;

public class UserInteraction extends Activity {
    
    public UserInteraction() {
    }
}
