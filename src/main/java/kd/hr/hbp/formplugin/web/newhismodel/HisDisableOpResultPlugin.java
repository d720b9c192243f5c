/*
 * Fills a disable-operation result page from the caller's custom parameters and handles its two
 * buttons. afterCreateNewData sets the titles, then shows or hides a failure panel with up to five
 * error lines or a parsed error string. It then builds a pending-confirmation text in one of two
 * ways. With a disable date, it picks the numbers of unconfirmed records from pkNumbers. Without
 * one, it queries the history entity and splits those records by data status into two messages.
 * The "more" button opens a modal detail list, and the "go confirm" button replaces this page with
 * the confirm-disable form, passing the same parameters on.
 */
package kd.hr.hbp.formplugin.web.newhismodel;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.constants.newhismodel.HisDisableOperateConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

@ExcludeFromJacocoGeneratedReport
public class HisDisableOpResultPlugin extends AbstractBasePlugIn implements HisDisableOperateConstants {

    /**
     * These keys are registered as click targets in registerListener and matched in click.
     */
    private static final String BTN_MORE = "btnmore";
    private static final String BTN_GO_CONFIRM = "goconfirmbtn";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_MORE});
        this.addClickListeners(new String[]{BTN_GO_CONFIRM});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        final FormShowParameter parameter = this.getView().getFormShowParameter();
        Label title = this.getControl("title");
        title.setText((String) parameter.getCustomParam("title"));

        //失败列表
        int failCount = (Integer)parameter.getCustomParam("failCount");
        if (failCount == 0){
            this.getView().setVisible(Boolean.FALSE, new String[]{"failpanel"});
        }else{
            Label failTitle = this.getControl("failtitle");
            failTitle.setText((String) parameter.getCustomParam("failtitle"));

            Object errObj = parameter.getCustomParam("errorMsg");
            if (errObj != null) {
                // At most five list entries are shown, each followed by a line separator. A list
                // of seven messages shows only the first five.
                int index = 0;
                StringBuilder val = new StringBuilder();
                if (errObj instanceof List) {
                    List<String> list = (List<String>) errObj;
                    for(String s : list) {
                        val.append(s).append(System.lineSeparator());
                        if (++index == 5) {
                            break;
                        }
                    }
                } else {
                    String errStr = (String)errObj;
                    // A single error string goes through extractMessage instead of being shown as
                    // is.
                    val = new StringBuilder(extractMessage(errStr));
                }
                this.getModel().setValue("disablecontent", val.toString());
                // The more button stays visible only when hasMore is Boolean.TRUE; a missing or
                // false value hides it.
                if (Boolean.TRUE != parameter.getCustomParam("hasMore")) {
                    this.getView().setVisible(false, new String[]{BTN_MORE});
                }
            }
        }

        //待确认列表
        Label confirmTitle = this.getControl("confirmtitle");
        confirmTitle.setText((String) parameter.getCustomParam("confirmtitle"));

        String disableDate = (String)this.getView().getFormShowParameter().getCustomParam("hisDisableDate");
        List<Long> notConfirmIds = (List<Long>)parameter.getCustomParam("notConfirmIds");
        // The fixed end date 2999-12-31 is formatted in the user's date format for both
        // confirmation messages.
        final String formatted2999 = HRDateTimeUtils.formatUserSettingFromString("2999-12-31");

        if (HRStringUtils.isNotEmpty(disableDate)) {
            Map<String, String> pkNumbers = (Map<String, String>) parameter.getCustomParam("pkNumbers");

            // This branch needs pkNumbers present with numeric keys. For example, pkNumbers
            // {"1":"A","2":"B"} with notConfirmIds [2] yields ["B"].
            List<String> confirmNumbers = pkNumbers.entrySet().stream().filter(entry->notConfirmIds.contains(Long.parseLong(entry.getKey())))
                    .map(Map.Entry::getValue).collect(Collectors.toList());

            // The disable date is kept in this page's cache.
            this.getView().getPageCache().put("hisDisableDate", disableDate);

            StringBuilder confirmNumberSb = new StringBuilder();
            confirmNumbers.forEach(confirmNumber->confirmNumberSb.append(confirmNumber).append("、"));
            // The trailing separator is cut off; with no matching numbers the prefix is the empty
            // string.
            String confirmNumberStr = confirmNumberSb.length() == 0 ? "" : confirmNumberSb.substring(0, confirmNumberSb.length() - 1);
            String formattedDisableDate = HRDateTimeUtils.formatUserSettingFromString(disableDate);
            // The message's single placeholder receives the formatted disable date.
            confirmNumberStr +="："+String.format(ResManager.loadKDString("执行禁用操作后，将会删除%s~2999-12-31内的所有“待生效”数据版本，请确认是否执行此操作。", "HisDisableOpResultPlugin_01", "hrmp-hbp-formplugin", new Object[0]),
                    formattedDisableDate, formatted2999);

            this.getModel().setValue("confirmcontent", confirmNumberStr);
            // With a disable date only confirmcontent is used, so confirmcontent2 is hidden.
            this.getView().setVisible(Boolean.TRUE, new String[]{"confirmcontent"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"confirmcontent2"});
        }else{

            List<String> confirmNumbersForEff = Lists.newArrayListWithCapacity(10);
            List<String> confirmNumbersForToBeEff = Lists.newArrayListWithCapacity(10);

            HRBaseServiceHelper helper = new HRBaseServiceHelper((String)this.getView().getFormShowParameter().getCustomParam("hisFormId"));
            // Each record comes from the entity named by hisFormId and is read with its number and
            // data status.
            DynamicObjectCollection dyCol = helper.queryOriginalCollection("id, number, datastatus", new QFilter[]{new QFilter("id", "in", notConfirmIds)});
            for(DynamicObject dy:dyCol){
                String dataStatus = dy.getString("datastatus");
                // Records in the EFFECTING status go to the first message; every other status,
                // including an empty one, goes to the second.
                if (HRStringUtils.equals(EnumHisDataVersionStatus.EFFECTING.getStatus(), dataStatus)){
                    confirmNumbersForEff.add(dy.getString("number"));
                }else{
                    confirmNumbersForToBeEff.add(dy.getString("number"));
                }
            }

            // Both text areas start hidden, and each is shown below only when its list of numbers
            // is non-empty.
            this.getView().setVisible(Boolean.FALSE, new String[]{"confirmcontent", "confirmcontent2"});

            StringBuilder confirmNumberSb = new StringBuilder();
            String confirmNumberStr;
            if (confirmNumbersForEff.size() > 0){
                confirmNumbersForEff.forEach(confirmNumber->confirmNumberSb.append(confirmNumber).append("、"));
                confirmNumberStr = confirmNumberSb.substring(0, confirmNumberSb.length() - 1);
                // For records already in effect, the deletion range starts at today's date in the
                // user's format.
                String toDay = HRDateTimeUtils.getUserSettingFormat().format(new Date());
                confirmNumberStr = String.format("%s:%s", confirmNumberStr,
                        String.format(ResManager.loadKDString("执行禁用操作后，将会删除%s~2999-12-31内的所有“待生效”数据版本，请确认是否执行此操作。", "HisDisableOpResultPlugin_01", "hrmp-hbp-formplugin", new Object[0]),
                        toDay, formatted2999));
                this.getModel().setValue("confirmcontent", confirmNumberStr);
                this.getView().setVisible(Boolean.TRUE, new String[]{"confirmcontent"});
            }

            if (confirmNumbersForToBeEff.size() > 0) {
                // The builder is reused, so it must be emptied before collecting the second group.
                confirmNumberSb.setLength(0);
                confirmNumbersForToBeEff.forEach(confirmNumber -> confirmNumberSb.append(confirmNumber).append("、"));
                confirmNumberStr = confirmNumberSb.substring(0, confirmNumberSb.length() - 1);
                confirmNumberStr = String.format("%s:%s", confirmNumberStr,
                        String.format(ResManager.loadKDString("执行禁用操作后，将会新增加一个有效期为[最早生效日期~%1$s]，使用状态记录为“禁用”的数据版本，并删除其在此期间内的所有“待生效”数据版本，请确认是否执行此操作。", "HisDisableOpResultPlugin_02", "hrmp-hbp-formplugin", new Object[0]),
                                formatted2999));

                this.getModel().setValue("confirmcontent2", confirmNumberStr);
                this.getView().setVisible(Boolean.TRUE, new String[]{"confirmcontent2"});
            }
        }
    }

    private String extractMessage(final String errStr) {
        // The message starts after the first character with code 62; without that character the
        // text is returned unchanged.
        int index = errStr.indexOf(62);
        if (index == -1) {
            return errStr;
        }

        // The remainder is split into segments on the "<br/>" tag.
        final String[] lines = StringUtils.substring(errStr, errStr.indexOf(62) + 1).split("<br/>");
        StringBuilder val = new StringBuilder();
        val.append(lines[0]);
        // The loop stops before the last segment, so two or more segments lose the final one. For
        // example, a remainder "a<br/>b<br/>c" becomes "a", a line separator, then "b".
        for (int i=1;i<lines.length-1;i++) {
            val.append(System.lineSeparator());
            val.append(lines[i]);
        }
        return val.toString();
    }

    @Override
    public void click(final EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        if (BTN_MORE.equals(key)) {
            final FormShowParameter param = this.getView().getFormShowParameter();
            final IFormView view = this.getView();
            final FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("ide_showoperationresult");
            parameter.setCustomParam("pkNumbers", param.getCustomParam("pkNumbers"));
            parameter.setCustomParam("operateName", param.getCustomParam("operateName"));

            final IFormView parentView = view.getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
            // The parent page's cached "operationresult" entry is copied into this page's cache
            // before the detail list opens.
            this.getPageCache().put("operationresult", parentView.getPageCache().get("operationresult"));
            this.getView().showForm(parameter);
        }else if (BTN_GO_CONFIRM.equals(key)){
            FormShowParameter currentParam = this.getView().getFormShowParameter();

            final FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("hbp_hisconfirmdisable");
            parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);

            // These are the same four parameters that HisConfirmDisablePlugin reads, forwarded
            // unchanged from this page's own parameters.
            parameter.setCustomParam("hisFormId", currentParam.getCustomParam("hisFormId"));
            parameter.setCustomParam("notConfirmIds", currentParam.getCustomParam("notConfirmIds"));
            parameter.setCustomParam("showListColumns", currentParam.getCustomParam("showListColumns"));
            parameter.setCustomParam("hisDisableDate", currentParam.getCustomParam("hisDisableDate"));

            // Inheriting the parent page id and close callback makes the replacing form report to
            // the same parent and callback as this page.
            parameter.setParentPageId(this.getView().getFormShowParameter().getParentPageId());
            parameter.setCloseCallBack(this.getView().getFormShowParameter().getCloseCallBack());
            parameter.setCaption(ResManager.loadKDString("待确认", "HisDisableOpResultPlugin_03", "hrmp-hbp-formplugin", new Object[0]));
            this.getView().showForm(parameter);
        }
    }
}
