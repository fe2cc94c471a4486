package selneza.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reflective calls into game classes whose members this build does not link against. */
public final class Reflection {
    private Reflection() {}

    /**
     * Calls the first no-argument method declared under one of the names, trying the names in order
     * and, for each, the class and then its superclasses; non-public methods are made accessible.
     */
    public static Object invoke(Object target, String[] names) throws ReflectiveOperationException {
        for (String name : names) {
            for (Method method : allMethods(target.getClass())) {
                if (!method.getName().equals(name) || method.getParameterCount() != 0) continue;
                method.setAccessible(true);
                return method.invoke(target);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "#" + Arrays.toString(names));
    }

    /**
     * Calls the method of that name whose parameters accept the arguments; a primitive parameter
     * accepts its box and a reference parameter accepts null.
     */
    public static Object invoke(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : allMethods(target.getClass())) {
            if (!method.getName().equals(name) || !accepts(method.getParameterTypes(), args)) continue;
            method.setAccessible(true);
            return method.invoke(target, args);
        }
        throw new NoSuchMethodException(target.getClass().getName() + "#" + name + "/" + args.length);
    }

    /** Declared fields of the class and all its superclasses, the class's own first. */
    public static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            fields.addAll(Arrays.asList(current.getDeclaredFields()));
        }
        return fields;
    }

    /** Declared methods of the class and all its superclasses, the class's own first. */
    public static List<Method> allMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            methods.addAll(Arrays.asList(current.getDeclaredMethods()));
        }
        return methods;
    }

    private static boolean accepts(Class<?>[] parameters, Object[] args) {
        if (parameters.length != args.length) return false;
        for (int i = 0; i < parameters.length; i++) {
            Class<?> parameter = parameters[i];
            if (args[i] == null) {
                if (parameter.isPrimitive()) return false;
            } else if (!box(parameter).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
