package lifecycle;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Final clean-up at exit, when enabled: deletes the work folders (tomcat.&lt;port&gt;) that the
 * embedded Tomcat left in the working directory.
 */
public class CleanupHelper {
	public static boolean enabled = false;

	public static void cleanup() {
		// The whole name must match: tomcat.8080 is deleted, tomcat.8080.old is not. The result is
		// null when the working directory cannot be listed.
		File[] folders = new File(".").listFiles((dir, name) -> name.matches("tomcat\\.\\d+"));
		if (folders == null) {
			return;
		}
		for (File folder : folders) {
			try (Stream<Path> walk = Files.walk(folder.toPath())) {
				// Reverse order puts children before their folder, which must be empty to be
				// deleted. Failed deletions are ignored.
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				System.out.println("Unable to delete " + folder + ". " + e.getMessage());
			}
		}
	}
}
