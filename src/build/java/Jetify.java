/*
 * Runs Jetifier's default configuration over each AAR path given and rewrites the file in place. A
 * ".jetified" marker next to each AAR that is at least as new as the AAR makes later runs skip
 * that file. Output goes to a temporary file first and is then moved over the original.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

/** Build step: rewrites the android.support references of the given AARs to AndroidX, in place. */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor processor = Processor.Companion.createProcessor3(
                ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, true, null);
        for (String path : args) {
            File aar = new File(path);
            File marker = new File(path + ".jetified");
            // An AAR replaced after its marker was made is newer than the marker, so it is
            // processed again.
            if (marker.exists() && marker.lastModified() >= aar.lastModified()) {
                continue;
            }
            File out = new File(path + ".tmp.aar");
            processor.transform2(Collections.singleton(new FileMapping(aar, out)), false, false);
            if (out.exists()) {
                Files.move(out.toPath(), aar.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // The marker is made only after the move, so a run that throws earlier leaves no
            // marker and the file is retried.
            marker.createNewFile();
        }
    }
}
