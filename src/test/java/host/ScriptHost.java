package host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The example host for a test: the records of a script (its lines before a marker, "# Jobs"), then the test's lines. */
public class ScriptHost {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final PluginHost host = new PluginHost(new PrintStream(printed, true, StandardCharsets.UTF_8));

    /** An empty host. */
    public ScriptHost() {
    }

    public ScriptHost(String script) throws Exception {
        this(script, "# Jobs");
    }

    public ScriptHost(String script, String marker) throws Exception {
        for (String line : Files.readAllLines(Path.of(script), StandardCharsets.UTF_8)) {
            if (line.startsWith(marker)) {
                break;
            }
            host.run(line);
        }
    }

    /** Runs the lines; what they printed. */
    public String run(String... lines) throws ReflectiveOperationException {
        printed.reset();
        for (String line : lines) {
            host.run(line);
        }
        return printed();
    }

    /** What was printed since the last run began. */
    public String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    public FormView view() {
        return host.view();
    }
}
