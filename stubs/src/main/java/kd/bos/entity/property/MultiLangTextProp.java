/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A text field held per language; its value is a LocaleString. */
public class MultiLangTextProp extends DynamicProperty {
    public MultiLangTextProp(String name) {
        super(name);
    }
}
