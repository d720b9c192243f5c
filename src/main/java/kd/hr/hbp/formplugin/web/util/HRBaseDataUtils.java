/*
 * Decides from a form's show parameters whether opening it should skip the control tab. The custom
 * params "ue_param" and "disable_control_title" are compared with the string "true", and a modal
 * open style also counts as a reason to skip. The three methods test different subsets of these
 * conditions.
 */
package kd.hr.hbp.formplugin.web.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRBaseDataUtils {

  /**
   * 判断是否不跳控制页签 自定义参数"ue_param"或"disable_control_title"为true，或以模态方式打开，则不跳控制页签
   *
   * @param showParameter
   * @return true：不跳控制页签 false:跳控制页签
   */
  public static boolean skipControlPageLabel(FormShowParameter showParameter) {
    String customParam = (String) showParameter.getCustomParam("ue_param");
    if (HRStringUtils.equals(customParam, "true")) {
      return true;
    }
    String disable_control_title = (String) showParameter.getCustomParam("disable_control_title");
    if (HRStringUtils.equals(disable_control_title, "true")) {
      return true;
    }

    // A modal show type skips the tab even when neither custom param is "true"; compareTo
    // returning 0 means the enum values are equal.
    ShowType showType = showParameter.getOpenStyle().getShowType();
    if (showType.compareTo(ShowType.Modal) == 0) {
      return true;
    }
    return false;
  }

  /**
   * 判断是否不跳控制页签 自定义参数为"ue_param",值为true，则不跳控制页签
   *
   * @param showParameter
   * @return true：不跳控制页签 false:跳控制页签
   */
  public static boolean skipHisControlPageLabel(FormShowParameter showParameter) {
    // Only "ue_param" is checked here; "disable_control_title" and the open style have no effect.
    String customParam = (String) showParameter.getCustomParam("ue_param");
    if (HRStringUtils.equals(customParam, "true")) {
      return true;
    }
    return false;
  }

  /**
   * 判断是否不跳控制页签 自定义参数为"disable_control_title",值为true，则不跳控制页签
   *
   * @param showParameter
   * @return true：不跳控制页签 false:跳控制页签
   */
  public static boolean skipControlPageLabelForHis(FormShowParameter showParameter) {
    String disable_control_title = (String) showParameter.getCustomParam("disable_control_title");
    if (HRStringUtils.equals(disable_control_title, "true")) {
      return true;
    }

    return false;
  }
}
