/*
 * Calls code, checks whether a class is present and launches activities, all by class name at
 * runtime, so callers need no compile-time dependency on the target classes.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

public class ReflectionLibrary {


    private static final String logTag = ReflectionLibrary.class.getSimpleName();

    /**
     * Looks up a public method by name and parameter types, then invokes it with a null receiver,
     * so only static methods work. Any failure is logged through ExternalLogger and yields null,
     * which is also what a void method returns.
     */
    public static Object call(Context context, ReflectionLibraryArgs ra) {

        Object result = null;

        try {

            Class<?> libraryClass = Class.forName(ra.getClassName());
            Method libraryMethod = libraryClass.getMethod(ra.getMethodName(), ra.getArgClassTypes());
            libraryMethod.setAccessible(true);
            result = libraryMethod.invoke(null, ra.getArgValues());

        } catch (Exception e) {

            ExternalLogger.ex(context, logTag, "Exception calling " + ra.getClassName() + ":" + ra.getMethodName(), e);

        }

        return result;

    }

    public static boolean isInstalled(String className) {
        boolean result = false;
        try {
            Class<?> start = Class.forName(className);
            result = true;
        } catch (ClassNotFoundException cnfe) {
            // nothing to do here
        }
        return result;

    }

    /**
     * Only ClassNotFoundException is caught; any exception thrown by startActivity reaches the
     * caller.
     */
    public static void startActivity(Context context, String className) {

        try {
            Class<?> start = Class.forName(className);
            Intent startIntent = new Intent(context, start);
            context.startActivity(startIntent);
        } catch (ClassNotFoundException cnfe) {
            // nothing to do here
        }

    }



}
