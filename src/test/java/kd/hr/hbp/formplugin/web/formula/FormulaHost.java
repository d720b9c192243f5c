package kd.hr.hbp.formplugin.web.formula;

import java.util.List;
import java.util.Map;

import host.FormView;
import host.ScriptHost;
import kd.bos.ext.form.control.CustomControl;

/** The example host with the records and the formula form of stubs/formula.script (its lines before "# Insert items"). */
class FormulaHost {
    private final ScriptHost host;

    FormulaHost() throws Exception {
        host = new ScriptHost("stubs/formula.script", "# Insert items");
    }

    FormulaHost run(String... lines) throws ReflectiveOperationException {
        host.run(lines);
        return this;
    }

    FormView view() {
        return host.view();
    }

    String printed() {
        return host.printed();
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
