/*
 * Moves attachment-panel rows between history-model pages and the save operation. It finds the
 * attachment panels under a view's root control and copies their rows into a form's "attachments"
 * custom parameter. On the opened page, those rows are regrouped by "fattachmentpanel" and rebound
 * with fresh uids. At save time, panel rows are written into the operation option
 * "opHisTempAttachments". The page-cache key "changeAttachments", written by setAttachments and
 * setAttachmentsForNonTime and read by saveAttachmentInfoToOp and remove, carries the copied rows
 * across requests; "load_attachment_from_db", set by reloadAttachments, is consumed once by
 * putAttachmentsIntoCustomParam.
 */
package kd.hr.hbp.formplugin.web.util.newhismodel;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.bos.web.actions.utils.FilePremissionUtil;
import kd.hr.hbp.business.domain.service.attachment.HisAttachmentService;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Holds only static helpers and the logger, so every method works on the view, model or event
 * passed to it.
 */
public class HisAttachmentTool {

    /**
     * Used only to log an IOException raised while rewriting a row's url in
     * saveAttachmentInfoToOp.
     */
    private static final Log LOGGER = LogFactory.getLog(HisAttachmentTool.class);

    /**
     * 注册组件上传监控
     *
     * @param view     视图
     * @param listener 上传监听
     */
    public static void registerAttachments(IFormView view, UploadListener listener) {
        // Rows passed in by the opening page take precedence; when that parameter is absent, every
        // attachment panel found under the root control gets the listener instead.
        List<Map<String, Object>> attachments
                = (List) view.getFormShowParameter().getCustomParam("attachments");
        if (attachments == null) {
            Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
            HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);
            if (attachment.isEmpty()) {
                return;
            }
            attachment.forEach(attachKey -> {
                AttachmentPanel attachmentpanel = view.getControl(attachKey);
                attachmentpanel.addUploadListener(listener);
            });
        } else {
            // Only panels named by a row's "fattachmentpanel" get the listener, and distinct stops
            // double registration. Example: rows naming panels A, A, B add the listener to A once
            // and to B once.
            attachments.stream()
                    .map(attach -> (String) attach.get("fattachmentpanel"))
                    // 去重
                    .distinct()
                    .forEach(attachKey -> {
                        AttachmentPanel attachmentpanel = view.getControl(attachKey);
                        attachmentpanel.addUploadListener(listener);
                    });
        }
    }

    /**
     * Disables every attachment panel under the root control; does nothing when the form has none.
     */
    public static void hideAttachmentsBtn(IFormView view) {
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);
        if (attachment.isEmpty()) {
            return;
        }
        attachment.forEach(attachKey -> {
            view.setEnable(Boolean.FALSE, attachKey);
        });
    }

    /**
     * 保存操作获取附件信息并存入option
     *
     * @param args 参数
     * @param view 视图
     */
    public static void saveAttachmentInfoToOp(BeforeDoOperationEventArgs args, IFormView view) {
        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachKeys);
        if (attachKeys.isEmpty()) {
            return;
        }
        // User, entity and client proxy are read once and reused for the permission query and
        // check of each panel.
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> attachmentInfo = new HashMap<>();
        attachKeys.forEach(attachKey -> {
            AttachmentPanel attachmentPanel = view.getControl(attachKey);
            // For every panel, the permission query runs before hasAttachmentOpPermission, in the
            // same order used by setAttachments, reloadAttachments and removeRepeatAttachments.
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);
            List<Map<String, Object>> attachs;
            if (hasPermission) {
                // With permission, the live panel rows are used and deduplicated in place by uid,
                // keeping the first. Example: uids x, y, x leave x, y.
                attachs = attachmentPanel.getAttachmentData();
                // 记录uid去重, 避免重复附件
                Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
                attachs.removeIf(data -> {
                    String uid = (String) data.get("uid");
                    if (uidSet.contains(uid)) {
                        return true;
                    }
                    uidSet.add(uid);
                    return false;
                });
            } else {
                // Without permission, the rows come from the "changeAttachments" cache written by
                // setAttachments, since that method binds an empty list to such panels. The return
                // only skips this panel because it sits inside the forEach lambda.
                String changeAttachmentStr = (String) view.getPageCache().get("changeAttachments");
                if (HRStringUtils.isEmpty(changeAttachmentStr)) {
                    return;
                }
                Map<String, List<Map<String, Object>>> attachmentsMap = (Map) SerializationUtils.fromJsonString(changeAttachmentStr, Map.class);
                // Without permission, only the current panel's entries from "changeAttachments" are
                // used. A panel with no entry there is skipped.
                attachs = attachmentsMap.get(attachKey);
                if (attachs == null) {
                    return;
                }
            }
            // Each row's url is normalised before saving. A temp-download url, or one starting
            // with "/", gets back its "originUrl" if present (set by setAttachmentsForNonTime).
            // Any other url is decoded and reduced to its "path=" value. Example: url "/x" with
            // originUrl "p" becomes url "p", and the originUrl key is removed.
            attachs.forEach(attach -> {
                try {
                    String url = (String) attach.get("url");
                    if (url.contains("tempfile/download.do?configKey") || url.startsWith("/")) {
                        if (attach.containsKey("originUrl")) {
                            attach.put("url", attach.remove("originUrl"));
                        }
                    } else {
                        // The url is decoded here once, and getPathFromDownloadUrl decodes the
                        // extracted path a second time.
                        attach.put("url", HisAttachmentTool.getPathFromDownloadUrl(URLDecoder.decode(String.valueOf(attach.get("url")), "UTF-8")));
                    }
                    // If decoding throws, the error is logged and this row keeps its
                    // "lastModified", because the removal is skipped.
                    attach.remove("lastModified");
                } catch (IOException ex) {
                    HisAttachmentTool.LOGGER.error(ex);
                }
            });
            // Panels skipped by the returns above get no key, so the map is empty only when every
            // panel was skipped.
            attachmentInfo.put(attachKey, attachs);
        });
        if (attachmentInfo.isEmpty()) {
            return;
        }
        // attachDeleteFlag is forwarded only when the page cache holds a non-empty value for it.
        FormOperate operate = (FormOperate) args.getSource();
        String attachDeleteFlagStr = (String) view.getPageCache().get("attachDeleteFlag");
        if (HRStringUtils.isNotEmpty(attachDeleteFlagStr)) {
            operate.getOption().setVariableValue("attachDeleteFlag", attachDeleteFlagStr);
        }
        // Serialised as a JSON object mapping each panel key to its list of rows.
        operate.getOption().setVariableValue("opHisTempAttachments", SerializationUtils.toJsonString(attachmentInfo));
    }

    /**
     * 将附件放入自定义参数中
     *
     * @param view              视图
     * @param formShowParameter 参数
     */
    public static void putAttachmentsIntoCustomParam(IFormView view, FormShowParameter formShowParameter) {
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);
        if (attachment.isEmpty()) {
            return;
        }
        // All panels' rows go into one flat list; each row keeps its own "fattachmentpanel" so the
        // opened page can regroup them.
        List<Map<String, Object>> attachments = Lists.newArrayListWithCapacity(16);
        Map<String, List<Map<String, Object>>> mapDisAttachParam
                = view.getFormShowParameter().getCustomParam("load_attachment_from_db");
        // When reloadAttachments has left database rows in "load_attachment_from_db", they replace
        // the live panel data; otherwise each panel's bound rows are read.
        if (mapDisAttachParam == null || mapDisAttachParam.isEmpty()) {
            for (String attachKey : attachment) {
                AttachmentPanel attachmentPanel = view.getControl(attachKey);
                attachments.addAll(attachmentPanel.getAttachmentData());
            }
        } else {
            for (String attachKey : attachment) {
                attachments.addAll(mapDisAttachParam.getOrDefault(attachKey, new ArrayList<>()));
            }
            // Removed after use, so the database snapshot is applied at most once and later calls
            // read the panels.
            view.getFormShowParameter().getCustomParams().remove("load_attachment_from_db");
        }
        // Deduplication runs over the merged list, so a uid repeated across two panels is kept
        // only for the panel that came first.
        removeRepeatAttachmentsForList(attachments);
        formShowParameter.setCustomParam("attachments", attachments);
    }

    /**
     * 将附件放入自定义参数中
     *
     * @param formId            视图id
     * @param formShowParameter 参数
     */
    public static void putAttachmentsIntoCustomParam(String formId, Object pkId, FormShowParameter formShowParameter) {
        // Rows come from AttachmentServiceHelper.getAttachmentsByExport for the form id and
        // primary key. The parameter is set only for a non-empty result, so an empty one leaves
        // any earlier value in place.
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachmentsByExport(formId, pkId);
        if (attachments != null && attachments.size() > 0) {
            formShowParameter.setCustomParam("attachments", attachments);
        }
    }

    /**
     * 新增模式页面加载处理附件
     *
     * @param view 视图
     */
    public static void newPageProcessAttachments(IFormView view) {
        // "true" acts as a one-shot skip: it is cleared before returning, so the next call goes on
        // to copy attachments.
        String his_is_disable = (String) view.getFormShowParameter().getCustomParam("his_is_disable");
        if ("true".equals(his_is_disable)) {
            view.getFormShowParameter().setCustomParam("his_is_disable", null);
            return;
        }
        String his_action = view.getFormShowParameter().getCustomParam("his_action");
        // Only the insert-data and copy-history page actions copy attachments from the parameter;
        // any other action leaves the panels untouched.
        if ("open_insert_data_page".equals(his_action) || "open_copy_his_data_page".equals(his_action)) {
            Map<String, List<Map<String, Object>>> attachmentMap = getAttachmentsFromParams(view);
            setAttachments(view, attachmentMap);
        }
    }

    /**
     * 设置附件
     *
     * @param view          视图
     * @param attachmentMap 附件信息
     */
    public static void setAttachments(IFormView view, Map<String, List<Map<String, Object>>> attachmentMap) {
        // A null map, meaning the opener passed no "attachments", leaves the panels and the cache
        // unchanged.
        if (attachmentMap == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        attachmentMap.forEach((attachKey, attachmentMaps) -> {
            // Each row gets a new uid made of "rc-upload-", a random UUID and the old uid's suffix
            // from its last "-". Example: "rc-upload-123-7" becomes "rc-upload-<uuid>-7". The kept
            // suffix is what removeFromRevise matches on. The maps are changed in place, so the
            // cache written below holds the new uids.
            attachmentMaps.forEach(map -> {
                String originUid = (String) map.get("uid");
                String uid = "rc-upload-" + UUID.randomUUID().toString() + originUid.substring(originUid.lastIndexOf("-"));
                map.put("uid", uid);
                map.remove("attPkId");
                map.remove("lastModified");
            });
            AttachmentPanel attachmentpanel = view.getControl(attachKey);
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);
            // Rows are bound and uploaded; when the check fails, the panel is then rebound to an
            // empty list, so saveAttachmentInfoToOp must take those rows from "changeAttachments".
            attachmentpanel.bindData(attachmentMaps);
            attachmentpanel.upload(attachmentMaps);
            if (!hasPermission) {
                attachmentpanel.bindData(Lists.newArrayList());
            }
        });
        // Written after the loop, so it holds the rewritten rows of every panel; remove compares a
        // deletion's uid against them.
        view.getPageCache().put("changeAttachments", SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * Same flow as setAttachments, but it reads the rows from the "attachments" parameter itself
     * and also rewrites urls.
     */
    public static void setAttachmentsForNonTime(IFormView view) {
        Map<String, List<Map<String, Object>>> attachmentMap = getAttachmentsFromParams(view);
        if (attachmentMap == null) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        attachmentMap.forEach((attachKey, attachmentMaps) -> {
            attachmentMaps.forEach(map -> {
                String originUid = (String) map.get("uid");
                String uid = "rc-upload-" + UUID.randomUUID().toString() + originUid.substring(originUid.lastIndexOf("-"));
                map.put("uid", uid);
                // The stored url moves to "originUrl", and "url" and "previewurl" become full and
                // preview urls from UrlService. saveAttachmentInfoToOp later puts originUrl back.
                String originUrl = (String) map.get("url");
                map.put("originUrl", originUrl);
                map.put("url", UrlService.getAttachmentFullUrl(originUrl));
                map.put("previewurl", UrlService.getAttachmentPreviewUrl(originUrl));
                map.remove("attPkId");
                map.remove("lastModified");
            });
            AttachmentPanel attachmentpanel = view.getControl(attachKey);
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);
            attachmentpanel.bindData(attachmentMaps);
            attachmentpanel.upload(attachmentMaps);
            if (!hasPermission) {
                attachmentpanel.bindData(Lists.newArrayList());
            }
        });
        view.getPageCache().put("changeAttachments", SerializationUtils.toJsonString(attachmentMap));
    }

    /**
     * Groups the flat parameter list into panel key to rows; null tells callers that no
     * attachments were passed.
     */
    private static Map<String, List<Map<String, Object>>> getAttachmentsFromParams(IFormView view) {
        List<Map<String, Object>> attachments
                = (List) view.getFormShowParameter().getCustomParam("attachments");
        if (attachments == null) {
            return null;
        }
        return attachments.stream().collect(Collectors.groupingBy(attachment -> (String) attachment.get("fattachmentpanel")));
    }

    /**
     * 移除附件
     *
     * @param evt   事件
     * @param view  视图
     * @param model 模型
     */
    public static void remove(UploadEvent evt, IFormView view, IDataModel model) {
        // Only deletions of rows that setAttachments copied in, matched by uid against
        // "changeAttachments", are intercepted; any other removal proceeds untouched.
        String changeAttachmentStr = (String) view.getPageCache().get("changeAttachments");
        if (HRStringUtils.isEmpty(changeAttachmentStr)) {
            return;
        }
        Map<String, List<Map<String, Object>>> attachmentsMap = (Map) SerializationUtils.fromJsonString(changeAttachmentStr, Map.class);
        List<Map<String, Object>> attachments = attachmentsMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
        // Only the first entry of the event's urls is checked.
        Map<String, Object> attach = (Map) evt.getUrls()[0];
        if (attachments.stream().noneMatch(attachment -> HRStringUtils.equals((String) attach.get("uid"), (String) attachment.get("uid")))) {
            return;
        }
        // The default removal is cancelled. The row is dropped from the temp-attachment cache
        // instead, and the client is told to remove it. If that cache has no rows for the panel,
        // the event stays cancelled and nothing else is sent.
        evt.setCancel(true);
        AttachmentPanel attachmentpanel = view.getControl(evt.getCallbackKey());
        List<Map<String, Object>> tempAtts = getAttPageCache(attachmentpanel.getKey(), view);
        if (!tempAtts.isEmpty()) {
            // Only the first row with a matching uid is removed, and the break ends iteration
            // right after modifying the list.
            for (Map<String, Object> tempAtt : tempAtts) {
                if (attach.get("uid").equals(tempAtt.get("uid"))) {
                    tempAtts.remove(tempAtt);
                    break;
                }
            }
            setAttPageCache(attachmentpanel.getKey(), tempAtts, view);
            // The count field, when the panel has one, is set to the number of rows left.
            if (StringUtils.isNotBlank(attachmentpanel.getAttachmentCountField())) {
                model.setValue(attachmentpanel.getAttachmentCountField(), tempAtts.size());
            }
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            Map<String, Object> removeResult = new HashMap<>();
            removeResult.put("remove", true);
            removeResult.put("uid", attach.get("uid"));
            // The client panel is asked to run "removeAttachment" with the removed uid.
            clientViewProxy.invokeControlMethod(attachmentpanel.getKey(), "removeAttachment", new Object[]{removeResult});
        }
    }

    /**
     * Deduplicates in place by uid, keeping the first row for each. Example: uids a, b, a, null,
     * null leave a, b, null, because HashSet also tracks null.
     */
    public static void removeRepeatAttachmentsForList(List<Map<String, Object>> attachmentData) {
        // 记录uid去重, 避免重复附件
        Set<String> uidSet = Sets.newHashSetWithExpectedSize(16);
        Iterator<Map<String, Object>> it = attachmentData.iterator();
        while (it.hasNext()) {
            Map<String, Object> mapData = it.next();
            String uid = (String) mapData.get("uid");
            if (uidSet.contains(uid)) {
                it.remove();
            } else {
                uidSet.add(uid);
            }
        }
    }

    /**
     * Only a non-zero Long primary key reloads anything; a null view, a blank entity id, a null
     * key or a key of any other type returns at once.
     */
    public static void reloadAttachments(IFormView view, Object pkId) {
        if (view == null) {
            return;
        }
        String entityNumber = view.getEntityId();
        if (StringUtils.isEmpty(entityNumber)) {
            return;
        }
        if (pkId == null) {
            return;
        }
        if (pkId instanceof Long) {
            Long lPkId = (Long) pkId;
            if (lPkId == 0) {
                return;
            }
            Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
            HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);
            if (attachment.isEmpty()) {
                return;
            }

            Map<String, List<Map<String, Object>>> mapAttachParam
                    = Maps.newLinkedHashMapWithExpectedSize(16);

            long userId = RequestContext.get().getCurrUserId();
            IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
            attachment.forEach(attachKey -> {
                // Rows are read from the database per panel, and a panel with none is skipped and
                // left out of the map.
                List<Map<String, Object>> attachmentDataFromDB = AttachmentServiceHelper.getAttachments(entityNumber, pkId, attachKey);
                if (CollectionUtils.isEmpty(attachmentDataFromDB)) {
                    return;
                }
                AttachmentPanel attachmentpanel = view.getControl(attachKey);
                FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
                boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);

                // The rows are bound and recorded even when the permission check fails; the panel
                // is then rebound to an empty list.
                attachmentpanel.bindData(attachmentDataFromDB);
                mapAttachParam.put(attachKey, attachmentDataFromDB);

                if (!hasPermission) {
                    attachmentpanel.bindData(Lists.newArrayList());
                }
            });

            // Stored for putAttachmentsIntoCustomParam, which prefers these rows over the live
            // panel data and then removes them.
            view.getFormShowParameter().setCustomParam("load_attachment_from_db", mapAttachParam);
        }
    }

    /**
     * 去除重复附件并重新绑定
     *
     * @param view           视图
     * @param disabledAttach 是否禁用附件
     */
    public static void removeRepeatAttachments(IFormView view, boolean disabledAttach) {
        // Unlike putAttachmentsIntoCustomParam, deduplication here is per panel, so the same uid
        // in two panels survives in both.
        Set<String> attachment = Sets.newHashSetWithExpectedSize(16);
        HisCommonService.getInstance().findAttachments(view.getRootControl(), attachment);
        if (attachment.isEmpty()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        String entityNumber = view.getEntityId();
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);

        attachment.forEach(attachKey -> {
            FilePremissionUtil.allPermissionQuery(view.getPageCache(), attachKey, userId, entityNumber, clientViewProxy, view);
            boolean hasPermission = FilePremissionUtil.hasAttachmentOpPermission(entityNumber, "2NJ6+I0X0CJ8", view, false, attachKey, clientViewProxy);
            AttachmentPanel attachmentpanel = view.getControl(attachKey);
            List<Map<String, Object>> attachmentData = attachmentpanel.getAttachmentData();
            removeRepeatAttachmentsForList(attachmentData);
            // The cleaned rows are bound first; without permission the panel is then rebound
            // empty, and it is disabled when disabledAttach is set.
            attachmentpanel.bindData(attachmentData);
            if (!hasPermission) {
                attachmentpanel.bindData(Lists.newArrayList());
            }
            if (disabledAttach) {
                view.setEnable(Boolean.FALSE, attachKey);
            }
        });
    }

    /**
     * The cache entry "TampAttCache" plus the page id holds a JSON map of panel key to rows. The
     * read-modify-write keeps the other panels' entries and replaces only this key.
     */
    private static void setAttPageCache(String key, List<Map<String, Object>> tempAtts, IFormView view) {
        IPageCache cache = view.getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + view.getPageId());
        Map<String, Object> attachmentInfo = new HashMap<>();
        if (!StringUtils.isEmpty(cacheJsonString)) {
            attachmentInfo = (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
        }
        attachmentInfo.put(key, tempAtts);
        cacheJsonString = SerializationUtils.toJsonString(attachmentInfo);
        cache.put("TampAttCache" + view.getPageId(), cacheJsonString);
    }

    /**
     * Returns the cached rows for the panel, or a new empty list when the entry or key is missing,
     * so callers can always modify the result.
     */
    private static List<Map<String, Object>> getAttPageCache(String key, IFormView view) {
        IPageCache cache = view.getService(IPageCache.class);
        String cacheJsonString = cache.get("TampAttCache" + view.getPageId());
        if (!StringUtils.isEmpty(cacheJsonString)) {
            Map<String, Object> attachmentInfo = (Map) SerializationUtils.fromJsonString(cacheJsonString, Map.class);
            List<Map<String, Object>> tempAtts = (List) attachmentInfo.get(key);
            if (tempAtts != null) {
                return tempAtts;
            }
        }
        return new ArrayList<>(10);
    }

    /**
     * Keeps the text after the first "path=", decodes it, and passes it to FilePathUtil.dealPath
     * with "attach".
     */
    private static String getPathFromDownloadUrl(String url) throws IOException {
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }

    /**
     * 从修订返回移除附件
     *
     * @param evt   事件
     * @param view  视图
     * @param model 模型
     */
    public static void removeFromRevise(UploadEvent evt, IFormView view, IDataModel model) {
        // Acts only when the page was opened with "fromPage" equal to "revise". It looks up the
        // record whose id is this model's "boid" and reads its "sourcevid".
        String fromPage = (String) view.getFormShowParameter().getCustomParam("fromPage");
        if (HRStringUtils.equals(fromPage, "revise")) {
            Object pkValue = ((BillModel) model).getPKValue();
            Object boid = model.getValue("boid");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getDataEntityType().getName());
            QFilter qFilter = new QFilter("id", "=", boid);
            DynamicObject dynamicObject = helper.queryOriginalOne("sourcevid", qFilter.toArray());
            if (dynamicObject == null) {
                return;
            }
            Object sourceId = dynamicObject.get("sourcevid");
            // Continues only if the current primary key equals sourcevid or boid; the write-back
            // target is the other one. Example: pk 10, boid 5, sourcevid 10 gives writeBackId 5;
            // pk 5 equal to boid gives writeBackId sourcevid.
            if (!pkValue.equals(sourceId) && !pkValue.equals(boid)) {
                return;
            }
            Object writeBackId = pkValue.equals(sourceId) ? boid : sourceId;
            Set<Object> ids = Stream.of(String.valueOf(writeBackId)).collect(Collectors.toSet());
            List<Map<String, Object>> attachmentMapList = HisAttachmentService.generateAttachmentMapById(ids, model.getDataEntityType().getName());
            Object[] urls = evt.getUrls();
            // Collects the uid suffix from the last "-" of each LinkedHashMap url in the event.
            // Example: "rc-upload-abc-3" yields "-3". Entries without a "-" are ignored.
            Set<String> suffixUids = new HashSet<>(urls.length);
            for (Object url : urls) {
                if (url instanceof LinkedHashMap) {
                    String uid = (String) ((LinkedHashMap) url).get("uid");
                    if (HRStringUtils.isNotEmpty(uid) && uid.lastIndexOf('-') != -1) {
                        String suffixUid = uid.substring(uid.lastIndexOf('-'));
                        suffixUids.add(suffixUid);
                    }
                }
            }
            // For each suffix, only the first write-back attachment whose uid ends with it is
            // removed. This relies on the suffix that setAttachments and setAttachmentsForNonTime
            // keep when they rewrite uids.
            for (String suffixUid : suffixUids) {
                for (Map<String, Object> map : attachmentMapList) {
                    String uid = (String) map.get("uid");
                    if (uid.endsWith(suffixUid)) {
                        AttachmentServiceHelper.remove(model.getDataEntityType().getName(), writeBackId, uid);
                        break;
                    }
                }
            }
        }
    }
}
