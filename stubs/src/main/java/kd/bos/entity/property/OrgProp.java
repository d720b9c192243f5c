/* Stand-in of the host platform (low-code business platform API): the members this project calls, plain and in memory. */
package kd.bos.entity.property;

/** An organisation field, with the organisation function it selects by. */
public class OrgProp extends BasedataProp {
    private String orgFunc;

    public OrgProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
