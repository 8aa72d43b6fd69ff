package brilato.simulation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;

/**
 * The workspace's plain text files: the "key=value" lines of one, and the items read from the files
 * of one folder.
 */
public class WorkspaceFiles {

	/** Reads one file into an item. */
	public interface Reader<T> {
		T read(File file) throws IOException;
	}

	/** The "key=value" lines of the file, in file order; lines starting with "#" are comments. */
	public static Map<String, String> readLines(File file) throws IOException {
		Map<String, String> lines = new LinkedHashMap<String, String>();
		// Split at the first "=", so a value may hold "=": "a = b=c" gives key "a" and value
		// "b=c". A repeated key replaces the earlier value but keeps its first position.
		for (String line : Files.readAllLines(file.toPath()))
			if (line.contains("=") && !line.trim().startsWith("#"))
				lines.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
		return lines;
	}

	/** The items of the files with the extension in the workspace's folder, by file name. */
	public static <T> List<T> readFolder(String folder, String extension, Reader<T> reader) {
		List<T> items = new ArrayList<T>();
		// A missing folder makes listFiles return null, which gives an empty list below.
		File[] files = new File(Platform.getInstanceLocation().getURL().getFile(), folder)
				.listFiles((dir, name) -> name.endsWith(extension));
		if (files != null) {
			// Sorted by path name, so items come in file name order whatever order the file system
			// lists them in.
			Arrays.sort(files);
			for (File file : files) {
				try {
					items.add(reader.read(file));
				} catch (IOException e) {
					// An unreadable file is left out of the list.
					e.printStackTrace();
				}
			}
		}
		return items;
	}
}
