package util;

import java.util.Date;

/**
 * Utility class
 */
public class Utils {
    /**
     * function: sayHello method
     * return: Hello plus current time
     *
     * @param name: return Hello + name
     * @return : the contents of the final Hello + name + current time string
     */
    public String sayHello(String name) {
        Date date = new Date();
        // A null name prints as "null"; Date.toString uses the JVM default time zone.
        return "Hello " + name + ", Today is: " + date.toString();
    }
}
