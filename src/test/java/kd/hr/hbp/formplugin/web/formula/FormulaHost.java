package kd.hr.hbp.formplugin.web.formula;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import host.FormView;
import host.PluginHost;
import kd.bos.ext.form.control.CustomControl;

/** The example host with the records and the formula form of stubs/formula.script (its lines before "# Job 1"). */
class FormulaHost {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final PluginHost host = new PluginHost(new PrintStream(printed, true, StandardCharsets.UTF_8));

    FormulaHost() throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/formula.script"), StandardCharsets.UTF_8)) {
            if (line.startsWith("# Job 1")) {
                break;
            }
            host.run(line);
        }
    }

    FormulaHost run(String... lines) throws ReflectiveOperationException {
        printed.reset();
        for (String line : lines) {
            host.run(line);
        }
        return this;
    }

    FormView view() {
        return host.view();
    }

    String printed() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** The last data sent to a custom control. */
    @SuppressWarnings("unchecked")
    Map<String, Object> lastSent(String key) {
        List<Object> sent = ((CustomControl) view().getControl(key)).getSent();
        return (Map<String, Object>) sent.get(sent.size() - 1);
    }

    Object value(String field) {
        return view().getModel().getValue(field);
    }
}
