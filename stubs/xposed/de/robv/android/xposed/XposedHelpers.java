/*
 * Stand-in for the Xposed framework: findAndHookMethod as a module calls it, and the host's side
 * that a phone's framework does, loadPackage (the start-up that loads the classes named in
 * xposed_init) and callMethod (a call that runs through the hooks of the method it reaches).
 */
package de.robv.android.xposed;

import android.util.Log;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedHelpers {
    private static final Map<Method, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedHelpers() {
    }

    /**
     * Unlike Xposed, this only records the hook and returns nothing; the hook runs only for calls
     * made through callMethod, not for direct calls to the method.
     */
    public static void findAndHookMethod(Class<?> clazz, String name, Object... typesAndHook) {
        if (typesAndHook.length == 0 || !(typesAndHook[typesAndHook.length - 1] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback given for " + name);
        }
        Class<?>[] types = new Class<?>[typesAndHook.length - 1];
        try {
            for (int i = 0; i < types.length; i++) {
                Object type = typesAndHook[i];
                types[i] = type instanceof Class ? (Class<?>) type : Class.forName((String) type, false, clazz.getClassLoader());
            }
            Method method = clazz.getDeclaredMethod(name, types);
            HOOKS.computeIfAbsent(method, key -> new CopyOnWriteArrayList<>())
                .add((XC_MethodHook) typesAndHook[typesAndHook.length - 1]);
        } catch (ClassNotFoundException | NoSuchMethodException error) {
            throw new NoSuchMethodError(clazz.getName() + "#" + name + Arrays.toString(types));
        }
    }

    /** Calls the method of that name and argument count that the object's class reaches, through its hooks. */
    public static Object callMethod(Object object, String name, Object... args) {
        // Matches by name and argument count only, taking the first found from the object's class
        // upward, whereas Xposed picks the best match by argument types.
        Method method = findMethod(object.getClass(), name, args.length);
        method.setAccessible(true);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = object;
        param.args = args;
        List<XC_MethodHook> hooks = HOOKS.getOrDefault(method, new ArrayList<>());
        // Every before hook runs even after one sets a result, and after hooks run in this same
        // order, whereas Xposed stops at that hook and runs after hooks in reverse.
        for (XC_MethodHook hook : hooks) {
            try {
                hook.beforeHookedMethod(param);
            } catch (Throwable error) {
                Log.e("Xposed", "before hook of " + method + " failed", error);
            }
        }
        if (!param.returnEarly) {
            try {
                param.result = method.invoke(object, param.args);
            } catch (InvocationTargetException error) {
                param.throwable = error.getCause();
            } catch (IllegalAccessException error) {
                throw new IllegalStateException(error);
            }
        }
        for (XC_MethodHook hook : hooks) {
            try {
                hook.afterHookedMethod(param);
            } catch (Throwable error) {
                Log.e("Xposed", "after hook of " + method + " failed", error);
            }
        }
        if (param.throwable instanceof RuntimeException) throw (RuntimeException) param.throwable;
        if (param.throwable instanceof Error) throw (Error) param.throwable;
        if (param.throwable != null) throw new IllegalStateException(param.throwable);
        return param.result;
    }

    private static Method findMethod(Class<?> clazz, String name, int count) {
        for (Class<?> type = clazz; type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == count && !method.isSynthetic()) return method;
            }
        }
        throw new NoSuchMethodError(clazz.getName() + "#" + name);
    }

    /** The framework's start at app launch: each class named in xposed_init is made and told of the app. */
    public static void loadPackage(String packageName, String processName, ClassLoader classLoader) throws Throwable {
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = packageName;
        param.processName = processName;
        param.classLoader = classLoader;
        try (InputStream in = XposedHelpers.class.getClassLoader().getResourceAsStream("assets/xposed_init")) {
            if (in == null) throw new IllegalStateException("no assets/xposed_init on the class path");
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = lines.readLine()) != null;) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                Object module = Class.forName(line, true, XposedHelpers.class.getClassLoader()).getDeclaredConstructor().newInstance();
                ((IXposedHookLoadPackage) module).handleLoadPackage(param);
            }
        }
    }
}
