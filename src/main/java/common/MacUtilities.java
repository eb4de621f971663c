/*
 * Sets the dock icon and installs a quit handler through the Apple eawt Application API, reached
 * entirely by reflection so nothing binds to those classes at compile time. Each call throws when
 * the classes or methods cannot be found, and callers must handle the declared Exception.
 */
package common;

import java.awt.Image;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Klasse mit Zusatzfunktionalität für Mac-Rechner. Es wird reflektiv auf die Methoden zugegriffen.
 */
public class MacUtilities {
	
	private static Object getApplication() throws Exception {
		return Class.forName("com.apple.eawt.Application").getMethod("getApplication").invoke(null);
	}
	
	public static void setQuitHandler(final Runnable runnable) throws Exception {
		final Object application = getApplication();
		final Class quitHandlerInterface = Class.forName("com.apple.eawt.QuitHandler");
		// A dynamic proxy implements the QuitHandler interface; on any invocation it runs the
		// given runnable and then cancels the quit on args[1], so the application never exits on
		// its own here.
		Object handler = Proxy.newProxyInstance(MacUtilities.class.getClassLoader(), new Class[] {quitHandlerInterface}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				Method cancelQuitMethod = Class.forName("com.apple.eawt.QuitResponse").getMethod("cancelQuit");
				runnable.run();
				cancelQuitMethod.invoke(args[1]);
				return null;
			}
		});
		// The lookup uses the interface class as the parameter type to match the setQuitHandler
		// signature.
		Class.forName("com.apple.eawt.Application").getMethod("setQuitHandler", quitHandlerInterface).invoke(application, handler);
	}
	
	public static void setDockIconImage(Image image) throws Exception {
		Class.forName("com.apple.eawt.Application").getMethod("setDockIconImage", Image.class).invoke(getApplication(), image);
	}
	
}
