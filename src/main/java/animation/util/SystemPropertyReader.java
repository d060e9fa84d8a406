/*
 * Reads an Android system property by reflection on android.os.SystemProperties.get. It returns
 * the supplied default if the class or method is missing or the call throws for any reason.
 */
package animation.util;

import java.lang.reflect.Method;

public class SystemPropertyReader {

    public static String getProperty(String key, String def) {
        String value = def;
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", String.class, String.class);
            // The class object is passed as the receiver; for a static method invoke ignores it.
            value = (String) method.invoke(clazz, key, def);
        } catch (Exception e) {
            // fall back to the default value
        }
        return value;
    }
}
