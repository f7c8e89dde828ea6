/*
 * Stand-in for the browser's LiveConnect class netscape.javascript.JSObject (the page's window).
 * The page stand-in (page.AppletPage) registers a window for its applet; without a page the
 * window only prints the call.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JSObject {

	private static final Map<Applet, JSObject> windows = new ConcurrentHashMap<Applet, JSObject>();

	public static JSObject getWindow(Applet applet) {
		JSObject window = windows.get(applet);
		return window != null ? window : new JSObject();
	}

	public static void setWindow(Applet applet, JSObject window) {
		windows.put(applet, window);
	}

	public Object call(String methodName, Object... args) {
		System.out.println("js: " + methodName + "(" + (args == null ? "" : Arrays.toString(args).replaceAll("^\\[|\\]$", "")) + ")");
		return null;
	}
}
