/*
 * Converts property values between Nashorn script values and the Java values a JPA store keeps,
 * with one enum constant per schema datatype. Each constant names the Java class of its column
 * through toClass, turns a stored value into a script value with jpaToJs, and turns a script value
 * into a storable one with jsToJpa. In jsToJpa, null and StoreHelper.undefined both become null.
 * Every constant except STRING throws IllegalArgumentException, naming the value's class and the
 * datatype, when given a kind of value it does not accept. OBJECT and ARRAY keep their values as
 * JSON text in a String column.
 */
package org.glassfish.avatar.runtime.service.model;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;

import org.openjdk.nashorn.internal.objects.NativeDate;
import org.openjdk.nashorn.internal.objects.NativeNumber;
import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.glassfish.avatar.runtime.JSON;

public enum Datatype {

    STRING {
        @Override
        Class<?> toClass() {
            return String.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return value;
        }

        @Override
        Object jsToJpa(Object value) {
            if (value instanceof Number) {
                // Nashorn's own number-to-string with radix 10 gives the JavaScript spelling, so a
                // double 3.0 is stored as "3" rather than Java's "3.0".
                return NativeNumber.toString(value, 10);
            } else {
                // Every other value, booleans and script objects included, is stored through its
                // Java toString, so STRING never rejects input.
                return value == null || value == StoreHelper.undefined ? null :
                        value.toString();
            }
        }
    },
    NUMBER {
        @Override
        Class<?> toClass() {
            return Number.class;
        }

        @Override
        Object jpaToJs(Object value) {
            // Whatever numeric class the store returned reaches script as a double, the only
            // number kind JavaScript has.
            return value == null ? null : ((Number)value).doubleValue();
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof Number) {
                 // Any Number is stored as a double, so an Integer 5 becomes 5.0.
                 return ((Number)value).doubleValue();
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    DECIMAL {
        @Override
        Class<?> toClass() {
            return BigDecimal.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return value;
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof BigDecimal) {
                return value;
            } else if (value instanceof Number) {
                // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes 0.1 rather than
                // the long exact binary expansion that new BigDecimal(0.1) would give.
                return BigDecimal.valueOf(((Number)value).doubleValue());
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    INTEGER {
        @Override
        Class<?> toClass() {
            return BigInteger.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return value;
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof BigInteger) {
                return value;
            } else if (value instanceof Number) {
                // longValue drops the fraction toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                return BigInteger.valueOf(((Number)value).longValue());
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    BOOLEAN {
        @Override
        Class<?> toClass() {
            return Boolean.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return value;
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof Boolean) {
                // Only a real Boolean passes; a string such as "true" falls through to the
                // exception below.
                return value;
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    DATE {
        // Milliseconds are truncated so that values survive
        // JavaScript -> Java -> JavaScript round trips
        private long roundToSeconds(long millis) {
            // Integer division drops the sub-second part toward zero: 1,999 becomes 1,000 and
            // -1,500 becomes -1,000.
            return (millis / 1000) * 1000;
        }

        @Override
        Class<?> toClass() {
            return Calendar.class;
        }

        @Override
        Object jpaToJs(Object value) {
            if (value == null) {
                return null;
            } else {
                Calendar calendar = (Calendar)value;
                // The new date's initial time does not matter, because setTime on the next line
                // replaces it with the rounded instant.
                NativeDate ndate = (NativeDate)NativeDate.construct(true, null);
                NativeDate.setTime(ndate, roundToSeconds(calendar.getTimeInMillis()));
                return ndate;
            }
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof NativeDate) {
                // The instance carries the default time zone, but only the instant is set, so the
                // stored moment does not depend on that zone.
                Calendar calendar = Calendar.getInstance();
                long millis = ((Double)NativeDate.getTime(value)).longValue();
                // Rounding again in jpaToJs changes nothing: 1,500 ms in gives 1,000 ms back.
                calendar.setTimeInMillis(roundToSeconds(millis));
                return calendar;
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    OBJECT {
        @Override
        Class<?> toClass() {
            // A String class because the object is held as JSON text, written by jsToJpa and
            // parsed back by jpaToJs.
            return String.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return JSON.parse((String)value);
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof ScriptObject &&
                !(((ScriptObject)value).isArray())) {
                // Arrays are refused here even though they are script objects; they belong to
                // ARRAY, which applies the opposite isArray test.
                return JSON.stringify(value);
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    },
    ARRAY {
        @Override
        Class<?> toClass() {
            return String.class;
        }

        @Override
        Object jpaToJs(Object value) {
            return JSON.parse((String)value);
        }

        @Override
        Object jsToJpa(Object value) {
            if (value == null || value == StoreHelper.undefined) {
                return null;
            } else if (value instanceof ScriptObject &&
                ((ScriptObject)value).isArray()) {
                return JSON.stringify(value);
            }
            throw new IllegalArgumentException("Unable to convert value of type " +
                    value.getClass() + " to " + this.toString());
        }
    };

    /**
     * Default access keeps these three conversions within this package; jpaToJs receives values
     * read from the store and jsToJpa receives values coming from script.
     */
    abstract Class<?> toClass();
    abstract Object jpaToJs(Object value);
    abstract Object jsToJpa(Object value);

}
