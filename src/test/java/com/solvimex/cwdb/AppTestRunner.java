package com.solvimex.cwdb;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Method;

/**
 * Starts a fresh backend stand-in for each test before Robolectric creates the application, so
 * that TheApp's first requests already reach it. Backend is loaded by the test's own class
 * loader, so the test sees the same server.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        backend(bootstrappedMethod).getMethod("start").invoke(null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected void afterTest(FrameworkMethod method, Method bootstrappedMethod) {
        super.afterTest(method, bootstrappedMethod);
        try {
            backend(bootstrappedMethod).getMethod("stop").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> backend(Method bootstrappedMethod) throws ClassNotFoundException {
        return bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass(Backend.class.getName());
    }
}
