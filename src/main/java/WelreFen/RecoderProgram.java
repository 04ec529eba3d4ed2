package WelreFen;

import java.io.File;

import recoder.ServiceConfiguration;
import recoder.io.DefaultSourceFileRepository;
import recoder.io.SourceFileRepository;
import recoder.util.FileCollector;

/**
 * Prepares a service configuration for the importer and loads its inputs.
 */
public class RecoderProgram {
	/**
	 * Installs a TErrorHandler, makes sure java.lang.Object can be found and parses every
	 * argument: a folder gives every .java file under it, a file gives its own compilation unit.
	 */
	public static void setup(ServiceConfiguration sc, Class main, String[] args) throws Exception {
		// Installed before any parsing, so problems met while loading the files below go to this
		// handler.
		sc.getProjectSettings().setErrorHandler(new TErrorHandler());
		// A false result ends setup before any argument is read.
		if (!sc.getProjectSettings().ensureSystemClassesAreInPath())
			throw new Exception("Cannot find the system classes (java.lang.Object) in the class path");
		SourceFileRepository sfr = sc.getSourceFileRepository();
		for (String arg : args) {
			// Relative arguments resolve against the working directory.
			File file = new File(arg).getAbsoluteFile();
			if (file.isDirectory()) {
				FileCollector files = new FileCollector(file);
				while (files.next(DefaultSourceFileRepository.JAVA_FILENAME_FILTER))
					sfr.getCompilationUnitFromFile(files.getFile().getPath());
			} else {
				sfr.getCompilationUnitFromFile(file.getPath());
			}
		}
	}
}
