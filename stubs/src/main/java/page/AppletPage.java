/*
 * Stand-in for the web page that holds an applet (the browser is not rebuilt).
 * Usage: AppletPage <applet class> [name=value ...] < page script
 * Loads the applet, answers its parameters from the name=value arguments, calls init() and start(),
 * then evaluates the page's JavaScript (Nashorn) from standard input line by line, the applet bound
 * as "applet", printing each line's value. The window's call(name, args) runs the script's function
 * of that name when the page defines one. At the end of input: stop(), destroy().
 */
package page;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import netscape.javascript.JSObject;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

public class AppletPage extends JSObject implements AppletStub {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();

	public static void main(String[] args) throws Exception {
		AppletPage page = new AppletPage();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			page.parameters.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		page.run(applet, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
		System.exit(0);
	}

	public void run(Applet applet, BufferedReader script) throws Exception {
		applet.setStub(this);
		JSObject.setWindow(applet, this);
		engine.put("applet", applet);
		applet.init();
		applet.start();
		String line;
		while ((line = script.readLine()) != null) {
			try {
				Object value = engine.eval(line);
				if (value != null) {
					System.out.println(value);
				}
			} catch (Exception e) {
				System.out.println("js error: " + e.getMessage());
			}
		}
		applet.stop();
		applet.destroy();
	}

	@Override
	public synchronized Object call(String methodName, Object... args) {
		Object function = engine.get(methodName);
		if (!(function instanceof ScriptObjectMirror) || !((ScriptObjectMirror) function).isFunction()) {
			return super.call(methodName, args);
		}
		try {
			return ((Invocable) engine).invokeFunction(methodName, args == null ? new Object[0] : args);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
