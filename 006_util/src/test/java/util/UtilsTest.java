/*
 * Checks that Utils.sayHello greets the given name with a fixed prefix followed by a non-empty
 * date part.
 */
package util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void sayHelloGreetsWithTheDate() {
        String s = new Utils().sayHello("Ann");
        assertTrue(s.startsWith("Hello Ann, Today is: ") && s.length() > "Hello Ann, Today is: ".length(), s);
    }
}
