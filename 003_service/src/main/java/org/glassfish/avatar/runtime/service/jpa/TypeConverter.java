package org.glassfish.avatar.runtime.service.jpa;

import java.util.Date;

import org.openjdk.nashorn.internal.objects.NativeDate;
import org.openjdk.nashorn.internal.runtime.ConsString;
import org.openjdk.nashorn.internal.runtime.JSType;

import org.eclipse.persistence.internal.helper.ConversionManager;

/**
 * Converts script values (Integer or Double numbers, String or ConsString text, Boolean, Date) to the
 * class of the attribute or id they are stored in.
 */
final class TypeConverter {

    private TypeConverter() {
    }

    static Object jsToJpa(Class<?> expected, Object js) {
        if (JavaScriptUtil.isNullOrUndefined(js)) {
            return null;
        }
        if (js instanceof NativeDate) {
            js = new Date((long) NativeDate.getTime(js));
        } else if (js instanceof ConsString || (expected == String.class && !(js instanceof String))) {
            // JS text, so the number 1 gives "1" and not "1.0"
            js = JSType.toString(js);
        }
        return ConversionManager.getDefaultManager().convertObject(js, expected);
    }
}
