package app.util;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 反射联动的帮助类
 */
public class ReflectUtils {
    private static final String TAG = "ReflectUtils";

    /**
     * 调用空参方法
     * @param invoker 调用者
     * @param methodName 方法名称
     * @return 方法的返回值，失败时为null
     */
    public static Object invokeNoArgMethod(Object invoker, String methodName) {
        Object object = null;
        if (invoker != null && !TextUtils.isEmpty(methodName)) {
            try {
                // Passing null as the parameter types finds the public no-arg method, and
                // getMethod also finds methods inherited from superclasses, but only public ones.
                Method method = invoker.getClass().getMethod(methodName, (Class<?>[]) null);
                method.setAccessible(true);
                object = method.invoke(invoker, (Object[]) null);
            } catch (Exception e) {
                // Any lookup or invocation failure, including an exception thrown by the target
                // method itself, is logged and turned into a null return.
                Logger.error(TAG, e.getMessage());
            }
        }
        return object;
    }

    /**
     * 调用对象自身声明的方法
     *
     * @param invoker 调用者
     * @param methodName 方法名称
     * @param parameterTypes 参数类型
     * @param args 参数值
     * @return 方法的返回值，失败时为null
     */
    @SuppressLint("SecDev_Quality_DR_34")
    public static Object callObjectMethod(Object invoker, String methodName,
                                          Class<?>[] parameterTypes, Object... args) {
        Object recObject = null;
        try {
            // getDeclaredMethod sees only methods declared on the runtime class itself, not
            // inherited ones, so a method that lives on a superclass fails and returns null.
            Method method = invoker.getClass().getDeclaredMethod(methodName, parameterTypes);
            method.setAccessible(true);
            recObject = method.invoke(invoker, args);
        } catch (Exception e) {
            // A null invoker also lands here: the NullPointerException from getClass is caught and
            // logged, and null is returned.
            Logger.error(TAG, "callObjectMethod (" + methodName + ") error = " + e);
        }
        return recObject;
    }

    /**
     * 创建对象
     * @param name 类名
     * @param paramsType 构造方法的参数类型
     * @param params 构造方法的参数
     * @return 创建的对象
     */
    public static Object createObject(String name, Class<?>[] paramsType, Object[] params) {
        try {
            Class<?> cls = findClass(name);
            if (cls == null) {
                return null;
            }
            // Both a missing class (null from findClass) and a constructor that does not match
            // paramsType produce null; callers cannot tell the two apart.
            Constructor<?> constructor = cls.getDeclaredConstructor(paramsType);
            constructor.setAccessible(true);
            return constructor.newInstance(params);
        } catch (Exception e) {
            Logger.error(TAG, "createObject: error = " + e);
        }
        return null;
    }

    /**
     * 查找指定名称的类
     * @param name 要查找的类名
     * @return 类型
     */
    public static Class<?> findClass(String name) {
        try {
            // Class.forName also initializes the class, so its static initializers run on the
            // first lookup.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            Logger.error(TAG, name + " is not found!");
        }
        return null;
    }

    /**
     * 带返回值的静态方法调用
     *
     * @param className  类名
     * @param methodName 方法名
     * @param paramTypes 参数类型
     * @param values     参数值
     * @return 方法的返回值，失败时为null
     */
    @SuppressLint("SecDev_Quality_DR_34")
    public static Object invokeStaticMethod(String className, String methodName,
                                            Class<?>[] paramTypes, Object[] values) {
        Object result = null;
        try {
            Class<?> onCls = findClass(className);
            // If findClass returned null, this line throws a NullPointerException, which the catch
            // below logs and turns into a null result.
            Method method = onCls.getMethod(methodName, paramTypes);
            // For a static method the receiver argument is ignored, so passing the Class object
            // here has no effect.
            result = method.invoke(onCls, values);
        } catch (Exception e) {
            Logger.error(TAG, "invokeStaticMethodForResult error = " + e);
        }
        return result;
    }

    /**
     * 向上查找rootView所在的AppWidgetHostView
     *
     * @param rootView 卡片根布局
     * @return 找到的AppWidgetHostView，没有则为null
     */
    public static AppWidgetHostView findWidgetHostView(View rootView) {
        if (rootView != null) {
            ViewParent viewParent = rootView.getParent();
            // Each step moves rootView one parent up; the walk ends at the first parent that is
            // not a View, such as the view root.
            while (viewParent instanceof View) {
                rootView = (View) viewParent;
                if (rootView instanceof AppWidgetHostView) {
                    return (AppWidgetHostView) rootView;
                }
                viewParent = rootView.getParent();
            }
        }
        return null;
    }

    /**
     * 判断widget是否挂载在Hiboard卡片中
     * @param rootView 卡片根布局
     * @return true为挂载在Hiboard卡片中，false则为未挂载
     */
    public static boolean isAttachedToHiboard(View rootView) {
        // rootView must be non-null. Only the nearest AppWidgetHostView ancestor is checked; the
        // walk stops there even if its package does not match.
        ViewParent viewParent = rootView.getParent();
        while (viewParent != null) {
            if (viewParent instanceof AppWidgetHostView) {
                String pkgName = ((AppWidgetHostView) viewParent).getContext().getPackageName();
                Logger.debug(TAG, "isAttachToHiboard " + pkgName);
                return TextUtils.equals(pkgName, "com.vivo.hiboard");
            }
            viewParent = viewParent.getParent();
        }
        return false;
    }

    /**
     * 查找类方法
     * @param cls 类名
     * @param name 方法名
     * @param parameterTypes 参数类型
     * @return 找到的方法，失败时为null
     */
    public static Method findDeclaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        Method method = null;
        if (cls != null && !TextUtils.isEmpty(name)) {
            try {
                // Declared methods only, so inherited methods are not found; any failure returns
                // null rather than a partial result.
                method = cls.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
                method = null;
            }
        }
        return method;
    }
}
