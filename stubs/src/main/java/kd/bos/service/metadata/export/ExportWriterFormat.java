/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.service.metadata.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The layout of an export or template sheet: the entity (name), its fields with their properties, entries (next). */
public class ExportWriterFormat {
    public String name;
    public List<String> fields = new ArrayList<>();
    public Map<String, Map<String, Object>> properties = new HashMap<>();
    public Map<String, List<String>> flexColumn = new HashMap<>();
    public List<ExportWriterFormat> next = new ArrayList<>();
}
