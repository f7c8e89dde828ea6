/*
 * Swing file-chooser filter that shows folders and files with any of the given extensions. It
 * labels itself with the description, optionally followed by the extension list.
 */
package kz.selvarel;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Фильтр выбора ключевых файлов: папки и файлы с указанными расширениями.
 */
public class KeyFileFilter extends FileFilter {

	private final String[] extensions;
	private final String description;
	private boolean extensionListInDescription = true;

	public KeyFileFilter(String[] extensions, String description) {
		this.extensions = extensions;
		this.description = description;
	}

	public void setExtensionListInDescription(boolean extensionListInDescription) {
		this.extensionListInDescription = extensionListInDescription;
	}

	@Override
	public boolean accept(File file) {
		if (file.isDirectory()) {
			return true;
		}
		String name = file.getName().toLowerCase();
		for (String extension : extensions) {
			// The match ignores case and trims the extension: with extension " P12", "KEY.p12"
			// matches.
			if (name.endsWith("." + extension.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		if (!extensionListInDescription) {
			return description;
		}
		// For {"p12", "pfx"} and "Keys" this gives "Keys (*.p12, *.pfx)".
		return description + " (*." + String.join(", *.", extensions) + ")";
	}
}
