/*
 * Opens the related-pages navigator with HRRelatePageLeftDynamicPlugin for entity type E1 and
 * object 1, and checks the forms it shows. Each label opens its page in mainpagepanel. The
 * selected label gets themeColor, the other one #333333, and the selected page is kept in the page
 * cache. The imgdown control shows the second panel part.
 */
package kd.hr.hbp.formplugin.web.rp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.FormView;
import host.PluginHost;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;

/** The related-pages navigator, driven as the host drives a form. */
class HRRelatePageLeftDynamicPluginTest {

    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    private FormView run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
        return host.view();
    }

    @Test
    void labelsShowTheirPagesInTheMainPanelAndMarkTheSelectedOne() throws ReflectiveOperationException {
        // ADDRESS is page type 1 and links hrpi_address to the object through person. EDU is page
        // type 2 with a filter condition. currentRelatePage edu makes EDU the page shown at open.
        FormView view = run("row hrpi_address {\"id\":21,\"person\":1}",
                "row hbss_relatepageset {\"id\":1,\"entitytype\":\"E1\",\"number\":\"ADDRESS\",\"pagenumber\":\"hrpi_address\",\"pagetype\":\"1\",\"mainpropname\":\"person\",\"sortno\":1}",
                "row hbss_relatepageset {\"id\":2,\"entitytype\":\"E1\",\"number\":\"EDU\",\"pagenumber\":\"hrpi_edu\",\"pagetype\":\"2\",\"filtercondition\":\"status = 'C'\",\"sortno\":2}",
                "param hbss_entitytype_id E1", "param currentObjectPKId 1", "param currentRelatePage edu",
                "control imgdown Vector", "form hbss_relatepage " + HRRelatePageLeftDynamicPlugin.class.getName());
        List<FormShowParameter> shown = view.getShownForms();
        // The first shown form is the EDU list. Its filter comes from filtercondition, whose
        // quotes drop out in the QFilter text.
        ListShowParameter list = (ListShowParameter) shown.get(0);
        assertEquals("hrpi_edu", list.getBillFormId());
        assertEquals("status = C", list.getListFilterParameter().getFilter().toString());
        assertEquals("mainpagepanel", list.getOpenStyle().getTargetKey());
        assertEquals("themeColor", view.getControlMetadata().get("EDU").get("foreColor"));

        // Clicking address opens the hrpi_address record whose person is 1, which is id 21,
        // read-only as the last shown form. The colours swap and the cache follows.
        run("click address");
        BaseShowParameter record = (BaseShowParameter) shown.get(shown.size() - 1);
        assertEquals(21L, record.getPkId());
        assertEquals(OperationStatus.VIEW, record.getStatus());
        assertEquals("themeColor", view.getControlMetadata().get("ADDRESS").get("foreColor"));
        assertEquals("#333333", view.getControlMetadata().get("EDU").get("foreColor"));
        assertEquals("address", view.getPageCache().get("currentRelatePage"));

        // Clicking imgdown makes flexpanelparttwo visible.
        run("click imgdown");
        assertTrue(view.getControl("flexpanelparttwo").isVisible());
    }
}
