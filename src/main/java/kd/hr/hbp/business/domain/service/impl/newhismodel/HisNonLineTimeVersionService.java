/*
 * Operation plugin for non-time-sequenced history entities that, inside the operation transaction,
 * dispatches each data entity by operation key. changeSave writes the page into the business
 * object's single temporary version. confirmChange promotes the page to a new numbered version.
 * revise keeps a copy of a version before it is overwritten. The helpers share one convention:
 * findTemp finds the temporary version by boid, newVersionRow allocates a fresh id under the same
 * boid, and copyValues moves business fields while leaving VERSION_FIELDS untouched.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;

/**
 * 非时序历史模型的版本规则（变更保存、确认变更、修订保存的操作服务）。
 * <p>
 * 业务对象 boid 的当前版本 id 等于 boid，当前版本 iscurrentversion 为是；每个版本另有一行版本记录
 * （iscurrentversion 为否，按 hisversion 编号），当前版本的 sourcevid 指向它的版本记录。
 * <ul>
 * <li>changesave：页面数据存为该业务对象的暂存版本（已有暂存版本则覆盖它）。</li>
 * <li>confirmchange / auditconfirmchange / audithisconfirmchange（历史列表的确认变更）：页面数据成为新的当前版本：版本号加一，原生效的版本记录置为已失效，
 * 暂存版本（没有时新建一行）成为新版本的版本记录（生效中），页面数据指向它；当前版本行取页面数据，有单据状态字段时为已审核（C），
 * 有可用字段时为可用。确认时页面的暂存版本已不是暂存、或没有暂存版本的页面的版本号已不是当前版本的、
 * 或页面取自的暂存版本已不在（他人已确认）则拒绝。</li>
 * <li>save（修订页面，选项 fromPage 为 revise）：被修订版本修订前的数据另存为已修订行（sourcevid 指向该版本），
 * 版本记录与（若是当前版本）当前版本行取页面数据，版本号不变。</li>
 * </ul>
 */
public class HisNonLineTimeVersionService extends AbstractOperationServicePlugIn {
    /**
     * These fields identify a row and its place in the version chain. copyValues never copies
     * them, so each target row keeps its own identity and status.
     */
    private static final String[] VERSION_FIELDS = {"id", "boid", "iscurrentversion", "datastatus", "hisversion", "sourcevid"};

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "changesave":
                    changeSave(data);
                    break;
                case "confirmchange":
                case "auditconfirmchange":
                case "audithisconfirmchange":
                    confirmChange(data);
                    break;
                case "save":
                    // A plain save does version work only when it comes from the revise page;
                    // otherwise nothing happens here.
                    if ("revise".equals(getOption().getVariableValue("fromPage"))) {
                        revise(data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void changeSave(DynamicObject data) {
        // Reusing an existing temporary version keeps one draft per business object. A new row is
        // created only when none is found.
        DynamicObject temp = findTemp(data);
        if (temp == null) {
            temp = newVersionRow(data);
        }
        copyValues(data, temp);
        temp.set("iscurrentversion", Boolean.FALSE);
        temp.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        SaveServiceHelper.save(new DynamicObject[] {temp});
    }

    private void confirmChange(DynamicObject data) {
        String entity = data.getDynamicObjectType().getName();
        long pageId = data.getLong("id");
        // The first guard rejects the operation when the page row is stored, is not the current
        // row, and is no longer temporary, which means its draft was already confirmed.
        DynamicObject onPage = pageId == 0 ? null : BusinessDataServiceHelper.loadSingle(pageId, entity);
        if (onPage != null && !onPage.getBoolean("iscurrentversion")
            && !EnumHisDataVersionStatus.TEMP.getStatus().equals(onPage.getString("datastatus"))) {
            throw new IllegalStateException("该数据已被他人确认变更，生成" + onPage.getString("hisversion") + "版本。");
        }
        DynamicObject current = BusinessDataServiceHelper.loadSingle(data.getLong("boid"), entity);
        // When the page row is not found, a page version number that differs from the current
        // row's means another confirmation happened after the page was opened.
        if (onPage == null && current != null && data.getString("hisversion") != null
            && !data.getString("hisversion").equals(current.getString("hisversion"))) {
            throw new IllegalStateException("该数据已被他人确认变更，生成" + current.getString("hisversion") + "版本。");
        }
        // A page still marked temporary whose draft row has disappeared cannot continue, and the
        // user must reopen it.
        if (onPage == null && current != null && EnumHisDataVersionStatus.TEMP.getStatus().equals(data.getString("datastatus"))
            && findTemp(data) == null) {
            throw new IllegalStateException("该数据已被他人确认变更，生成" + current.getString("hisversion") + "版本，无法继续操作，请重新打开页面。");
        }
        // Example: a current hisversion of V003 gives V004, and with no current row the numbering
        // starts at V001.
        String newVersion = nextVersion(current == null ? null : current.getString("hisversion"));
        // Every non-current version that is in force is marked invalid before the new version is
        // written as effecting.
        for (DynamicObject effecting : BusinessDataServiceHelper.load(entity, "", new QFilter[] {
            new QFilter("boid", "=", data.getLong("boid")), new QFilter("iscurrentversion", "=", Boolean.FALSE),
            new QFilter("datastatus", "=", EnumHisDataVersionStatus.EFFECTING.getStatus())})) {
            effecting.set("datastatus", EnumHisDataVersionStatus.INVALIDED.getStatus());
            SaveServiceHelper.save(new DynamicObject[] {effecting});
        }
        DynamicObject version = findTemp(data);
        if (version == null) {
            version = newVersionRow(data);
        }
        // Status and enable are set on the page data before any copying, so both the version row
        // and the current row receive the audited and enabled values.
        if (data.containsProperty("status")) {
            data.set("status", "C");
        }
        if (data.containsProperty("enable")) {
            data.set("enable", "1");
        }
        copyValues(data, version);
        version.set("iscurrentversion", Boolean.FALSE);
        version.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
        version.set("hisversion", newVersion);
        version.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {version});
        // From this point the page data carries the new version row's id.
        data.set("id", version.get("id"));
        // Without a current row only the version row is written. Otherwise the current row is
        // refreshed from the page and pointed at the new version through sourcevid.
        if (current != null) {
            copyValues(data, current);
            current.set("iscurrentversion", Boolean.TRUE);
            current.set("datastatus", EnumHisDataVersionStatus.EFFECTING.getStatus());
            current.set("hisversion", newVersion);
            current.set("sourcevid", version.get("id"));
            current.set("modifytime", version.get("modifytime"));
            SaveServiceHelper.save(new DynamicObject[] {current});
        }
    }

    /** 修订保存，时序历史模型的修订也用它 */
    static void revise(DynamicObject data) {
        String entity = data.getDynamicObjectType().getName();
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
        // Nothing is archived for a row that was never stored.
        if (stored == null) {
            return;
        }
        // versionId is the version record being revised: the current row's sourcevid when the page
        // shows the current row, otherwise the page row's own id.
        Object versionId = stored.getBoolean("iscurrentversion") ? stored.get("sourcevid") : stored.get("id");
        // The snapshot is copied from the stored row, not from the page, so it holds the values
        // that are about to be replaced.
        DynamicObject revised = newVersionRow(stored);
        copyValues(stored, revised);
        revised.set("iscurrentversion", Boolean.FALSE);
        revised.set("datastatus", EnumHisDataVersionStatus.REVISED.getStatus());
        revised.set("hisversion", stored.get("hisversion"));
        revised.set("sourcevid", versionId);
        revised.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {revised});
        // 页面是当前数据时另写它的版本行；页面是版本行且当前数据来自它时另写当前数据（页面自己的行由保存写入）
        DynamicObject other;
        if (stored.getBoolean("iscurrentversion")) {
            other = versionId == null ? null : BusinessDataServiceHelper.loadSingle(versionId, entity);
        } else {
            other = BusinessDataServiceHelper.loadSingle(data.getLong("boid"), entity);
            other = other != null && other.getLong("sourcevid") == stored.getLong("id") ? other : null;
        }
        if (other != null) {
            // Business fields come from the page, while the other row keeps its own id, status and
            // version fields.
            copyValues(data, other);
            SaveServiceHelper.save(new DynamicObject[] {other});
        }
    }

    /** 业务对象的暂存版本 */
    private static DynamicObject findTemp(DynamicObject data) {
        DynamicObject[] temps = BusinessDataServiceHelper.load(data.getDynamicObjectType().getName(), "", new QFilter[] {
            new QFilter("boid", "=", data.getLong("boid")),
            new QFilter("datastatus", "=", EnumHisDataVersionStatus.TEMP.getStatus())});
        // If several temporary rows exist, only the first one loaded is used.
        return temps.length == 0 ? null : temps[0];
    }

    private static DynamicObject newVersionRow(DynamicObject data) {
        DynamicObject row = new DynamicObject(data.getDynamicObjectType());
        // A fresh id is requested for the entity. Only id and boid are filled here, and the caller
        // copies the rest.
        row.set("id", DBServiceHelper.genLongIds(data.getDynamicObjectType().getName(), 1)[0]);
        row.set("boid", data.getLong("boid"));
        return row;
    }

    /** 业务字段从 from 复制到 to；主键与版本字段不动 */
    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (IDataEntityProperty property : from.getDynamicObjectType().getProperties()) {
            String name = property.getName();
            boolean versionField = false;
            for (String field : VERSION_FIELDS) {
                // The name is compared with every version field, so any match excludes the
                // property from copying.
                versionField |= field.equals(name);
            }
            if (!versionField) {
                to.set(name, from.get(name));
            }
        }
    }

    /** 版本号加一：V001 → V002；没有版本号时为 V001 */
    static String nextVersion(String version) {
        // All non-digits are stripped, so V009 gives 9 and then V010. A version with no digits
        // restarts at V001. Past 999 the number simply grows wider, for example V1000.
        String digits = version == null ? "" : version.replaceAll("\\D", "");
        int next = digits.isEmpty() ? 1 : Integer.parseInt(digits) + 1;
        return String.format("V%03d", next);
    }
}
