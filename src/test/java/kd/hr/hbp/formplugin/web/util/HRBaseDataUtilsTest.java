/*
 * Checks the rules behind base-data page captions in HRBaseDataUtils and the failure mode of
 * HRJSONUtils address parsing. The caption helpers read a form show parameter's open style and
 * custom parameters.
 */
package kd.hr.hbp.formplugin.web.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRJSONUtils;

/** The rules the base-data forms' captions and the address card rest on. */
class HRBaseDataUtilsTest {

    @Test
    void controlPageLabelIsSkippedForTheParametersOrAModalOpenAndTheHistoryVariantsReadOneParameterEach() {
        // A new parameter with the default open style does not skip the caption. Making it modal
        // does, but only for skipControlPageLabel; skipHisControlPageLabel still answers false.
        FormShowParameter tab = new FormShowParameter();
        assertFalse(HRBaseDataUtils.skipControlPageLabel(tab));
        tab.getOpenStyle().setShowType(ShowType.Modal);
        assertTrue(HRBaseDataUtils.skipControlPageLabel(tab));
        assertFalse(HRBaseDataUtils.skipHisControlPageLabel(tab));
        FormShowParameter titled = new FormShowParameter();
        // disable_control_title as the string "true" is enough for both skipControlPageLabel and
        // skipControlPageLabelForHis.
        titled.setCustomParam("disable_control_title", "true");
        assertTrue(HRBaseDataUtils.skipControlPageLabel(titled) && HRBaseDataUtils.skipControlPageLabelForHis(titled));
        // skipHisControlPageLabel is checked only after ue_param is also "true", so the test does
        // not show which of the two parameters it needs.
        titled.setCustomParam("ue_param", "true");
        assertTrue(HRBaseDataUtils.skipHisControlPageLabel(titled));
    }

    @Test
    void anAddressThatIsNoJsonObjectFailsAsAnIOException() {
        // Text that is not a JSON object gives an IOException rather than an unchecked exception
        // or an empty map.
        assertThrows(IOException.class, () -> HRJSONUtils.convertJSONObjectToMap("not json"));
    }
}
