/*
 * Small file helpers: whole-file read and write through java.nio, and a Swing chooser for picking
 * a .p12 key file.
 */
package kz.selvarel.kalkan;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JFileChooser;

import kz.selvarel.KeyFileFilter;

public class FileUtil {

	public static byte[] getBytesFromFile(String path) throws IOException {
		return Files.readAllBytes(Paths.get(path));
	}

	public static void saveToFile(byte[] data, String path) throws IOException {
		// Creates the file if it is absent and replaces any content it already has.
		Files.write(Paths.get(path), data);
	}

	// Opens the key file chooser at initPath; the chosen file's path, null when cancelled.
	public static String selectFile(String initPath) {
		JFileChooser chooser = new JFileChooser(initPath);
		chooser.setDialogTitle("Укажите путь к ключевому файлу");
		// Folders stay visible so the user can browse, and among files only those ending in .p12
		// are listed.
		chooser.setFileFilter(new KeyFileFilter(new String[] { "p12" }, "Ключевые файлы"));
		if (chooser.showDialog(null, "Выбор") == JFileChooser.APPROVE_OPTION) {
			return chooser.getSelectedFile().getPath();
		}
		return null;
	}
}
