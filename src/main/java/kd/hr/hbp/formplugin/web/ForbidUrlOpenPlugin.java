/*
 * Stops pages from being opened directly by URL unless another rule allows the open. preOpenForm
 * lets the open through in three cases: the user is a super user; the permission item id in the
 * show parameters is bound to the form's entity under function-based permission control; or a bill
 * is opened with a primary key. Otherwise it cancels the open with a message when the parameters
 * name neither a parent form nor a parent page.
 */
package kd.hr.hbp.formplugin.web;

import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * HRBOS单据类型、列表类型
 * 禁止url打开 非法访问拦截
 *
 */
public class ForbidUrlOpenPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);

        // 是否超级管理员, 超管默认放行
        if (PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            return;
        }

        FormShowParameter formParameter = args.getFormShowParameter();
        // 拦截类型：单据类型、列表类型
        String entityNumber = getEntityNumber(formParameter);
        // 有绑定的功能权限则放行
        if (hasBindingFunctionPerm(entityNumber, formParameter.getPermissionItemId())) {
            return;
        }

        // 判断是否有单据id, 有则代表打开的是一个具体单据
        if (formParameter instanceof BillShowParameter) {
            BillShowParameter billShowParameter = (BillShowParameter) formParameter;
            if (billShowParameter.getPkId() != null) {
                // 有单据id直接放行
                return;
            }
        }

        // 既无父表单也无父页面时视为通过url直接打开，进行拦截
        if (HRStringUtils.isEmpty(formParameter.getParentFormId()) && HRStringUtils.isEmpty(formParameter.getParentPageId())) {
            args.setCancelMessage(ResManager.loadKDString("禁止打开页面", "ForbidUrlOpenPlugin_0", "hrmp-hbp-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 获取列表类型单据类型实体编码
     *
     * @param formParameter
     * @return
     */
    private String getEntityNumber(FormShowParameter formParameter) {
        if (formParameter instanceof ListShowParameter) {
            return ((ListShowParameter) formParameter).getBillFormId();
        }
        return formParameter.getFormId();
    }

    /**
     * 检查功能权限有效性
     *
     * @param formNum     实体编码
     * @param PermItemID  权限项id
     * @return 权限项是否绑定在业务实体下
     */
    private boolean hasBindingFunctionPerm(String formNum, String PermItemID) {
        // Without an entity number or item id no binding can be shown, and preOpenForm moves on to
        // its remaining checks.
        if (HRStringUtils.isEmpty(formNum) || HRStringUtils.isEmpty(PermItemID)) {
            return false;
        }
        // 获取业务实体
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        // 1. 先判断当前业务实体是否采用  控制方式 = 控制功能 的控制的权限方案
        PermissionControlType permControl = EntityMetadataCache.getPermissionControlType(entityNum);
        // An entity whose permission control does not cover functions never counts as bound, even
        // when the item id matches.
        if (!permControl.isControlFunction()) {
            return false;
        }

        // 2. 判断功能 ID 当前功能的ID是否绑定在当前业务实体下
        Set<String> permItemIDs = EntityMetadataCache.getPermissionItems(entityNum);
        if (CollectionUtils.isEmpty(permItemIDs)) {
            return false;
        }
        return permItemIDs.contains(PermItemID);
    }
}
