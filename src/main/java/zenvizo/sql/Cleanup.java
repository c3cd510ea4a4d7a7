/*
 * Timer task that hands each run to the SmartQuery given at construction.
 */
package zenvizo.sql;

import java.util.TimerTask;

class Cleanup extends TimerTask {

    SmartQuery smartQuery;

    Cleanup(SmartQuery sq) {
        smartQuery = sq;
    }

    public void run() {
        smartQuery.cleanup();
    }
}
