/*
 * Keeps the custom controls on a form locked or editable according to the current bill or form
 * operation status. Before data binding, the status comes from the show parameter. After a submit,
 * unsubmit, audit or unaudit operation, the status is worked out again from the bill status field.
 * Both paths end in updateCustomControlStatus(int). That method collects the controls and passes
 * the status to IHRCustomControl instances through setFormStatus, or sets "VIEW" or "EDIT" on
 * plain CustomControl instances based on their lock string.
 */
package kd.hr.hbp.formplugin.web;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.hr.customcontrol.HRCustomControlConstants;
import kd.bos.ext.hr.customcontrol.IHRCustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

@ExcludeFromJacocoGeneratedReport
public class HRCustomControlPlugin extends AbstractBasePlugIn {

  @Override
  public void beforeBindData(EventObject evt) {
    super.beforeBindData(evt);

    // Bill forms carry a bill-specific status in BillShowParameter, while other forms fall back to
    // the general form status; both reach the same int-based update.
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    if (formShowParameter instanceof BillShowParameter) {
      BillShowParameter parameter = (BillShowParameter) formShowParameter;
      this.updateCustomControlStatus(parameter.getBillStatus().getValue());
    } else {
      this.updateCustomControlStatus(formShowParameter.getStatus().getValue());
    }
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs args) {
    super.afterDoOperation(args);

    // The event source is cast to AbstractOperate to read its key; these four operations are the
    // ones re-checked here, and for them the status is read again from the bill status field
    // rather than the show parameter.
    String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
    if ("submit".equals(operateKey)
        || "unsubmit".equals(operateKey)
        || "audit".equals(operateKey)
        || "unaudit".equals(operateKey)) {
      this.updateCustomControlStatus();
    }
  }

  /** 控制表单上的控件的锁定状态。 */
  private void updateCustomControlStatus(int status) {
    // Both lists start empty and are filled in place by handleCustomControl.
    List<IHRCustomControl> iHRCustomControlList = Lists.newArrayListWithCapacity(8);
    List<CustomControl> customControlList = Lists.newArrayListWithCapacity(8);
    this.handleCustomControl(iHRCustomControlList, customControlList);

    // IHRCustomControl implementations receive the raw status and handle it themselves, while
    // plain CustomControl instances only get a mode string.
    if (!iHRCustomControlList.isEmpty()) {
      this.setFromStatus(iHRCustomControlList, status);
    }
    if (!customControlList.isEmpty()) {
      customControlList.forEach(
          (customControl) -> {
            // Example: with status ADDNEW and a lock string containing LOCK_NEW the control gets
            // "VIEW"; with an empty lock string it gets "EDIT".
            if (this.isLock(status, customControl.getLock())) {
              customControl.setData("VIEW");
            } else {
              customControl.setData("EDIT");
            }
          });
    }
  }

  /** 当前状态下控件是否锁定。 */
  public boolean isLock(int status, String lock) {
    // A null or empty lock string means the control is never locked, whatever the status.
    if (StringUtils.isEmpty(lock)) {
      return false;
    }
    // The control is locked only when the status equals one of these five values and the lock
    // string contains the matching marker; the substring test lets one lock string hold several
    // markers, and any other status returns false.
    return (BillOperationStatus.ADDNEW.getValue() == status
            && lock.contains(HRCustomControlConstants.LOCK_NEW))
        || (BillOperationStatus.EDIT.getValue() == status
            && lock.contains(HRCustomControlConstants.LOCK_EDIT))
        || (BillOperationStatus.VIEW.getValue() == status
            && lock.contains(HRCustomControlConstants.LOCK_VIEW))
        || (BillOperationStatus.SUBMIT.getValue() == status
            && lock.contains(HRCustomControlConstants.LOCK_SUBMIT))
        || (BillOperationStatus.AUDIT.getValue() == status
            && lock.contains(HRCustomControlConstants.LOCK_AUDIT));
  }

  /** 根据单据状态更新控件状态。 */
  @ExcludeFromJacocoGeneratedReport
  public void updateCustomControlStatus() {
    // Only bill entities with a configured status field that exists on the model are handled; for
    // anything else the method returns without touching the controls.
    MainEntityType mainEntityType = this.getModel().getDataEntityType();
    if (mainEntityType instanceof BillEntityType) {
      String billStatus = ((BillEntityType) mainEntityType).getBillStatus();
      if (StringUtils.isBlank(billStatus) || this.getModel().getProperty(billStatus) == null) {
        return;
      }

      BillOperationStatus curOptStatus = null;
      // 查看状态
      if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
        curOptStatus = BillOperationStatus.VIEW;
      } else {
        String value = (String) getModel().getValue(billStatus);

        // A 暂存
        if ("A".equals(value)) {
          boolean bFromDb = this.getModel().getDataEntity().getDataEntityState().getFromDatabase();
          if (bFromDb) {
            curOptStatus = BillOperationStatus.EDIT;
          } else {
            curOptStatus = BillOperationStatus.ADDNEW;
          }
        } else if ("B".equals(value)) {
          curOptStatus = BillOperationStatus.SUBMIT;
        } else if ("C".equals(value)) {
          curOptStatus = BillOperationStatus.AUDIT;
        }
      }
      if (curOptStatus != null) {
        this.updateCustomControlStatus(curOptStatus.getValue());
      }
    }
  }

  /** 获取表单上自定义控件。 */
  private void handleCustomControl(
      List<IHRCustomControl> iHRCustomControlList, List<CustomControl> customControlList) {
    // The first call walks the whole control tree and caches the found keys as JSON lists in the
    // page cache. Later calls rebuild both lists from the cached keys through getControl and skip
    // the walk. Both entries are written together, so only the first is checked.
    String iHRCustomControlKeyJson = this.getView().getPageCache().get("iHRCustomControlKeyList");
    String customControlKeyJson = this.getView().getPageCache().get("customControlKeyList");
    if (StringUtils.isEmpty(iHRCustomControlKeyJson)) {
      FormRoot formRoot = (FormRoot) this.getView().getRootControl();
      for (Control control : formRoot.getItems()) {
        this.getAllCustomControl(control, iHRCustomControlList, customControlList);
      }
      // Each IHRCustomControl is cast to Control to read the key stored in the cache.
      List<String> iHRCustomControlKeyList =
          iHRCustomControlList.stream()
              .map((hrCustomControl) -> ((Control) hrCustomControl).getKey())
              .collect(Collectors.toList());
      this.getView()
          .getPageCache()
          .put("iHRCustomControlKeyList", SerializationUtils.toJsonString(iHRCustomControlKeyList));
      List<String> customControlKeyList =
          customControlList.stream().map(CustomControl::getKey).collect(Collectors.toList());
      this.getView()
          .getPageCache()
          .put("customControlKeyList", SerializationUtils.toJsonString(customControlKeyList));
    } else {
      List<String> iHRCustomControlKeyList =
          SerializationUtils.fromJsonStringToList(iHRCustomControlKeyJson, String.class);
      iHRCustomControlList.addAll(
          iHRCustomControlKeyList.stream()
              .map((key) -> (IHRCustomControl) this.getView().getControl(key))
              .collect(Collectors.toList()));
      List<String> customControlKeyList =
          SerializationUtils.fromJsonStringToList(customControlKeyJson, String.class);
      customControlList.addAll(
          customControlKeyList.stream()
              .map((key) -> (CustomControl) this.getView().getControl(key))
              .collect(Collectors.toList()));
    }
  }

  /** 递归获取表单上所有容器上的自定义控件。 */
  private void getAllCustomControl(
      Control control,
      List<IHRCustomControl> iHRCustomControlList,
      List<CustomControl> customControlList) {
    // Containers are searched recursively. A control that is both an IHRCustomControl and a
    // CustomControl goes only into the first list, because that test comes first.
    if (control instanceof Container) {
      for (Control children : ((Container) control).getItems()) {
        this.getAllCustomControl(children, iHRCustomControlList, customControlList);
      }
    } else if (control instanceof IHRCustomControl) {
      iHRCustomControlList.add((IHRCustomControl) control);
    } else if (control instanceof CustomControl) {
      customControlList.add((CustomControl) control);
    }
  }

  private void setFromStatus(List<IHRCustomControl> iHRCustomControlList, int status) {
    iHRCustomControlList.forEach(
        (ihrCustomControl) -> {
          ihrCustomControl.setFormStatus(status);
        });
  }
}
