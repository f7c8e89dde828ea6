package kz.selvarel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Drives the applets' dialogs from a test as a person would answer them. */
public class SwingDriver {

	public static <T> Future<T> start(Callable<T> call) {
		return Executors.newSingleThreadExecutor().submit(call);
	}

	/** What call printed to System.out, read as UTF-8. */
	public static String printed(Callable<?> call) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			call.call();
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	/** Waits for a showing window that holds a component of that type. */
	public static <T extends Component> T find(Class<T> type) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			for (Window window : Window.getWindows()) {
				T found = window.isShowing() ? find(window, type) : null;
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no window with " + type.getSimpleName());
	}

	private static <T extends Component> T find(Container container, Class<T> type) {
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Answers the file chooser with file, or cancels it when file is null. */
	public static JFileChooser choose(final File file) throws Exception {
		final JFileChooser chooser = find(JFileChooser.class);
		Thread.sleep(500); // a modal dialog hidden before its loop has begun may never return
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				if (file == null) {
					chooser.cancelSelection();
				} else {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			}
		});
		return chooser;
	}
}
