/*
 * Mutable holder for what ReflectionLibrary.call needs: the class name, the method name, and
 * matching arrays of parameter types and argument values.
 */
package com.talvaria.android.wunelliutilities;

public class ReflectionLibraryArgs {

    private String className;
    private String methodName;
    /**
     * Must line up index by index with argValues: getMethod matches on these types, and invoke
     * receives the values in the same order.
     */
    private Class<?>[] argClassTypes;
    private Object[] argValues;

    /**
     * Stores the arrays as given, without copying them.
     */
    public ReflectionLibraryArgs(String className, String methodName, Class<?>[] argClassTypes, Object[] argValues) {
        this.className = className;
        this.methodName = methodName;
        this.argClassTypes = argClassTypes;
        this.argValues = argValues;
    }

    public Class<?>[] getArgClassTypes() {
        return argClassTypes;
    }

    public Object[] getArgValues() {
        return argValues;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setArgClassTypes(Class<?>[] argClassTypes) {
        this.argClassTypes = argClassTypes;
    }

    public void setArgValues(Object[] argValues) {
        this.argValues = argValues;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

}
