/*
 * Checks three history-model rules through a PluginHost that runs text commands to declare
 * entities, inheritance and rows. The rules are which template an entity resolves to, how
 * non-line-time version numbers count up, and which business objects have versions still to take
 * effect. A last test checks the caption a line-time form gets before it opens. Each test declares
 * its own data through `run` before calling the services, so the tests share no state beyond the
 * host.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.sql.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.PluginHost;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.hr.hbp.business.domain.repository.HisCommonEntityRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumEntityTpl;
import kd.hr.hbp.formplugin.web.newhismodel.pluginservice.impl.HisLineTimeChangeTitleService;

/** The history model's own rules: templates, version numbers, pending versions, time-line captions. */
class HisModelRulesTest {

    /**
     * The host's printed output goes to a null stream, so command echoes never reach the test log.
     */
    private final PluginHost host = new PluginHost(new PrintStream(OutputStream.nullOutputStream()));

    /**
     * Feeds each command to the host in the given order, so an entity must be declared before rows
     * or inheritance lines name it.
     */
    private void run(String... lines) throws ReflectiveOperationException {
        for (String line : lines) {
            host.run(line);
        }
    }

    @Test
    void templateFollowsTheInheritPathAndVersionsCountOn() throws ReflectiveOperationException {
        // hbp_position inherits two templates and hbp_grade one, while hbp_plain inherits none,
        // which covers the inherited-template and no-template cases.
        run("inherit hbp_position hbp_commontpl,hbp_linetimeseqtpl", "inherit hbp_grade hbp_nonlinetimeseqtpl", "entity hbp_plain name");
        assertEquals(EnumEntityTpl.LINETIMESEQ_TPL.getNumber(), HisCommonService.getInstance().entityInhRelation("hbp_position"));
        assertEquals(EnumEntityTpl.NONLINETIMESEQ_TPL.getNumber(), HisCommonService.getInstance().entityInhRelation("hbp_grade"));
        // An entity with no inheritance resolves to an empty string, not null.
        assertEquals("", HisCommonService.getInstance().entityInhRelation("hbp_plain"));
        // With no previous version, numbering starts at V001. From V009 the number goes up by one
        // and stays padded to three digits, so V009 gives V010.
        assertEquals("V001", HisNonLineTimeVersionService.nextVersion(null));
        assertEquals("V010", HisNonLineTimeVersionService.nextVersion("V009"));
    }

    @Test
    void pendingVersionsAreThoseToTakeEffectFromTheDate() throws ReflectiveOperationException {
        // Business object 1 has a current row and a pending row (datastatus "0") that starts late
        // in the year. Business object 3 has only a pending row, which starts between the two
        // query dates used below.
        run("entity hbp_position boid:integer datastatus bsed:date iscurrentversion:boolean",
            "row hbp_position {\"id\":1,\"boid\":1,\"datastatus\":\"1\",\"bsed\":\"2026-01-01\",\"iscurrentversion\":true}",
            "row hbp_position {\"id\":2,\"boid\":1,\"datastatus\":\"0\",\"bsed\":\"2026-06-01\",\"iscurrentversion\":false}",
            "row hbp_position {\"id\":3,\"boid\":3,\"datastatus\":\"0\",\"bsed\":\"2026-02-01\",\"iscurrentversion\":false}");
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbp_position");
        // At the later query date only boid 1's pending row still starts after it, so boid 3 drops
        // out. At the earlier date both pending rows start after it.
        assertEquals(Set.of(1L), HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, List.of(1L, 3L), Date.valueOf("2026-03-01")));
        assertEquals(Set.of(1L, 3L), HisCommonEntityRepository.getAllToBeEffectBoIdByBoId(helper, List.of(1L, 3L), Date.valueOf("2026-01-15")));
        // the current data row (id 1) is not a version of its own
        assertTrue(HisReviseValidateService.getInstance().hasOnlyOneVersion("hbp_position", 1L));
        // Boid 3 has a single row, so it trivially has one version.
        assertTrue(HisReviseValidateService.getInstance().hasOnlyOneVersion("hbp_position", 3L));
        // The entity declares no tree structure, so it is not treated as a tree model.
        assertFalse(HisReviseValidateService.getInstance().isTreeModel("hbp_position"));
    }

    @Test
    void timeLineCaptionNamesTheRecordOrTheNewOne() throws ReflectiveOperationException {
        // The caption sets the display name used in both titles, and the line-time template makes
        // the title service apply.
        run("entity hbp_position name:locale", "caption hbp_position 岗位", "inherit hbp_position hbp_linetimeseqtpl",
            "row hbp_position {\"id\":7,\"name\":\"Tester\"}");
        // An edit of an existing record with pk 7, whose name is Tester.
        BillShowParameter existing = new BillShowParameter();
        existing.setFormId("hbp_position");
        existing.setStatus(OperationStatus.EDIT);
        existing.setPkId(7L);
        HisLineTimeChangeTitleService.getInstance().setCaptionForPreOpenForm(existing);
        // For an existing record the caption is the entity caption, a hyphen, then the record's
        // name.
        assertEquals("岗位-Tester", existing.getCaption());
        // No status or pk is set, so the form counts as a new record.
        BillShowParameter added = new BillShowParameter();
        added.setFormId("hbp_position");
        HisLineTimeChangeTitleService.getInstance().setCaptionForPreOpenForm(added);
        // For a new record the caption is the add prefix joined to the entity caption, with no
        // record name.
        assertEquals("新增岗位", added.getCaption());
    }
}
